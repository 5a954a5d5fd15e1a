package tv.velbedex.player.api;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import tv.velbedex.ums.api.ContentDescriptor;

/**
 * Interface of the Player API
 */
public interface IVelbedexPlayer {

    /**
     * Unsubscribes the listeners from player updates. Called in pair with {@link #attach()}.
     */
    void detach();

    /**
     * Subscribes the listeners to player updates. Called in pair with {@link #detach()}.
     * Throws IllegalStateException if the player listener or the error listener has not been set.
     */
    void attach();

    /**
     * Check if player is ready to properties and listeners.
     *
     * @return Boolean player is ready to set up
     */
    boolean isInitialized();

    /**
     * Init player with ContentDescriptor
     *
     * @param applicationKey    API key of the application
     * @param contentDescriptor Descriptor of the Content, tells the type of the Content
     */
    void initWithContent(String applicationKey, ContentDescriptor contentDescriptor);

    /**
     * Set hash of the content
     *
     * @param hash Hash
     */
    void setHash(@Nullable String hash);

    /**
     * Set password of the content
     *
     * @param password Password
     */
    void setPassword(@Nullable String password);

    /**
     * Set birth date of the user
     *
     * @param date org.joda.time.LocalDate birth date of user
     */
    void setBirthDate(@Nullable LocalDate date);

    /**
     * Set state change Listener
     *
     * @param playerListener state change listener. Listener is mandatory.
     */
    void setPlayerListener(PlayerListener playerListener);

    /**
     * Set error Listener
     *
     * @param errorListener Error Listener. Listener is mandatory.
     */
    void setErrorListener(ErrorListener errorListener);

    /**
     * Set progress Listener
     *
     * @param progressListener Progress Listener. If you are not interested you do not have to set it!
     */
    void setProgressListener(ProgressListener progressListener);

    /**
     * Set viewer count Listener
     *
     * @param viewerCountListener Viewer Count Listener. If you are not interested you do not have to set it!
     */
    void setViewerCountListener(ViewerCountListener viewerCountListener);

    /**
     * Set meta data Listener
     *
     * @param metaDataListener Meta Data Listener. If you are not interested you do not have to set it!
     */
    void setMetaDataListener(MetaDataListener metaDataListener);

    /**
     * Set Buffering status Listener
     *
     * @param bufferingListener Buffering Listener. If you are not interested you do not have to set it!
     */
    void setBufferingListener(BufferingListener bufferingListener);

    /**
     * Connect to stream.
     */
    void connect();

    /**
     * Disconnect from stream.
     */
    void disconnect();

    /**
     * Start playback.
     */
    void play();

    /**
     * Pause playback.
     */
    void pause();

    /**
     * Mute player.
     */
    void mute();

    /**
     * Seek to the given position.
     *
     * @param position org.joda.time.Duration position to seek to
     */
    void seek(Duration position);

    /**
     * Stop playback.
     */
    void stop();

    /**
     * Unmute player.
     */
    void unMute();

    /**
     * Clear the error state of the player.
     */
    void clearError();

    /**
     * Destroy the player.
     */
    void destroy();

    /**
     * Set logo click listener to get the click on logo.
     */
    void setLogoClickListener(LogoClickListener logoClickListener);
}
