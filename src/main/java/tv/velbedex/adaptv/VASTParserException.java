package tv.velbedex.adaptv;

/**
 * Exception, thrown by VASTParser if the xml structure seems invalid
 */
public class VASTParserException extends Exception {

	public VASTParserException() {}

	public VASTParserException(String detailMessage) {
		super(detailMessage);
	}

	public VASTParserException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * VASTParser.parse uses this form and passes the underlying exception as the cause.
	 */
	public VASTParserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
