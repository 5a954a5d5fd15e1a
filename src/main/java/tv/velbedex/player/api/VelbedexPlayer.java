package tv.velbedex.player.api;

import java.util.Calendar;

import javax.annotation.Nullable;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.api.trackselection.MediaTrack;

/**
 * The main entry point to the player functionality.
 */
public interface VelbedexPlayer
{
	/**
	 * Initializes the player setup for playing the specified content.
	 *
	 * @param content Specifies the content for playing.
	 */
	void initWithContent(final ContentDescriptor content);

	/**
	 * Optional. Sets the password for a password locked content.
	 *
	 * @param password Registered password.
	 */
	void setPassword(@Nullable final String password);

	/**
	 * Optional. Sets the user's birth date for an age locked content.
	 *
	 * @param birthday User's actual birthday.
	 */
	void setBirthDate(@Nullable final Calendar birthday);

	/**
	 * Optional. Sets the hash for a hash locked content.
	 * @param hash A hash value.
	 */
	void setHash(@Nullable final String hash);

	/**
	 * Reconnects a disconnected player to the server.
	 * @see #disconnect()
	 */
	void connect();

	/**
	 * Disconnects the player from the server.
	 *
	 * @see #connect()
	 */
	void disconnect();

	/**
	 * Pauses the playback.
	 */
	void pause();

	/**
	 * Starts content playback.
	 */
	void play();

	/**
	 * Stops the playback.
	 */
	void stop();

	/**
	 * Releases the internal resources.
	 */
	void destroy();

	/**
	 * Detaches the player.
	 */
	void detach();

	/**
	 * Attaches the player.
	 */
	void attach();

	/**
	 * Disables audio playback.
	 */
	void mute();

	/**
	 * Enables audio playback.
	 */
	void unMute();

	/**
	 * Sets listener for player state-change callbacks.
	 * @param playerListener
	 */
	void setPlayerListener(PlayerListener playerListener);

	/**
	 * Sets listener for receiving progress callbacks both for live and recorded content.
	 * @param progressListener
	 */
	void setProgressListener(ProgressListener progressListener);

	/**
	 * Sets buffering listener for getting notified about buffering events.
	 * @param bufferingListener
	 */
	void setBufferingListener(BufferingListener bufferingListener);

	/**
	 * Sets viewer data listener.
	 * @param viewerCountListener
	 */
	void setViewerCountListener(ViewerCountListener viewerCountListener);

	/**
	 * Sets error listener.
	 * @param errorListener
	 */
	void setErrorListener(ErrorListener errorListener);

	/**
	 * Sets listener for callbacks when media tracks are changed.
	 * @param eventListener
	 */
	void setMediaTracksChangeListener(MediaTrackChangeListener eventListener);

	/**
	 * Sets listener for callbacks when descriptive content metadata is received or changed.
	 *
	 * @param metaDataListener Listener
	 */
	void setMetaDataListener(MetaDataListener metaDataListener);

	/**
	 * Sets listener for logo click events.
	 * @param logoClickListener
	 */
	void setLogoClickListener(LogoClickListener logoClickListener);

	/**
	 * Disables rendering of the given media track type.
	 * @param mediaTrackType Media track type to be disabled.
	 */
	void disableRenderer(final MediaTrack.TrackType mediaTrackType);

	/**
	 * Selects a media track for the actual player instance.
	 * @param mediaTrack Track to be selected.
	 * @param trackIds Track ids to be selected.
	 */
	void selectTrackForRenderer(final MediaTrack mediaTrack, @Nullable final int[] trackIds);

	/**
	 * Selects the default track of the renderer for the given track type.
	 *
	 * @param mediaTrack Track type.
	 */
	void selectDefaultTrack(final MediaTrack.TrackType mediaTrack);

	/**
	 * Sets player view on which video playback is played.
	 * @param playerView The instance of the player view
	 */
	void setPlayerView(@Nullable PlayerView playerView);

	/**
	 * Indicates that player was initialized or not.
	 * @return <code>true</code> if it has been initialized.
	 */
	boolean isInitialized();

	/**
	 * Clears an occurred error.
	 */
	void clearError();

	/**
	 * Seeks to the given position.
	 * @param position Position to seek to.
	 */
	void seek(final long position);
}
