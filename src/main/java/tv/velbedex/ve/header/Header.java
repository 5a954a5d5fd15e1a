/*
 * Fills the app bar with a channel's picture, title and cover image, taken from two PropertyStore
 * properties looked up by content descriptor. The constructor finds the views, then subscribes one
 * inner subscriber to each property. On channel info success the Channel is stored and its picture
 * and title are shown; on error the title is blanked and the picture hidden. On design success the
 * cover is loaded when its URL is non-empty and hidden otherwise, with the separator always set to
 * the opposite visibility. The subscriptions stay until destroy() removes both.
 */
package tv.velbedex.ve.header;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import quince.Either;
import quince.property.Property;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.ViewingExperience;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DesignInfo;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.PropertyStore;

/**
 * Binds the channel info and channel design properties to the app bar views. destroy() must be
 * called to drop the subscriptions.
 */
public class Header {

    private final ImageLoader imageLoader = DI.getComponent().getImageLoader();
    
    private final ImageView image;
    private final ImageView channelCover;
    private final View channelSeparator;
    private final TextView headerTitle;

    private final AppBarLayout appBarLayout;
    private final Context context;

    /**
     * Holds the channel from the latest successful channel info. It stays null until one arrives,
     * and an error does not clear it.
     */
    private Channel channel;

    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();

    private Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;
    private final ChannelDesignSubscriber channelDesignSubscriber = new ChannelDesignSubscriber();


    /**
     * The views are looked up before subscribing, so they are already set should a subscriber be
     * called from inside subscribe().
     */
    public Header(ViewingExperience viewingExperience, AppBarLayout appBarLayout, ContentDescriptor contentDescriptor) {
        this.context = viewingExperience;
        this.appBarLayout = appBarLayout;
        image = (ImageView) appBarLayout.findViewById(R.id.channel_picture);
        channelCover = (ImageView) appBarLayout.findViewById(R.id.channel_cover_picture);
        channelSeparator = appBarLayout.findViewById(R.id.channel_separator);
        headerTitle = (TextView) appBarLayout.findViewById(R.id.header_title);

        subscribeToProperties(contentDescriptor);
    }

    private void subscribeToProperties(ContentDescriptor contentDescriptor) {
        PropertyStore store = DI.getComponent().propertyStore();

        // The property objects are kept in fields so that destroy() unsubscribes from the same
        // instances it subscribed to.
        channelInfoProperty = store.channelInfo(contentDescriptor);
        channelInfoProperty.subscribe(channelInfoSubscriber);

        channelDesignProperty = store.channelDesign(contentDescriptor);
        channelDesignProperty.subscribe(channelDesignSubscriber);
    }

    /**
     * Both properties are always assigned by the constructor, so this can run at any time after
     * construction.
     */
    public void destroy() {
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        channelDesignProperty.unsubscribe(channelDesignSubscriber);
    }

    private void handleChannelInfoError() {
        setTitle(" ");
        // INVISIBLE rather than GONE, so the layout keeps the space for the picture.
        image.setVisibility(View.INVISIBLE);
    }

    private void handleDesignApiError() {
        hideChannelCover();
    }

    private void updateChannelCover(DesignHolder designHolder) {
        // The cover is shown only for a non-null, non-empty value. An empty string hides it, just
        // as null does.
        if (designHolder.ui.cover != null && !designHolder.ui.cover.isEmpty()) {
            imageLoader.load(channelCover, designHolder.ui.cover);
            showChannelCover();
        } else {
            hideChannelCover();
        }
    }

    /**
     * A non-static inner class, so it writes Header's channel field and drives its views directly.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        @Override
        protected void onSuccess(ChannelInfo channelInfo) {
            // The channel is stored first because updateViewsData reads the field rather than
            // taking an argument.
            channel = channelInfo.channel;
            updateViewsData();
        }

        @Override
        protected void onError(ChannelInfo.Error error) {
            handleChannelInfoError();
        }
    }

    class ChannelDesignSubscriber extends EitherSubscriber<DesignInfo, DesignInfo.Error> {

        @Override
        protected void onSuccess(DesignInfo designInfo) {
            updateChannelCover(designInfo.designHolder);
        }

        @Override
        protected void onError(DesignInfo.Error error) {
            handleDesignApiError();
        }
    }

    private void updateViewsData() {

        // Nothing is shown until channel info has arrived.
        if (channel != null) {
            imageLoader.load(image, channel.picture);
            image.setVisibility(View.VISIBLE);

            setTitle(channel.title);
        }
    }

    private void setTitle(String title) {
        headerTitle.setText(title);
    }

    /**
     * Cover and separator always get opposite visibility: showing the cover removes the separator
     * (GONE), and hiding the cover brings the separator back.
     */
    private void showChannelCover() {
        channelCover.setVisibility(View.VISIBLE);
        channelSeparator.setVisibility(View.GONE);
    }

    private void hideChannelCover() {
        channelCover.setVisibility(View.GONE);
        channelSeparator.setVisibility(View.VISIBLE);
    }
}
