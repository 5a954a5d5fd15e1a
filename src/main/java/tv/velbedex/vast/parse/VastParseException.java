/*
 * Signals malformed or unsupported VAST input; extending IOException lets download code handle it
 * together with network errors in one catch.
 */
package tv.velbedex.vast.parse;

import java.io.IOException;

public class VastParseException extends IOException
{
	public VastParseException() { super(); }

	public VastParseException(String msg)
	{
		super(msg);
	}

	public VastParseException(Throwable cause)
	{
		super(cause);
	}

	public VastParseException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
