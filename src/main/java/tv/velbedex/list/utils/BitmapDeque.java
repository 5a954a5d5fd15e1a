package tv.velbedex.list.utils;

import android.graphics.Bitmap;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fixed-size ring of bitmaps keyed by file name; a new entry overwrites the oldest slot.
 */
public class BitmapDeque {

	/**
	 * Our underlying queue where the images will be stored.
	 */
	private final ArrayList<Bitmap> items;
	/**
	 * Parallel to items: the name at index i belongs to the bitmap at index i.
	 */
	private final ArrayList<String> itemMap;
	/**
	 * The capacity of the recycle queue.
	 */
	private final int queueSize;
	
	private int firstItemPosition;

	/**
	 * Initializes a new instance of the {@link BitmapDeque} class.
	 * 
	 * @param queueSize
	 *            Limit of the stored images.
	 */
	public BitmapDeque( final int queueSize) {
		Preconditions.checkArgument(queueSize > 0);

		this.queueSize = queueSize;
		this.items = new ArrayList<Bitmap>(Collections.nCopies(queueSize, null));
		this.itemMap = new ArrayList<String>(Collections.nCopies(queueSize, null));
	}

	public void put(String filename, Bitmap bitmap) {
		// A name already present is ignored, so its stored bitmap is not replaced.
		if(!itemMap.contains(filename)){
			itemMap.set(firstItemPosition, filename);
			items.set(firstItemPosition, bitmap);
			firstItemPosition++;
			if(firstItemPosition >= queueSize)
				firstItemPosition = 0;
		}
	}

	public boolean contains(String filename) {
		return itemMap.contains(filename);
	}
	
	public Bitmap getItem(String filename) {
		int itemPosition = itemMap.indexOf(filename);
		// Returns null for an unknown name.
		return itemPosition >= 0 ? items.get(itemPosition) : null;
	}
	
	/**
	 * Always equals queueSize, because the slots are pre-filled with null.
	 */
	public int size() {
		return items.size();
	}
	
	public void clear() {
		for(int i = 0; i < queueSize; ++i) {
			items.set(i, null);
			itemMap.set(i, null);
		}
	}

}
