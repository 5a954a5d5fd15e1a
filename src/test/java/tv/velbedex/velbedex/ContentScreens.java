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
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import tv.velbedex.channel.Channel;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * Test helpers for the list screens: the user's login as the login screen saves it, and the
 * channels a list shows.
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

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!waitUpTo(10000, condition)) {
            throw new AssertionError("timed out");
        }
    }

    private static boolean waitUpTo(int millis, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < millis / 10 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /**
     * Logs the user in on the server and saves the session as the login screen does. A refresh of
     * an earlier test's session may still answer and replace it; then the login is saved again.
     */
    static RemoteUser login(String userName, String password) throws Exception {
        RemoteUser user = LocalServer.login(userName, password);
        BooleanSupplier loggedIn = () -> DI.getComponent().session().getLoginStatus() == LoginStatus.LoggedIn
                && DI.getComponent().loginState().isLoggedIn()
                && user.sessionId.equals(DI.getComponent().loginState().getUser().sessionId);
        for (int i = 0; i < 3 && !loggedIn.getAsBoolean(); i++) {
            DI.getComponent().session().saveSession(user, password);
            waitUpTo(3000, loggedIn);
        }
        waitFor(loggedIn);
        return user;
    }

    static void logout() {
        DI.getComponent().session().logout();
        ShadowLooper.idleMainLooper();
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
