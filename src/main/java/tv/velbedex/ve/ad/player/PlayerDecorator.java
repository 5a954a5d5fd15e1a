/*
 * Holds one wrapped player for its whole life, set in the constructor after Verify.verifyNotNull,
 * and sends every call straight to it. Each method returns whatever the wrapped player returns and
 * adds no state or checks of its own. Any call ordering the wrapped player needs still applies.
 */
package tv.velbedex.ve.ad.player;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.Verify;

import tv.velbedex.player.api.BufferingListener;
import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.player.api.LogoClickListener;
import tv.velbedex.player.api.MetaDataListener;
import tv.velbedex.player.api.PlayerListener;
import tv.velbedex.player.api.ProgressListener;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.player.internal.PrivatePlayerApiListener;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.ums.api.ContentDescriptor;

/**
 * Forwards every PrivateVelbedexPlayer call unchanged to the wrapped player. Subclasses override
 * only the calls they need to change. Any method added to the interface must be forwarded here
 * too, or subclasses lose it.
 */
abstract class PlayerDecorator implements PrivateVelbedexPlayer {

	/**
	 * The sole delegate. Every method below routes to it.
	 */
	private final PrivateVelbedexPlayer player;

	PlayerDecorator(PrivateVelbedexPlayer player) {
		this.player = Verify.verifyNotNull(player);
	}

	/**
	 * Both initWithContent overloads pass their arguments through unchanged, so either form
	 * reaches the wrapped player as called.
	 */
	@Override
	public void initWithContent(int contentType, String contentId, ContentDescriptor content) {
		player.initWithContent(contentType, contentId, content);
	}

	@Override
	public void initWithContent(String contentId, ContentDescriptor content) {
		player.initWithContent(contentId, content);
	}

	/**
	 * These nullable setters pass null through as is. The decorator does not replace or default
	 * missing values.
	 */
	@Override
	public void setSessionId(@Nullable String id) {
		player.setSessionId(id);
	}

	@Override
	public void setPassword(@Nullable String password) {
		player.setPassword(password);
	}

	@Override
	public void setBirthDate(@Nullable LocalDate date) {
		player.setBirthDate(date);
	}

	@Override
	public void setHash(@Nullable String hash) {
		player.setHash(hash);
	}

	/**
	 * Listeners are registered directly on the wrapped player, so its callbacks bypass the
	 * decorator. To intercept them, a subclass must override the setter and pass its own wrapper.
	 */
	@Override
	public void setPrivatePlayerApiListener(PrivatePlayerApiListener listener) {
		player.setPrivatePlayerApiListener(listener);
	}

	@Override
	public void setPlayerListener(PlayerListener listener) {
		player.setPlayerListener(listener);
	}

	@Override
	public void setErrorListener(ErrorListener listener) {
		player.setErrorListener(listener);
	}

	@Override
	public void setProgressListener(ProgressListener listener) {
		player.setProgressListener(listener);
	}

	@Override
	public void setViewerCountListener(ViewerCountListener listener) {
		player.setViewerCountListener(listener);
	}

	@Override
	public void setLogoClickListener(LogoClickListener listener) {
		player.setLogoClickListener(listener);
	}

	@Override
	public void setMetaDataListener(MetaDataListener listener) {
		player.setMetaDataListener(listener);
	}

	@Override
	public void setBufferingListener(BufferingListener listener) {
		player.setBufferingListener(listener);
	}

	/**
	 * Reports the wrapped player's own initialisation state, not anything tracked here.
	 */
	@Override
	public boolean isInitialized() {
		return player.isInitialized();
	}

	/**
	 * Playback commands are forwarded in the caller's order, with no state check here.
	 */
	@Override
	public void play() {
		player.play();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void seek(Duration time) {
		player.seek(time);
	}

	@Override
	public void stop() {
		player.stop();
	}

	/**
	 * connect, disconnect, attach and detach go straight through, so the wrapped player's own
	 * rules about their order still apply.
	 */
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
		player.detach();
	}

	/**
	 * Only the wrapped player is destroyed, because the decorator owns nothing else.
	 */
	@Override
	public void destroy() {
		player.destroy();
	}

	@Override
	public void clearError() {
		player.clearError();
	}

	/**
	 * Mute state lives entirely in the wrapped player.
	 */
	@Override
	public void mute() {
		player.mute();
	}

	@Override
	public void unMute() {
		player.unMute();
	}
}
