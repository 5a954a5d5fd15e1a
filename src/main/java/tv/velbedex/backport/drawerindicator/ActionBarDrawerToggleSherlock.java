/*
 * Sets the action bar's home-as-up drawable and its content description. It first tries the
 * platform ActionBar methods through reflection, and otherwise finds the up-indicator ImageView
 * next to the home view in the layout. The lookup result is kept in a SetIndicatorInfo, which
 * callers get back as an opaque Object and pass in again, so the search runs only once for each
 * stored object. getThemeUpIndicator reads the theme's default up drawable.
 */
package tv.velbedex.backport.drawerindicator;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.slidingmenu.lib.R;

import java.lang.reflect.Method;

public class ActionBarDrawerToggleSherlock
{
    private static final String TAG = "ActionBarDrawerToggleSherlock";

    /**
     * Holds one attribute, which is why getThemeUpIndicator reads index 0.
     */
    private static final int[] THEME_ATTRS = new int[]
    { android.R.attr.homeAsUpIndicator };

    /**
     * Pass null on the first call, then store the returned object and pass it back on later calls.
     * It must be an object returned by this class, because it is cast to SetIndicatorInfo.
     */
    public static Object setActionBarUpIndicator(Object info, Activity activity, Drawable drawable, int contentDescRes)
    {
        if (info == null)
        {
            info = new SetIndicatorInfo(activity);
        }

        SetIndicatorInfo sii = (SetIndicatorInfo) info;

        if (sii.setHomeAsUpIndicator != null)
        {
            // Any failure here is logged rather than thrown, including a null action bar or a null
            // method handle, so the caller keeps running without the indicator.
            try
            {
                ActionBar mActionBar = activity.getActionBar();

                sii.setHomeAsUpIndicator.invoke(mActionBar, drawable);

                sii.setHomeActionContentDescription.invoke(mActionBar, contentDescRes);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Couldn't set home-as-up indicator via JB-MR2 API", e);
            }
        }
        else if (sii.upIndicatorView != null)
        {
            sii.upIndicatorView.setImageDrawable(drawable);
        }
        else
        {
            Log.w(TAG, "Couldn't set home-as-up indicator");
        }
        return info;
    }

    /**
     * The description is set only on the reflection path. Otherwise the call only creates or
     * returns the info object.
     */
    public static Object setActionBarDescription(Object info, Activity activity, int contentDescRes)
    {
        if (info == null)
        {
            info = new SetIndicatorInfo(activity);
        }

        if (SetIndicatorInfo.hasNativeActionBar)
        {
            // If we have a native ActionBar, set the content description via the JB-MR2 API.
            SetIndicatorInfo sii = (SetIndicatorInfo) info;

            if (sii.setHomeAsUpIndicator != null)
            {
                try
                {
                    ActionBar mActionBar = activity.getActionBar();

                    sii.setHomeActionContentDescription.invoke(mActionBar, contentDescRes);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "Couldn't set content description via JB-MR2 API", e);
                }
            }
        }
        return info;
    }

    /**
     * Records whichever route the constructor found. When no route is found, all three fields stay
     * null and later calls only log a warning.
     */
    static class SetIndicatorInfo
    {
        public Method setHomeAsUpIndicator;

        public Method setHomeActionContentDescription;

        public ImageView upIndicatorView;

        /**
         * Evaluated once when the class loads; before Honeycomb there is no platform ActionBar, so
         * the reflection attempt is skipped.
         */
        private final static boolean hasNativeActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

        SetIndicatorInfo(Activity activity)
        {
            try
            {
                if (hasNativeActionBar)
                {
                    Class<?> actionBarClass = ActionBar.class;

                    // get method
                    setHomeAsUpIndicator = actionBarClass.getDeclaredMethod("setHomeAsUpIndicator", Drawable.class);
                    // getDeclaredMethod looks only at ActionBar's own declared methods. A
                    // NoSuchMethodException on older platforms falls through to the layout search
                    // below.
                    setHomeActionContentDescription = actionBarClass.getDeclaredMethod("setHomeActionContentDescription", Integer.TYPE);

                    // If we got the method we won't need the stuff below.
                    return;
                }
            }
            catch (NoSuchMethodException e)
            {
                Log.w(TAG, "setHomeAsUpIndicator method not found exception");
            }

            // res holds the id of the home view whose sibling is the up indicator. It stays -1
            // only when neither home view is found, and in that case the constructor returns
            // early.
            int res = -1;
            ViewGroup home = null;
            View homeView = activity.findViewById(android.R.id.home);

            if (homeView == null)
            {
                Log.w(TAG, "android.R.home is not found");
            }
            else
            {
                home = (ViewGroup) homeView.getParent();
                res = android.R.id.home;
            }
            // The ActionBarSherlock lookup runs after the platform lookup, so when both views
            // exist, the ActionBarSherlock parent and id win.
            View absHomeView = activity.findViewById(R.id.abs__home);
            if (absHomeView == null)
            {
                Log.w(TAG, " ABS R.id.abs__home is not found");
                if (homeView == null)
                {
                    Log.w(TAG, "Drawer indicator icon cannot be set on ActionBar, not trying anymore");
                    return;
                }
            }
            else
            {
                home = (ViewGroup) absHomeView.getParent();
                res = R.id.abs__home;
            }

            // The parent is expected to hold exactly two children, the home view and the up
            // indicator. Any other count leaves upIndicatorView null.
            final int childCount = home.getChildCount();
            if (childCount != 2)
            {
                Log.w(TAG, "Count=2");
            }
            else
            {
                View first = home.getChildAt(0);
                View second = home.getChildAt(1);
                // Takes whichever child is not the home view. For children [indicator, home], the
                // first child's id differs from res, so the first child is chosen.
                View up = first.getId() == res ? second : first;

                // A sibling that is not an ImageView leaves upIndicatorView null, so
                // setActionBarUpIndicator only logs a warning.
                if (up instanceof ImageView)
                {
                    upIndicatorView = (ImageView) up;
                }
            }
        }
    }

    public static Drawable getThemeUpIndicator(Activity activity)
    {
        final TypedArray a = activity.obtainStyledAttributes(THEME_ATTRS);
        final Drawable result = a.getDrawable(0);
        // The drawable is read before recycle, because the TypedArray must not be used after it is
        // recycled.
        a.recycle();
        return result;
    }
}
