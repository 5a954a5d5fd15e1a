/*
 * Content kinds; ContentDescriptor renders LIVE as L and RECORDED as R.
 */
package tv.velbedex.ums.api;

public enum ContentType {
    LIVE,
    RECORDED;
}
