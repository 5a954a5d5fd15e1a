/*
 * Shows a title bar for the content playing from one source: the title, a description line, a live
 * badge and an offline label. setContent looks up five properties in the shared property store.
 * The view subscribes to them while it is attached to a window and unsubscribes when detached.
 * Each subscriber caches its latest value in a field and calls updateViewsIfPossible, which
 * redraws the labels from the cached fields. The metadata and the player state are kept across
 * screen rotation through a Parcelable SavedState. Content, channel info and viewer count are
 * delivered again by the subscriptions.
 */
package tv.velbedex.ve.objects.infobar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quince.Either;
import quince.Optional;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.api.data.Content;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.base.DateTimeUtils;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.ContentInfo;
import tv.velbedex.ve.objects.data.message.PlayerState;
import tv.velbedex.ve.objects.data.property.CurrentViewersProperty;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.PropertyStore;

public class InfoBarView extends RelativeLayout {

    private View rootView;

    private TextView titleLabel;
    private TextView offlineLabel;
    private View liveBadge;
    private TextView titleDescLabel;

    /**
     * Each subscriber is created once with the view, so the instance passed to subscribe in
     * onAttachedToWindow is the same one passed to unsubscribe in onDetachedFromWindow.
     */
    private final CurrentViewersSubscriber currentViewersSubscriber = new CurrentViewersSubscriber();
    private final ContentInfoSubscriber contentInfoSubscriber = new ContentInfoSubscriber();
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    private final MetaDataSubscriber metaDataSubscriber = new MetaDataSubscriber();
    private final PlayerStateSubscriber playerStateSubscriber = new PlayerStateSubscriber();

    private Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty;
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private Property<MetaData> metaDataProperty;
    private Property<PlayerState> playerStateProperty;
    private CurrentViewersProperty currentViewersProperty;

    /**
     * These are the latest values pushed by the subscribers. channelInfo and content stay null
     * until their first successful delivery, and updateViewsIfPossible draws nothing until both
     * are set.
     */
    private ChannelInfo channelInfo;
    private Content content;
    private MetaData metaData;
    private PlayerState playerState = PlayerState.UNDEFINED;
    /**
     * Stays absent until the viewer count property delivers a value; while it is absent, the live
     * description is blanked.
     */
    private Optional<Long> viewerNumber = Optional.absent();

    public InfoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.ve_info_bar_view, this, true);
        titleLabel = (TextView) rootView.findViewById(R.id.title_bar_title);
        offlineLabel = (TextView) rootView.findViewById(R.id.title_bar_offline);
        liveBadge = rootView.findViewById(R.id.title_bar_live_badge);
        titleDescLabel = (TextView) rootView.findViewById(R.id.title_bar_desc);
    }

    /**
     * Must run before the view is attached, because onAttachedToWindow subscribes to the five
     * properties assigned here. All of them except the viewer count are looked up for the given
     * source descriptor.
     */
    public void setContent(ContentDescriptor source) {
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        contentInfoProperty = propertyStore.contentInfo(source);
        channelInfoProperty = propertyStore.channelInfo(source);
        metaDataProperty = propertyStore.metaData(source);
        playerStateProperty = propertyStore.playerState(source);
        currentViewersProperty = propertyStore.currentViewers();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        contentInfoProperty.subscribe(contentInfoSubscriber);
        channelInfoProperty.subscribe(channelInfoSubscriber);
        metaDataProperty.subscribe(metaDataSubscriber);
        playerStateProperty.subscribe(playerStateSubscriber);
        currentViewersProperty.subscribe(currentViewersSubscriber);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        contentInfoProperty.unsubscribe(contentInfoSubscriber);
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        metaDataProperty.unsubscribe(metaDataSubscriber);
        playerStateProperty.unsubscribe(playerStateSubscriber);
        currentViewersProperty.unsubscribe(currentViewersSubscriber);
    }

    /**
     * Redraws from whatever the subscribers have cached. Every subscriber calls it after storing
     * its value, so the order in which values arrive doesn't matter once content and channel info
     * both exist.
     */
    public void updateViewsIfPossible() {
        if (content != null && channelInfo != null) {
            boolean showLiveBadge = false;
            if (content.type == MediaType.channel) {
                // A metadata title reported by the player takes precedence over the catalog title;
                // the video branch below uses the same rule.
                titleLabel.setText(metaData == null ? content.channel.title : metaData.title);
                if (viewerNumber.isPresent()) {
                    // The count is rendered as a plain decimal with no grouping, e.g. 1234 becomes
                    // "1234".
                    String formattedViewsNumber = Long.toString(viewerNumber.get());
                    String desc = titleDescLabel.getContext().getString(R.string.ve_infobar_description_live, formattedViewsNumber);
                    titleDescLabel.setText(desc);
                } else {
                    titleDescLabel.setText("");
                }
                // A channel shows the badge only while the player is READY; any other state hides
                // it, including UNDEFINED before the first update.
                showLiveBadge = playerState.equals(PlayerState.READY);
            } else {
                titleLabel.setText(metaData == null ? content.video.title : metaData.title);
                String formattedDate = DateTimeUtils.displayFormattedTime(getContext(), content.video.createdAt.getTime());
                String formattedViewsNumber = Long.toString(content.video.views);
                String desc;
                // When the recorded video's title equals the channel's title, the shorter format
                // with only the date and view count is used instead of one that also names the
                // channel.
                if (content.video.title.equals(channelInfo.channel.title)) {
                    desc = titleDescLabel.getContext()
                            .getString(R.string.ve_infobar_description_recorded_no_channelname, formattedDate, formattedViewsNumber);
                } else {
                    desc = titleDescLabel.getContext()
                            .getString(R.string.ve_infobar_description_recorded_with_channelname, formattedDate, channelInfo.channel.title, formattedViewsNumber);
                }
                titleDescLabel.setText(desc);
            }
            liveBadge.setVisibility(showLiveBadge ? VISIBLE : GONE);
            // OFFLINE replaces the description with the offline label for both content types. For
            // example, a channel in OFFLINE state that has a viewer count shows only the offline
            // label and no badge.
            if (playerState.equals(PlayerState.OFFLINE)) {
                offlineLabel.setVisibility(VISIBLE);
                titleDescLabel.setVisibility(GONE);
            } else {
                offlineLabel.setVisibility(GONE);
                titleDescLabel.setVisibility(VISIBLE);
            }
        }
    }

    // --- SCREEN ROTATION SAVE *************************************

    @Override
    public Parcelable onSaveInstanceState() {
        // Only metaData and playerState are saved; content, channel info and viewer count come
        // back through the subscriptions.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.metaData = metaData;
        ss.playerState = playerState;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        metaData = ss.metaData;
        playerState = ss.playerState;
        // Redraws only if content and channel info have already been delivered; otherwise the next
        // subscriber update draws with the restored values.
        updateViewsIfPossible();
    }

    static class SavedState extends BaseSavedState {
        MetaData metaData;
        PlayerState playerState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the fields in the order writeToParcel wrote them, metaData first and then
         * playerState; both are written as Serializable.
         */
        private SavedState(Parcel in) {
            super(in);
            metaData = (MetaData) in.readSerializable();
            playerState = (PlayerState) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(metaData);
            out.writeSerializable(playerState);
        }

        /**
         * The platform uses this creator to rebuild a SavedState from a Parcel when the view
         * hierarchy is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * The subscribers are inner classes, so each callback can write the enclosing view's fields
     * and trigger a redraw.
     */
    class CurrentViewersSubscriber implements Subscriber<Optional<Long>> {

        @Override
        public void onPropertyChanged(Optional<Long> newValue) {
            viewerNumber = newValue;
            updateViewsIfPossible();
        }
    }

    class PlayerStateSubscriber implements Subscriber<PlayerState> {

        @Override
        public void onPropertyChanged(PlayerState newValue) {
            playerState = newValue;
            updateViewsIfPossible();
        }
    }

    class MetaDataSubscriber implements Subscriber<MetaData> {

        @Override
        public void onPropertyChanged(MetaData newValue) {
            metaData = newValue;
            updateViewsIfPossible();
        }
    }

    /**
     * Only the success case is overridden, so this class changes channelInfo only when a
     * ChannelInfo arrives.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {

        @Override
        protected void onSuccess(ChannelInfo newValue) {
            channelInfo = newValue;
            updateViewsIfPossible();
        }
    }

    class ContentInfoSubscriber extends EitherSubscriber<ContentInfo, ContentInfo.Error> {

        @Override
        protected void onSuccess(ContentInfo newValue) {
            // Only the Content inside the ContentInfo is kept.
            content = newValue.content;
            updateViewsIfPossible();
        }
    }
}
