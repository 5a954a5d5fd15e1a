/*
 * Renders a title bar for one piece of content: a title, a description line, a live badge and an
 * offline notice. setContent looks up five properties for a content id from the PropertyStore
 * obtained through DI. onAttachedToWindow subscribes one inner subscriber to each property, and
 * onDetachedFromWindow unsubscribes them. Every subscriber stores its value in a field of the view
 * and calls updateViewsIfPossible, which redraws all labels from those shared fields once both
 * content and channel info have arrived. Only the metadata and player state survive instance-state
 * saving, through the nested SavedState parcel.
 */
package tv.velbedex.objects.infobar;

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
import tv.velbedex.objects.base.DateTimeUtils;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.ContentInfo;
import tv.velbedex.objects.data.message.PlayerState;
import tv.velbedex.objects.data.property.CurrentViewersProperty;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class InfoBarView extends RelativeLayout {

    private TextView titleLabel;
    private TextView offlineLabel;
    private TextView titleDescLabel;
    private View liveBadge;

    private View rootView;

    /**
     * Content and channel info arrive as Either values; the subscribers below override only
     * onSuccess, so only a success value is copied into the view's fields.
     */
    private Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty;
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;

    private CurrentViewersProperty currentViewersProperty;
    private Property<MetaData> metaDataProperty;
    private Property<PlayerState> playerStateProperty;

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
     * Must run before the view is attached, because onAttachedToWindow and onDetachedFromWindow
     * call subscribe and unsubscribe on the properties assigned here, all keyed by the same
     * contentId.
     */
    public void setContent(String contentId) {
        PropertyStore propertyStore = DI.getComponent().propertyStore();

        this.contentInfoProperty = propertyStore.contentInfo(contentId);
        this.channelInfoProperty = propertyStore.channelInfo(contentId);
        this.metaDataProperty = propertyStore.metaData(contentId);
        this.playerStateProperty = propertyStore.playerState(contentId);
        this.currentViewersProperty = propertyStore.currentViewers(contentId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each subscription feeds one field of this view; their order does not matter because
        // updateViewsIfPossible redraws from all fields every time.
        this.contentInfoProperty.subscribe(contentInfoSubscriber);
        this.channelInfoProperty.subscribe(channelInfoSubscriber);
        this.metaDataProperty.subscribe(metaDataSubscriber);
        this.playerStateProperty.subscribe(playerStateSubscriber);
        this.currentViewersProperty.subscribe(currentViewersSubscriber);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The same subscriber instances that were passed to subscribe are passed here, so the
        // properties stop calling into a detached view.
        this.contentInfoProperty.unsubscribe(contentInfoSubscriber);
        this.channelInfoProperty.unsubscribe(channelInfoSubscriber);
        this.metaDataProperty.unsubscribe(metaDataSubscriber);
        this.playerStateProperty.unsubscribe(playerStateSubscriber);
        this.currentViewersProperty.unsubscribe(currentViewersSubscriber);
    }

    /**
     * These initializers run before the constructor body even though they are written after it, so
     * the subscribers exist before any attach, and the same final instances are used for both
     * subscribe and unsubscribe.
     */
    private final InfoBarView.CurrentViewersSubscriber currentViewersSubscriber = new CurrentViewersSubscriber();
    private final InfoBarView.ContentInfoSubscriber contentInfoSubscriber = new ContentInfoSubscriber();
    private final InfoBarView.ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    private final InfoBarView.MetaDataSubscriber metaDataSubscriber = new MetaDataSubscriber();
    private final InfoBarView.PlayerStateSubscriber playerStateSubscriber = new PlayerStateSubscriber();

    /**
     * Latest values delivered by the subscribers. content and channelInfo stay null until their
     * first success; metaData may be null, and then titles fall back to the content's own.
     */
    private ChannelInfo channelInfo;
    private Content content;
    private MetaData metaData;

    /**
     * Starts as UNDEFINED, which is neither READY nor OFFLINE, so until a state arrives the live
     * badge stays hidden and the description stays shown.
     */
    private PlayerState playerState = PlayerState.UNDEFINED;
    /**
     * Absent until the viewer-count property delivers a value; while absent, a channel's
     * description is blank.
     */
    private Optional<Long> viewerNumber = Optional.absent();

    /**
     * May be called any number of times and redraws every label from the stored fields. It does
     * nothing until both content and channelInfo are set, so updates that arrive earlier only
     * record their values.
     */
    public void updateViewsIfPossible() {
        if (content == null || channelInfo == null) {
            // Infobar Views can not be updated when content or channel info is not available
            return;
        }
        // If the session is a channel, then we have to display liveness labels.
        boolean isChannel = content.type == MediaType.channel;
        // Channel content shows live data: title, viewer count and badge. Any other type is drawn
        // as a recorded video.
        if (isChannel) {
            // Set title, taken from "metaData" when it is available
            titleLabel.setText(metaData==null?content.channel.title:metaData.title);

            // Set description from the viewer count when it is available
            if (viewerNumber.isPresent()) {
                // For a present count of 1250, the string resource receives "1250" as its single
                // format argument.
                String viewersCount = Long.toString(viewerNumber.get());
                String description = titleDescLabel.getContext()
                        .getString(R.string.ve_infobar_description_live,viewersCount);
                titleDescLabel.setText(description);
            } else {
                titleDescLabel.setText("");
            }

            // Show live badge if the playerState = ready
            liveBadge.setVisibility(playerState.equals(PlayerState.READY) ? View.VISIBLE:View.GONE);
        } else {
            // If the session is a video, then we have to remove liveness labels.
            titleLabel.setText(metaData==null?content.video.title:metaData.title);

            // Set description
            String dateTime = DateTimeUtils.displayFormattedTime(getContext(), content.video.createdAt.getTime());
            // The recorded description combines the creation time formatted by DateTimeUtils with
            // the view count; for example, 37 views becomes "37".
            String views = Long.toString(content.video.views);
            String description;

            // When the video title equals the channel title, the channel name is left out so it is
            // not repeated. Otherwise it is passed as an extra argument between the time and the
            // view count.
            if (content.video.title.equals(channelInfo.channel.title)) {
                description = titleDescLabel.getContext().getString(R.string.ve_infobar_description_recorded_no_channelname, dateTime, views);
            } else {
                description = titleDescLabel.getContext().getString(R.string.ve_infobar_description_recorded_with_channelname, dateTime, channelInfo.channel.title, views);
            }
            titleDescLabel.setText(description);

            // Hide live badge
            liveBadge.setVisibility(View.GONE);
        }
        // Hide or show the "channel is offline" text
        if (playerState.equals(PlayerState.OFFLINE)) {
            // OFFLINE overrides both branches: the offline notice replaces the description line,
            // while the title set above stays.
            offlineLabel.setVisibility(View.VISIBLE);
            titleDescLabel.setVisibility(View.GONE);
        } else {
            offlineLabel.setVisibility(View.GONE);
            titleDescLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each subscriber below writes one shared field of InfoBarView and then triggers a full
     * redraw.
     */
    class CurrentViewersSubscriber implements Subscriber<Optional<Long>> {
        private CurrentViewersSubscriber() {}

        @Override
        public void onPropertyChanged(Optional<Long> value) {
            viewerNumber = value;
            updateViewsIfPossible();
        }
    }

    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {}

        @Override
        protected void onSuccess(ChannelInfo value) {
            channelInfo = value;
            updateViewsIfPossible();
        }
    }

    class ContentInfoSubscriber extends EitherSubscriber<ContentInfo, ContentInfo.Error> {
        private ContentInfoSubscriber() {}

        @Override
        protected void onSuccess(ContentInfo value) {
            // Only the Content inside ContentInfo is kept; its type chooses between the channel
            // and video layouts.
            content = value.content;
            updateViewsIfPossible();
        }
    }

    class MetaDataSubscriber implements Subscriber<MetaData> {
        private MetaDataSubscriber() {}

        @Override
        public void onPropertyChanged(MetaData value) {
            metaData = value;
            updateViewsIfPossible();
        }
    }

    class PlayerStateSubscriber implements Subscriber<PlayerState> {
        private PlayerStateSubscriber() {}

        @Override
        public void onPropertyChanged(PlayerState value) {
            playerState = value;
            updateViewsIfPossible();
        }
    }

    /**
     * Saves only metaData and playerState. content, channelInfo and the viewer count are not kept
     * and must come again from the subscriptions.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // lets parent classes save their state
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.metaData = this.metaData;
        ss.playerState = this.playerState;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // A state not produced by this view's onSaveInstanceState goes straight to the parent.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        }
        else {
            SavedState ss = (SavedState) state;
            // lets parent classes restore their state
            super.onRestoreInstanceState(ss.getSuperState());

            this.metaData = ss.metaData;
            this.playerState = ss.playerState;

            // Redraws only if content and channelInfo are already set; otherwise the restored
            // values wait for the next subscriber update.
            this.updateViewsIfPossible();
        }
    }

    static class SavedState extends BaseSavedState {

        MetaData metaData;
        PlayerState playerState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order writeToParcel writes them. Changing one order without the
         * other would put the wrong value into each field and fail the casts.
         */
        private SavedState(Parcel in) {
            super(in);
            this.metaData = (MetaData) in.readSerializable();
            this.playerState = (PlayerState) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeSerializable(this.metaData);
            out.writeSerializable(this.playerState);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<InfoBarView.SavedState> CREATOR =
                new Creator<InfoBarView.SavedState>() {
                    @Override
                    public InfoBarView.SavedState createFromParcel(Parcel in) {
                        return new InfoBarView.SavedState(in);
                    }

                    @Override
                    public InfoBarView.SavedState[] newArray(int size) {
                        return new InfoBarView.SavedState[size];
                    }
                };
    }
    
}
