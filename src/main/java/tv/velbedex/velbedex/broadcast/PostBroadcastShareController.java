/*
 * Runs the sharing step after a broadcast. init loads the user, the session and the stored share
 * choices into three ShareControl toggles, and ShareUpdater keeps each toggle and its button in
 * step in both directions. Once onBroadcasterInitialized registers RecordSavedNotifier, a saved
 * record makes sendVideoToSocialPortals store the toggles in the session. If any toggle is on, it
 * then uploads on a background thread and toasts either success or the portals that failed. finish
 * hides the panel and notifies the listener. It runs after the save unless the record limit was
 * exceeded, on a connection error while the panel is visible, and from cancelUpload.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.RTMPEvent;
import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.broadcaster.BroadcasterController;
import tv.velbedex.gateway.Gateway;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;

/* package */ abstract class PostBroadcastShareController {

    private final static Logger logger = LoggerFactory.getLogger(PostBroadcastShareController.class);

    /**
     * 900000 ms is 15 minutes; only shorter records may go to YouTube.
     */
    private static final int YOUTUBE_MAX_LENGTH_MILLIS = 900000;
    protected final Context context;

    private final OnPostBroadcastShareFinishedListener listener;
    private final VideoDescriptionCreator videoDescriptionCreator;
    private final BroadcasterController broadcaster;
    private final String twitterUploadVideoTitle;
    private final SimpleDateFormat twitterTimestampFormat;
    private String messageSentSuccessfullyToast;
    private String messageSendingErrorFormat;

    /**
     * The session fields are filled by init, which must run before show(long) or a record save,
     * because both read them.
     */
    protected BroadcasterSession session;
    protected BroadcasterSession.ShareUploadData shareUploadData;
    private String username;
    /**
     * Set when recording starts; every upload and the Twitter link use this name.
     */
    private String sessionId;
    private String remoteFilename;
    private Room show;

    private String title;
    private RecordSavedNotifier recordSavedNotifier;

    /**
     * Each control starts neither possible nor enabled until init sets it.
     */
    protected final ShareControl facebookShare = new ShareControl("facebook");
    protected final ShareControl twitterShare = new ShareControl("twitter");
    protected final ShareControl youtubeShare = new ShareControl("youtube");

    protected PostBroadcastShareController(Context context, OnPostBroadcastShareFinishedListener listener,
                                           VideoDescriptionCreator videoDescriptionCreator, BroadcasterController broadcaster,
                                           String twitterUploadVideoTitle, String twitterTimestampFormat, String messageSentSuccessfullyToast,
                                           String messageSendingErrorFormat) {
        this.context = context;
        this.listener = listener;
        this.videoDescriptionCreator = videoDescriptionCreator;
        this.broadcaster = broadcaster;
        this.twitterUploadVideoTitle = twitterUploadVideoTitle;
        this.messageSentSuccessfullyToast = messageSentSuccessfullyToast;
        this.messageSendingErrorFormat = messageSendingErrorFormat;
        this.twitterTimestampFormat = new SimpleDateFormat(twitterTimestampFormat);
        // Created here but only receives events once onBroadcasterInitialized registers it.
        this.recordSavedNotifier = new RecordSavedNotifier();
    }

    public void setRecordTitle(final String recordTitle) {
        this.title = recordTitle;
    }

    protected abstract void show();
    public abstract void hide();
    public abstract boolean isVisible();

    protected void bind(CompoundButton button, ShareControl shareControl) {
        ShareUpdater.bind(button, shareControl);
    }



    private final class RecordSavedNotifier extends RTMPSessionListener.RTMPSessionListenerAdapter {

        /**
         * Reset at every record start, so a limit hit belongs only to the current record.
         */
        private boolean recordLimitExceeded;

        @Override
        public void onRecordStarted(final String filename) {
            remoteFilename = filename;
            recordLimitExceeded = false;
        }

        @Override
        public void onRecordLimitExceeded() {
            recordLimitExceeded = true;
        }

        /**
         * Uploads start before the panel closes. After a limit hit, the panel stays open and
         * finish is not called here. The uploads use the name from onRecordStarted, not this
         * argument.
         */
        @Override
        public void onRecordSaved(String remoteRecordFilename) {
            sendVideoToSocialPortals();
            if (!recordLimitExceeded) {
                finish();
            }
        }

        /**
         * Acts only while the panel is visible: it requests a save and closes the panel.
         */
        @Override
        public void onConnectionError(RTMPEvent event) {
            super.onConnectionError(event);
            if (isVisible()) {
                saveRecord();
                finish();
            }
        }
    }

    public void show(long recordTime) {
        // For a 600000 ms record with YouTube enabled the toggle stays possible, but at 900000 or
        // more it does not. Making it impossible also clears a previous check.
        youtubeShare.setPossible(shareUploadData.youtubeEnabled && recordTime < YOUTUBE_MAX_LENGTH_MILLIS);
        show();
    }

    public final void init(BroadcasterSession session, Room show) {
        this.session = session;
        this.show = show;
        this.username = session.getUsername();
        this.sessionId = session.getSessionIdNonBlocking();
        this.shareUploadData = session.getShareUploadData();
        facebookShare.set(shareUploadData.facebookEnabled, shareUploadData.facebookChecked);
        // Twitter is possible when connected and starts checked when sharing was enabled before.
        twitterShare.set(session.twitter.isConnected(), session.twitter.isShareEnabled());
        youtubeShare.set(shareUploadData.youtubeEnabled, shareUploadData.youtubeChecked);
    }

    public final void saveRecord() {
        broadcaster.saveRecord(username, title, videoDescriptionCreator.createVideoDescription());
    }

    public final void cancelUpload() {
        // Drops the record on the broadcaster instead of saving it, then closes.
        broadcaster.dropRecord();
        finish();
    }

    public final void finish() {
        hide();
        listener.onPostBroadcastShareFinished();
    }

    public final void onBroadcasterInitialized() {
        broadcaster.addRTMPSessionListener(recordSavedNotifier);
    }

    private void sendVideoToSocialPortals() {
        // Send to the enabled social portals (in background).
        final boolean facebookChecked = facebookShare.enabled;
        shareUploadData.facebookChecked = facebookChecked;
        final boolean twitterChecked = twitterShare.enabled;
        session.twitter.setShareEnabled(twitterChecked);
        final boolean youtubeChecked = youtubeShare.enabled;
        shareUploadData.youtubeChecked = youtubeChecked;
        session.setShareUploadData(shareUploadData);
        // No thread is started when all three toggles are off.
        if (facebookChecked || twitterChecked || youtubeChecked) {
            new Thread("share_upload") {
                @Override
                public void run() {
                    Utils.displayToast(context, R.string.tbl_broadcast_publishing_progress);
                    // Collects the names of failed portals, comma-separated; YouTube and Twitter
                    // failing gives "Youtube, Twitter".
                    StringBuilder sb = new StringBuilder();
                    if (youtubeChecked) {
                        Either<GatewayException, AmfObject> youtubeResult = Gateway.sendToYoutube(username,
                                sessionId, show.channelId, remoteFilename);
                        if (!youtubeResult.isSuccess()) {
                            if (sb.length() != 0) {
                                sb.append(", ");
                            }
                            sb.append("Youtube");
                        }
                    }
                    if (facebookChecked) {
                        Either<GatewayException, AmfObject> facebookResult = Gateway.sendToFacebook(username,
                                sessionId, show.channelId, remoteFilename,
                                ((VelbedexActivity) context).getSession().facebookClient.getSession().getAccessToken());
                        if (!facebookResult.isSuccess()) {
                            logger.debug("sendToFacebook errored: {}", facebookResult);
                            if (sb.length() != 0) {
                                sb.append(", ");
                            }
                            sb.append("Facebook");
                        }
                    }
                    if (twitterChecked) {
                        Either<String, Boolean> twitterResult = sendToTwitterVideoUploaded();
                        // Twitter counts as failed if the call errors or the status update does
                        // not return true.
                        if (!twitterResult.isSuccess() || (twitterResult.getSuccess() != true)) {
                            logger.debug("sendToTwitterVideoUploaded errored: {}", twitterResult);
                            if (sb.length() != 0) {
                                sb.append(", ");
                            }
                            sb.append("Twitter");
                        }
                    }
                    if (sb.length() == 0) {
                        Utils.displayToast(context, messageSentSuccessfullyToast);
                    } else {
                        // The list of failed portals is the format's only argument.
                        Utils.displayToast(context, String.format(messageSendingErrorFormat, sb.toString()), Toast.LENGTH_LONG);
                    }
                }
            }.start();
        }
    }

    private Either<String, Boolean> sendToTwitterVideoUploaded() {
        // Lowercases the formatted time, so an AM/PM marker appears as am/pm.
        final String timestamp = twitterTimestampFormat.format(new Date()).toLowerCase();
        return sendToTwitterVideoUploaded(username, sessionId, remoteFilename, twitterUploadVideoTitle, timestamp);
    }

    /**
     * Throws IllegalArgumentException when no record has started. Otherwise it posts "title link
     * timestamp", or returns an Error when no site URL is available.
     */
    private Either<String, Boolean> sendToTwitterVideoUploaded(String username, String sessionId, String remoteFilename, String twitterUploadVideoTitle, String timestamp) {
        if (remoteFilename == null) {
            throw new IllegalArgumentException("remoteFilename can't be null");
        }
        String videoLink = Gateway.getVideoSiteUrl(username, sessionId, remoteFilename);
        if (videoLink != null) {
            String statusUpdate = String.format("%s %s %s", twitterUploadVideoTitle, videoLink, timestamp);
            return Success.create(session.twitter.sendStatusUpdate(statusUpdate));
        } else {
            return tv.velbedex.utils.Error.create("Video site url is null.");
        }
    }

    /**
     * Links one button and one ShareControl in both directions.
     */
    protected final static class ShareUpdater implements CompoundButton.OnCheckedChangeListener, ShareControl.ChangeListener {

        private final CompoundButton button;
        private final ShareControl shareControl;

        static void bind(CompoundButton button, ShareControl shareControl) {
            final ShareUpdater shareUpdater = new ShareUpdater(button, shareControl);
            button.setOnCheckedChangeListener(shareUpdater);
            // setListener notifies at once, so the button shows the control's current state as
            // soon as it is bound.
            shareControl.setListener(shareUpdater);
        }

        private ShareUpdater(CompoundButton button, ShareControl shareControl) {
            this.button = button;
            this.shareControl = shareControl;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setEnabled limits the value to possible, so checking an impossible toggle sends back
            // unchecked. CompoundButton fires only on an actual change, so the exchange stops
            // there.
            shareControl.setEnabled(isChecked);
        }

        @Override
        public void onShareControlChanged(boolean possible, boolean enabled) {
            // An impossible share also disables the button.
            button.setEnabled(possible);
            button.setChecked(enabled);
        }

    }

    public interface OnPostBroadcastShareFinishedListener {

        void onPostBroadcastShareFinished();

    }

    protected final static class ShareControl {

        /**
         * A no-op default, so notifyListener never needs a null check before a listener is bound.
         */
        private static final ChangeListener noChangeListener = new ChangeListener() {
            @Override
            public void onShareControlChanged(boolean possible, boolean enabled) {
                // noop
            }
        };

        private final String name;

        private boolean possible;
        private boolean enabled;
        private ChangeListener listener = noChangeListener;

        ShareControl(String name) {
            this.name = name;
        }

        /**
         * A null listener is rejected with NullPointerException.
         */
        void setListener(ChangeListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
            notifyListener();
        }

        /**
         * Sets possible first, so setEnabled checks enabled against the new value.
         */
        private void set(boolean possible, boolean enabled) {
            this.possible = possible;
            setEnabled(enabled);
        }

        /**
         * Keeps the current choice but checks it again against the new possible value.
         */
        private void setPossible(boolean possible) {
            set(possible, this.enabled);
        }

        void setEnabled(boolean enabled) {
            // enabled can never be true while possible is false.
            this.enabled = this.possible && enabled;
            notifyListener();
        }

        boolean isPossible() {
            return possible;
        }

        boolean isEnabled() {
            return enabled;
        }

        /**
         * Builds a debug string with the name, possible and enabled.
         */
        @Override
        public String toString() {
            return Objects.toStringHelper(this)
                    .addValue(name)
                    .add("possible", possible)
                    .add("enabled", enabled)
                    .toString();

        }

        private void notifyListener() {
            listener.onShareControlChanged(possible, enabled);
        }

        interface ChangeListener {

            void onShareControlChanged(boolean possible, boolean enabled);

        }
    }


}
