/*
 * Hosts the details screen for one recorded video and implements the event handler its fragments
 * call. The channel comes from the launching Intent, or from the restored instance state after
 * recreation. onCreate adds the details fragment, startEditFragment swaps in the edit fragment on
 * the back stack, and updateChannel pushes edits back to the details fragment. The result field
 * records whether the video was edited or deleted, and finish returns it with the current channel
 * to the caller under DETAILS_RESULT_KEY.
 */
package tv.velbedex.velbedex.screens.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.FutureCallback;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.channel.Channel;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.screens.VideoDetailsEventHandler;

public class VideoDetailsActivity extends VelbedexActivity implements VideoDetailsEventHandler {
    public static final String INTENT_PARAM_CHANNEL = "channel";
    public static final String DETAILS_RESULT_KEY = "detailsResultKey";
    public enum EDIT_VIDEO_RESULT {EDITED, DELETED, UNCHANGED}
    /**
     * Serializable so it can travel as an Intent extra from finish back to the caller, carrying
     * the last channel state and what happened to it.
     */
    public static class EditVideoResult implements Serializable{
        public void setChannel(OwnRecordedChannel channel) {
            this.channel = channel;
        }
        public void setResult(EDIT_VIDEO_RESULT result) {
            this.result = result;
        }
        public EditVideoResult(OwnRecordedChannel channel, EDIT_VIDEO_RESULT result) {
            this.channel = channel;
            this.result = result;
        }
        public OwnRecordedChannel getChannel() {
            return channel;
        }
        public EDIT_VIDEO_RESULT getResult() {
            return result;
        }
        private OwnRecordedChannel channel;
        private EDIT_VIDEO_RESULT result;
    }

    private static final String VIDEO_DETAILS_FRAGMENT_TAG = "VideoDetailsFragment";
    private static final String VIDEO_DETAILS_EDIT_FRAGMENT_TAG = "VideoDetailsEditFragment";
    private static final String EDIT_VIDEO_RESULT_STATE_KEY = "editVideoResult";

    private static final Logger logger = LoggerFactory.getLogger(VideoDetailsActivity.class);
    /**
     * Starts as UNCHANGED; updateChannel sets EDITED and the delete callback sets DELETED, and
     * onSaveInstanceState keeps the value across recreation.
     */
    private EDIT_VIDEO_RESULT result = EDIT_VIDEO_RESULT.UNCHANGED;

    VideoDetailsInstanceState state = new VideoDetailsInstanceState();

    /**
     * Handed to fragments through getVideoDeletedCallback; it sets DELETED before calling finish,
     * because finish reads result to build the reply.
     */
    FutureCallback<Void> dropVideoCallback = new FutureCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            VideoDetailsActivity.this.result = EDIT_VIDEO_RESULT.DELETED;
            VideoDetailsActivity.this.finish();
        }
        @Override
        public void onFailure(Throwable t) {
        }
    };

    public VideoDetailsActivity() {
        super(false, false, false);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);
        setTitle(R.string.video_details_fragment_title_text);

        // On recreation both the channel and the edit result are read from saved state instead of
        // the Intent, so edits made before recreation survive.
        if (savedInstanceState != null) {
            setActivityState(InstanceState.restore(savedInstanceState));
            if (savedInstanceState.containsKey(EDIT_VIDEO_RESULT_STATE_KEY)) {
                result = (EDIT_VIDEO_RESULT) savedInstanceState.getSerializable(EDIT_VIDEO_RESULT_STATE_KEY);
            }
        } else {
            // The cast requires that the caller put an OwnRecordedChannel under
            // INTENT_PARAM_CHANNEL.
            state.channel = (OwnRecordedChannel) getIntent().getExtras().get(INTENT_PARAM_CHANNEL);
        }

        //create fragment instance
        VideoDetailsFragment videoDetailsFragment = (VideoDetailsFragment)getSupportFragmentManager().findFragmentByTag(VIDEO_DETAILS_FRAGMENT_TAG);
        // The fragment manager restores the details fragment after recreation, so a new one is
        // created and given the channel only when the tag lookup finds none.
        if (videoDetailsFragment == null) {
            //FIXME: there is no backstack in this case?
            videoDetailsFragment = new VideoDetailsFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.EditFragmentContainer, videoDetailsFragment, VIDEO_DETAILS_FRAGMENT_TAG);
            transaction.commit();

            // commit only schedules the transaction, so the channel reaches the fragment object
            // before the fragment is attached.
            videoDetailsFragment.updateChannel(state.channel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableUpButton(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under its own key so that onCreate can read it back after recreation.
        outState.putSerializable(EDIT_VIDEO_RESULT_STATE_KEY, result);
    }

    @Override
    public InstanceState getActivityState() {
        return state;
    }

    @Override
    public void setActivityState(InstanceState state) {
        // The cast expects the restored state to be the VideoDetailsInstanceState type that
        // getActivityState hands out.
        this.state = (VideoDetailsInstanceState)state;
    }



     public static Intent createIntent(final Context context, Channel channel) {
         Intent intent = new Intent(context, VideoDetailsActivity.class);
         intent.putExtra(INTENT_PARAM_CHANNEL, channel);

         return intent;
    }

    @Override
    public void startEditFragment() {
        VideoDetailsEditFragment videoDetailsEditFragment = (VideoDetailsEditFragment)getSupportFragmentManager().findFragmentByTag(VIDEO_DETAILS_EDIT_FRAGMENT_TAG);
        // Only one edit fragment is created; replace removes the details fragment, and the back
        // stack entry lets Back bring it back.
        if (videoDetailsEditFragment == null) {
            videoDetailsEditFragment = new VideoDetailsEditFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.EditFragmentContainer, videoDetailsEditFragment, VIDEO_DETAILS_EDIT_FRAGMENT_TAG);
            transaction.addToBackStack(null);
            transaction.commit();

            videoDetailsEditFragment.updateChannel(state.channel);
        }
    }

    @Override
    public void startShareChannel() {
        Utils.shareChannel(this, state.channel);
    }

    @Override
    public void startPlay() {
        startActivity(DI.getComponent().getActivityDispatchTable().selectPlayerScreen(state.channel));
    }

    @Override
    public void updateChannel(OwnRecordedChannel channel) {
        // Any update marks the result as EDITED, even when the channel is unchanged; the details
        // fragment, if present, is refreshed so that it shows the edit when Back returns to it.
        result = EDIT_VIDEO_RESULT.EDITED;
        state.channel = channel;
        VideoDetailsFragment videoDetailsFragment = (VideoDetailsFragment)getSupportFragmentManager().findFragmentByTag(VIDEO_DETAILS_FRAGMENT_TAG);
        if (videoDetailsFragment != null) {
            videoDetailsFragment.updateChannel(channel);
        }
    }

    @Override
    public void finish() {
        Intent returnIntent = new Intent();
        // Every call to finish, including the one from the delete callback, reports RESULT_OK with
        // the current channel and the result.
        returnIntent.putExtra(DETAILS_RESULT_KEY, new EditVideoResult(this.state.channel, result));
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    static class VideoDetailsInstanceState extends InstanceState {

        public OwnRecordedChannel channel;

    }

    @Override
    public String getSessionIdNonBlocking() {
        return getSession().getSessionId();
    }

    @Override
    public FutureCallback<Void> getVideoDeletedCallback() {
        return dropVideoCallback;
    }
}
