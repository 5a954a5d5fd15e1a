/*
 * Parcelable pair of the intent a caller wanted to launch and an extras bundle. It is saved
 * through PermissionHost before a permission request, so the launch can be retried once the result
 * arrives. handleResult marks its extras after a full grant.
 */
package tv.velbedex.utils.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PermissionHandlerData implements Parcelable
{
	final Intent intent;
	final Bundle extras;

	public static final Creator<PermissionHandlerData> CREATOR = new Creator<PermissionHandlerData>()
	{
        @Override
        public PermissionHandlerData createFromParcel(final Parcel source)
		{
            return new PermissionHandlerData(source);
        }

        @Override
        public PermissionHandlerData[] newArray(final int size)
		{
            return new PermissionHandlerData[size];
        }
    };

	public PermissionHandlerData(Parcel source)
	{
		// Reads the intent and then the extras, the order writeToParcel writes them. Changing one
		// order without the other would swap the fields.
		this.intent = source.readParcelable(null);
		this.extras = source.readParcelable(null);
    }

    public PermissionHandlerData(final Intent intent, Bundle extras)
	{
		this.intent = intent;
		// A null bundle is replaced by an empty one, so objects built here always have extras that
		// handleResult can write to.
		if (extras == null)
			extras = new Bundle();
		this.extras = extras;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PermissionHandlerData that = (PermissionHandlerData) o;

		if (!intent.equals(that.intent)) return false;
		return extras != null ? extras.equals(that.extras) : that.extras == null;
	}

	@Override
	public int hashCode()
	{
		int result = intent.hashCode();
		result = 31 * result + (extras != null ? extras.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(intent, flags);
		dest.writeParcelable(extras, flags);
	}

	public Intent getIntent()
	{
		return intent;
	}

	public Bundle getExtras()
	{
		return extras;
	}
}
