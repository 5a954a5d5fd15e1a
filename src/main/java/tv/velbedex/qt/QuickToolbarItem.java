/*
 * Holds two integer ids, a resource id and a string id, and carries them across Android Parcels.
 * writeToParcel writes resourceId and then stringId, and readFromParcel reads them back in that
 * same order, so the two methods must change together. CREATOR rebuilds each instance through the
 * Parcel constructor.
 */
package tv.velbedex.qt;

import android.os.Parcel;
import android.os.Parcelable;

public class QuickToolbarItem implements Parcelable {

	private int resourceId;
	private int stringId;

	public QuickToolbarItem(int resourceId, int stringId){
		this.resourceId = resourceId;
		this.stringId = stringId;
	}

	/**
	 * Reads both fields straight from the parcel, so the parcel must sit at data written by
	 * writeToParcel.
	 */
	public QuickToolbarItem(Parcel in){
		readFromParcel(in);
	}

    /**
     * Used to make this class parcelable. 
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(resourceId);
        dest.writeInt(stringId);
    }

    public void readFromParcel(Parcel in){
    	resourceId = in.readInt();
        stringId = in.readInt();
    }

    /**
     * Used to make this class parcelable. 
     */
    public static final Parcelable.Creator<QuickToolbarItem> CREATOR
            = new Parcelable.Creator<QuickToolbarItem>() {
        public QuickToolbarItem createFromParcel(Parcel in) {
            return new QuickToolbarItem(in);
        }
   
        public QuickToolbarItem[] newArray(int size) {
            return new QuickToolbarItem[size];
        }
    };
    
    @Override
    public String toString() {
        // Only resourceId is printed; stringId does not appear in the text.
        StringBuffer info= new StringBuffer();
        info.append("#").append("QuickToolbar item").append("\n");
        info.append("  resource id: ").append(resourceId).append("\n");
        return info.toString();
    }

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getStringId() {
		return stringId;
	}

	public void setStringId(int stringId) {
		this.stringId = stringId;
	}
	
}
