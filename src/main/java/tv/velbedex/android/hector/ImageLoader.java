/*
 * Loads remote images into ImageViews with Picasso, and shrinks each decoded bitmap so its longer
 * side is at most the display's longer side. Callers pass either one URL or a map from
 * "WIDTHxHEIGHT" keys to URLs. For a map, the target view's size is worked out, each key is parsed
 * into a Resolution and ranked against that size, and the winning URL goes through the single-URL
 * path. The size transformation is built on the first load and shared by every later load.
 */
package tv.velbedex.android.hector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ImageLoader {

    /**
     * A variant is acceptable when its limiting side is at most twice the target's; larger
     * variants rank below both fitting and too-small ones.
     */
    static final float MAX_OVERSIZE_FACTOR = 2.0f;


    /**
     * Null until the first load, then built once from the display size and reused, so later
     * display changes are not picked up.
     */
    private Transformation maxSizeTransformation;


    @Inject
    public ImageLoader() {

    }


    public void load(ImageView target, String url) {
        ensureSizeTransformation(target.getContext());
        Picasso.with(target.getContext())
                .load(url)
                .transform(maxSizeTransformation)
                .into(target);
    }

    public void load(ImageView target, Map<String, URL> options) {
        // Negative layout params mean MATCH_PARENT or WRAP_CONTENT, so the view's measured size is
        // used instead, or the screen size if the view has not been laid out yet.
        int targetWidth = target.getLayoutParams().width;
        int targetHeight = target.getLayoutParams().height;
        if (targetWidth < 0) {
            targetWidth = target.getWidth() > 0 ? target.getWidth() : target.getResources().getDisplayMetrics().widthPixels;
        }
        if (targetHeight < 0) {
            targetHeight = target.getHeight() > 0 ? target.getHeight() : target.getResources().getDisplayMetrics().heightPixels;
        }
        String bestOptionKey = selectBestOption(options.keySet(), targetWidth, targetHeight);
        if (bestOptionKey != null) {
            load(target, options.get(bestOptionKey).toString());
        } else if (!options.isEmpty()) {
            URL fallbackUrl = options.values().iterator().next();
            load(target, fallbackUrl.toString());
        }
    }

    String selectBestOption(Collection<String> options, int targetWidth, int targetHeight) {
        String bestOption = null;
        Resolution bestResolution = null;
        for (String option : options) {
            Resolution resolution = parseResolution(option);
            // The comparison is strict, so among equally good keys the first one met keeps the
            // slot.
            if (resolution == null || !resolution.isBetterThan(bestResolution, targetWidth, targetHeight)) {
                continue;
            }
            bestResolution = resolution;
            bestOption = option;
        }
        return bestOption;
    }

    Resolution parseResolution(String option) {
        // "1280x720" gives 1280 by 720, while other text or a zero side gives null; a digit run
        // too long for int makes parseInt throw NumberFormatException.
        if (option != null && option.matches("\\d+x\\d+")) {
            String[] parts = option.split("x");
            int width = Integer.parseInt(parts[0]);
            int height = Integer.parseInt(parts[1]);
            if (width > 0 && height > 0) {
                return new Resolution(width, height);
            }
        }
        return null;
    }

    protected void ensureSizeTransformation(Context context) {
        if (maxSizeTransformation == null) {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            maxSizeTransformation = new MaxSizeTransformation(Math.max(size.x, size.y));
        }
    }


    static class Resolution {
        final int width, height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public boolean isBetterThan(Resolution other, int targetWidth, int targetHeight) {
            if (other == null) {
                return true;
            } else {
                // Cross-multiplies to pick the smaller of width/targetWidth and
                // height/targetHeight without dividing first. For target 400x300: 800x600 gives
                // 2.0 (category 2), 320x240 gives 0.8 (category 1) and 1920x1080 gives 3.6
                // (category 0), so 800x600 wins.
                float ourRatio = width * targetHeight < height * targetWidth ? (float) width / targetWidth : (float) height / targetHeight;
                float theirRatio = other.width * targetHeight < other.height * targetWidth ? (float) other.width / targetWidth : (float) other.height / targetHeight;

                int ourCategory = getCategory(ourRatio);
                int theirCategory = getCategory(theirRatio);
                if (ourCategory != theirCategory) {
                    return ourCategory > theirCategory;
                } else {
                    // Within one category, the ratio nearer 1, meaning nearest the target size,
                    // wins.
                    return Math.abs(ourRatio - 1f) < Math.abs(theirRatio - 1f);
                }
            }
        }

        // 0: too large, 1: too small, 2: within the allowed oversize range
        private int getCategory(float ratio) {
            return ratio > MAX_OVERSIZE_FACTOR ? 0 : ratio < 1f ? 1 : 2;
        }
    }

    static class MaxSizeTransformation implements Transformation {
        private final int maxSizeOfBiggestWidth;
        private final String transformationKey;

        MaxSizeTransformation(int maxSizeOfBiggestWidth) {
            this.maxSizeOfBiggestWidth = maxSizeOfBiggestWidth;
            // The key includes the limit so Picasso caches results for different limits
            // separately.
            transformationKey = String.format(Locale.US, "%s:%d", MaxSizeTransformation.class.getSimpleName(), maxSizeOfBiggestWidth);
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap result = source;
            if (Math.max(source.getWidth(), source.getHeight()) > maxSizeOfBiggestWidth) {
                float biggestWidth = maxSizeOfBiggestWidth;
                // Scales by the tighter of the two bounds so the longer side lands on the limit:
                // with limit 1920, a 3840x2160 source gives factor 0.5 and 1920x1080.
                float scaleFactor = Math.min(biggestWidth / source.getWidth(), biggestWidth / source.getHeight());
                Bitmap newBitmap = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scaleFactor), Math.round(source.getHeight() * scaleFactor), true);
                // Picasso requires the source to be recycled when a different bitmap is returned;
                // a bitmap within the limit is passed through untouched.
                source.recycle();
                result = newBitmap;
            }
            return result;
        }

        @Override
        public String key() {
            return transformationKey;
        }
    }
}
