/*
 * Tells live content apart from recorded content in a ContentDescriptor.
 */
package tv.velbedex.content;

public enum ContentType {
	LIVE, RECORDED
}
