/*
 * Bundles descriptive data for an advert as a serializable record with public fields: ids and
 * texts, keyword and category lists, a rating, and an AdvertCategoryIds pair.
 */
package tv.velbedex.gateway;

import java.io.Serializable;
import java.util.List;

import quince.MoreObjects;

public final class AdvertInfo implements Serializable
{
    public String id;
    public String title;
    public String url;
    public String description;
    public List<String> keywords;
    public List<String> categories;
    public int rating;
    public AdvertCategoryIds categoryIds;

    public AdvertInfo()
    {
    }

    public AdvertInfo(String id, String title, String url, String description, List<String> keywords, List<String> categories, int rating, AdvertCategoryIds categoryIds)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.description = description;
        this.keywords = keywords;
        this.categories = categories;
        this.rating = rating;
        this.categoryIds = categoryIds;
    }

    public AdvertInfo(AdvertInfo other)
    {
        // Shallow copy: the keywords and categories lists and the categoryIds object are shared
        // with the source rather than duplicated, so a change through one instance is seen by the
        // other.
        this(other.id, other.title, other.url, other.description, other.keywords, other.categories, other.rating, other.categoryIds);
    }

    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(this).add("id", id).add("title", title).add("url", url).add("description", description).add("keywords", keywords).add("categories", categories).add("rating", rating).add("categoryIds", categoryIds).toString();
    }

}
