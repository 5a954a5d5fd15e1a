package tv.velbedex.ve.header;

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
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.ViewingExperience;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DesignInfo;
import tv.velbedex.ve.objects.data.message.FollowedChannelsInfo;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.FollowedChannelsProperty;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.FollowChannelResponse;
import tv.velbedex.ve.remoteservice.data.LoginState;

/**
 * Binds the channel info, channel design and followed-channels properties to the app bar views,
 * and handles follow and unfollow taps. destroy() must be called to drop the subscriptions.
 */
public class Header {

    private final ImageLoader imageLoader = DI.getComponent().getImageLoader();
    private final NumberFormat numberFormat;
    
    private final ImageView image;
    private final ImageView channelCover;
    private final View channelSeparator;
    private final TextView followerCount;
    private final TextView headerTitle;
    private final ToggleButton followUnfollowView;

    private final AppBarLayout appBarLayout;
    private final Context context;

    private Channel channel;
    private Set<Long> followedChannels;

    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();

    private Property<Either<DesignInfo.Error, DesignInfo>> channelDesignProperty;
    private final ChannelDesignSubscriber channelDesignSubscriber = new ChannelDesignSubscriber();

    private FollowedChannelsProperty followedChannelsProperty;
    private final FollowedChannelsSubscriber followedChannelsSubscriber = new FollowedChannelsSubscriber();

    private final VelbedexRemoteClient remoteClient;
    private final LoginState loginState = DI.getComponent().loginState();


    public Header(ViewingExperience viewingExperience, AppBarLayout appBarLayout, ContentDescriptor contentDescriptor) {
        numberFormat = NumberFormat.getNumberInstance();
        // Starts empty so that updateViewsData can call contains before the first
        // followed-channels result arrives.
        followedChannels = Collections.emptySet();
        this.context = viewingExperience;
        this.appBarLayout = appBarLayout;
        image = (ImageView) appBarLayout.findViewById(R.id.channel_picture);
        channelCover = (ImageView) appBarLayout.findViewById(R.id.channel_cover_picture);
        channelSeparator = appBarLayout.findViewById(R.id.channel_separator);
        followerCount = (TextView) appBarLayout.findViewById(R.id.follower_count);
        headerTitle = (TextView) appBarLayout.findViewById(R.id.header_title);
        followUnfollowView = (ToggleButton) appBarLayout.findViewById(R.id.follow_unfollow);

        remoteClient = DI.getComponent().getVelbedexRemoteClient();

        initFollowButton();
        subscribeToProperties(contentDescriptor);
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
                // This also undoes a programmatic setChecked(true), for example from
                // updateViewsData while the user is logged out.
                boolean notLoggedIn = ! loginState.isLoggedIn();
                if (notLoggedIn && isChecked) {
                    followUnfollowView.setChecked(false);
                }
            }
        });
    }

    private void subscribeToProperties(ContentDescriptor contentDescriptor) {
        PropertyStore store = DI.getComponent().propertyStore();

        channelInfoProperty = store.channelInfo(contentDescriptor);
        channelInfoProperty.subscribe(channelInfoSubscriber);

        channelDesignProperty = store.channelDesign(contentDescriptor);
        channelDesignProperty.subscribe(channelDesignSubscriber);

        followedChannelsProperty = store.followedChannels();
        followedChannelsProperty.subscribe(followedChannelsSubscriber);
    }

    /**
     * Each subscribe in subscribeToProperties needs its matching unsubscribe here. The subscribers
     * are inner classes that hold this Header and its views.
     */
    public void destroy() {
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        channelDesignProperty.unsubscribe(channelDesignSubscriber);
        followedChannelsProperty.unsubscribe(followedChannelsSubscriber);
    }

    private void handleChannelInfoError() {
        setTitle(" ");
        // INVISIBLE rather than GONE, so the layout keeps the space for these views.
        image.setVisibility(View.INVISIBLE);
        followUnfollowView.setVisibility(View.INVISIBLE);
    }

    private void handleDesignApiError() {
        hideChannelCover();
    }

    private void updateChannelCover(DesignHolder designHolder) {
        // A null or empty cover URL falls back to showing the separator.
        if (designHolder.ui.cover != null && !designHolder.ui.cover.isEmpty()) {
            imageLoader.load(channelCover, designHolder.ui.cover);
            showChannelCover();
        } else {
            hideChannelCover();
        }
    }

    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        @Override
        protected void onSuccess(ChannelInfo channelInfo) {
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

    class FollowedChannelsSubscriber extends EitherSubscriber<FollowedChannelsInfo, FollowedChannelsInfo.Error> {

        @Override
        protected void onSuccess(FollowedChannelsInfo followedInfo) {
            // Both the channel and the followed set trigger updateViewsData, so the button is
            // correct whichever of them arrives last.
            followedChannels = followedInfo.followedChannels;
            updateViewsData();
        }

        @Override
        protected void onError(FollowedChannelsInfo.Error error) {
            // On error the user is treated as following nothing, and the button shows unchecked.
            followedChannels = Collections.emptySet();
            updateViewsData();
        }
    }

    private void updateViewsData() {

        // Nothing is shown until channel info has arrived. A followed set received earlier is kept
        // and applied at that point.
        if (channel != null) {
            imageLoader.load(image, channel.picture);
            image.setVisibility(View.VISIBLE);

            followUnfollowView.setChecked(followedChannels.contains(channel.id));
            followUnfollowView.setVisibility(View.VISIBLE);

            setTitle(channel.title);

            if (channel.stats.isPresent()) {
                // A missing follower value inside present stats is shown as 0. Grouping follows
                // the default locale, so 12345 is shown as "12,345" in a US locale.
                followerCount.setText(context.getString(R.string.ve_follower_count,
                                numberFormat.format(MoreObjects.firstNonNull(channel.stats.get().follower, 0l)
                                )));
            } else {
                // Clears any count left over from an earlier channel.
                followerCount.setText(null);
            }
        }
    }

    private void setTitle(String title) {
        headerTitle.setText(title);
    }

    private void showChannelCover() {
        channelCover.setVisibility(View.VISIBLE);
        // The cover and the separator are mutually exclusive: exactly one of them is visible.
        channelSeparator.setVisibility(View.GONE);
    }

    private void hideChannelCover() {
        channelCover.setVisibility(View.GONE);
        channelSeparator.setVisibility(View.VISIBLE);
    }

    private void onFollowUnfollowClick() {
        if (loginState.isLoggedIn()) {
            // A ToggleButton toggles before its click listener runs, so isChecked already holds
            // the state the user asked for.
            if (followUnfollowView.isChecked()) {
                followChannel();
            } else {
                unfollowChannel();
            }
        } else {
            Toast.makeText(context, R.string.ve_follow_login_required, Toast.LENGTH_SHORT).show();
        }
    }

    private void followChannel() {
        // The button stays disabled while the request is in flight to block repeat taps. Both the
        // response path and the failure path re-enable it.
        followUnfollowView.setEnabled(false);
        remoteClient.followChannel(channel.id).enqueue(new Callback<FollowChannelResponse>() {
            @Override
            public void onResponse(Call<FollowChannelResponse> call, Response<FollowChannelResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    followUnfollowView.setChecked(true);
                }
                followUnfollowView.setEnabled(true);
            }

            @Override
            public void onFailure(Call<FollowChannelResponse> call, Throwable t) {
                followUnfollowView.setEnabled(true);
            }
        });
    }

    private void unfollowChannel() {
        followUnfollowView.setEnabled(false);
        remoteClient.unFollowChannel(channel.id).enqueue(new Callback<FollowChannelResponse>() {
            @Override
            public void onResponse(Call<FollowChannelResponse> call, Response<FollowChannelResponse> response) {
                // Unlike follow, only the HTTP status is checked here; the response body is not
                // read.
                if (response.isSuccessful()) {
                    followUnfollowView.setChecked(false);
                }
                followUnfollowView.setEnabled(true);
            }

            @Override
            public void onFailure(Call<FollowChannelResponse> call, Throwable t) {
                followUnfollowView.setEnabled(true);
            }
        });
    }
}
