/*
 * Lets the user pick a recording resolution for the session's current camera and returns it to the
 * caller. The list mixes two kinds of rows: a header string per profile, encoded as a title and a
 * recommendation joined by a pipe, followed by that profile's supported configurations, normal
 * first and then LTE. OrderAdapter renders header rows and resolution rows from the same layout by
 * toggling two containers. Picking a configuration saves it as the last used one for that camera
 * and finishes with RESULT_OK, carrying the choice under KEY_SELECTED_RECORDER_CONFIGURATION;
 * header rows ignore taps.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.android.client.MediaRecorderUtils.Profile;
import tv.velbedex.android.client.MediaRecorderUtils.RecorderConfiguration;

public class PhoneQualitySelector extends PhoneVelbedexActivity {
	
	/**
	 * Empty state object exchanged through getActivityState and setActivityState.
	 */
	public static class QualitySelectorActivityState extends InstanceState {
	}
	
	private ListView qualityList;
	
	OrderAdapter m_adapter;
	
	public static final String KEY_SELECTED_RECORDER_CONFIGURATION = "SELECTED_RECORDER_CONFIGURATION";
	
	private QualitySelectorActivityState state = new QualitySelectorActivityState();
	
	public PhoneQualitySelector() {
		super(false);
	}
	
	@Override
	public InstanceState getActivityState() {
		return state;
	}

	@Override
	public void setActivityState(InstanceState state) {
		this.state = (QualitySelectorActivityState)state;
	}
	
	@Override
	protected boolean isLoginMenuEnabled() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.quality_selector);
		
		qualityList = (ListView) findViewById(R.id.quality_list);

		ArrayList<RecorderConfiguration> ltelist = MediaRecorderUtils.getSupportedConfigurations(this, getSession().getCurrentCamera(), Profile.LTE);
		ArrayList<RecorderConfiguration> normalList = MediaRecorderUtils.getSupportedConfigurations(this, getSession().getCurrentCamera(), Profile.NORMAL);
		
		// Example with two normal configurations and one LTE configuration: row 0 is the normal
		// header, rows 1 and 2 are normal sizes, row 3 is the LTE header and row 4 is the LTE
		// size.
		ArrayList<Object> items = new ArrayList<Object>();
		items.add(getString(R.string.quality_header_normal) + "|" + 
				getString(R.string.quality_recommended_normal));
		items.addAll(normalList);
		items.add(getString(R.string.quality_header_lte) + "|" + 
				getString(R.string.quality_recommended_lte));
		items.addAll(ltelist);
		
		qualityList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// ArrayAdapter reports each row's position as its id, so this is the tapped row's
				// item.
				Object item = m_adapter.getItem((int) id);
				
				if(!(item instanceof String)){
					final RecorderConfiguration newConfig = (RecorderConfiguration)item;
					MediaRecorderUtils.setLastUsedConfiguration(PhoneQualitySelector.this, getSession().getCurrentCamera(), newConfig);
					Intent intent = new Intent();
					intent.putExtra(KEY_SELECTED_RECORDER_CONFIGURATION, newConfig);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			
		});
		
		// Assigned after the click listener is registered; the listener only reads m_adapter on a
		// tap, by which point it is set.
		m_adapter = new OrderAdapter(getApplicationContext(), R.layout.listitem_quality, items);
		qualityList.setAdapter(m_adapter);
		
	}
	
	public static Intent createIntent(Context context){
		return new Intent(context, PhoneQualitySelector.class);
	}
	
	private class OrderAdapter extends ArrayAdapter<Object> {

        int resource;

		public OrderAdapter(Context context, int resource, ArrayList<Object> items) {
        	
            super(context, resource, items);
  
            this.resource= resource;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;

            // A recycled row already holds the inflated layout, so inflation happens only for a
            // new row.
            if (convertView == null) {
                view = new LinearLayout(getContext());
               
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, view, true);
                
            } else {
                view = (LinearLayout) convertView;
            }

            TextView text1 = (TextView) view.findViewById(R.id.quailty_item_text1);
    		TextView text2 = (TextView) view.findViewById(R.id.quailty_item_text2);
    		
    		TextView header1 = (TextView) view.findViewById(R.id.header_text1);
    		TextView header2 = (TextView) view.findViewById(R.id.header_text2);
    		
    		ViewGroup headerContainer = (ViewGroup)view.findViewById(R.id.header_container);
    		ViewGroup qualityContainer = (ViewGroup)view.findViewById(R.id.quality_container);

    		Object item = getItem(position);
    		if(item instanceof RecorderConfiguration){
    			RecorderConfiguration config = (RecorderConfiguration)item;
        		// Resolution rows show only the size, e.g. 1280 x 720, with the second text
        		// hidden.
        		String name = String.format("%d x %d", config.getWidth(), config.getHeight());
        		text1.setText(name);
        		text2.setVisibility(View.GONE);
        		
        		qualityContainer.setVisibility(View.VISIBLE);
        		headerContainer.setVisibility(View.GONE);
    		}else{
    			headerContainer.setVisibility(View.VISIBLE);
        		qualityContainer.setVisibility(View.GONE);
    			// split takes a regular expression, so the pipe is escaped; each header string
    			// needs exactly the one pipe added in onCreate, otherwise rows[1] is missing or
    			// the title is cut short.
    			String[] rows = ((String)item).split("\\|");
    			header1.setText(rows[0]);
    			header2.setText(rows[1]);
    		}

            return view;
        }
    }
}
