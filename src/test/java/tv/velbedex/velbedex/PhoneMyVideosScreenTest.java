/*
 * Tests carol's own videos: each test records a fresh video through NewRecording, finds it in the
 * my-videos list, and opens its details. The first test edits the title, description and privacy,
 * checks the server's copy, and then deletes the video with confirmation. The second test saves an
 * edit and presses back while the save is held up, and it records uncaught exceptions to show the
 * app survives. Both tests use the onServer helper to read the server's state. In their finally
 * blocks, both tests drop the video if the server still lists it and then log out.
 */
package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.until;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.android.client.SingleChoiceDialogFragment;
import tv.velbedex.channel.Channel;
import tv.velbedex.list.PhoneListFragmentMyVideos;
import tv.velbedex.list.searchparams.MyVideosListParameters;
import tv.velbedex.loginmodule.activities.ServerState;
import tv.velbedex.velbedex.screens.details.VideoDetailsActivity;
import tv.velbedex.velbedex.screens.details.VideoDetailsEditFragment;
import tv.velbedex.ve.remoteservice.data.OwnVideos;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

/**
 * My videos: the user's video in the list, its details, an edit of title, description and
 * privacy, and the delete.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneMyVideosScreenTest {

    /** The user's video as the server has it, or null. */
    private static OwnVideos.OwnVideo onServer(long videoId) throws Exception {
        // execute() blocks until the response arrives. Only the videos returned for arguments 1
        // and 100 are scanned, and the first one with a matching id is returned.
        for (OwnVideos.OwnVideo video : DI.getComponent().remoteClient().getVideosOfUser(1, 100).execute().body().videos) {
            if (video.videoId == videoId) {
                return video;
            }
        }
        return null;
    }

    /**
     * Finds the fragment by tag and returns its dialog. A missing fragment makes this throw, so
     * callers wait for the tag first.
     */
    private static AlertDialog dialog(VideoDetailsActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void ownVideoIsShownEditedAndDeleted() throws Exception {
        RemoteUser carol = ChatTesting.login("carol", "carol123");
        // Each test records a video under its own file name, so the two tests never touch each
        // other's video.
        long videoId = NewRecording.create(carol, "carol-myvideos-1.flv", "Practice match");
        try {
            PhoneMyVideosScreen screen = Robolectric.buildActivity(PhoneMyVideosScreen.class).setup().get();
            PhoneListFragmentMyVideos list = ContentScreens.fragment(screen, PhoneListFragmentMyVideos.class);
            // The videos of the channel chosen in the spinner, her live channel where the recording
            // went, once the spinner's selection has replaced the first load of all her videos.
            until(() -> ((MyVideosListParameters) list.getSearchParameters()).channel != null);
            // The titles keep list order, so indexOf later gives the row position used for reading
            // and clicking.
            List<String> titles = ContentScreens.items(list, 2).stream().map(c -> c.title).collect(Collectors.toList());
            assertTrue(titles.toString(), titles.containsAll(List.of("Practice match", "Saturday league highlights")));
            assertFalse(titles.toString(), titles.contains("Budget meeting"));
            // Recorded a moment ago, as its row says.
            AbsListView rows = ContentScreens.listView(list.getView());
            // A fresh view is built for the new video's row, and its recorded badge is read.
            String age = ((TextView) rows.getAdapter().getView(titles.indexOf("Practice match"), null, rows)
                    .findViewById(R.id.media_item_recorded_badge)).getText().toString();
            // The pattern accepts "0 minutes ago", "1 minute ago" and also "1 minutes ago" and "0
            // minute ago", which allows for a minute boundary passing since the recording.
            assertTrue(age, age.matches("[01] minutes? ago"));

            // The row is clicked by position alone, with no item view.
            rows.performItemClick(null, titles.indexOf("Practice match"), 0);
            // Started once the screen passes the remote feature check.
            until(() -> shadowOf(screen).peekNextStartedActivity() != null);
            // The intent has only been peeked so far; this call takes it so that the next check
            // starts empty.
            Intent details = shadowOf(screen).getNextStartedActivity();
            assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
            VideoDetailsActivity activity = Robolectric.buildActivity(VideoDetailsActivity.class, details).setup().get();
            until(() -> "Practice match".contentEquals(((TextView) activity.findViewById(R.id.title_content)).getText()));

            // Edit: new title and description, unpublished, done.
            shadowOf(activity).clickMenuItem(R.id.details_edit);
            // The privacy field turns into an EditText when the screen switches to edit mode, so
            // its type shows the mode.
            until(() -> activity.findViewById(R.id.privacy_state) instanceof EditText);
            ((EditText) activity.findViewById(R.id.title_content)).setText("Penalty practice");
            ((EditText) activity.findViewById(R.id.description_content)).setText("Two hours of penalties.");
            activity.findViewById(R.id.privacy_state).performClick();
            until(() -> activity.getSupportFragmentManager().findFragmentByTag(SingleChoiceDialogFragment.TAG) != null);
            // In the privacy choice, entry 0 is checked and confirmed with the positive button.
            AlertDialog privacy = dialog(activity, SingleChoiceDialogFragment.TAG);
            privacy.getListView().setItemChecked(0, true);
            privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait ends once the privacy field shows the unpublished string.
            until(() -> privacy.getContext().getString(R.string.video_details_edit_unpublished)
                    .contentEquals(((TextView) activity.findViewById(R.id.privacy_state)).getText()));
            // Done sits in the action bar's custom view, not in the options menu.
            activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
            // Back on the details, with the new title.
            until(() -> !(activity.findViewById(R.id.privacy_state) instanceof EditText)
                    && "Penalty practice".contentEquals(((TextView) activity.findViewById(R.id.title_content)).getText()));
            // The server must hold the new title and description and mark the video private, which
            // is what unpublished means.
            OwnVideos.OwnVideo edited = onServer(videoId);
            assertEquals("Penalty practice", edited.title);
            assertEquals("Two hours of penalties.", edited.description);
            assertTrue(edited.isPrivate);

            // Delete, confirmed: the screen closes and reports the delete.
            shadowOf(activity).clickMenuItem(R.id.details_delete);
            // The delete confirmation is looked up by its literal tag.
            until(() -> activity.getSupportFragmentManager().findFragmentByTag("VideoDetailsDeleteConfirmDialogFragmentTag") != null);
            dialog(activity, "VideoDetailsDeleteConfirmDialogFragmentTag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(activity::isFinishing);
            // The result intent carries an EditVideoResult under DETAILS_RESULT_KEY, and it must
            // report DELETED.
            VideoDetailsActivity.EditVideoResult result = (VideoDetailsActivity.EditVideoResult)
                    shadowOf(activity).getResultIntent().getSerializableExtra(VideoDetailsActivity.DETAILS_RESULT_KEY);
            assertEquals(VideoDetailsActivity.EDIT_VIDEO_RESULT.DELETED, result.getResult());
            // After the delete, onServer must no longer find the video.
            assertNull(onServer(videoId));
        } finally {
            // Cleanup drops the video only if it still exists, because a completed delete has
            // already removed it.
            if (onServer(videoId) != null) {
                NewRecording.drop(carol, videoId);
            }
            ChatTesting.logout();
        }
    }

    @Test
    public void editLeftWithBackWhileItIsSavedKeepsTheAppRunning() throws Exception {
        RemoteUser carol = ChatTesting.login("carol", "carol123");
        long videoId = NewRecording.create(carol, "carol-myvideos-2.flv", "Free kicks");
        List<String> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is saved and restored first in the finally block, so later tests
        // get the default back.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // As on a device, where an exception that no code catches ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(thread.getName() + ": " + e));
        try {
            PhoneMyVideosScreen screen = Robolectric.buildActivity(PhoneMyVideosScreen.class).setup().get();
            PhoneListFragmentMyVideos list = ContentScreens.fragment(screen, PhoneListFragmentMyVideos.class);
            // As in the first test, the list is read only after the spinner has chosen a channel.
            until(() -> ((MyVideosListParameters) list.getSearchParameters()).channel != null);
            List<String> titles = ContentScreens.items(list, 2).stream().map(c -> c.title).collect(Collectors.toList());
            ContentScreens.listView(list.getView()).performItemClick(null, titles.indexOf("Free kicks"), 0);
            until(() -> shadowOf(screen).peekNextStartedActivity() != null);
            VideoDetailsActivity activity = Robolectric.buildActivity(VideoDetailsActivity.class,
                    shadowOf(screen).getNextStartedActivity()).setup().get();
            until(() -> "Free kicks".contentEquals(((TextView) activity.findViewById(R.id.title_content)).getText()));

            shadowOf(activity).clickMenuItem(R.id.details_edit);
            until(() -> activity.findViewById(R.id.privacy_state) instanceof EditText);
            ((EditText) activity.findViewById(R.id.title_content)).setText("Free kick practice");
            // The server answers only after the user has gone back from the edit.
            synchronized (ServerState.store()) {
                activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
                // Back is pressed while the save is still waiting for the server, so the reply
                // reaches a screen that has already left edit mode.
                activity.onBackPressed();
            }
            // Polls up to 100 times, idling 20 each round, until the server holds the new title.
            for (int i = 0; i < 100 && !"Free kick practice".equals(onServer(videoId).title); i++) {
                idle(20);
            }
            assertEquals("Free kick practice", onServer(videoId).title);
            // The extra idle gives any late work from the reply time to run and, if it fails, to
            // reach the handler.
            idle(500);

            // "[]" is the empty list's text; a failure shows each crashing thread's name and
            // exception.
            assertEquals("[]", crashes.toString());
            // The screen must stay open and out of edit mode, with the title no longer an
            // EditText.
            assertFalse(activity.isFinishing());
            assertFalse(activity.findViewById(R.id.title_content) instanceof EditText);
        } finally {
            // The handler is restored before the cleanup calls, so an exception in them is not
            // recorded in the list.
            Thread.setDefaultUncaughtExceptionHandler(before);
            if (onServer(videoId) != null) {
                NewRecording.drop(carol, videoId);
            }
            ChatTesting.logout();
        }
    }
}
