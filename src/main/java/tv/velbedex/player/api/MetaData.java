/*
 * Holds descriptive metadata for a piece of content as public final fields. Equals, hashCode and
 * toString are value-based over all six fields. Every field except adFree may be null.
 */
package tv.velbedex.player.api;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Metadata of the actual content.
 */
public final class MetaData implements Serializable
{
	@Nullable public final String title;
	@Nullable public final String tagline;
	@Nullable public final String userName;
	@Nullable public final String url;
	@Nullable public final Long mediaDate;
	/**
	 * Unlike the other fields it is not marked nullable, and equals and hashCode dereference it
	 * directly, so it must be non-null.
	 */
	public final Boolean adFree;


	public MetaData(@Nullable final String title, @Nullable final String tagline, @Nullable final String userName, @Nullable final String url, @Nullable final Long mediaDate, final Boolean adFree) {
		this.title = title;
		this.tagline = tagline;
		this.userName = userName;
		this.url = url;
		this.mediaDate = mediaDate;
		this.adFree = adFree;
	}

	@Override
	public boolean equals(@Nullable final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final MetaData metaData = (MetaData) o;

		// adFree is compared first with Boolean.equals; the remaining fields use the null-safe
		// pattern in which two nulls match.
		return adFree.equals(metaData.adFree)
				&& !(mediaDate != null ? !mediaDate.equals(metaData.mediaDate) : metaData.mediaDate != null)
				&& !(tagline != null ? !tagline.equals(metaData.tagline) : metaData.tagline != null)
				&& !(title != null ? !title.equals(metaData.title) : metaData.title != null)
				&& !(url != null ? !url.equals(metaData.url) : metaData.url != null)
				&& !(userName != null ? !userName.equals(metaData.userName) : metaData.userName != null);
	}

	@Override
	public int hashCode() {
		// Folds fields in declaration order with multiplier 31. This differs from the order equals
		// checks them, which does not affect the contract that equal objects share a hash.
		int result = (title != null ? title.hashCode() : 0);
		result = 31 * result + (tagline != null ? tagline.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		result = 31 * result + (mediaDate != null ? mediaDate.hashCode() : 0);
		result = 31 * result + adFree.hashCode();
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MetaData{");
		sb.append("title='").append(title).append('\'');
		sb.append(", tagline='").append(tagline).append('\'');
		sb.append(", userName='").append(userName).append('\'');
		sb.append(", url='").append(url).append('\'');
		// mediaDate and adFree are not strings, so they are printed without quotes.
		sb.append(", mediaDate=").append(mediaDate);
		sb.append(", adFree=").append(adFree);
		sb.append('}');
		return sb.toString();
	}
}
