package tv.velbedex.ve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import quince.Optional;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.content.ContentType;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.objects.data.property.FollowedChannelsProperty;
import tv.velbedex.player.ContentHolder;
import tv.velbedex.objects.playerfragment.PlayerFragment;
import tv.velbedex.objects.playerfragment.dialog.BirthdayDialog;
import tv.velbedex.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.objects.playerfragment.dialog.PasswordDialog;
import tv.velbedex.subtitle.SubtitleSelectorFragment;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * Watching, as a list tap or a shared link starts it: ActivityDispatchTable.selectPlayerScreen opens
 * ViewingExperience, whose player asks the UMS of the local server (stubs/server) for the
 * content and plays the HLS stream it names. ExoPlayer can't decode under Robolectric; the
 * player reports playing to the UMS once the stream URL passed the check and went to the media
 * player, and the UMS counts that viewer in the viewer count it sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewingExperienceTest {

    private ActivityController<ViewingExperience> controller;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void liveChannelPlaysWithTitleAndViewers() {
        ViewingExperience activity = watch(ContentType.LIVE, 1001);

        // 42 viewers in the server's data, and this player once it plays
        waitFor(() -> text(activity, R.id.title_bar_desc).equals("43 viewers"));
        assertEquals("Alice Cooks", text(activity, R.id.title_bar_title));
    }

    @Test
    public void headerFollowsAndUnfollowsTheChannel() throws Exception {
        ChatTesting.login("dave", "dave1234");
        try {
            ViewingExperience activity = watch(ContentType.LIVE, 1002);
            View follow = activity.findViewById(R.id.follow_unfollow);
            waitFor(() -> text(activity, R.id.follower_count).equals("0 followers"));

            // each tap, once the server answered: the followed channels that the app lists
            FollowedChannelsProperty followed = DI.getComponent().propertyStore().followedChannels();
            for (boolean on : new boolean[] {true, false}) {
                follow.performClick();
                waitFor(follow::isEnabled);
                followed.update();
                waitFor(() -> followed.get() != null && followed.get().getSuccess().followedChannels.contains(1002L) == on);
            }
        } finally {
            ChatTesting.logout();
        }
    }

    @Test
    public void headerShowsNotFollowedWhenTheFollowFails() throws Exception {
        RemoteUser user = ChatTesting.login("dave", "dave1234");
        try {
            ViewingExperience activity = watch(ContentType.LIVE, 1002);
            CompoundButton follow = activity.findViewById(R.id.follow_unfollow);
            waitFor(() -> text(activity, R.id.follower_count).equals("0 followers"));

            // the server no longer knows the session, so it refuses the follow
            LocalServer.expire(user.sessionId);
            follow.performClick();
            waitFor(follow::isEnabled);
            assertFalse(follow.isChecked());
        } finally {
            ChatTesting.logout();
        }
    }

    @Test
    public void recordedVideoPlaysWithItsTitleAndItsOwnersLogo() throws Exception {
        ViewingExperience activity = watch(ContentType.RECORDED, 5006);

        waitFor(() -> Optional.of(1L).equals(DI.getComponent().propertyStore().currentViewers(sessionUuid(activity)).get()));
        assertEquals("Budget meeting", text(activity, R.id.title_bar_title));
        // the channel's owner is premium: the UMS sends the owner's logo, which links to the channel
        View logo = activity.findViewById(tv.velbedex.player.R.id.custom_logo);
        waitFor(() -> logo.getVisibility() == View.VISIBLE);
        logo.performClick();
        assertEquals(LocalServer.url() + "/c/1006", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineChannelWaits() {
        ViewingExperience activity = watch(ContentType.LIVE, 1002);

        waitFor(() -> activity.findViewById(R.id.offline_message).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar_offline).getVisibility());
    }

    @Test
    public void passwordLockAsksUntilThePasswordIsRight() {
        ViewingExperience activity = watch(ContentType.LIVE, 1004);

        enterPassword(activity, "wrong");
        enterPassword(activity, "letmein");

        // 7 viewers in the server's data, and this player once it plays
        waitFor(() -> text(activity, R.id.title_bar_desc).equals("8 viewers"));
        assertEquals("Bob's Private Room", text(activity, R.id.title_bar_title));
    }

    @Test
    public void ageLockedVideoPlaysOnceTheBirthdayIsOldEnough() {
        ViewingExperience activity = watch(ContentType.RECORDED, 5007);
        enterPassword(activity, "letmein"); // its channel is password locked too

        View birthday = activity.findViewById(R.id.birthdayenter);
        waitFor(() -> birthday.getVisibility() == View.VISIBLE);
        birthday.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = dialog(activity, BirthdayDialog.class);
        picker.updateDate(1990, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> Optional.of(1L).equals(DI.getComponent().propertyStore().currentViewers(sessionUuid(activity)).get()));
    }

    @Test
    public void nonexistentChannelEndsInTheErrorDialog() {
        ViewingExperience activity = watch(ContentType.LIVE, 9999);

        waitFor(() -> dialog(activity, ErrorDialog.class) != null);
        TextView message = dialog(activity, ErrorDialog.class).findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.ve_error_no_such_content_msg), message.getText().toString());
    }

    @Test
    public void ccButtonSelectsASubtitleTrack() {
        ViewingExperience activity = watch(ContentType.RECORDED, 5001);
        Toolbar toolbar = activity.findViewById(R.id.player_toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_cc).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.menu_cc, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog picker = dialog(activity, SubtitleSelectorFragment.class);
        assertNotNull(picker);
        assertEquals("subs:German", picker.getListView().getItemAtPosition(2).toString());
        // one entry per subtitle rendition of the stream (English, German) after the first
        assertEquals(3, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 2, 2);

        // the player's text track selection comes back as the ticked entry of the next picker
        waitFor(() -> {
            toolbar.getMenu().performIdentifierAction(R.id.menu_cc, 0);
            AlertDialog again = dialog(activity, SubtitleSelectorFragment.class);
            return again != null && again.getListView().getCheckedItemPosition() == 2;
        });
    }

    @Test
    public void pauseButtonAndFullscreenToggle() {
        ViewingExperience activity = watch(ContentType.LIVE, 1001);
        waitFor(() -> text(activity, R.id.title_bar_desc).equals("43 viewers"));

        // paused, the player no longer reports playing, so the UMS counts it no more
        activity.findViewById(R.id.pausebutton).performClick();
        waitFor(() -> text(activity, R.id.title_bar_desc).equals("42 viewers"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playbutton).getVisibility());

        // full screen hides the content under the player and the system bars; back leaves it
        View content = activity.findViewById(R.id.ve_chat_and_content_frame);
        activity.findViewById(R.id.toggle_fullscreen).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
    }

    private ViewingExperience watch(ContentType type, long id) {
        // the player names the app by its package and signing certificate, which an installed app has
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        Intent intent = DI.getComponent().getActivityDispatchTable().selectPlayerScreen(new ContentHolder(type, id, InvitationType.Unknown, null));
        controller = Robolectric.buildActivity(ViewingExperience.class, intent).setup();
        return controller.get();
    }

    private void enterPassword(ViewingExperience activity, String password) {
        waitFor(() -> dialog(activity, PasswordDialog.class) != null);
        AlertDialog dialog = dialog(activity, PasswordDialog.class);
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String sessionUuid(ViewingExperience activity) {
        Fragment player = activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.class.getSimpleName());
        return player.getArguments().getString("PropStoreSessionUuid");
    }

    private static String text(ViewingExperience activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog of the showing dialog fragment of that class, or null. */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T dialog(ViewingExperience activity, Class<?> fragmentClass) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (T) ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** The player works on its own threads and calls back on the main looper, which runs when idled. */
    private static void waitFor(Supplier<Boolean> condition) {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.get()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached in 15 s", condition.get());
    }
}
