/*
 * Groups advert entries into pre, mid and post lists, alongside one AdvertInfo, as a serializable
 * record with public fields.
 */
package tv.velbedex.gateway;

import java.io.Serializable;
import java.util.List;

import quince.MoreObjects;

public final class AdvertsInfo implements Serializable
{
    public List<AdvertEntry> pre;
    public List<AdvertEntry> mid;
    public List<AdvertEntry> post;
    public AdvertInfo info;

    public AdvertsInfo()
    {
    }

    public AdvertsInfo(List<AdvertEntry> pre, List<AdvertEntry> mid, List<AdvertEntry> post, AdvertInfo info)
    {
        this.pre = pre;
        this.mid = mid;
        this.post = post;
        this.info = info;
    }

    public AdvertsInfo(AdvertsInfo other)
    {
        // Shallow copy: the three lists and the info object are shared with the source.
        this(other.pre, other.mid, other.post, other.info);
    }

    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(this).add("pre", pre).add("mid", mid).add("post", post).add("info", info).toString();
    }

}
