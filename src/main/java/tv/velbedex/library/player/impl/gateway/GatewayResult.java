/*
 * Carries the outcome of one gateway request: either a success value in result or a failure with
 * an error message and an optional GatewayException. The Errored methods are the shared path for
 * marking failure, and getDetailedError joins the message, exception and cause text. For AMF
 * responses, isAmfSuccess(String) checks the success flag and a payload key. It then either stores
 * the payload for getAmfResult or parses the error block into a GatewayAmfErrorResult that
 * getAmfError exposes.
 */
package tv.velbedex.library.player.impl.gateway;

import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.util.ULog;

/**
 * 
 *
 * @param <T>: The result of the result of the gateway request.
 *
 */
@Deprecated
public class GatewayResult<T>
{
	public static final String TAG = GatewayResult.class.getSimpleName();
	
	public T result = null;
	
	/**
	 * Set by isAmfSuccess(String) when the response reports failure or lacks the payload;
	 * otherwise created empty on demand by getAmfError.
	 */
	private GatewayAmfErrorResult amfError;
	private AmfObject amfResult;
	
	private String method;
	private String error = "";
	private boolean successful = true;
	
	private GatewayException exception;

	public GatewayResult(T successObject)
	{
		successful = true;
		result = successObject;
		error = "";
		exception = null;
	}
	
	/**
	 * Failed result with a custom error message and the causing exception.
	 * 
	 * @param error
	 * @param exception
	 */
	public GatewayResult(String error, GatewayException exception)
	{
		// When exception is non-null, Errored overwrites this message with the exception's
		// message, so the given text remains only for a null exception.
		result = null;
		this.error = error;
		Errored(exception);
	}
	
	/**
	 * If there is no custom error message.
	 * @param exception
	 */
	public GatewayResult(GatewayException exception)
	{
		this.result = null;
		Errored(exception);
	}
	
	/**
	 * Copies the error state of the other gateway result.
	 * 
	 * @param gatewayResult
	 */
	public GatewayResult(GatewayResult<?> gatewayResult)
	{
		// Copies only the failure state; result, method and any AMF payload or error are left
		// unset.
		result = null;
		this.error = gatewayResult.error;
		this.exception = gatewayResult.exception;
		this.successful = gatewayResult.successful;
	}

	/**
	 * Failed result with the given message; the flag is ignored and the result is always unsuccessful.
	 *
	 * @param b
	 * @param errorMessage
	 */
	public GatewayResult(boolean b, String errorMessage)
	{
		successful = b;
		successful = false;
		result = null;
		this.error = errorMessage;
		exception = null;
	}
	
	public void Errored(String errorMessage)
	{
		successful = false;
		error = errorMessage;
	}
	
	/**
	 * A null exception leaves the current message untouched but still marks the result failed and
	 * clears the stored exception.
	 */
	public void Errored(GatewayException exception)
	{
		successful = false;
		if (exception != null)
		{
			Errored(exception.getMessage());
		}
		this.exception = exception;
	}

	public boolean isSuccessful() 
	{
		return successful;
	}

	public GatewayException getException() 
	{
		return exception;
	}

	public String getError() 
	{
		return error == null ? "" : error;
	}
	
	public boolean isAmfSuccess() 
	{
		return (successful && result != null);
	}
	
	/**
	 * Requires result to be an AmfObject or null, since it is cast without a check. Returns true
	 * only when the response has a true 'success' flag and a non-null value under successKey; that
	 * value becomes getAmfResult as a side effect.
	 */
	public boolean isAmfSuccess(String successKey) 
	{
		boolean ret = false;
		if(successful)
		{
			AmfObject success = null;
			AmfObject tmp = (AmfObject) result;
			if (tmp == null) {
				//nothing to do
			}
			else if ((success = tmp.chainExtract("success")) == null)
			{
				ULog.e(TAG, "[%s] No 'success' flag in response.", method);
			}
			else if (!success.boolValue)
			{
				ULog.e(TAG, "[%s] The 'success' flag is false in the response.", method);
				
				// Parse the 'error' block so callers can read code, message and messageToken
				// through getAmfError.
				amfError = new GatewayAmfErrorResult(tmp);
				ULog.e(TAG, amfError.toString());
			}
			else if ((amfResult = tmp.chainExtract(successKey)) == null)
			{
				ULog.e(TAG, "[%s] No '%s' key in the response.", method, successKey);
				
				amfError = new GatewayAmfErrorResult(tmp);
				ULog.e(TAG, amfError.toString());
			}
			else
			{
				ret = true;
			}
		}
		
		return ret;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public AmfObject getAmfResult()
	{
		return amfResult;
	}
	
	/**
	 * Without a prior failing isAmfSuccess call, this returns an instance with hasDetails false
	 * and empty fields; it is built once and then reused.
	 */
	public GatewayAmfErrorResult getAmfError()
	{
		if (amfError == null)
		{
			amfError = new GatewayAmfErrorResult(null);
		}
		
		return amfError;
	}
	
	/**
	 * Missing 'error', 'code', 'message' or 'messageToken' keys leave the matching fields as empty
	 * strings; hasDetails is true only when the 'error' block was found.
	 */
	public class GatewayAmfErrorResult
	{
		private final String TAG = GatewayAmfErrorResult.class.getSimpleName();
		
		private boolean hasDetails = false;
		
		public String code = "";
		public String message = "";
		public String messageToken = "";
		
		public GatewayAmfErrorResult(AmfObject response)
		{
			if(response != null)
			{
				AmfObject error = response.chainExtract("error");
				
				if (error == null)
				{
					ULog.e(TAG, "No 'error' key in the response.");
				}
				else
				{
					hasDetails = true;
					
					AmfObject cod = error.chainExtract("code");
					AmfObject mes = error.chainExtract("message");
					AmfObject mest = error.chainExtract("messageToken");
					
					code = cod == null ? "" : cod.stringValue();
					message = mes == null ? "" : mes.stringValue();
					messageToken = mest == null ? "" : mest.stringValue();
				}
			}
			else
			{
				ULog.e(TAG, "Amf response is null.");
			}
		}
		
		public boolean hasDetails()
		{
			return hasDetails;
		}
		
		@Override
		public String toString()
		{
			return String.format("Gateway returned a detailed error: code %s, message: %s, messageToken: %s", code, message, messageToken);
		}
	}

	/**
	 * Appends the error message, then the exception message unless it equals the error, then the
	 * cause's message, and trims the outer spaces. Example: error "Login failed", exception
	 * message "HTTP 500" and no cause give "Login failed HTTP 500".
	 */
	public String getDetailedError()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(error);
		sb.append(" ");

		sb.append(exception != null && exception.getMessage() != null && !exception.getMessage().equals(error) ? exception.getMessage() : "");
		sb.append(" ");

		sb.append(exception != null && exception.getCause() != null ? exception.getCause().getMessage() : "");

		return sb.toString().trim();
	}
}
