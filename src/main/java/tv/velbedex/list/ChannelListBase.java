/*
 * Base for channel lists. It inflates a layout chosen by the subclass, passes its loading, empty,
 * error, list and retry views to ListBase.setup, and opens the player screen for clicked live or
 * recorded channels. Subclasses supply only the layout id.
 */
package tv.velbedex.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import tv.velbedex.android.InstanceState;
import tv.velbedex.channel.Channel;
import tv.velbedex.list.adapter.ChannelAdapter;
import tv.velbedex.list.view.ChannelItemView;
import tv.velbedex.velbedex.R;

public abstract class ChannelListBase extends ListBase<Channel, ChannelItemView<Channel>, ChannelAdapter<Channel>> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a RelativeLayout that holds views with each of the ids looked up
        // below.
        final RelativeLayout rl = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
        
        final View loadingView = rl.findViewById(R.id.loading_indicator);
        final View emptyView = rl.findViewById(R.id.empty_indicator);
        final View errorView = rl.findViewById(R.id.error_indicator);
        final View list = rl.findViewById(R.id.list);
        final Button btnRetry = (Button) rl.findViewById(R.id.btn_retry);
        
    	setup(loadingView, emptyView, errorView, list, btnRetry);
    	
    	return rl;
    }
    
	//Play chosen channel
    @Override
	public void onItemClick(Channel channel) {
    	// LIVE and RECORDED share the player path; any other channel type is ignored.
    	switch (channel.type) {
        case LIVE:
        case RECORDED:
            Intent i = getVelbedexApp().getActivityDispatchTable().selectPlayerScreen(channel);
            getActivity().startActivity(i);
            break;
        default:
            break;
        }
	}
    
    /**
     * Must name a layout whose root is a RelativeLayout with the indicator, list and retry ids
     * used in onCreateView.
     */
    protected abstract int getLayoutId();

	
	@Override
	public void setState(InstanceState state) {
		
	}

	@Override
	public InstanceState getState() {
		return null;
	}
}
