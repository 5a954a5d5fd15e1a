/*
 * Sends usage hits to Google Analytics through one static Tracker shared by the whole process. The
 * tracker is created lazily by startContext or startActivity. After that, the static helpers build
 * event, timing or social hits with HitBuilders and pass each one to send. send and initTracker
 * share the class lock, so a hit either meets a finished tracker or is dropped while the tracker
 * is still null. Preroll hits come from the PrerollEvents enum, which names the category by its
 * first constant and the action by the constant sending the hit. startActivity and endActivity
 * also report activity start and stop to GoogleAnalytics directly.
 */
package tv.velbedex.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.api.data.DescriptionLink;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.list.api.data.Content;
import tv.velbedex.objects.playerfragment.PlayerFragment;

@Singleton
public class GA {
    private static final Logger logger = LoggerFactory.getLogger(GA.class);
    private ContentDescriptor contentDescriptor;

    /**
     * Property id for the tracker; it is read once, when initTracker creates the tracker.
     */
    private static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

    /**
     * Tracker for the static calls that Analytics makes; created by the first startContext or
     * startActivity. Hits sent before that are dropped.
     */
    private static Tracker tracker;

    /**
     * The context is not kept, so building an instance does not create the tracker; only the
     * static startContext or startActivity does.
     */
    @Inject
    public GA(Context context) {
    }

    /**
     * Synchronized with send so that two threads starting at once create one tracker. The
     * application context is used so the long-lived tracker holds no reference to an Activity.
     */
    private static synchronized void initTracker(Context context) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(TRACKING_ID);
        }
    }

    /**
     * Uses the same lock as initTracker, so a concurrent hit sees either null and is dropped, or a
     * fully built tracker.
     */
    private static synchronized void send(Map<String, String> hit) {
        if (tracker != null) {
            tracker.send(hit);
        }
    }

    /**
     * A null label leaves the label unset rather than setting it to null.
     */
    private static void sendEvent(String category, String action, String label) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(category, action);
        if (label != null) {
            event.setLabel(label);
        }
        send(event.build());
    }

    private static void sendTiming(String category, String variable, long millis) {
        send(new HitBuilders.TimingBuilder(category, variable, millis).build());
    }

    /**
     * The tracker is set up before the activity start is reported, so hits sent from this
     * activity's lifetime have somewhere to go.
     */
    public static void startActivity(Activity activity) {
        initTracker(activity);
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    /**
     * Pairs with startActivity but does not create the tracker; it only reports the stop.
     */
    public static void endActivity(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    public static void startContext(Context context) {
        initTracker(context);
    }

    public static void contentViewStart() {
        sendEvent("player", "content_view_start", null);
    }

    public static void playbackStopped(long length) {
        sendTiming("player", "playback", length);
    }

    public static void bufferEnded(long length) {
        sendTiming("player", "buffering", length);
    }

    public static void UMSReject(String reason) {
        sendEvent("player", "ums_reject", reason);
    }

    public static void playbackError(String reason) {
        sendEvent("player", "playback_error", reason);
    }

    /**
     * The length goes in the event value; the hit has category "Preroll" and action "start".
     */
    public static void prerollStarted(long length) {
        send(PrerollEvents.start.buildEvent().setValue(length).build());
    }

    public static void prerollClicked(long clickTime) {
        send(PrerollEvents.click.buildEvent().setValue(clickTime).build());
    }

    /**
     * The hit carries no value or label, only category and action.
     */
    public static void prerollEnded() {
        send(PrerollEvents.finish.toParams());
    }

    /**
     * The camera choice picks the action, and resolutions is sent as the label.
     */
    public static void broadcastStarted(boolean front, String resolutions) {
        sendEvent("broadcast", front ? "start_front_camera" : "start_back_camera", resolutions);
    }

    public static void broadcastStopped(long length) {
        sendTiming("broadcast", "broadcast", length);
    }

    public static void shareToFacebook() {
        send(new HitBuilders.SocialBuilder().setNetwork("Facebook").setAction("share").build());
    }

    public static void shareToTwitter() {
        send(new HitBuilders.SocialBuilder().setNetwork("Twitter").setAction("share").build());
    }

    public static void shareStreamIdZero() {
        sendEvent("share", "stream_id_zero", null);
    }

    /**
     * The label tells the two login paths apart: "auto" or "manual".
     */
    public static void loginSuccess(boolean isAutoLogin) {
        sendEvent("login", "success", isAutoLogin ? "auto" : "manual");
    }

    /**
     * An instance method, unlike its neighbours, but it goes through the same static sendEvent, so
     * before the tracker exists the hit is dropped too.
     */
    public void logout() {
        sendEvent("login", "logout", null);
    }

    public static void discoverySearch(String query) {
        sendEvent("discovery", "search", query);
    }

    /**
     * The label carries both numbers and the value carries the position alone. For example,
     * position 3 of 20 gives label "3/20" and value 3.
     */
    public static void discoveryClick(int position, int cntTotal) {
        send(new HitBuilders.EventBuilder("discovery", "click").setLabel(position + "/" + cntTotal).setValue(position).build());
    }

    public static void quickActionFollow() {
        sendEvent("quick_action", "follow", null);
    }

    public static void quickActionUnfollow() {
        sendEvent("quick_action", "unfollow", null);
    }

    public static void quickActionAttend() {
        sendEvent("quick_action", "attend", null);
    }

    public static void quickActionUnattend() {
        sendEvent("quick_action", "unattend", null);
    }

    public static void useMyVerizonChannel() {
        sendEvent("channel", "use_my_verizon_channel", null);
    }

    public static void useABasicChannel() {
        sendEvent("channel", "use_a_basic_channel", null);
    }

    private void trackEvent(String label) {
    }

    /**
     * Preroll is the shared category, and each constant's name is the action. For example, click
     * builds category "Preroll" with action "click". Preroll itself would give action "Preroll".
     */
    enum PrerollEvents {
        Preroll,
        starting,
        start,
        click,
        finish,
        error,
        empty,
        provider_adaptv,
        provider_misavo_sdk,
        provider_misavo_custom;

        public final Map<String, String> toParams() {
            return buildEvent().build();
        }

        /**
         * Returns the builder unbuilt, so callers such as prerollStarted can set a value before
         * calling build.
         */
        public final HitBuilders.EventBuilder buildEvent() {
            return new HitBuilders.EventBuilder(Preroll.toString(), this.toString());
        }
    }

    /**
     * Follows the same scheme as PrerollEvents, with the first constant, navigation, as the
     * category for every event.
     */
    enum NavigationEvents {
        navigation,
        page_selected,
        player_visual_state_,
        set_content_live,
        set_content_recorded,
        extension_clicked,
        share_live,
        share_recorded,
        follow,
        unfollow,
        chat_open_normal,
        chat_open_in_inverse,
        chat_close_with_swipe,
        click_error_retry;

        private HitBuilders.EventBuilder buildEvent() {
            return new HitBuilders.EventBuilder(navigation.toString(), this.toString());
        }
        /**
         * The label is appended to the constant name with no separator. For example,
         * player_visual_state_ with label "a" gives action "player_visual_state_a".
         */
        private HitBuilders.EventBuilder buildEventWithLabel(String label) {
            return new HitBuilders.EventBuilder(navigation.toString(), this.toString() + label);
        }

        private Map<String, String> toParams() {
            return buildEvent().build();
        }
    }

    public void trackObject(Object object) {
    }

    public void trackObjectWithLabel(Object object, String label) {
    }

    public void trackPlayerVisualState(PlayerFragment.PlayerVisualState state) {
    }

    public void trackContentDescriptor(ContentDescriptor contentDescriptor) {
    }

    public void trackDescriptionLink(DescriptionLink.Type type, String url) {
    }

    public void trackContent(Content content) {
    }

    public void trackContentId(long contentId) {
    }

    public void trackRecordedId(long recordId) {
    }

    public void trackOpen() {
    }

    public void trackClose() {
    }

    public void trackScreen(String screenName) {
    }

    /**
     * Each resumed activity counts as a screen, named by its class.
     */
    public void onActivityResumed(Activity activity) {
        trackScreen(activity.getClass().getSimpleName());
    }

    public void trackShare() {
    }

    public void trackAction(String label) {
    }

    public void trackChat() {
    }

    public void trackChatInverse() {
        trackAction(NavigationEvents.chat_open_in_inverse.toString());
    }

    public void trackSwipe() {
    }

    public void trackError() {
    }

    public void trackExtensionClick() {
    }

    public void trackPreroll() {
    }

    public void trackLive() {
    }

    public void trackRecorded() {

    }

    public void trackNavigation() {

    }
}
