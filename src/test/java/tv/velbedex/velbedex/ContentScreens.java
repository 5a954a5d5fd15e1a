package tv.velbedex.velbedex;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import tv.velbedex.channel.Channel;

/**
 * Test helpers for the list and player screens: the channels a list shows, and the surfaces and
 * clock the older player waits for (logging in and waiting are ChatTesting's).
 */
final class ContentScreens {

    private ContentScreens() {
    }

    /**
     * Robolectric creates no surfaces, and the older player waits for its surface before it
     * starts: tells the callbacks of each surface in the view's tree, once, that it is created.
     */
    static void showSurfaces(View view, Set<SurfaceView> shown) {
        if (view instanceof SurfaceView && shown.add((SurfaceView) view)) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showSurfaces(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    /**
     * Moves the test's clock on with the real one, until interrupted: the older player waits up to
     * 2 s for its surface while the screen may restart it on the main thread, whose clock stands
     * still while it waits.
     */
    static Thread runClock() {
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                }
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        clock.setDaemon(true);
        clock.start();
        return clock;
    }

    /** The first fragment of the activity of the given class. */
    static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in " + activity.getSupportFragmentManager().getFragments());
    }

    /** The channels the fragment's list shows once it holds at least {@code count} of them. */
    static List<Channel> items(Fragment list, int count) throws InterruptedException {
        List<Channel> items = new ArrayList<>();
        for (int i = 0; i < 1000 && items.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            items.clear();
            AbsListView view = list.getView() == null ? null : listView(list.getView());
            Adapter adapter = view == null ? null : view.getAdapter();
            for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
                if (adapter.getItem(p) instanceof Channel) {
                    items.add((Channel) adapter.getItem(p));
                }
            }
        }
        return items;
    }

    static AbsListView listView(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = listView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
