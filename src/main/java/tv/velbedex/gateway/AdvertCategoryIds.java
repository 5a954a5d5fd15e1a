/*
 * Holds a main and a sub category id as a pair of public mutable strings in a serializable record.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

public final class AdvertCategoryIds implements Serializable
{
    public String main;
    public String sub;

    public AdvertCategoryIds()
    {
    }

    public AdvertCategoryIds(String main, String sub)
    {
        this.main = main;
        this.sub = sub;
    }

    /**
     * Copies both string references; a null other throws NullPointerException.
     */
    public AdvertCategoryIds(AdvertCategoryIds other)
    {
        this(other.main, other.sub);
    }

    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(this).add("main", main).add("sub", sub).toString();
    }

}
