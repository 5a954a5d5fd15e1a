/*
 * Lists recorder video options, one row per RecorderVideoInfo plus a final advanced-settings row.
 * Each option row shows the LTE or normal header and recommendation strings, chosen by its lte
 * flag, and the first row is relabelled as recommended in green.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.android.client.MediaRecorderUtils.RecorderVideoInfo;

public class QualityAdapter extends ArrayAdapter<MediaRecorderUtils> {
	int resource;
	ArrayList<RecorderVideoInfo> items;
	private static final int greenish = Color.rgb(0x00, 0x87, 0x33);
	
	public QualityAdapter(Context context, int textViewResourceId, ArrayList<RecorderVideoInfo> objects) {
		// The base adapter receives no objects; rows are drawn from items, which getCount and
		// getView read directly.
		super(context, textViewResourceId);
		resource = textViewResourceId;
		items = objects;
	}
	
	@Override
	public int getCount() {
		// Hack for adding advanced quality settings menu item;
		return items.size()+1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout view;

        if (convertView == null) {
            view = new LinearLayout(getContext());
           
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(resource, view, true);
            
        } else {
            view = (LinearLayout) convertView;
        }

        TextView t1 = (TextView) view.findViewById(R.id.quality_item_text1);
		TextView t2 = (TextView) view.findViewById(R.id.quality_item_text2);
		
		// Example: with two infos getCount is 3, so positions 0 and 1 are options and position 2
		// is the advanced row.
		if(position < items.size()){
			RecorderVideoInfo item = items.get(position);
			int resIdT1, resIdT2;
			if(item.lte){
				resIdT1 = R.string.quality_header_lte;
				resIdT2 = R.string.quality_recommended_lte;
			}else{
				resIdT1 = R.string.quality_header_normal;
				resIdT2 = R.string.quality_recommended_normal;
			}
			// The text colour is set on both branches because a recycled row may still carry the
			// green of row 0.
			if(position == 0){
				resIdT2 = R.string.recommended;
				t2.setTextColor(greenish);
			}else{
				t2.setTextColor(Color.BLACK);
			}
			
			t1.setText(resIdT1);
			t2.setText(resIdT2);
			t1.setText(resIdT1);
			// Needed because a recycled advanced row arrives with the second text hidden.
			t2.setVisibility(View.VISIBLE); 
		}else{
			t1.setText(R.string.advanced);
			t2.setVisibility(View.GONE); 
		}
		
        return view;
	}
}
