/*
 * Shows a tablet gallery of ustreamers loaded by a `UstreamerProvider`, narrowed by an optional
 * category. The fragment is retained, so the provider and the dataset outlive view recreation. The
 * adapter and the indicator manager are rebuilt with each view and released when it is destroyed.
 * Tapping an item opens `TabletEventScreen` with a `LiveChannel` made from that ustreamer's
 * fields.
 */
package tv.velbedex.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.common.base.Objects;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexFragment;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;
import tv.velbedex.list.adapter.UstreamersAdapter;
import tv.velbedex.list.dataset.DataSet;
import tv.velbedex.list.dataset.Ustreamer;
import tv.velbedex.list.provider.CategoryProvider;
import tv.velbedex.list.provider.UstreamerProvider;
import tv.velbedex.list.utils.ListStateManager;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.TabletEventScreen;

public class TabletUstreamersList extends VelbedexFragment implements AdapterView.OnItemClickListener, VelbedexBaseAdapter.ListStateCallback {

	@SuppressWarnings("unused")
	private static final String TAG = TabletUstreamersList.class.getSimpleName();

	/**
	 * Kept across view recreation and handed to each new adapter.
	 */
	private DataSet<Ustreamer> dataset = new DataSet<Ustreamer>();
	private ListStateManager stateManager;
	UstreamersAdapter adapter;
	private UstreamerProvider provider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Created only on the first attach. Retaining the instance keeps this provider, with its
		// category, on later attaches.
		if (provider == null) {
			provider = new UstreamerProvider(getAppContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with no parent. Subclasses can choose the layout through
		// `getUstreamersLayoutId`.
		View layout = inflater.inflate(getUstreamersLayoutId(), null, false);
		View lo = layout.findViewById(R.id.loading_indicator);
		View eo = layout.findViewById(R.id.empty_indicator);
		View eeo = layout.findViewById(R.id.error_indicator);
		Button btn_retry = (Button) layout.findViewById(R.id.btn_retry);

		stateManager = new ListStateManager(lo, eo, eeo);
		
		// The state manager is also the adapter's state callback, so indicator changes go through
		// it rather than through this fragment's `onListStateChanged`.
		adapter = new UstreamersAdapter(getActivity(), stateManager);
		stateManager.setAdapter(adapter);
		adapter.setParameters(provider, dataset);
		

		AdapterView<Adapter> list = (AdapterView<Adapter>) layout.findViewById(R.id.gallery);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		btn_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.reset();
			}
		});
		

		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		adapter.resume();
	}

	@Override
	public void onDestroyView() {
		stateManager.shutdown();
		adapter.destroy();
		// Cleared so that `setCategory` can tell that no view exists and skip the reset.
		adapter = null;
		
		super.onDestroyView();
	}

	public void setCategory(CategoryProvider.Category category) {
		// `Objects.equal` treats two nulls as equal. Setting the same category again does nothing,
		// and while no view exists only the provider is updated.
		if (!Objects.equal(category, provider.getCategory())) {
			provider.setCategory(category);
			if (adapter != null) {				
				adapter.reset();
			}
		}
	}

	@Override
	public void onListStateChanged(VelbedexBaseAdapter.ListState listState) {
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View item, int position, long rowid) {
		Ustreamer ustreamer = adapter.getItem(position);
		// Only the id, title and thumbnail come from the ustreamer. Every other field is null,
		// false or zero.
		LiveChannel channel = new LiveChannel(Long.valueOf(ustreamer.getChannelId()), ustreamer.getChannelTitle(), null, null, ustreamer.getThumbnailUrl(), false, false, false, 0, 0, null, null, false, false, false, null);
		getActivity().startActivity(TabletEventScreen.createIntent(getAppContext(), channel));
	}

	@Override
	public void setState(InstanceState state) {
	}



	@Override
	public InstanceState getState() {
		return null;
	}

	/**
	 * Override this to inflate a different layout. It must still contain the `gallery`, indicator
	 * and `btn_retry` ids.
	 */
	protected int getUstreamersLayoutId() {
		return R.layout.ustreamers_list;
	}
}
