/*
 * Checks Url.createUri, which builds a URI from a scheme, host, port, path, query pairs and an
 * optional fragment, keeping the pairs in the order given.
 */
package tv.velbedex.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {

    @Test
    public void buildsQueryInOrderWithPortAndFragment() {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("C6", "a,b"), new BasicNameValuePair("C8", "x y&z"), new BasicNameValuePair("C9", ""));
        // Port -1 leaves the port out, and a path without a leading slash gets one. ',' becomes
        // %2C, a space %20 and '&' %26, and an empty value still writes 'C9='.
        assertEquals("http://b.example/p?C6=a%2Cb&C8=x%20y%26z&C9=",
                Url.createUri("http", "b.example", -1, "p", params).toString());
        // Port 8443 is written after the host, and the path keeps its trailing slash. The extra
        // last argument becomes the '#top' fragment.
        assertEquals("https://h.example:8443/dialog/oauth/?display=touch#top",
                Url.createUri("https", "h.example", 8443, "/dialog/oauth/",
                        Arrays.<NameValuePair>asList(new BasicNameValuePair("display", "touch")), "top").toString());
    }
}
