/*
 * Phone row for live channels. The base classes set the badges and viewer count, and this class
 * only adds the channel title.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.velbedex.channel.LiveChannel;

public class LiveListItemView extends PhoneListItemView<LiveChannel> {

	public LiveListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LiveListItemView (Context context) {
		super(context);
	}
	
	@Override
	public void updateData (LiveChannel oldChannel, LiveChannel channel) {
		super.updateData(oldChannel, channel);
		
		mediaTitle.setText(channel.channelTitle);
	}

}
