/*
 * A list category pairs a string id with a display name; the id is matched against a fixed set of
 * known categories to fill registeredId. Equality and hashing use the id alone, so two categories
 * with the same id but different names are equal. Categories convert to and from JSON under the
 * keys categoryId and categoryName.
 */
package tv.velbedex.list.searchparams;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
import quince.Optional;

public class BaseCategory implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(BaseCategory.class);

    /**
     * Default category that SearchParameters starts with; its id is "all".
     */
    public static BaseCategory DEFAULT_CATEGORY = new BaseCategory(BaseCategoryId.all, "All");

    public static Optional<BaseCategory> baseCategoryFromJson(JSONObject json) {
        try {
            String id = json.getString("categoryId");
            String name = json.getString("categoryName");
            return Optional.of(new BaseCategory(id, name));
        }
        catch (JSONException ex) {
            // A missing key yields absent instead of an exception.
            return Optional.absent();
        }
    }

    public static enum BaseCategoryId {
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
        allweek_24_7_broadcasts;

        public final String realName() {
            // Drops a leading allweek_ and turns underscores into hyphens: how_to gives how-to,
            // and allweek_24_7_broadcasts gives 24-7-broadcasts.
            return name().replaceFirst("allweek_", "").replaceAll("_", "-");
        }

        public static Optional<BaseCategoryId> forName(String name) {
            for (BaseCategoryId bcid : values()) {
                // Only the input is lowercased, so "Sports" finds sports; a null name throws
                // NullPointerException.
                if (bcid.realName().equals(name.toLowerCase())) {
                    return Optional.of(bcid);
                }
            }
            return Optional.absent();
        }
    }

    public final String id;
    public final String name;
    public final Optional<BaseCategoryId> registeredId;

    public BaseCategory(String id, String name) {
        this.id = id;
        this.name = name;
        // An unknown id such as "cooking" leaves registeredId absent; the id must be non-null
        // because forName lowercases it.
        registeredId = BaseCategoryId.forName(id);
    }

    public BaseCategory(BaseCategoryId id, String name) {
        this.id = id.realName();
        this.name = name;
        // realName dereferences id first, so registeredId is always present here.
        registeredId = Optional.fromNullable(id);

    }

    public JSONObject asJsonObject() {
        final JSONObject json = new JSONObject();
        try {
            json.put("categoryId", id);
            json.put("categoryName", name);
        } catch (JSONException e) {
            // On failure the possibly partial object is still returned.
            logger.error("error generating JSONObject", e);
        }
        return json;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
}
