/*
 * Lets the user change a recorded video's title, description and privacy, then sends the change to
 * the remote service off the main thread. A VideoDetailsControllerData dataset holds the editable
 * values; setState and updateChannel fill it from the channel in the retained state, and the UI
 * controller is given it in onCreateView. Pressing done hides the form, shows a progress bar and
 * fires event_edit_finished, whose listener was subscribed with a single-thread executor. That
 * listener builds an updated channel, calls updateVideo synchronously, then posts both the
 * activity update and the closing of the screen back to the main thread. Listeners are subscribed
 * in onResume and removed in onPause.
 */
package tv.velbedex.velbedex.screens.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.ThreadFactoryBuilder;

import retrofit2.Call;
import retrofit2.Response;

import tv.velbedex.android.IActivity;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.SingleChoiceDialogFragment;
import tv.velbedex.binding.EventListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.android.AndroidBinder;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.screens.VideoDetailsEventHandler;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsControllerData;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsEditUIController;

public class VideoDetailsEditFragment extends VelbedexFragmentCompat implements IActivity.DoneDiscardListener {
	private static final Logger logger = LoggerFactory.getLogger(VideoDetailsEditFragment.class);
	
	/**
	 * Holds the channel being edited; setState replaces the whole object and updateChannel
	 * replaces its channel, and the edit-finished listener copies from it the fields the form does
	 * not change.
	 */
	private VideoDetailsEditFragmentState state = new VideoDetailsEditFragmentState();

    VideoDetailsEditUIController UIController;

    @Inject BroadcasterSession session;

    private View detailsEditLayout;
    private View progressBar;

    /**
     * Handles for the current subscriptions; null before the first bind and after each unbind, so
     * a second unbind does nothing.
     */
    protected List<ListenerHandle> bindedData;

    private final VelbedexRemoteClient rgwClient = DI.getComponent().remoteClient();

    /**
     * One daemon thread runs every task handed to this executor in order, so two edit-finished
     * runs cannot overlap and the blocking network call stays off the main thread; it is shut down
     * in onDestroy.
     */
    private final ExecutorService backendExecutor = Executors.newFixedThreadPool(1,
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("VideoDetailsEditFragment-task-%d").build());

	/**
	 * Created once with the fragment and handed to the UI controller in onCreateView; its title,
	 * description and isPrivate values are what the edit-finished listener sends.
	 */
	private final VideoDetailsControllerData dataset = new VideoDetailsControllerData();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DI.getComponent().inject(this);

		UIController = new VideoDetailsEditUIController(VideoDetailsEditFragment.this);
		
		// Keeps this instance, with its dataset, state and executor, across activity recreation
		// such as rotation, so onCreate and onDestroy run once per edit rather than once per
		// rotation.
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(UIController.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs on every view creation, including after rotation, so the controller is always given
		// the same retained dataset.
		UIController.setDataSet(dataset);
		View view = inflater.inflate(R.layout.fragment_video_details_edit, container, false);

        detailsEditLayout = view.findViewById(R.id.detailsEdit);
        progressBar = view.findViewById(R.id.progressBar1);
		// The host activity must be an AppCompatActivity or this cast throws.
		disableUpNavigation(((AppCompatActivity) getActivity()).getSupportActionBar());
		
		return view;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		UIController.onViewStateRestored(getView());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((VelbedexActivity)getActivity()).showDoneDiscardActionBar(this);
		
		VideoDetailsEditUIController controller = UIController;
		controller.onResume();
		
		// Subscriptions are rebuilt on each resume and released in onPause, so the edit-finished
		// work is only subscribed while the fragment is resumed.
		bind();
	}

    private void bind() {
        // A fresh list each time; unbind must run before the next bind, or handles from the
        // earlier bind would be dropped while still subscribed.
        bindedData = new ArrayList<ListenerHandle>();

        bindedData.add(dataset.event_delete.subscribe(new EventListener() {
            @Override
            public void onEvent() {
            }
        }, backendExecutor));

        bindedData.add(dataset.event_edit_finished.subscribe(new EventListener() {
            @Override
            public void onEvent() {
                // Reads whatever channel the state holds at the moment done is processed on the
                // background thread.
                OwnRecordedChannel channel = state.channel;

                List<String> tags = channel.getTags();
                // An empty tag list is replaced by a fixed two-tag default before sending, e.g. []
                // becomes [Android, Mobile]; a non-empty list is sent unchanged.
                if(tags.isEmpty()) tags = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList("Android", "Mobile")));

                // Copies every field of the current channel except title, description and privacy,
                // which come from the edited dataset.
                final OwnRecordedChannel updated = new OwnRecordedChannel(
						channel.channelId,
						channel.channelTitle,
                        channel.id,
                        dataset.title.get(),
                        channel.getStreamId(),
						channel.getPassword(),
                        channel.thumbnailUrl,
                        channel.isFollowed,
                        channel.viewerNumber,
                        dataset.description.get(),
                        channel.date,
                        channel.getVideoFileName(),
                        dataset.isPrivate.get(),
                        channel.getTinyUrl(),
						tags
                );

                // The description is parsed as HTML and sent as plain text, e.g. "<b>Hi</b>" is
                // sent as "Hi".
                String comment = Html.fromHtml(updated.description).toString();
                Call <RgwResponse> call = rgwClient.updateVideo(updated.id,
                        updated.title,
                        comment,
                        dataset.isPrivate.get(),
						updated.getTags());
                try {
                    // Blocks the background thread until the HTTP exchange completes; a network
                    // failure arrives as the IOException below.
                    Response<RgwResponse> response = call.execute();
                    // Success needs both a 2xx HTTP status and the body's success flag; any other
                    // outcome is only logged and the activity is not told of the new values.
                    if (response.isSuccessful() && response.body().success) {
                        AndroidBinder.getUIExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                // On the main thread a rotation has already handed this retained
                                // fragment its new activity; a fragment that was left has none.
                                if (getActivity() != null) {
                                    ((VideoDetailsEventHandler) getActivity()).updateChannel(updated);
                                }
                            }
                        });
                    } else {
                        logger.error("Error update video: {}", updated.id);
                    }
                } catch (IOException e) {
                    logger.error("Error update video: {}", updated.id);
                }

                // The screen is closed on the main thread whether the update succeeded, failed or
                // threw.
                AndroidBinder.getUIExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        finishFragment();
                    }
                });
            }
        }, backendExecutor));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		VideoDetailsEditUIController controller = UIController;
		controller.onPause();
		
		unbind();
	}
	
	private void unbind() {
		// The null check lets unbind run safely when bind never ran or unbind already ran.
		if(bindedData != null) {
			for(ListenerHandle handle : bindedData)
				handle.unsubscribe();
		}
		bindedData = null;
	}
	
	@Override
	public void setState(InstanceState state) {
		// The cast requires a state of this fragment's own type; the dataset is then refilled from
		// its channel.
		this.state = (VideoDetailsEditFragmentState)state;
		
		dataset.setupFromChannel(this.state.channel);
	}
	
	@Override
	public InstanceState getState() {
		return state;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

        VideoDetailsEditUIController controller = UIController;
        // Only the controller's view bindings are released here, since the views are gone; the
        // controller itself lives until onDestroy.
        controller.unbind();

		((VelbedexActivity)getActivity()).hideDoneDiscardActionBar();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		VideoDetailsEditUIController controller = UIController;
		controller.destroy();
		// Stops the thread from taking new work; shutdown still lets an already queued update run
		// to its end.
		backendExecutor.shutdown();
	}

	@Override
	public void onDone() {
        // The form is hidden and the progress bar shown before the background work starts; the
        // screen is later closed, not restored to the form.
        detailsEditLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
		((VelbedexActivity)getActivity()).hideDoneDiscardActionBar();

		// The listener registered in bind was subscribed with backendExecutor, so this main-thread
		// call does not wait for the network.
		dataset.event_edit_finished.fire();
	}

	@Override
	public void onDiscard() {
		// Closes the screen without any update call, so edits in the dataset are not sent.
		finishFragment();
	}
	
	private void finishFragment() {
		// Returns quietly when the fragment is detached, since the background path posts this call
		// even if the user has already left.
		if(getActivity() == null) {
			return;
		}
		Utils.hideSoftKeyboard(getView());
		
		// Pops the top entry of the host's fragment back stack.
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	static class VideoDetailsEditFragmentState extends InstanceState {
		OwnRecordedChannel channel;

		private VideoDetailsEditFragmentState() {}
	}
	
	/**
	 * Replaces the channel being edited and refills the dataset so the form shows its values.
	 */
	public void updateChannel(OwnRecordedChannel channel) {
		state.channel = channel;
		
		dataset.setupFromChannel(channel);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the privacy selection dialog
        if (requestCode == SingleChoiceDialogFragment.REQUEST_CODE) {
			SingleChoiceDialogFragment.SingleChoiceDialogResult dialogResult =
					SingleChoiceDialogFragment.SingleChoiceDialogResult.fromIntent(data);
            // Position 0 of the privacy dialog means private: 0 sets isPrivate to true, any other
            // position sets it to false; results with other request codes go to the superclass.
            dataset.isPrivate.set(dialogResult.selectedPosition == 0);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
