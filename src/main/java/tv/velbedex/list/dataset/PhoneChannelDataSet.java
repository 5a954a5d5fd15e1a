package tv.velbedex.list.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.util.ULog;

/**
 * Keeps channels in one list whose first featuredSectionSize slots are reserved for featured
 * channels, followed by all other channels in arrival order.
 */
public class PhoneChannelDataSet implements IDataSet<Channel> {
	
	public static final String TAG = PhoneChannelDataSet.class.getSimpleName();
	
	private ArrayList<Channel> channels = new ArrayList<Channel>();
	
	/**
	 * Keyed by hashCode, so two channels with equal hash codes count as duplicates.
	 */
	private HashMap<Integer, Channel> channelIds = new HashMap<Integer, Channel>();
	
	private int count = 0;

	private int featuredChannels = 0;

	private int featuredSectionSize;

	/**
	 * Pre-fills the reserved featured slots with null. For example, a size of 3 gives [null, null,
	 * null].
	 */
	public PhoneChannelDataSet( int sectionSize ) {
		this.featuredSectionSize = sectionSize;
		for (int i = 0; i < sectionSize; i++) {
			channels.add(null);
		}
	}

	public PhoneChannelDataSet() {
		this(0);
	}
	
	/**
	 * Counts every reserved slot, including those still null.
	 */
	@Override
	public final int getSize() {
		return channels.size();
	}

	@Override
	public final int getCommittedSize() {
		return count;
	}
	
	@Override
	public boolean addItem(Channel item){
		boolean added = false;
		
		if (!channelIds.containsKey(item.hashCode())) {
			channelIds.put(item.hashCode(), item);
			// Once the reserved slots are full, further featured channels are appended like
			// ordinary ones.
			if (( featuredChannels == featuredSectionSize ) || !item.isFeatured()) {
				channels.add(item);
			} else {
				channels.set(featuredChannels++, item);
			}
			added = true;
		}
		
		return added;
	}

	@Override
	public int addItems(List<Channel> newChannels) {
		int inserted = 0;
		int len = newChannels.size();
		
		for (int i = 0; i < len; i++) {
			Channel ch = newChannels.get(i);
			if (!channelIds.containsKey(ch.hashCode())) {
				channelIds.put(ch.hashCode(), ch);
				if (( featuredChannels == featuredSectionSize ) || !ch.isFeatured()) {
					channels.add(ch);
				} else {
					channels.set(featuredChannels++, ch);
				}
				inserted++;
			} else {
				ULog.w(TAG, String.format("Duplicate channel: %d", ch.hashCode()));
			}
		}
		
		ULog.d(TAG, String.format("Inserted %d new channels", inserted));
		
		return inserted;
	}

	@Override
	public Channel getItem(int position) {
		// Skips the reserved slots that are still empty. With 3 reserved slots and 1 filled, [F,
		// null, null, A], position 1 maps to 1 + (3 - 1) = 3, which is A.
		return channels.get(position >= featuredChannels ? position + ( featuredSectionSize-featuredChannels ) : position);
	}

	@Override
	public long getItemId(int position) {
		return channels.get(position >= featuredChannels ? position + ( featuredSectionSize-featuredChannels ) : position).hashCode();
	}

	@Override
	public void clear() {
		this.channels = new ArrayList<Channel>();
		this.channelIds = new HashMap<Integer, Channel>();
		count = 0;
	}

	@Override
	public void commit() {
		// Excludes the empty reserved slots. For [F, null, null, A, B] with 3 reserved and 1
		// filled, 5 - 3 + 1 = 3.
		count = channels.size() - featuredSectionSize + featuredChannels;
	}

}
