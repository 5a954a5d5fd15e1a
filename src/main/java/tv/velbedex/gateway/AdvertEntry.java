/*
 * Describes a single advert slot as a serializable record of public mutable fields. It is filled
 * either field by field after the no-argument constructor or all at once through the positional
 * constructor.
 */
package tv.velbedex.gateway;

import java.io.Serializable;
import java.util.List;

import quince.MoreObjects;

public final class AdvertEntry implements Serializable
{
    public String provider;
    public int rule;
    public int duration;
    public String metadata;
    public String key;
    public String zid;
    public boolean forceTimer;
    public List<String> adaptag;
    public String companionId;
    public String type;
    public int pubWidth;
    public int pubHeight;
    public List<String> channels;
    public boolean errorWait;

    public AdvertEntry()
    {
    }

    /**
     * Arguments are positional and several share a type: rule and duration are both int, as are
     * pubWidth and pubHeight, so swapping two of them compiles silently. Keep call sites in the
     * declared field order.
     */
    public AdvertEntry(String provider, int rule, int duration, String metadata, String key, String zid, boolean forceTimer, List<String> adaptag, String companionId, String type, int pubWidth, int pubHeight, List<String> channels, boolean errorWait)
    {
        this.provider = provider;
        this.rule = rule;
        this.duration = duration;
        this.metadata = metadata;
        this.key = key;
        this.zid = zid;
        this.forceTimer = forceTimer;
        this.adaptag = adaptag;
        this.companionId = companionId;
        this.type = type;
        this.pubWidth = pubWidth;
        this.pubHeight = pubHeight;
        this.channels = channels;
        this.errorWait = errorWait;
    }

    public AdvertEntry(AdvertEntry other)
    {
        // Shallow copy: the adaptag and channels lists are shared with the source, so changing a
        // list through one entry shows in the other.
        this(other.provider, other.rule, other.duration, other.metadata, other.key, other.zid, other.forceTimer, other.adaptag, other.companionId, other.type, other.pubWidth, other.pubHeight, other.channels, other.errorWait);
    }

    @Override
    public final String toString()
    {
        return MoreObjects.toStringHelper(this).add("provider", provider).add("rule", rule).add("duration", duration).add("metadata", metadata).add("key", key).add("zid", zid).add("forceTimer", forceTimer).add("adaptag", adaptag).add("companionId", companionId).add("type", type).add("pubWidth", pubWidth).add("pubHeight", pubHeight).add("channels", channels).add("errorWait", errorWait).toString();
    }

}
