/*
 * Holds the outcome of one tracking-URL request: an error code (None on success) and a
 * description.
 */
package tv.velbedex.adaptv;

class AdCallbackResult {
	enum AdErrorCode {
		None,
		ErrorGettingHttpCallback,
		ErrorParsingXML,
		ErrorGettingVideo
	}
	
	public AdErrorCode code;
	public String description;
	
	public AdCallbackResult(AdErrorCode code, String description) 
	{
		this.description = description;
		this.code = code;
	}
}
