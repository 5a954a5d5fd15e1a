/*
 * Turns every public command, UMS connection callback, cdn/stream module update and media player
 * state or progress change into a PlayerChoreographerEvent and tells it to one actor, which passes
 * it to PlayerChoreographerStateMachine.handle on the given executor. The state machine acts back
 * only through PlayerChoreographerActionsImpl. That class drives the UMS client, the media player
 * module, the URL checker and the channel info client, and can re-post events after a delay on the
 * scheduled executor. Viewer counts, metadata, chat, logos, video size, tracks and subtitles skip
 * the actor and are written straight to properties. PlayerChoreographerBinding exposes those
 * properties read-only, next to the state machine's play, error, buffering and completion
 * properties.
 */
package tv.velbedex.player.internal;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Verify;
import quince.concurrent.FutureCallback;
import quince.concurrent.Futures;
import quince.concurrent.ListenableFuture;

import tv.velbedex.actor.Actor;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.SimpleProperty;
import tv.velbedex.binding.SimpleValueEvent;
import tv.velbedex.binding.ValueEvent;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;
import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.player.internal.mediaplayer.VideoSize;
import tv.velbedex.player.internal.streamselect.CdnSelector;
import tv.velbedex.player.internal.streamselect.ThreadedCdnLatencyMeasure;
import tv.velbedex.ums.ChannelInfoClient;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.ModuleInfoListener;
import tv.velbedex.ums.ModuleInfoType;
import tv.velbedex.ums.StreamStatClient;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

/**
 * The player choreographer acts as the controller of all components of the
 * player:
 * <ul>
 * <li>MediaPlayer</li>
 * <li>Cdn selector</li>
 * <li>MetaData</li>
 * <li>Chat data</li>
 * <li>Stream data</li>
 * </ul>
 * It uses the {@link Actor} library to handle the different concurrent tasks
 * related to playback. It acts as the outer layer of the
 * {@link PlayerChoreographerStateMachine} which is used for the base logic
 * to build the middleware above it.
 *
 * <br>If you would like to use this API you need to instantiate this class
 * and remember to destroy the underlying {@link ScheduledExecutorService} after you
 * are finished with the player (use {@link #destroy()} for that).
 */
public class PlayerChoreographer {
    private static final Logger logger = LoggerFactory.getLogger(PlayerChoreographer.class);
    private final Property<Optional<Long>> viewers = SimpleProperty.create(Optional.<Long>absent());
    private final Property<Optional<Long>> allViewers = SimpleProperty.create(Optional.<Long>absent());
    private final Property<Optional<MetaData>> metaData = SimpleProperty.create(Optional.<MetaData>absent());
    private final Property<Optional<ChatAndSocialStreamData>> chatAndSocialStreamData = SimpleProperty.create(Optional.<ChatAndSocialStreamData>absent());
    private final Property<Optional<List<InboundUmsMessage.Logo>>> logos = SimpleProperty.create(Optional.<List<InboundUmsMessage.Logo>>absent());
    private final Property<Optional<VideoSize>> videoSizeChange = SimpleProperty.create(Optional.<VideoSize>absent());
    private final Property<Duration> currentPosition = SimpleProperty.create(Duration.ZERO);
    private final Property<Optional<Duration>> mediaDuration = SimpleProperty.create(Optional.<Duration>absent());
    private final Property<Optional<MediaTrackGroupHolder>> mediaTrackGroups = SimpleProperty.create(Optional.<MediaTrackGroupHolder>absent());
    private final Property<Optional<MediaTrackSelection>> selectedVideoTrack = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaTrackSelection>> selectedAudioTrack = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaTrackSelection>> selectedTextTrack = SimpleProperty.create(Optional.<MediaTrackSelection>absent());
    private final Property<Optional<MediaFormat>> selectedVideoFormat = SimpleProperty.create(Optional.<MediaFormat>absent());
    private final ValueEvent<SubtitleHolder> subtitleEvent = SimpleValueEvent.create();
    private final ContentUrlChecker urlChecker;
    private final ScheduledExecutorService scheduledExecutor;
    public final PlayerChoreographerBinding binding;
    private final ChannelInfoClient channelInfoClient;
    private final Actor.AddressT<PlayerChoreographerEvent> actor;


    /**
     * Creates a new instance with the specified parameters.
     *
     * @param executor          provide your own executor for the player logic if you want
     * @param scheduledExecutor provide your own executor for the event scheduling and {@link ChannelInfoClient} communication
     * @param mediaPlayerModule instantiate and provide your own MediaPlayerModule or use the built-in
     * @param umsClientFactory  the factory to create Ums clients with
     * @param contentDescriptor information for the content
     * @param config            configuration of the Ums client
     * @param contentUrlChecker checks the stream urls before playback
     * @param overrideBaseHost  override default base host
     */
    public PlayerChoreographer(Executor executor,
                               ScheduledExecutorService scheduledExecutor,
                               final MediaPlayerModuleBase mediaPlayerModule,
                               final UmsClientFactory umsClientFactory,
                               final ContentDescriptor contentDescriptor,
                               UmsConfig config,
                               final ContentUrlChecker contentUrlChecker,
                               @Nullable String overrideBaseHost) {
        // The override host may be null. It is combined with the content descriptor to build the
        // host builder that the UMS client factory receives.
        UmsHostBuilder hostBuilder = new UmsHostBuilder()
                .setUmsBaseHost(overrideBaseHost)
                .setContentDescriptor(contentDescriptor);

        urlChecker = contentUrlChecker;

        this.scheduledExecutor = scheduledExecutor;

        // The UmsClientListener passed here reports connection loss and rejects as actor events.
        // The module subscriptions are added to this same client further down.
        UmsClient umsClient = umsClientFactory.create(contentDescriptor,
                                                      hostBuilder,
                                                      config,
                                                      new UmsClientListener());

        // The stream stat client shares the UMS client and the scheduled executor, so the module
        // is initialized before it is given content or a listener.
        mediaPlayerModule.initialize(new StreamStatClient(umsClient, scheduledExecutor));

        // The content type, the actions implementation and the two selectors are fixed here for
        // the lifetime of this instance. The actions implementation is the only way the state
        // machine reaches the UMS client and the media player module.
        final PlayerChoreographerStateMachine fsm =
                new PlayerChoreographerStateMachine(contentDescriptor.contentType,
                                                    new PlayerChoreographerActionsImpl(umsClient, mediaPlayerModule),
                                                    new StreamSelector(),
                                                    new CdnSelector(new ThreadedCdnLatencyMeasure()));
        // Play, error, buffering and completion state are owned by the state machine and only read
        // through the binding; the remaining binding fields point at this class's own properties.
        binding = new PlayerChoreographerBinding(fsm.readPlayState,
                                                 fsm.readErrorState,
                                                 fsm.readIsBuffering,
                                                 fsm.readIsCompleted);

        subscribeToModuleInfoUpdates(umsClient, contentDescriptor.contentType);

        mediaPlayerModule.setListener(new MediaPlayerModuleListener());

        channelInfoClient = new ChannelInfoClient(umsClient, scheduledExecutor);

        // Each message is cast to PlayerChoreographerEvent and handed to the state machine. A
        // message of any other type throws ClassCastException, which is logged and rethrown like
        // any RuntimeException from handle. Returning Actor.stay keeps the same behavior for the
        // next message.
        actor = Actor.typed(Actor.create(new Actor.Behavior() {
            @Override
            public Actor.Effect apply(Object msg) {
                try {
                    PlayerChoreographerEvent event = (PlayerChoreographerEvent)msg;
                    fsm.handle(event);
                } catch (RuntimeException e) {
                    logger.error("Exception while handling message {} ", msg, e);
                    throw e;
                }
                return Actor.stay;
            }
        }, executor));
    }

    /**
     * Creates a new instance with the specified parameters.
     * Uses the OkHttp based Url Checker and the scheduled executor for the player logic as well.
     *
     * @param scheduledExecutor provide your own executor for the event scheduling and {@link ChannelInfoClient} communication
     * @param mediaPlayerModule instantiate and provide your own MediaPlayerModule or use the built-in
     * @param umsClientFactory  the factory to create Ums clients with
     * @param contentDescriptor information for the content
     * @param config            configuration of the Ums client
     * @param overrideBaseHost  override default base host
     */
    public PlayerChoreographer(ScheduledExecutorService scheduledExecutor,
                               final MediaPlayerModuleBase mediaPlayerModule,
                               final UmsClientFactory umsClientFactory,
                               final ContentDescriptor contentDescriptor,
                               UmsConfig config,
                               @Nullable String overrideBaseHost) {
        // Uses the scheduled executor for the player logic as well. The call goes through the
        // seven-argument constructor below, which adds the OkHttp URL checker.
        this(scheduledExecutor,
             scheduledExecutor,
             mediaPlayerModule,
             umsClientFactory,
             contentDescriptor,
             config,
             overrideBaseHost);
    }

    /**
     * Creates a new instance with the specified parameters.
     * Uses the OkHttp based Url Checker.
     *
     * @param executor          provide your own executor for the player logic if you want
     * @param scheduledExecutor provide your own executor for the event scheduling and {@link ChannelInfoClient} communication
     * @param mediaPlayerModule instantiate and provide your own MediaPlayerModule or use the built-in
     * @param umsClientFactory  the factory to create Ums clients with
     * @param contentDescriptor information for the content
     * @param config            configuration of the Ums client
     * @param overrideBaseHost  override default base host
     */
    public PlayerChoreographer(Executor executor,
                               ScheduledExecutorService scheduledExecutor,
                               final MediaPlayerModuleBase mediaPlayerModule,
                               final UmsClientFactory umsClientFactory,
                               final ContentDescriptor contentDescriptor,
                               UmsConfig config,
                               @Nullable String overrideBaseHost) {
        // Fills in a new ContentUrlCheckerOkHttp as the URL checker and otherwise passes every
        // argument through unchanged.
        this(executor,
             scheduledExecutor,
             mediaPlayerModule,
             umsClientFactory,
             contentDescriptor,
             config,
             new ContentUrlCheckerOkHttp(),
             overrideBaseHost);
    }

    /**
     * Registers one listener per module type on the UMS client. Only cdnConfig and stream updates
     * become actor events; the other modules set properties directly from the UMS client's
     * callback. A disabled module usually clears its property back to absent.
     */
    private void subscribeToModuleInfoUpdates(UmsClient umsClient, ContentType contentType) {
        umsClient.subscribe(ModuleInfoType.cdnConfig, new ModuleInfoListener<InboundUmsMessage.CdnConfigModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.CdnConfigModule module) {
                actor.tell(new PlayerChoreographerEvent.CdnConfigUpdate(module));
            }

            @Override
            public void onModuleDisabled() {
                logger.warn("CdnConfig disabled. WTF!? This should never happen.");
                // A disabled cdn config is reported to the state machine as the same event as a
                // lost UMS connection.
                actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
            }
        });

        umsClient.subscribe(ModuleInfoType.stream, new ModuleInfoListener<InboundUmsMessage.StreamModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.StreamModule module) {
                PlayerChoreographerEvent event;
                // Offline wins regardless of formats. An online stream is Online only if at least
                // one of hlsImproved, hlsRfc or mp4 is present; the or chain only tests presence.
                // For example, online with only mp4 gives Online, and online with none of the
                // three gives ContentNotPlayable.
                if (module.isOnline()) {
                    InboundUmsMessage.StreamFormatHolder streamFormats = module.streamOutline.streamFormats;
                    if (streamFormats.hlsImproved.or(streamFormats.hlsRfc.or(streamFormats.mp4)).isPresent()) {
                        event = new PlayerChoreographerEvent.Online(module);
                    } else {
                        event = new PlayerChoreographerEvent.ContentNotPlayable();
                    }
                } else {
                    event = new PlayerChoreographerEvent.Offline();
                }
                actor.tell(event);
            }

            @Override
            public void onModuleDisabled() {
                logger.warn("StreamModule disabled. WTF?");
                // A disabled stream module is handled like an offline stream.
                actor.tell(new PlayerChoreographerEvent.Offline());
            }
        });

        // The same converter instance receives both the meta payload and the broadcast start time.
        // Each result replaces the whole metaData value, and a null result becomes absent.
        final MetaDataMergerConverter metaDataConverter = new MetaDataMergerConverter(contentType);
        umsClient.subscribe(ModuleInfoType.meta, new ModuleInfoListener<InboundUmsMessage.MetaModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.MetaModule module) {
                metaData.set((Optional.fromNullable(metaDataConverter.apply(module.meta))));
            }

            @Override
            public void onModuleDisabled() {
                metaData.set(Optional.<MetaData>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.broadcastStartTime, new ModuleInfoListener<InboundUmsMessage.BroadcastStartTimeModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.BroadcastStartTimeModule module) {
                // Only the start timestamp is passed; the previously received meta payload is not
                // given again here.
                metaData.set((Optional.fromNullable(metaDataConverter.apply(Optional.of(module.broadcastStartedAtUnixTs)))));
            }

            @Override
            public void onModuleDisabled() {
                // Unlike the meta module, disabling the broadcast start time does not clear
                // metaData. It converts again with an absent start time.
                metaData.set((Optional.fromNullable(metaDataConverter.apply(Optional.<Long>absent()))));
            }
        });

        umsClient.subscribe(ModuleInfoType.chat, new ModuleInfoListener<InboundUmsMessage.ChatModule>() {
            // Each chat listener holds its own converter; a null conversion result clears the chat
            // property to absent.
            private final ChatAndSocialStreamDataConverter converter = new ChatAndSocialStreamDataConverter();

            @Override
            public void onModuleInfo(InboundUmsMessage.ChatModule module) {
                chatAndSocialStreamData.set(Optional.fromNullable(converter.apply(module.chat)));
            }

            @Override
            public void onModuleDisabled() {
                chatAndSocialStreamData.set(Optional.<ChatAndSocialStreamData>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.viewers, new ModuleInfoListener<InboundUmsMessage.ViewersModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.ViewersModule module) {
                // The count is published as received; a disabled module clears it to absent rather
                // than zero.
                viewers.set(Optional.of(module.count));
            }

            @Override
            public void onModuleDisabled() {
                viewers.set(Optional.<Long>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.allViewers, new ModuleInfoListener<InboundUmsMessage.AllViewersModule>() {

            @Override
            public void onModuleInfo(InboundUmsMessage.AllViewersModule module) {
                allViewers.set(Optional.of(module.count));
            }

            @Override
            public void onModuleDisabled() {
                allViewers.set(Optional.<Long>absent());
            }
        });

        umsClient.subscribe(ModuleInfoType.logo, new ModuleInfoListener<InboundUmsMessage.LogoModule>() {
            @Override
            public void onModuleInfo(InboundUmsMessage.LogoModule module) {
                // The logo list from the module is stored as it comes; disabling the module sets
                // absent rather than an empty list.
                logos.set(Optional.of(module.logos));
            }

            @Override
            public void onModuleDisabled() {
                logos.set(Optional.<List<InboundUmsMessage.Logo>>absent());
            }
        });

    }

    /**
     * Only queues a Shutdown event; the state machine decides which of the shutdown actions to
     * run. The scheduled executor is not shut down here and stays owned by the caller.
     */
    public void destroy() {
        actor.tell(new PlayerChoreographerEvent.Shutdown());
    }

    /**
     * This and the other commands below only queue an event for the actor and return at once.
     * Whether and when the UMS client or the media player sees the change is decided by the state
     * machine.
     */
    public void setPassword(@Nullable String password) {
        actor.tell(new PlayerChoreographerEvent.SetPassword(password));
    }

    public void setBirthDate(@Nullable LocalDate birthDate) {
        actor.tell(new PlayerChoreographerEvent.SetBirthDate(birthDate));
    }

    public void setHash(@Nullable String hash) {
        actor.tell(new PlayerChoreographerEvent.SetHash(hash));
    }

    public void setSessionId(@Nullable final String sessionId) {
        actor.tell(new PlayerChoreographerEvent.SetSessionId(sessionId));
    }

    public void startPlayback() {
        actor.tell(new PlayerChoreographerEvent.Play());
    }

    public void pausePlayback() {
        actor.tell(new PlayerChoreographerEvent.Pause());
    }

    public void seek(long millis) {
        // The millisecond value becomes a Duration, for example 1500 gives 1.5 seconds. It is
        // converted back to milliseconds when it reaches the player module.
        actor.tell(new PlayerChoreographerEvent.Seek(Duration.millis(millis)));
    }

    public void stopPlayback() {
        actor.tell(new PlayerChoreographerEvent.Stop());
    }

    public void connect() {
        actor.tell(new PlayerChoreographerEvent.Connect());
    }

    public void disconnect() {
        actor.tell(new PlayerChoreographerEvent.Disconnect());
    }

    public void clearError() {
        actor.tell(new PlayerChoreographerEvent.ClearError());
    }

    public void mute() {
        actor.tell(new PlayerChoreographerEvent.Mute());
    }

    public void unMute() {
        actor.tell(new PlayerChoreographerEvent.UnMute());
    }

    public void selectTrackForRenderer(MediaTrack selectedTrack, @Nullable int[] overrideIndices) {
        // The override indices may be null and are wrapped with the track unchanged. The holder
        // reaches playerModule.selectTrack as is.
        actor.tell(new PlayerChoreographerEvent.SelectTrack(new TrackSelectionHolder(selectedTrack, overrideIndices)));
    }

    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        actor.tell(new PlayerChoreographerEvent.SelectDefaultTrack(trackType));
    }

    public void disableRenderer(MediaTrack.TrackType trackType) {
        actor.tell(new PlayerChoreographerEvent.DisableRenderer(trackType));
    }

    /**
     * Side effects requested by the state machine. UMS methods delegate to the UMS client, player
     * methods to the media player module, and playback commands also report to the channel info
     * client.
     */
    class PlayerChoreographerActionsImpl implements PlayerChoreographerActions {
        private final UmsClient umsClient;
        private final MediaPlayerModuleBase playerModule;

        public PlayerChoreographerActionsImpl(UmsClient umsClient, MediaPlayerModuleBase playerModule) {
            this.umsClient = umsClient;
            this.playerModule = playerModule;
        }

        @Override
        public void scheduleEvent(final PlayerChoreographerEvent event, Duration scheduleAfter) {
            // The outer instance is captured so the delayed event goes through the same actor as
            // every other event rather than calling the state machine directly.
            final PlayerChoreographer thiz = PlayerChoreographer.this;

            // The delay is taken in whole milliseconds, for example a 2 second Duration schedules
            // the tell after 2000 ms.
            scheduledExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    thiz.actor.tell(event);
                }
            }, scheduleAfter.getMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void umsDisconnect() {
            umsClient.disconnect();
        }

        @Override
        public void setPassword(@Nullable String password) {
            umsClient.setPassword(password);
        }

        @Override
        public void setBirthDate(@Nullable LocalDate birthDate) {
            umsClient.setBirthDate(birthDate);
        }

        @Override
        public void setHash(@Nullable String hash) {
            umsClient.setHash(hash);
        }


        @Override
        public void setSessionId(@Nullable String sessionId) {
            umsClient.setSessionId(sessionId);
        }

        @Override
        public void umsConnect() {
            umsClient.connect();
        }

        @Override
        public void umsReconnect() {
            umsClient.reconnect();
        }

        @Override
        public void shutdownUmsClient() {
            umsClient.destroy();
        }

        @Override
        public void checkStream(final StreamHolder streamHolder) {
            // The check runs asynchronously and its outcome always comes back as an actor event,
            // never as a return value.
            ListenableFuture<PlayerChoreographerEvent.StreamStatus> future = checkStreamStatus(streamHolder);
            Futures.addCallback(future, new FutureCallback<PlayerChoreographerEvent.StreamStatus>() {
                @Override
                public void onSuccess(@Nullable PlayerChoreographerEvent.StreamStatus result) {
                    // A null success result fails Verify.verifyNotNull instead of being sent to
                    // the state machine.
                    actor.tell(Verify.verifyNotNull(result));
                }

                @Override
                public void onFailure(Throwable t) {
                    logger.error("Exception while trying to check stream: {}: ", streamHolder, t);
                    // Any failure of the URL check is logged and then treated as a NoContent
                    // status.
                    actor.tell(PlayerChoreographerEvent.StreamStatus.NoContent);
                }
            });
        }

        private ListenableFuture<PlayerChoreographerEvent.StreamStatus> checkStreamStatus(StreamHolder streamHolder) {
            return urlChecker.checkUrl(streamHolder.url);
        }

        @Override
        public void initMediaPlayer(StreamHolder streamHolder) {
            playerModule.setContentToPlay(streamHolder);
            // The player is given the stream first, and a playing report is sent right after.
            channelInfoClient.channelInfoSendPlaying();
        }

        @Override
        public void startMediaPlayer() {
            // The playing report is sent before the player is started; the pause and stop methods
            // below also report before acting.
            channelInfoClient.channelInfoSendPlaying();
            playerModule.startPlayback();
        }

        @Override
        public void pauseMediaPlayer() {
            channelInfoClient.channelInfoSendPausing();
            playerModule.pausePlayback();
        }

        @Override
        public void seekMediaPlayer(Duration seek) {
            // Reports the last position stored by onProgressChanged together with the target. For
            // example, at 30 s seeking to 90 s sends (30 s, 90 s), then seeks the player to 90000
            // ms.
            channelInfoClient.channelInfoSendSeek(currentPosition.get(), seek);
            playerModule.seek(seek.getMillis());
        }

        @Override
        public void stopMediaPlayer() {
            // Stopping sends the same pausing report as a pause.
            channelInfoClient.channelInfoSendPausing();
            playerModule.stopPlayback();
        }

        @Override
        public void shutdownMediaPlayer() {
            playerModule.destroy();
        }

        @Override
        public void mute() {
            playerModule.mute();
        }

        @Override
        public void unMute() {
            playerModule.unMute();
        }

        @Override
        public void selectTrack(TrackSelectionHolder selectedTrack) {
            playerModule.selectTrack(selectedTrack);
        }

        @Override
        public void selectDefaultTrack(MediaTrack.TrackType trackType) {
            playerModule.selectDefaultTrack(trackType);
        }

        @Override
        public void disableRenderer(MediaTrack.TrackType trackType) {
            playerModule.disableRenderer(trackType);
        }
    }

    /**
     * Only state changes and progress reach the actor. Video size, subtitles, tracks and formats
     * are written straight to properties on the thread that the media player module calls back on.
     */
    class MediaPlayerModuleListener implements MediaPlayerModuleBase.MediaPlayerModuleListener {
        private MediaPlayerModuleListener() {}

        // disable the warnings for the methods which might be null in the MediaPlayer API
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onStateChange(MediaPlayerModuleBase.MediaPlayerState state) {
            actor.tell(new PlayerChoreographerEvent.MediaPlayerStateChange(state));
        }

        @Override
        public void onVideoSizeChange(VideoSize videoSize) {
            videoSizeChange.set(Optional.of(videoSize));
        }

        /**
         * Progress is sent to the actor first; then the buffered value is stored as mediaDuration
         * and the position as currentPosition. For example, 12000 with a buffered 45000 gives
         * Progress(12 s, 45 s), mediaDuration 45 s and currentPosition 12 s. An absent buffered
         * value sets mediaDuration to absent.
         */
        @Override
        public void onProgressChanged(long positionMillis, Optional<Long> bufferedMillis) {
            Duration position = Duration.millis(positionMillis);
            Optional<Duration> buffered;
            if (bufferedMillis.isPresent()) {
                buffered = Optional.of(Duration.millis(bufferedMillis.get()));
            } else {
                buffered = Optional.absent();
            }
            actor.tell(new PlayerChoreographerEvent.Progress(position, buffered));
            mediaDuration.set(buffered);
            currentPosition.set(position);
        }

        /**
         * The buffering percentage and the seek completion callback below are ignored. The
         * binding's buffering state comes only from the state machine.
         */
        @Override
        public void onBufferingProgress(int percentageCompleted) {
        }

        @Override
        public void onSeekCompleted() {
        }

        @Override
        public void onSubtitleEvent(SubtitleHolder subtitleHolder) {
            // Each subtitle is fired as an event and not stored, so a listener added later does
            // not receive earlier subtitles.
            subtitleEvent.fire(subtitleHolder);
        }

        @Override
        public void onTracksChanged(MediaTrackGroupHolder groupHolder) {
            mediaTrackGroups.set(Optional.of(groupHolder));
        }

        @Override
        public void onTrackSelected(MediaTrack.TrackType trackType, @Nullable MediaTrackSelection track) {
            // A null track becomes absent and clears that type's selection. Any type other than
            // Video, Audio or Text throws IllegalStateException.
            switch (trackType) {
                case Video:
                    selectedVideoTrack.set(Optional.fromNullable(track));
                    break;
                case Audio:
                    selectedAudioTrack.set(Optional.fromNullable(track));
                    break;
                case Text:
                    selectedTextTrack.set(Optional.fromNullable(track));
                    break;
                default:
                    throw new IllegalStateException(String.format(Locale.US, "Unsupported type: %s", trackType.name()));
            }
        }

        @Override
        public void formatSelected(MediaTrack.TrackType trackType, MediaFormat currentFormat) {
            // Only video may report an adaptive format change; any other type fails Verify with
            // the type name in the message.
            Verify.verify(trackType == MediaTrack.TrackType.Video,
                          "Internal ERROR: Adaptive format change reporting is only available for video tracks! Trying: "
                          + trackType.name());
            selectedVideoFormat.set(Optional.of(currentFormat));
        }
    }

    class UmsClientListener implements UmsClient.UmsClientListener {
        private UmsClientListener() {}

        /**
         * A successful connect or reconnect sends no event; only failures and rejects reach the
         * state machine.
         */
        @Override
        public void onConnected(boolean reconnect) {
        }

        @Override
        public void onDisconnected() {
            logger.warn("onDisconnected");
            // A disconnect and a connection error are reported as the same UmsConnectionError
            // event.
            actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
        }

        @Override
        public void onConnectionError() {
            logger.warn("onConnectionError");
            actor.tell(new PlayerChoreographerEvent.UmsConnectionError());
        }

        @Override
        public void onReject(InboundUmsMessage.Reject reason) {
            logger.warn("UmsRejectReason : {}", reason);
            // The reject reason is logged and also carried in the event for the state machine.
            actor.tell(new PlayerChoreographerEvent.UmsRejected(reason));
        }
    }

    /**
     * Each data field refers to the same property object as the outer class, typed read-only, so
     * subscribers see every later set. The constructor is private, so only the outer class creates
     * a binding, once per choreographer.
     */
    public final class PlayerChoreographerBinding {
        public final ReadonlyProperty<Optional<Long>> viewers = PlayerChoreographer.this.viewers;
        public final ReadonlyProperty<Optional<Long>> allViewers = PlayerChoreographer.this.allViewers;
        public final ReadonlyProperty<Optional<List<InboundUmsMessage.Logo>>> logos = PlayerChoreographer.this.logos;
        public final ReadonlyProperty<Optional<MetaData>> metaData = PlayerChoreographer.this.metaData;
        public final ReadonlyProperty<Optional<ChatAndSocialStreamData>> chatAndSocialStreamData = PlayerChoreographer.this.chatAndSocialStreamData;
        public final ReadonlyProperty<Optional<VideoSize>> videoSize = PlayerChoreographer.this.videoSizeChange;
        public final ReadonlyProperty<Duration> currentPosition = PlayerChoreographer.this.currentPosition;
        public final ReadonlyProperty<Optional<Duration>> mediaDuration = PlayerChoreographer.this.mediaDuration;
        public final ReadonlyProperty<Optional<MediaTrackGroupHolder>> mediaTrackGroups = PlayerChoreographer.this.mediaTrackGroups;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedVideoTrack = PlayerChoreographer.this.selectedVideoTrack;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedAudioTrack = PlayerChoreographer.this.selectedAudioTrack;
        public final ReadonlyProperty<Optional<MediaTrackSelection>> selectedTextTrack = PlayerChoreographer.this.selectedTextTrack;
        public final ReadonlyProperty<Optional<MediaFormat>> selectedVideoFormat = PlayerChoreographer.this.selectedVideoFormat;
        public final ReadonlyValueEvent<SubtitleHolder> subtitleEvent = PlayerChoreographer.this.subtitleEvent;
        public final ReadonlyProperty<PlayState> playState;
        public final ReadonlyProperty<ErrorState> errorState;
        public final ReadonlyProperty<Boolean> isBuffering;
        public final ReadonlyProperty<Boolean> isCompleted;

        /**
         * The four state properties come from the state machine and are passed in because they are
         * not fields of the outer class.
         */
        private PlayerChoreographerBinding(ReadonlyProperty<PlayState> playState,
                                           ReadonlyProperty<ErrorState> errorState,
                                           ReadonlyProperty<Boolean> isBuffering,
                                          ReadonlyProperty<Boolean> isCompleted) {
            this.playState = playState;
            this.errorState = errorState;
            this.isBuffering = isBuffering;
            this.isCompleted = isCompleted;
        }
    }
}
