/*
 * A full-screen FrameLayout that hosts a WebView for the Facebook authorize page, with cookies
 * wiped on creation and on destroy so no earlier login carries over. The nested web client
 * inspects every page start. A denial or cancel finishes the activity with result 0, and a URL
 * with "code=" is handed to the activity for the token exchange. Every started URL is also passed
 * to client.parseUrlForSessionData. The shared progress dialog is shown when a page starts and
 * dismissed when it finishes.
 */
package tv.velbedex.fbconnect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookLoginGraphDialog extends FrameLayout {

	private WebView webView = null;
	FacebookLoginActivity activity;
	FacebookClientGraph client = null;
	
	
	final class FacebookLoginWebViewClient extends WebViewClient {
		private final Logger logger = LoggerFactory.getLogger(FacebookLoginWebViewClient.class);
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Only the URL without query and fragment is logged, so codes and tokens stay out of
			// the log.
			logger.debug( "shouldOverrideUrlLoading, url: {}", URLDecoder.decode(withoutQuery(url)));
			
			// Returning false lets the WebView load every URL itself.
			return false;
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			activity.showDialog(FacebookLoginActivity.DIALOG_LOGINPROGRESS);
			
			logger.debug( "onPageStarted, url: {}", URLDecoder.decode(withoutQuery(url)));

			if (FacebookClientGraph.didUserDenyOrCancel(url)) {
                setResultAndFinish(0);
            }
			
			// Checked after the denial test, so one URL can trigger both branches.
			if (url.contains("code=")) {
				activity.getAccessTokenForCodeUrl(url);
			}
			
			client.parseUrlForSessionData(url);
		}
		
		@Override
		public void onPageFinished(final WebView view, final String url) {
			activity.dismissDialog(FacebookLoginActivity.DIALOG_LOGINPROGRESS);
		}

		// Drops query and fragment, which may carry the authorization code or access token
		private String withoutQuery(String url) {
			if (url == null) {
				return null;
			}
			int end = url.length();
			int query = url.indexOf('?');
			if (query >= 0) {
				end = query;
			}
			int fragment = url.indexOf('#');
			if (fragment >= 0 && fragment < end) {
				end = fragment;
			}
			return url.substring(0, end);
		}
	}
	
	public FacebookLoginGraphDialog(final Activity activity, FacebookClientGraph client) {
		super(activity);
		
		// Only a FacebookLoginActivity can host this view; any other Activity makes the cast throw
		// ClassCastException.
		this.activity = (FacebookLoginActivity)activity;
		this.client = client;
		
		// Frame to contain the web view
        final LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
		
		// Webview
		webView = new WebView(this.activity);
		// Creates the CookieSyncManager singleton before CookieManager is used, as older Android
		// releases require.
		CookieSyncManager.createInstance(this.activity);
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();        
        
        final WebSettings webSettings = webView.getSettings();
        
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// Keeps form entries and passwords from being saved by the WebView.
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
        		
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		webView.setWebViewClient(new FacebookLoginWebViewClient());
		
        if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

        content.addView(webView);       
		this.addView(content);		
	}
	
	public void show() {
		webView.loadUrl(client.getAuthorizeCodeUrl().toString());
	}
	
	public void destroy() {
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		webView.destroy();
	}
	
	void setResultAndFinish(int result) {
		activity.dismissDialog(FacebookLoginActivity.DIALOG_LOGINPROGRESS);
		
		activity.setResult(result);
		activity.finish();
	}
}
