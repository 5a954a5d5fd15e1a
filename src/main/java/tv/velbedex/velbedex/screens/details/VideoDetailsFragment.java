/*
 * Shows a recorded video's details with an options menu, while a VideoDetailsController does the
 * logic and shares one VideoDetailsControllerData dataset with the UI controller. setState and
 * updateChannel store the channel and refill that dataset. The fragment forwards its lifecycle
 * steps (resume, pause, view teardown, destroy) to the controllers and passes activity results on
 * to the logic controller. The instance is retained across activity recreation, so the controllers
 * and dataset survive rotation while the views are rebuilt.
 */
package tv.velbedex.velbedex.screens.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragmentCompat;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.screens.VideoDetailsEventHandler;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsController;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsControllerData;
import tv.velbedex.velbedex.screens.details.logic.VideoDetailsUIController;

public class VideoDetailsFragment extends VelbedexFragmentCompat {
	private static final Logger logger = LoggerFactory.getLogger(VideoDetailsFragment.class);
	
	
	private VideoDetailsFragmentState state = new VideoDetailsFragmentState();

	VideoDetailsUIController UIController; 
	VideoDetailsController controller;
	
	VideoDetailsControllerData dataset = new VideoDetailsControllerData();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIController = new VideoDetailsUIController();
		// The controller receives the channel held in state at creation; later setState or
		// updateChannel calls change state and the dataset, not this argument.
		controller = new VideoDetailsController(dataset, state.channel, VideoDetailsFragment.this);
		UIController.setDataSet(dataset);
		
		setRetainInstance(true);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.video_details, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(UIController.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Re-pointed to the current activity on each view creation, so after rotation callbacks
		// reach the new activity; the host must implement VideoDetailsEventHandler.
		VideoDetailsEventHandler activity = (VideoDetailsEventHandler)getActivity();
		controller.setCallback(activity);
		View view = inflater.inflate(R.layout.fragment_video_details, container, false);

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
		
		UIController.onResume();
		
		// The UI controller resumes before the logic controller, and onPause pauses them in the
		// same order.
		controller.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		UIController.onPause();

		controller.pause();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void setState(InstanceState state) {
		this.state = (VideoDetailsFragmentState)state;
		// The cast requires a state of this fragment's own type.
		dataset.setupFromChannel(this.state.channel);
	}
	
	@Override
	public InstanceState getState() {
		return state;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Only the UI controller's view bindings are released here; both controllers live until
		// onDestroy.
		UIController.unbind();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		UIController.destroy();
		controller.destroy();
	}
	
	static class VideoDetailsFragmentState extends InstanceState {
		OwnRecordedChannel channel;

		private VideoDetailsFragmentState() {}
	}
	
	public void updateChannel(OwnRecordedChannel channel) {
		state.channel = channel;
		
		dataset.setupFromChannel(channel);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches the controller after the superclass, whatever its request code.
		controller.onActivityResult(requestCode, resultCode, data);
	}
}
