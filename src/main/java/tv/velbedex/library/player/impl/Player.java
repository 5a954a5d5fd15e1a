/*
 * Public IPlayer implementation that passes almost every call to a PLManager. createView inflates
 * the layout and wires the listeners into the manager. It then creates the surface and, when the
 * network is up and no player exists, builds the native player on a background thread. That thread
 * starts streaming and, for live channels, fetches chat and social-stream settings into the
 * manager. release stops streaming, then stops the player, then frees the native side.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.GetStreamCall;
import tv.velbedex.gateway.IRCChatSettings;
import tv.velbedex.velbedex.gateway.SocialChatSettings;
import tv.velbedex.library.player.IPlayer;
import tv.velbedex.library.player.IPlayerListener;
import tv.velbedex.library.player.R;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.impl.hwdep.HWDep;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.NetworkState;

public class Player implements IPlayer
{
    @Inject NetworkChecker networkChecker;
    /**
     * Passed to manager.createPlayer as the time to wait for the surface before native creation
     * goes ahead.
     */
    protected static final long WAIT_FOR_SURFACE_TIMEOUT = 2000;
    private static final Logger logger = LoggerFactory.getLogger(Player.class);

    protected PLManager manager;
    NetworkState ns;
    Channel.ChannelType channelType;
    long channelId;

    public static boolean is3DSupported()
    {
        return PLView.is3DSupported();
    }

    public Player(Context context, String userId, String sessionId, Channel.ChannelType channelType, long channelId, String channelPass, LogoHandlerListener logoListener)
    {
        // Runs first so that networkChecker is set before createView uses it; PlayerDI.init must
        // already have built the graph, or injection fails.
        PlayerDI.inject(this);

        this.channelType = channelType;
        this.channelId = channelId;
        manager = new PLManager(context, userId, sessionId, channelPass, logoListener);
        ns = new NetworkState(context);
    }

    @Override
    public void createView(ViewGroup parent, IPlayerListener listener, boolean allow3DView)
    {
        // Defaults are no chat, channel or info listeners, a buffer flush on create, zoom off and
        // an Unknown invitation.
        createView(parent, listener, null, null, null, allow3DView, true, false, InvitationType.Unknown);
    }

    public void createView(ViewGroup parent, IPlayerListener listener, IChatListener chatListener, IChannelListener chListener, UMSModuleInfoListener infoListener, boolean allow3DView, boolean flushBufferOnCreate, boolean zoomState, final InvitationType invitationType)
    {
        LayoutInflater layoutInflater = (LayoutInflater) manager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.player_layout, parent);
        LinearLayout rootlayout = ((LinearLayout) parent.findViewById(R.id.root));
        RelativeLayout logoLayout = ((RelativeLayout) parent.findViewById(R.id.logoLayout));

        manager.setRootLayout(rootlayout);
        manager.setLogoLayout(logoLayout);

        manager.setPlayerListener(listener);
        manager.setChatListener(chatListener);
        manager.setChannelListener(chListener);
        manager.setChannelType(channelType);
        manager.setUMSModuleInfoListener(infoListener);

        manager.setChannelId(channelId);
        manager.allow3DView(allow3DView);

        // The surface is requested before the creation thread starts, and manager.createPlayer
        // then waits for it for at most WAIT_FOR_SURFACE_TIMEOUT.
        manager.createSurface(flushBufferOnCreate);

        manager.setZoomState(zoomState);

        // With no network, the listener gets ConnectionError at once, so it must not be null here.
        // If a player already exists, only the view is rewired and nothing new is started.
        if (!networkChecker.hasNetwork())
        {
            listener.onPlaybackError(PlaybackError.ConnectionError);
        } else if (!PLManager.playerCreated())
        {
            // Runs off the calling thread because creation can block on the surface wait and the
            // PLNative lock, and the settings fetch is a network call.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {

                    // The network state is refreshed just before creation, so the type index
                    // passed is current.
                    ns.update();
                    manager.createPlayer(WAIT_FOR_SURFACE_TIMEOUT, HWDep.forceSoftwareAudioDecode(), HWDep.forceSoftwareVideoDecode(), ns.getTypeIdx(), invitationType);
                    manager.startStreaming();
                    if (channelType != Channel.ChannelType.RECORDED)
                    {
                        // Recorded channels skip the fetch, so the manager never gets chat data
                        // for them.
                        getChatAndSocialStreamData();
                    }
                }
            }, "velbedex_create_player").start();
        }
    }

    private void getChatAndSocialStreamData()
    {
        try
        {
            GetStreamCall.GetStreamCallResult cr = new GetStreamCall().call(Long.toString(channelId), false);
            final boolean chatEnabled = cr.chatEnabled;
            final IRCChatSettings chatSettings = cr.chat;
            String ircServerName = null;
            String ircRoomName = null;
            // IRC names stay null unless chat is on and both server and room are non-empty.
            // chatEnabled itself is passed through unchanged.
            if (chatEnabled && chatSettings != null
                    && !Strings.isNullOrEmpty(chatSettings.server)
                    && !Strings.isNullOrEmpty(chatSettings.roomName))
            {
                ircServerName = chatSettings.server;
                ircRoomName = chatSettings.roomName;
            }
            final boolean twitterEnabled;
            final boolean socialStreamEnabled = cr.socialStreamEnabled;
            final SocialChatSettings ssSettings = cr.socialStreamSettings;
            // For example, with social stream on and an empty suffix, twitterEnabled becomes false
            // and both strings stay null, but socialStreamEnabled is still passed as true.
            twitterEnabled = socialStreamEnabled && ssSettings != null
                    && !Strings.isNullOrEmpty(ssSettings.prefix)
                    && !Strings.isNullOrEmpty(ssSettings.suffix);
            String ssHashTag = null;
            String ssDoNotSend = null;
            if (socialStreamEnabled && ssSettings != null
                    && !Strings.isNullOrEmpty(ssSettings.prefix)
                    && !Strings.isNullOrEmpty(ssSettings.suffix))
            {
                ssHashTag = ssSettings.prefix;
                ssDoNotSend = ssSettings.suffix;
            }
            manager.chatData(chatEnabled, twitterEnabled, socialStreamEnabled, ircServerName, ircRoomName, ssHashTag, ssDoNotSend);
        }
        catch (GetStreamCall.GetStreamCallException e)
        {
            // A failed call is only logged: chatData is never called, and streaming already
            // started keeps going.
            logger.error("", e);
        }
    }

    @Override
    public boolean allow3DView(boolean allow)
    {
        return manager.allow3DView(allow);
    }

    public boolean force3DView(boolean force3DView)
    {
        return manager.force3DView(force3DView);
    }

    @Override
    public void destroyView()
    {
        manager.destroyView();
    }

    public void setZoomState(boolean zoomIn)
    {
        manager.setZoomState(zoomIn);
    }

    @Override
    public void togglePause()
    {
        manager.pauseVideo();
    }

    @Override
    public void seekTo(int position)
    {
        PLManager.seekTo(position);
    }

    public void switchStreamToLowerQuality()
    {
        PLManager.switchStreamToLowerQuality();
    }

    public void switchStreamToHigherQuality()
    {
        PLManager.switchStreamToHigherQuality();
    }

    public void disableAndSwitchStream()
    {
        PLManager.disableAndSwitchStream();
    }

    @Override
    public void release()
    {
        // Streaming stops before the player does, and the native side is freed last.
        manager.stopStreaming();
        manager.stopPlayer();
        PLManager.release();
    }

    public void updateSurfaceSize()
    {
        manager.updateSurfaceSize();
    }

    public void disableWriteToSurface()
    {
        // Drives PLManager's surface-lost path directly, with a null holder, without any real
        // surface change.
        manager.surfaceDestroyed(null);
    }

    public void enableWriteToSurface()
    {
        // Mirror of disableWriteToSurface: it calls the surface-created path with a null holder.
        manager.surfaceCreated(null);
    }

    public void setChatListener(IChatListener chatListener)
    {
        manager.setChatListener(chatListener);
    }


}
