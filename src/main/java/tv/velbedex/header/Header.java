/*
 * Keeps a channel header's views in step with three property streams and with follow requests. The
 * channel-info and followed-channels subscribers store their values in the shared fields channel
 * and followedChannels, and both redraw through updateViewsData. The design subscriber only swaps
 * between the cover image and the separator. A tap on the follow toggle sends a follow or unfollow
 * call through the remote client and disables the button until the callback arrives, then sets the
 * checked state from the outcome. Subscriptions start in the constructor and last until destroy is
 * called.
 */
package tv.velbedex.header;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Set;

import quince.Either;
import quince.MoreObjects;
import quince.property.Property;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.api.data.design.DesignHolder;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DesignInfo;
import tv.velbedex.objects.data.message.FollowedChannelsInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.FollowedChannelsProperty;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.FollowChannelResponse;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.ve.ViewingExperience;

/**
 * Shows the header for one channel from its channel info, channel design and followed-channels
 * properties, and handles follow and unfollow taps. Call destroy() to stop the updates.
 */
public class Header {
    private final Context context;
    private final AppBarLayout appBarLayout;
    private final ImageView image;
    private final ImageView channelCover;
    private final View channelSeparator;
    private final TextView headerTitle;
    private final TextView followerCount;
    private final ToggleButton followUnfollowView;
    private final ImageLoader imageLoader;
    private final NumberFormat numberFormat;
    private final VelbedexRemoteClient remoteClient;

    /**
     * Last channel from a successful channel-info value. It is null until the first one arrives,
     * which keeps updateViewsData from drawing anything.
     */
    private Channel channel;
    /**
     * Starts as an empty set so the contains check in updateViewsData works before the first
     * followed-channels value arrives. It is reset to empty on a followed-channels error.
     */
    private Set<Long> followedChannels;
    private final ChannelInfoSubscriber channelInfoSubscriber;
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final ChannelDesignSubscriber channelDesignSubscriber;
    private Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;
    private final FollowedChannelsSubscriber followedChannelsSubscriber;
    private FollowedChannelsProperty followedChannelsProperty;

    private final LoginState loginState;

    public Header(ViewingExperience context, AppBarLayout appBarLayout, String channelId) {
        this.imageLoader = DI.getComponent().getImageLoader();
        this.numberFormat = NumberFormat.getNumberInstance();
        this.channelInfoSubscriber = new ChannelInfoSubscriber();
        this.channelDesignSubscriber = new ChannelDesignSubscriber();
        this.followedChannelsSubscriber = new FollowedChannelsSubscriber();
        this.followedChannels = Collections.emptySet();
        this.loginState = DI.getComponent().loginState();
        this.context = context;
        this.appBarLayout = appBarLayout;
        this.image = (ImageView) appBarLayout.findViewById(R.id.channel_picture);
        this.channelCover = (ImageView) appBarLayout.findViewById(R.id.channel_cover_picture);
        this.channelSeparator = appBarLayout.findViewById(R.id.channel_separator);
        this.headerTitle = (TextView) appBarLayout.findViewById(R.id.header_title);
        this.followerCount = (TextView) appBarLayout.findViewById(R.id.follower_count);
        this.followUnfollowView = (ToggleButton) appBarLayout.findViewById(R.id.follow_unfollow);
        this.remoteClient = DI.getComponent().remoteClient();
        // Every view field is assigned above this point because the listeners and subscriber
        // callbacks wired from here write to those views.
        initFollowButton();
        subscribeToProperties(channelId);
    }

    private void initFollowButton() {
        followUnfollowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowUnfollowClick();
            }
        });

        // A logged-out user cannot switch the button on
        followUnfollowView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This also runs on setChecked calls made in code, so a true set by
                // updateViewsData is turned back off while logged out.
                boolean notLoggedIn = ! loginState.isLoggedIn();
                if (notLoggedIn && isChecked) {
                    followUnfollowView.setChecked(false);
                }
            }
        });
    }

    /**
     * Each property is kept in a field so destroy can unsubscribe the same subscriber from the
     * same property object.
     */
    private void subscribeToProperties(String channelId) {
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(channelId);
        channelInfoProperty.subscribe(channelInfoSubscriber);
        channelDesignProperty = propertyStore.channelDesign(channelId);
        channelDesignProperty.subscribe(channelDesignSubscriber);
        followedChannelsProperty = propertyStore.followedChannels();
        followedChannelsProperty.subscribe(followedChannelsSubscriber);
    }

    /**
     * Detaches the three subscribers attached in the constructor. After this, no property
     * updates the views.
     */
    public void destroy() {
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        channelDesignProperty.unsubscribe(channelDesignSubscriber);
        followedChannelsProperty.unsubscribe(followedChannelsSubscriber);
    }

    /**
     * Blanks the title with a single space and hides the picture and the follow button. The
     * follower count and the stored channel keep their last values.
     */
    private void handleChannelInfoError() {
        setTitle(" ");
        image.setVisibility(View.INVISIBLE);
        followUnfollowView.setVisibility(View.INVISIBLE);
    }

    private void handleDesignApiError() {
        hideChannelCover();
    }

    /**
     * A null or empty cover string hides the cover and shows the separator, the same as a design
     * error does.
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
     * Redraws from both shared fields, so it is called whenever either one changes. While channel
     * is still null it does nothing, and a followed set stored earlier is applied once channel
     * info arrives.
     */
    private void updateViewsData() {
        if (channel != null) {
            imageLoader.load(image, channel.picture);
            image.setVisibility(View.VISIBLE);

            // The toggle is checked when the channel's id is in the followed set. For example, id
            // 42 with set {7, 42} gives checked.
            followUnfollowView.setChecked(followedChannels.contains(channel.id));
            followUnfollowView.setVisibility(View.VISIBLE);

            setTitle(channel.title);

            if (channel.stats.isPresent()) {
                // When stats exist but carry no follower value, the count falls back to 0. It is
                // formatted with the default locale's grouping, so 12345 becomes 12,345 in a US
                // locale.
                followerCount.setText(context.getString(R.string.ve_follower_count,
                                numberFormat.format(MoreObjects.firstNonNull(channel.stats.get().follower, 0l)
                                )));
            } else {
                // With no stats, the follower text is cleared.
                followerCount.setText(null);
            }
        }
    }

    private void setTitle(String title) {
        headerTitle.setText(title);
    }

    /**
     * The cover and the separator are never visible together: showing the cover hides the
     * separator, and hiding it shows the separator.
     */
    private void showChannelCover() {
        channelCover.setVisibility(View.VISIBLE);
        channelSeparator.setVisibility(View.GONE);
    }

    private void hideChannelCover() {
        channelCover.setVisibility(View.GONE);
        channelSeparator.setVisibility(View.VISIBLE);
    }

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

    class FollowedChannelsSubscriber extends EitherSubscriber<FollowedChannelsInfo, FollowedChannelsInfo.Error> {
        @Override protected void onSuccess(FollowedChannelsInfo followedInfo) {
            followedChannels = followedInfo.followedChannels;
            updateViewsData();
        }

        @Override protected void onError(FollowedChannelsInfo.Error error) {
            // A failed followed-channels load treats the user as following nothing, so the toggle
            // shows unchecked.
            followedChannels = Collections.emptySet();
            updateViewsData();
        }
    }

    /**
     * A ToggleButton flips its checked state before the click listener runs, so isChecked here is
     * the state the user asked for: checked means follow, unchecked means unfollow.
     */
    private void onFollowUnfollowClick() {
        if (loginState.isLoggedIn()) {
            if (followUnfollowView.isChecked()) {
                followChannel();
            } else {
                unfollowChannel();
            }
        } else {
            // When logged out, only a toast is shown, since a switch to checked has already been
            // undone by the checked-change listener.
            Toast.makeText(context, R.string.ve_follow_login_required, Toast.LENGTH_SHORT).show();
        }
    }

    private void followChannel() {
        // The button stays disabled while the request is in flight, so another tap cannot send a
        // second call before this one answers.
        followUnfollowView.setEnabled(false);
        remoteClient.followChannel(channel.id).enqueue(new Callback<FollowChannelResponse>() {
            @Override
            public void onResponse(Call<FollowChannelResponse> call, Response<FollowChannelResponse> response) {
                // The toggle ends checked only when the HTTP call succeeded and the body reports
                // success. Any other answer leaves it unchecked.
                followUnfollowView.setChecked(response.isSuccessful() && response.body().success);
                followUnfollowView.setEnabled(true);
            }

            @Override
            public void onFailure(Call<FollowChannelResponse> call, Throwable t) {
                // A network or conversion failure leaves the channel shown as not followed.
                followUnfollowView.setChecked(false);
                followUnfollowView.setEnabled(true);
            }
        });
    }

    private void unfollowChannel() {
        followUnfollowView.setEnabled(false);
        remoteClient.unFollowChannel(channel.id).enqueue(new Callback<FollowChannelResponse>() {
            @Override
            public void onResponse(Call<FollowChannelResponse> call, Response<FollowChannelResponse> response) {
                // A successful response unchecks the toggle and an unsuccessful one puts it back
                // to checked. The body is not read here.
                followUnfollowView.setChecked(!response.isSuccessful());
                followUnfollowView.setEnabled(true);
            }

            @Override
            public void onFailure(Call<FollowChannelResponse> call, Throwable t) {
                // On failure the toggle goes back to checked, the state it had before the tap.
                followUnfollowView.setChecked(true);
                followUnfollowView.setEnabled(true);
            }
        });
    }

}
