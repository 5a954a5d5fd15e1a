/*
 * The state machine requests its side effects through these calls: delayed events through the
 * actor, UMS client control, and media player control. The implementation shown,
 * PlayerChoreographer.PlayerChoreographerActionsImpl, delegates each call; checkStream answers
 * with a later event instead of a return value.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;

interface PlayerChoreographerActions {
	// ActorActions
	void scheduleEvent(PlayerChoreographerEvent event, Duration scheduleAfter);

	// UmsClientActions
	void setPassword(@Nullable String password);

    void setBirthDate(@Nullable LocalDate birthDate);

    void setHash(@Nullable String hash);

    void setSessionId(@Nullable String sessionId);

    void umsConnect();

	void umsDisconnect();

	void umsReconnect();

	void shutdownUmsClient();

	// MediaPlayerModuleActions
	void checkStream(StreamHolder newStream);

	void initMediaPlayer(StreamHolder streamHolder);

	void startMediaPlayer();

	void pauseMediaPlayer();

	void stopMediaPlayer();

	void shutdownMediaPlayer();

	void seekMediaPlayer(Duration seek);

    void mute();

	void unMute();

    void selectTrack(TrackSelectionHolder selectedTrack);

	void selectDefaultTrack(MediaTrack.TrackType trackType);

    void disableRenderer(MediaTrack.TrackType trackType);
}
