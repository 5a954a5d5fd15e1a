/*
 * Hosts a video player screen for one property-store session: onCreateView reads the session uuid
 * and content descriptor from the fragment arguments, builds the ad-wrapped player, overlay,
 * playback controls and toolbars, and hands them all to a PlayerController. Two property-store
 * properties for that session are watched. The visual-state property is mirrored into a field so
 * it survives recreation, and the error-state property drives the overlay's error messages.
 * Lifecycle callbacks are forwarded to the controllers. Password, birthday, error and subtitle
 * dialog results come back through the listener methods and are turned into PlayerController
 * calls.
 */
package tv.velbedex.objects.playerfragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Function;
import quince.Optional;
import quince.Preconditions;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.header.PlayerToolbarController;
import tv.velbedex.header.ToolbarController;
import tv.velbedex.objects.customfragment.PlayerScreenTabs;
import tv.velbedex.objects.data.message.ContentInfo;
import tv.velbedex.objects.data.message.ErrorState;
import tv.velbedex.objects.data.message.PlayerStateProperty;
import tv.velbedex.objects.data.property.DescriptionProperty;
import tv.velbedex.objects.data.property.ErrorStateProperty;
import tv.velbedex.objects.data.property.MetaDataProperty;
import tv.velbedex.objects.data.property.PlayerVisualStateProperty;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.objects.playerfragment.dialog.BirthdayDialog;
import tv.velbedex.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.objects.playerfragment.dialog.PasswordDialog;
import tv.velbedex.player.PlaybackControls;
import tv.velbedex.player.android.PlayerView;
import tv.velbedex.player.android.VelbedexPlayerFactory;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.PrivateVelbedexPlayer;
import tv.velbedex.subtitle.SubtitleListenerImpl;
import tv.velbedex.subtitle.SubtitleSelectorData;
import tv.velbedex.subtitle.SubtitleSelectorFragment;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

import velbedex.ad.api.VelbedexPlayerWithAds;

public class PlayerFragment extends Fragment implements OverlayController.OverlayControllerListener, PlayerController.SubtitleTrackSelector, BirthdayDialog.BirthdayDialogResultListener, ErrorDialog.ErrorDialogResultListener, PasswordDialog.PasswordDialogResultListener, SubtitleSelectorFragment.ResultListener {
	static final Logger logger = LoggerFactory.getLogger(PlayerFragment.class);
	private static final int APP_ID = 333;
	/**
	 * Bundle keys: SESSION_UUID and CONTENT are stored in the fragment arguments, and VISUALSTATE
	 * in the saved instance state.
	 */
	private static final String SESSION_UUID = "PropStoreSessionUuid";
	private static final String ISINITIALIZED = "IsViewerInitialized";
	private static final String CONTENT = "Content";
	private static final String VISUALSTATE = "VisualState";

	public enum PlayerVisualState {
		NORMAL,
		FULLSCREEN,
		FULLSCREEN_ONLY
	}

	private final PlayerVisualStateSubscriber playerVisualStateSubscriber = new PlayerVisualStateSubscriber();
	private final ErrorStateSubscriber errorStateSubscriber = new ErrorStateSubscriber();
	private PlaybackControls playbackControls;
	private OverlayController overlayController;
	private PlayerController playerController;
	private PlayerVisualStateProperty playerVisualStateProperty;
	private ErrorStateProperty errorStateProperty;
	private SubtitleListenerImpl subtitleListener;

	private Reloadable contentReloader;


	/**
	 * Both values are checked for null before they go into the arguments that onCreateView reads
	 * back, so a fragment built here always has a session and content to start from.
	 */
	public static PlayerFragment newInstance(final String propertyStoreSessionUuid, final ContentDescriptor contentDescriptor) {
		Bundle b = new Bundle();
		b.putString(SESSION_UUID, Preconditions.checkNotNull(propertyStoreSessionUuid));
		b.putSerializable(CONTENT, Preconditions.checkNotNull(contentDescriptor));
		PlayerFragment playerFragment = new PlayerFragment();
		playerFragment.setArguments(b);
		return playerFragment;
	}

	/**
	 * Optional hook; sendRetry calls it only when one has been set, before restarting playback.
	 */
	public void setContentReloader(Reloadable reloadable) {
		contentReloader = reloadable;
	}

	/**
	 * Starts as NORMAL and is changed only by PlayerVisualStateSubscriber or by the restore in
	 * onCreate; onSaveInstanceState writes it out.
	 */
	PlayerVisualState visualState = PlayerVisualState.NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only a recreated fragment has saved state, so a fresh instance keeps NORMAL.
		if (savedInstanceState != null) {
			visualState = (PlayerVisualState) savedInstanceState.getSerializable(VISUALSTATE);
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ve_player_layout, container, false);

		final ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);

		final String sessionUuid = getArguments().getString(SESSION_UUID);

		VelbedexPlayerFactory factory = new VelbedexPlayerFactory(null,APP_ID, this.getActivity());

		playbackControls = (PlaybackControls) rootView.findViewById(R.id.playback_controls);

		// Each overlay part is wired to its view before restoreInstanceState runs with the same
		// bundle the other controllers receive.
		this.overlayController = new OverlayController(sessionUuid, this, (ViewGroup) rootView.findViewById(R.id.error_overlay));
		overlayController.setupPlayer(rootView.findViewById(R.id.playerview));
		overlayController.setPlaybackSubView(playbackControls);
		overlayController.setupOffline(rootView.findViewById(R.id.offline_message));
		overlayController.setupBirthday((TextView) rootView.findViewById(R.id.birthdayenter));
		overlayController.setupError(((TextView) rootView.findViewById(R.id.error_message)), rootView.findViewById(R.id.retry_button));
		overlayController.restoreInstanceState(savedInstanceState);

		PlayerView playerView = (PlayerView) rootView.findViewById(R.id.playerview);

		// The core player is wrapped by the ad module, and it is this wrapped player that
		// PlayerController drives.
		final VelbedexPlayerWithAds player = createPlayer(sessionUuid, rootView, factory);

		final PlayerStateProperty playerStateProperty = DI.getComponent().propertyStore().playerState(sessionUuid);

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		// One listener instance serves both the player toolbar and the overlay toolbar, so both
		// react the same way.
		ToolbarController.ToolbarListener toolbarListener = new ToolbarController.ToolbarListener() {
			@Override
			public void onChatButtonPressed() {
				// The chat tabs need the content descriptor, so the button does nothing without
				// one.
				if (content != null) {
					PlayerScreenTabs.showInInverse(getFragmentManager(), sessionUuid, content, R.id.player_fragment_root);
				}
			}

			@Override
			public void onToolbarCC() {
				// No dialog is shown until the subtitle listener has a track list. The list is
				// "None" at index 0, then the first format id of every track that has a format.
				// For example, tracks [A("en"), B(no formats), C("de")] with C selected give
				// ["None","en","de"] and selected = 2, because i only advances for listed tracks.
				if (PlayerFragment.this.subtitleListener.trackList != null) {
					List<CharSequence> subtitleTracks = new ArrayList<>();
					subtitleTracks.add("None");
					int selected = 0;
					int i = 0;
					for(MediaTrack track : PlayerFragment.this.subtitleListener.trackList) {
						if(track.mediaFormats.size() > 0) {
							subtitleTracks.add(track.mediaFormats.get(0).formatId);
							i++;
							if(PlayerFragment.this.subtitleListener.selectedTrack != null && PlayerFragment.this.subtitleListener.selectedTrack.equals(track)) {
								selected = i;
							}
						}
					}

					SubtitleSelectorData subtitleData = new SubtitleSelectorData(subtitleTracks.toArray(new CharSequence[]{}), selected);

					SubtitleSelectorFragment.showDialog(getFragmentManager(), PlayerFragment.this, subtitleData);
				}
			}
		};

		PlayerToolbarController toolbarController = new PlayerToolbarController(getActivity(), (Toolbar) rootView.findViewById(R.id.player_toolbar), toolbarListener);
		new ToolbarController(getActivity(), (Toolbar) rootView.findViewById(R.id.overlay_toolbar), toolbarListener);

		// onToolbarCC reads this field rather than a local, so it sees the listener assigned here;
		// the listener also gets the toolbar controller and this fragment as its subtitle track
		// selector.
		subtitleListener = new SubtitleListenerImpl(toolbarController, this);

		// The controller receives the saved state as well, so it can restore its own part of a
		// recreated session.
		playerController = new PlayerController(
				sessionUuid,
				content,
				player,
				playerView,
				playerStateProperty,
				overlayController,
				playbackControls,
				subtitleListener,
				audioManager,
				getActivity(), savedInstanceState);

		// Controls are initialised only after playerController exists, because they are given it.
		playbackControls.init(sessionUuid, playerController, savedInstanceState);
		// These subscriptions are removed again in onDestroyView.
		subscribeToProperties(sessionUuid);

		return rootView;
	}

	/**
	 * Creates the core player for this session, then lets the ad module combine it with the ad
	 * surface, the ad container and providers for the session's metadata and description
	 * properties.
	 */
	private VelbedexPlayerWithAds createPlayer(String sessionUuid, View rootView, VelbedexPlayerFactory factory) {
		PrivateVelbedexPlayer velbedexPlayer = factory.createVelbedexPlayer(sessionUuid);
		SurfaceView playerView = (SurfaceView) rootView.findViewById(R.id.ad_player);
		ViewGroup adcontainer = (ViewGroup) rootView.findViewById(R.id.ad_display_container);
		return DI.getComponent().adModule().createPlayer(getActivity(), velbedexPlayer, playerView, adcontainer, new MetaDataProvider(sessionUuid), new DescriptionProvider(sessionUuid));
	}

	private void subscribeToProperties(String sessionUuid) {
		PropertyStore propertyStore = DI.getComponent().propertyStore();
		playerVisualStateProperty = propertyStore.playerVisualState(sessionUuid);
		playerVisualStateProperty.subscribe(playerVisualStateSubscriber);
		errorStateProperty = propertyStore.errorState(sessionUuid);
		errorStateProperty.subscribe(errorStateSubscriber);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putSerializable(VISUALSTATE, visualState);
		// The controller is told whether this save is due to a configuration change, so it can
		// store different state for rotation than for a real teardown.
		playerController.saveInstanceState(outState, getActivity().isChangingConfigurations());
		overlayController.saveInstanceState(outState);
		playbackControls.saveInstanceState(outState);

	}

	@Override
	public void onResume() {
		super.onResume();
		playerController.onResume();
		playbackControls.onResume();
		overlayController.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerController.onStart();
	}

	@Override
	public void onStop() {
		// During a configuration change the player is left alone; otherwise it is destroyed, and
		// finishing tells the controller whether the activity itself is going away.
		if (!getActivity().isChangingConfigurations()) {
			final boolean finishing = getActivity().isFinishing();
			playerController.destroy(finishing);
		}
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		final boolean changingConfigurations = getActivity().isChangingConfigurations();
		// Passing the configuration-change flag lets the controller pause differently when the
		// fragment is only being recreated.
		playerController.onPause(changingConfigurations);

		playbackControls.onPause();
		overlayController.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with subscribeToProperties so a destroyed view stops receiving property updates.
		playerVisualStateProperty.unsubscribe(playerVisualStateSubscriber);
		errorStateProperty.unsubscribe(errorStateSubscriber);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		playerController.onDetach();
	}


	/**
	 * Keeps visualState in step with the session property so onSaveInstanceState saves the current
	 * mode.
	 */
	class PlayerVisualStateSubscriber implements Subscriber<PlayerVisualState> {
		@Override
		public void onPropertyChanged(final PlayerVisualState playerVisualState) {
			visualState = playerVisualState;
		}
	}

	class ErrorStateSubscriber implements Subscriber<Optional<ErrorState>> {
		@Override
		public void onPropertyChanged(final Optional<ErrorState> errorState) {
			// An empty Optional leaves the overlay untouched; permanent errors get a plain
			// message, others get the retry variant.
			if (errorState.isPresent()) {
				if (errorState.get().isPermanent) {
					overlayController.showError(errorState.get().message);
				} else {
					overlayController.showRetryError(errorState.get().message);
				}
			}
		}
	}

	@Override
	public void onPasswordEntered(final String password) {
		// The password is stored before start so the restarted playback can use it.
		playerController.setPassword(password);
		playerController.start();
	}

	@Override
	public void onPasswordCanceled() {
		// Without a password the screen cannot play, so the activity is closed.
		this.getActivity().finish();
	}

	@Override
	public void onBirthdayEntered(final Calendar birthDate) {
		// Same pattern as the password: store the date, then restart playback.
		playerController.setBirthDate(birthDate);
		playerController.start();
	}

	/**
	 * Unlike password cancel, this leaves the activity open.
	 */
	@Override
	public void onBirthdayCanceled() {
	}

	@Override
	public void onErrorNotified() {
		// Called when the error dialog is dismissed.
		playerController.clearError();
	}

	@Override
	public void showBirthdayDialog() {
		BirthdayDialog.showDialog(getFragmentManager(), this);
	}

	@Override
	public void showPasswordDialog() {
		PasswordDialog.showDialog(getFragmentManager(), this);
	}

	@Override
	public void sendRetry() {
		// Content is reloaded first when a reloader exists, then playback is started again either
		// way.
		if (contentReloader != null) {
			contentReloader.reload();
		}
		playerController.start();
	}

	@Override
	public void onApply(int item, String itemText) {
		if (item == 0) {
			playerController.disableSubtitleTrack();
			subtitleListener.setSelectedTrack(null);
		} else {
			// item 0 is "None" and tracks without media formats have no entry, so the dialog
			// index is mapped by counting only listed tracks
			int subtitleTrackIndex = -1;
			// Walks trackList until item listed tracks have been seen. With tracks [A("en"), B(no
			// formats), C("de")] and item 2, index 0 counts A, index 1 skips B and index 2 counts
			// C, leaving subtitleTrackIndex at 2.
			for (int listed = 0; listed < item; ) {
				if (subtitleListener.trackList.get(++subtitleTrackIndex).mediaFormats.size() > 0) {
					listed++;
				}
			}
			// The track is applied only if its format id matches the chosen text, or if it is
			// "Unknown" and the text is the live-caption string; otherwise the selection is
			// ignored.
			if((subtitleListener.trackList.get(subtitleTrackIndex).mediaFormats.get(0).formatId.equals(itemText)) ||
					(subtitleListener.trackList.get(subtitleTrackIndex).mediaFormats.get(0).formatId.equals("Unknown") && itemText.equals(getString(R.string.live_caption))))
			{
				MediaTrack mediaTrack = subtitleListener.trackList.get(subtitleTrackIndex);
				subtitleListener.setSelectedTrack(mediaTrack);
				playerController.setSubtitleTrack(mediaTrack);
			}
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void setSubtitleTrack(MediaTrack trackInfo) {
		// Ignored until onCreateView has created playerController.
		if (playerController != null) {
			playerController.setSubtitleTrack(trackInfo);
		}
	}

	/**
	 * Ignores the descriptor and returns a new DescriptionProperty over the session's content-info
	 * property on each call.
	 */
	static class DescriptionProvider implements Function<ContentDescriptor, DescriptionProperty> {
		private final String sessionUuid;

		public DescriptionProvider(String sessionUuid) {
			this.sessionUuid = sessionUuid;
		}

		@Override
		public DescriptionProperty apply(ContentDescriptor descriptor) {
			Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty = DI.getComponent().propertyStore().contentInfo(sessionUuid);
			return new DescriptionProperty(contentInfoProperty);
		}
	}

	/**
	 * Ignores the descriptor and returns the property store's metadata property for the session.
	 */
	static class MetaDataProvider implements Function<ContentDescriptor, MetaDataProperty> {
		private final String sessionUuid;

		public MetaDataProvider(String sessionUuid) {
			this.sessionUuid = sessionUuid;
		}

		@Override
		public MetaDataProperty apply(ContentDescriptor descriptor) {
			return DI.getComponent().propertyStore().metaData(sessionUuid);
		}
	}
}
