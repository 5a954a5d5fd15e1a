/*
 * Holds one channel category's depth, name and urlid as public strings in a serializable record;
 * depth is kept as text, not as a number.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

public final class ChannelCategory implements Serializable
{
    public String depth;
    public String name;
    public String urlid;

    public ChannelCategory()
    {
    }

    public ChannelCategory(String depth, String name, String urlid)
    {
        this.depth = depth;
        this.name = name;
        this.urlid = urlid;
    }

    public ChannelCategory(ChannelCategory other)
    {
        // Copies the three string references, which are immutable, so the copy is independent of
        // the source.
        this(other.depth, other.name, other.urlid);
    }

    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(this).add("depth", depth).add("name", name).add("urlid", urlid).toString();
    }

}
