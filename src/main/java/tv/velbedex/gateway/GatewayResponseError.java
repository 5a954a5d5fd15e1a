package tv.velbedex.gateway;

/**
 * 
 * Contains gateway error result
 *
 */
public class GatewayResponseError {
	public int		errorCode = 0;          // you can specify you own error code within this parameter
	public String	additionalMessage = "";
	public int 		errorMessageId;

	/**
	 * Every field is overwritten here, so the empty default message only lasts until construction.
	 */
	public GatewayResponseError(int aErrorCode, String aAdditionalMessage, int aErrorMessageId) {
		errorCode = aErrorCode;
		additionalMessage = aAdditionalMessage;
		errorMessageId = aErrorMessageId;
	}

}
