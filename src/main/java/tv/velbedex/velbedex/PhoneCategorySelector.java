/*
 * Shows the category list screen: a title bar with home, search and broadcast buttons above a list
 * filled by PhoneCategoryAdapter. Tapping a row opens PhoneListScreen filtered to that category,
 * with FilterType.All and no search tag. The broadcast control is shown in one of two forms
 * depending on whether a usable camera exists. The screen keeps no data of its own; its state
 * object is empty and is only swapped in and out through the activity-state hooks.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexListActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.velbedex.helper.PhoneCategoryAdapter;

public class PhoneCategorySelector extends VelbedexListActivity {

	static class CategorySelectorActivityState extends InstanceState {

	}

	/**
	 * Handed out and replaced by getActivityState and setActivityState; it carries no fields.
	 */
	CategorySelectorActivityState state = new CategorySelectorActivityState();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.categoryselector);
		
		ImageButton velbedexTitleButton = (ImageButton)findViewById(R.id.titlebar_velbedex_icon);
		velbedexTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(PhoneDashboard.createIntent(PhoneCategorySelector.this, true));
			}
		});

		ImageButton refreshTitlebarButton = (ImageButton)findViewById(R.id.btn_refresh);
		refreshTitlebarButton.setVisibility(View.GONE);

		ImageButton searchButton = (ImageButton)findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSearchRequested();
			}

		});
		
		ImageButton broadcastButton = (ImageButton)findViewById(R.id.btn_broadcast);
		broadcastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(BroadcastScreen.createIntent(PhoneCategorySelector.this));
			}
		});
		
		// Stands in for the broadcast button when no camera is usable, showing a toast instead of
		// opening the broadcast screen.
		ImageButton broadcastDisabledButton = (ImageButton)findViewById(R.id.btn_broadcast_disabled);
		broadcastDisabledButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.displayToast(getApplicationContext(), R.string.no_supported_camera_available);
			}
		});

		// Exactly one of the two broadcast buttons ends up visible.
		if(HWDep.isCameraUsable(this)){
			broadcastButton.setVisibility(View.VISIBLE);
			broadcastDisabledButton.setVisibility(View.GONE);
		}else{
			broadcastButton.setVisibility(View.GONE);
			broadcastDisabledButton.setVisibility(View.VISIBLE);
		}
		
		PhoneCategoryAdapter adapter = new PhoneCategoryAdapter(this);

        ListView cat_list_view = this.getListView();
        cat_list_view.setAdapter(adapter);
        cat_list_view.setSelector(android.R.drawable.list_selector_background);
        
        cat_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The row position is used as a CategoryResource index, so row 0 opens All and row
                // 3 opens Entertainment; that category's string id is what the list screen
                // receives.
                startActivity(PhoneListScreen.createIntent(PhoneCategorySelector.this, FilterType.All, CategoryResource.getCategory(position).getId(), null));
            }
        });
	}

	@Override
	public InstanceState getActivityState() {
		return this.state;
	}

	@Override
	public void setActivityState(InstanceState state) {
		// Throws ClassCastException if given a state of any other InstanceState subclass.
		this.state = (CategorySelectorActivityState)state;
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, PhoneCategorySelector.class);
	}
}
