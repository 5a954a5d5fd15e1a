package tv.velbedex.objects.playerfragment.systemuivis;

import android.app.ActionBar;
import android.os.Build;
import android.view.Window;

import javax.annotation.Nullable;

/**
 * Shows and hides the system UI (status and navigation bars) of a window in the way the running
 * platform supports. The level says how much is hidden: 0 low profile, 1 status bar, 2 status and
 * navigation bar (lean back), 3 immersive. Flag 2 makes the immersive mode sticky.
 */
public final class SystemUiHelper {

    private final SystemUiHelperImpl impl;

    /**
     * Called whenever the system UI is shown or hidden, also when the platform itself brings it
     * back, for example on a touch in lean back mode.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    public SystemUiHelper(Window window, @Nullable ActionBar actionBar, int level, int flags,
                          @Nullable OnVisibilityChangeListener onVisibilityChangeListener, boolean showing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            impl = new SystemUiHelperImplKK(window, actionBar, flags, level, onVisibilityChangeListener, showing);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            impl = new SystemUiHelperImplJB(window, actionBar, flags, level, onVisibilityChangeListener, showing);
        } else {
            impl = new SystemUiHelperImplICS(window, actionBar, flags, level, onVisibilityChangeListener, showing);
        }
    }

    public void show() {
        impl.show();
    }

    public void hide() {
        impl.hide();
    }

    abstract static class SystemUiHelperImpl {

        final Window mWindow;
        @Nullable
        final ActionBar mActionBar;
        final int mFlags;
        final int mLevel;
        @Nullable
        final OnVisibilityChangeListener mOnVisChangeListener;
        boolean mShowing;

        SystemUiHelperImpl(Window window, @Nullable ActionBar actionBar, int flags, int level,
                           @Nullable OnVisibilityChangeListener onVisChangeListener, boolean showing) {
            mWindow = window;
            mActionBar = actionBar;
            mFlags = flags;
            mLevel = level;
            mOnVisChangeListener = onVisChangeListener;
            mShowing = showing;
        }

        abstract void show();

        abstract void hide();

        void setShowing(boolean showing) {
            mShowing = showing;
            if (mOnVisChangeListener != null) {
                mOnVisChangeListener.onVisibilityChange(showing);
            }
        }
    }
}
