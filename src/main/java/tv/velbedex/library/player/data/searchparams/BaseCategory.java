/*
 * Describes a content category as a raw id string and a display name, with an optional link to a
 * known id from the nested enum. Instances are read from and written to JSON under the same two
 * keys, so asJsonObject output can be parsed back by baseCategoryFromJson. Equality, hashing and
 * toString depend on the id alone.
 */
package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class BaseCategory implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(BaseCategory.class);

	public static BaseCategory DEFAULT_CATEGORY = new BaseCategory(BaseCategoryId.all, "All");

	/**
	 * A missing or non-string "categoryId" or "categoryName" makes getString throw; that is logged
	 * at debug level and turned into an absent result instead of an exception.
	 */
	public static Optional<BaseCategory> baseCategoryFromJson(JSONObject obj) {
		Optional<BaseCategory> result;
		try {
			final String id = obj.getString("categoryId");
			final String name = obj.getString("categoryName");
			result = Optional.of(new BaseCategory(id, name));
		} catch (JSONException e) {
			logger.debug("", e);
			result = Optional.absent();
		}
		return result;
	}

	public final String id;
	public final String name;
	
	/**
	 * Present only when the id matches one of the enum's realName values, so unknown ids from the
	 * server still form usable categories.
	 */
	public final Optional<BaseCategoryId> registeredId;

	public BaseCategory(String id, String name) {
		this.id = id;
		this.name = name;
		this.registeredId = BaseCategoryId.forName(id);
	}

	/**
	 * Takes the id string from realName, so the id and registeredId stay consistent, for example
	 * how_to gives id "how-to".
	 */
	public BaseCategory(BaseCategoryId id, String name) {
		this.id = id.realName();
		this.name = name;
		this.registeredId = Optional.fromNullable(id);
	}

	public JSONObject asJsonObject() {
		JSONObject result = new JSONObject();
		try {
			result.put("categoryId", id);
			result.put("categoryName", name);
		} catch (JSONException e) {
			logger.error("error generating JSONObject", e);
		}
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", id).toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The name is left out so that two categories with equal ids hash alike even when their
		// names differ, which matches equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseCategory other = (BaseCategory) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public Optional<BaseCategoryId> getBaseCategoryId() {
		return registeredId;
	}

	public enum BaseCategoryId {
		all,
		entertainment,
		sports,
		animals,
		music,
		how_to,
		gaming,
		religion,
		events,
		technology,
		news,
		allweek_24_7_broadcasts,
		;
		
		/**
		 * Drops the first "allweek_" and turns underscores into hyphens, for example
		 * allweek_24_7_broadcasts becomes "24-7-broadcasts" and how_to becomes "how-to".
		 */
		public String realName() {
			return name().replaceFirst("allweek_", "").replaceAll("_", "-");
		}
		
		
		/**
		 * Lowercases the input before comparing, so "Sports" and "SPORTS" both resolve to sports;
		 * it returns absent when nothing matches.
		 */
		public static Optional<BaseCategoryId> forName(final String name) {
			Optional<BaseCategoryId> result;
			for (BaseCategoryId baseCategoryId : values()) {
				if (baseCategoryId.realName().equals(name.toLowerCase())) {
					result = Optional.of(baseCategoryId);
					return result;
				}
			}
			result = Optional.absent();
			return result;
		}
	}
}
