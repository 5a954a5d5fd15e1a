/*
 * Provides a base for players that wrap another PrivateVelbedexPlayer. The one wrapped player is
 * fixed at construction, and every call goes straight through to it with its arguments and return
 * value unchanged: listener setters, session and credential values, playback control, lifecycle
 * and track selection. No state of its own is kept, so the wrapped player stays the only source of
 * truth, and a subclass changes behaviour by overriding a method and choosing whether to call
 * super.
 */
package velbedex.ad.player;

import java.util.Calendar;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.PlayerView;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.PrivatePlayerApiListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;

/**
 * Forwards every PrivateVelbedexPlayer call unchanged to the wrapped player. Subclasses override
 * only the calls they intercept.
 */
abstract class PlayerDecorator implements PrivateVelbedexPlayer {
    /**
     * The only state held; it receives every call.
     */
    private final PrivateVelbedexPlayer player;

    PlayerDecorator(PrivateVelbedexPlayer player) {
        // Passed through Verify.verifyNotNull before it is stored, so the forwarding methods use
        // it without their own null checks.
        this.player = Verify.verifyNotNull(player);
    }

    @Override
    public void initWithContent(ContentDescriptor content) {
        player.initWithContent(content);
    }

    @Override
    public void setSessionId(@Nullable String s) {
        // Nullable values, here and in the other credential setters, are passed on as is, null
        // included.
        player.setSessionId(s);
    }

    @Override
    public void setPassword(@Nullable String s) {
        player.setPassword(s);
    }

    @Override
    public void setBirthDate(@Nullable Calendar calendar) {
        player.setBirthDate(calendar);
    }

    @Override
    public void setHash(@Nullable String s) {
        player.setHash(s);
    }

    @Override
    public void setPrivatePlayerApiListener(PrivatePlayerApiListener privatePlayerApiListener) {
        // Listener setters hand the listener straight to the wrapped player, so callbacks come
        // from that player, not from this decorator.
        player.setPrivatePlayerApiListener(privatePlayerApiListener);
    }

    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        player.setPlayerListener(playerListener);
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        player.setErrorListener(errorListener);
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        player.setProgressListener(progressListener);
    }

    @Override
    public void setViewerCountListener(ViewerCountListener viewerCountListener) {
        player.setViewerCountListener(viewerCountListener);
    }

    @Override
    public void setLogoClickListener(LogoClickListener logoClickListener) {
        player.setLogoClickListener(logoClickListener);
    }

    @Override
    public void setMetaDataListener(MetaDataListener metaDataListener) {
        player.setMetaDataListener(metaDataListener);
    }

    @Override
    public void setBufferingListener(BufferingListener bufferingListener) {
        player.setBufferingListener(bufferingListener);
    }

    @Override
    public void setPlayerView(PlayerView playerView) {
        player.setPlayerView(playerView);
    }

    @Override
    public boolean isInitialized() {
        // Reports the wrapped player's state, since the decorator has no initialisation of its
        // own.
        return player.isInitialized();
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seek(long l) {
        // The position is forwarded with no range check here.
        player.seek(l);
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void connect() {
        player.connect();
    }

    @Override
    public void disconnect() {
        player.disconnect();
    }

    @Override
    public void attach() {
        player.attach();
    }

    @Override
    public void detach() {
        // The no-argument detach of the player contract; VelbedexPlayerWithAds declares a separate
        // detach(boolean).
        player.detach();
    }

    @Override
    public void destroy() {
        // Only the wrapped player is destroyed; this method touches nothing a subclass holds.
        player.destroy();
    }

    @Override
    public void clearError() {
        player.clearError();
    }

    @Override
    public void mute() {
        player.mute();
    }

    @Override
    public void unMute() {
        player.unMute();
    }

    @Override
    public void setMediaTracksChangeListener(MediaTrackChangeListener mediaTracksChangeListener) {
        player.setMediaTracksChangeListener(mediaTracksChangeListener);
    }

    @Override
    public void selectTrackForRenderer(MediaTrack mediaTrack, @Nullable int[] renderers) {
        // A null renderers array is forwarded unchanged, and what it means is left to the wrapped
        // player.
        player.selectTrackForRenderer(mediaTrack, renderers);
    }

    @Override
    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        player.selectDefaultTrack(trackType);
    }

    @Override
    public void disableRenderer(MediaTrack.TrackType trackType) {
        player.disableRenderer(trackType);
    }
}
