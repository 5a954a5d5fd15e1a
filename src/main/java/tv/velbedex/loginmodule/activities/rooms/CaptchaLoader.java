/*
 * Downloads a verification image on its own thread and shows it in the host activity. run fills
 * the URL template with captchaId and decodes the response body into a Drawable. It then finds
 * both views by id through the current activity and posts to the UI thread to show the image view
 * and hide the other view. Any exception along the way is only logged, so the views stay as they
 * were.
 */
package tv.velbedex.loginmodule.activities.rooms;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.BuildConfig;

public class CaptchaLoader extends Thread {

    public final static boolean DEBUG = false;
    public static final String VERIFICATION_URL = BuildConfig.server("https://www.streamsite.example") + "/verification.php?id=%s&width=200&height=50";
    public static final String STAGING_VERIFICATION_URL = "https://trunk.www.streamsite.example/verification.php?id=%s&width=200&height=50";

    private static final Logger LOG = LoggerFactory.getLogger(CaptchaLoader.class);

    private Activity activity = null;
    private String captchaId = null;
    private Drawable captchaDrawable = null;

    private int hideViewId;
    private int imageViewId;

    public CaptchaLoader(Activity activity, String captchaId, int hideViewId, int imageViewId) {
        super(CaptchaLoader.class.getSimpleName());
        this.activity = activity;
        this.captchaId = captchaId;
        this.hideViewId = hideViewId;
        this.imageViewId = imageViewId;
    }

    /**
     * The activity is read only after the download ends, so a replacement set before then is the
     * one whose views get updated.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            LOG.info("Start downloading captcha - dev");
            // The %s placeholder takes captchaId; the template fixes the image size at 200 by 50.
            URL captchaUrl = new URL(String.format(VERIFICATION_URL, captchaId));
            String.format(VERIFICATION_URL, captchaId);
            HttpURLConnection connection = (HttpURLConnection)captchaUrl.openConnection();
            try {
                connection.setInstanceFollowRedirects(true);

                // HttpURLConnection throws IOException here for error statuses, which lands in the
                // catch below without touching any view.
                InputStream in = connection.getInputStream();
                try {
                    captchaDrawable = Drawable.createFromStream(in, "src");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The views are looked up on this worker thread but changed only inside the posted
            // runnable, which runs on the UI thread.
            final Drawable drawable = captchaDrawable;
            final View hideView = activity.findViewById(hideViewId);
            final ImageView imageView = (ImageView) activity.findViewById(imageViewId);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    imageView.setImageDrawable(drawable);
                    imageView.setVisibility(View.VISIBLE);
                    hideView.setVisibility(View.GONE);
                }

            });

        } catch (Exception error) {
            LOG.error("error",error);
        }
    }

    /**
     * Null until run has decoded the image, and it stays null if the download failed.
     */
    public Drawable getDrawable() {
        return captchaDrawable;
    }
}
