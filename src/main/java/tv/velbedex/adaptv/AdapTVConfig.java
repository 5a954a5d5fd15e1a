/*
 * Fixed publisher key plus url and pageUrl query pairs, already name=value with percent-encoded
 * values, suited to the builder's verbatim urlParam and pageUrlParam.
 */
package tv.velbedex.adaptv;

public class AdapTVConfig {
    
    public static final String PUBLISHER_KEY_RELEASE = "YOUR_PUBLISHER_KEY";
    public static final String PUBLISHER_KEY_TEST = "YOUR_PUBLISHER_KEY";
    public static final String PUBLISHER_KEY = PUBLISHER_KEY_RELEASE;
    
    

    public static final String PAGE_URL_PARAM = "pageUrl=apps://app.example/";

    
    public static final String URL_PARAM = "url=http%3A%2F%2Fwww.site.example%2F";

}
