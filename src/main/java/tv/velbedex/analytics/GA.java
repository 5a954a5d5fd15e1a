package tv.velbedex.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.api.data.DescriptionLink;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.list.api.data.Content;
import tv.velbedex.objects.playerfragment.PlayerFragment;

/**
 * Singleton injected with a Context. PrerollEvents and NavigationEvents below define the category
 * and action names of the events it builds.
 */
@Singleton
public class GA {
    private static final Logger logger = LoggerFactory.getLogger(GA.class);
    private ContentDescriptor contentDescriptor;

    @Inject
    public GA(Context context) {
    }

    private void trackEvent(String label) {
    }

    /**
     * Every constant builds an event with category "Preroll" and its own name as action, e.g.
     * start gives "Preroll"/"start".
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

        /**
         * Turns the event into the hit parameter map that the analytics library sends.
         */
        public final Map<String, String> toParams() {
            return buildEvent().build();
        }

        public final HitBuilders.EventBuilder buildEvent() {
            return new HitBuilders.EventBuilder(Preroll.toString(), this.toString());
        }
    }

    /**
     * Category is always "navigation" and the action is the constant's name.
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
         * The label is appended with no separator, so player_visual_state_ with label "X" gives
         * action "player_visual_state_X".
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

    public void trackShare() {
    }

    public void trackAction(String label) {
    }

    public void trackChat() {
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
