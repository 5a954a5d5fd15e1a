package tv.velbedex.header;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

import quince.Either;
import quince.property.Property;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DesignInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.ve.ViewingExperience;

/**
 * Shows the header for one channel from its channel info and channel design properties. Call
 * destroy() to stop the updates.
 */
public class Header {
    private final Context context;
    private final AppBarLayout appBarLayout;
    private final ImageView image;
    private final ImageView channelCover;
    private final View channelSeparator;
    private final TextView headerTitle;
    private final ImageLoader imageLoader;
    private final NumberFormat numberFormat;
    private final VelbedexRemoteClient remoteClient;

    private Channel channel;
    private final ChannelInfoSubscriber channelInfoSubscriber;
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final ChannelDesignSubscriber channelDesignSubscriber;
    private Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;

    private final LoginState loginState;

    /**
     * Subscribing is the last step, so every field the subscribers touch is already assigned.
     */
    public Header(ViewingExperience context, AppBarLayout appBarLayout, String channelId) {
        this.imageLoader = DI.getComponent().getImageLoader();
        this.numberFormat = NumberFormat.getNumberInstance();
        this.channelInfoSubscriber = new ChannelInfoSubscriber();
        this.channelDesignSubscriber = new ChannelDesignSubscriber();
        this.loginState = DI.getComponent().loginState();
        this.context = context;
        this.appBarLayout = appBarLayout;
        this.image = (ImageView) appBarLayout.findViewById(R.id.channel_picture);
        this.channelCover = (ImageView) appBarLayout.findViewById(R.id.channel_cover_picture);
        this.channelSeparator = appBarLayout.findViewById(R.id.channel_separator);
        this.headerTitle = (TextView) appBarLayout.findViewById(R.id.header_title);
        this.remoteClient = DI.getComponent().remoteClient();
        subscribeToProperties(channelId);
    }

    private void subscribeToProperties(String channelId) {
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(channelId);
        channelInfoProperty.subscribe(channelInfoSubscriber);
        channelDesignProperty = propertyStore.channelDesign(channelId);
        channelDesignProperty.subscribe(channelDesignSubscriber);
    }

    /**
     * Detaches the two subscribers attached in the constructor. After this, neither property
     * updates the views.
     */
    public void destroy() {
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        channelDesignProperty.unsubscribe(channelDesignSubscriber);
    }

    /**
     * The title becomes a single space rather than being cleared. INVISIBLE keeps the picture's
     * space in the layout, unlike GONE.
     */
    private void handleChannelInfoError() {
        setTitle(" ");
        image.setVisibility(View.INVISIBLE);
    }

    private void handleDesignApiError() {
        hideChannelCover();
    }

    /**
     * A null or empty cover hides the cover, just as a design error does.
     */
    private void updateChannelCover(DesignHolder designHolder) {
        if (designHolder.ui.cover != null && !designHolder.ui.cover.isEmpty()) {
            imageLoader.load(channelCover, designHolder.ui.cover);
            showChannelCover();
        } else {
            hideChannelCover();
        }
    }

    /**
     * Does nothing until a channel has arrived. A success after an earlier error makes the picture
     * visible again.
     */
    private void updateViewsData() {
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
     * Cover and separator are exclusive: showing one always hides the other.
     */
    private void showChannelCover() {
        channelCover.setVisibility(View.VISIBLE);
        channelSeparator.setVisibility(View.GONE);
    }

    private void hideChannelCover() {
        channelCover.setVisibility(View.GONE);
        channelSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * onSuccess stores the channel before refreshing, so updateViewsData reads the new value.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        @Override protected void onSuccess(ChannelInfo channelInfo) {
            channel = channelInfo.channel;

            updateViewsData();
        }

        @Override protected void onError(ChannelInfo.Error error) {
            handleChannelInfoError();
        }
    }

    class ChannelDesignSubscriber extends EitherSubscriber<DesignInfo, DesignInfo.Error> {
        @Override protected void onSuccess(DesignInfo designInfo) {
            updateChannelCover(designInfo.designHolder);
        }

        @Override protected void onError(DesignInfo.Error error) {
            handleDesignApiError();
        }
    }

}
