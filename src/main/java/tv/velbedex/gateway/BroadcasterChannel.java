/*
 * Describes a broadcast channel as a serializable record with public mutable fields. These cover
 * ids, titles, broadcaster details, viewer and follower figures, stream URLs and status flags.
 * Instances are filled either field by field after the no-argument constructor or through the
 * positional constructor. The copy constructor and toString both cover every field in declaration
 * order.
 */
package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

public final class BroadcasterChannel implements Serializable
{
    public String channelId;
    public String streamId;
    public String channelTitle;
    public String broadcasterName;
    public String broadcasterAvatarUrl;
    /**
     * Viewer and follower figures are strings, unlike the numeric crowdSize, so sorting them
     * compares text: "9" sorts after "10". Any arithmetic or ordering needs explicit parsing
     * first.
     */
    public String viewerNumber;
    public String totalViewerNumber;
    public double crowdSize;
    public String thumbnailUrl;
    public String status;
    public String statusOfChat;
    public String statusOfSocialStream;
    public String liveHttpUrl;
    public String smoothStreamingUrl;
    public String textOnlyDescription;
    public String startDate;
    public String tagline;
    public boolean isFeatured;
    public boolean isGeoLocked;
    public String followerNumber;
    public boolean followed;
    public boolean orderedFirst;
    public String tinyUrl;
    public boolean is3d;

    public BroadcasterChannel()
    {
    }

    /**
     * The parameters are positional and many of them are String, so a swapped pair such as
     * liveHttpUrl and smoothStreamingUrl compiles silently. A new field must be added here, in the
     * copy constructor and in toString, in matching order.
     */
    public BroadcasterChannel(String channelId, String streamId, String channelTitle, String broadcasterName, String broadcasterAvatarUrl, String viewerNumber, String totalViewerNumber, double crowdSize, String thumbnailUrl, String status, String statusOfChat, String statusOfSocialStream, String liveHttpUrl, String smoothStreamingUrl, String textOnlyDescription, String startDate, String tagline, boolean isFeatured, boolean isGeoLocked, String followerNumber, boolean followed, boolean orderedFirst, String tinyUrl, boolean is3d)
    {
        this.channelId = channelId;
        this.streamId = streamId;
        this.channelTitle = channelTitle;
        this.broadcasterName = broadcasterName;
        this.broadcasterAvatarUrl = broadcasterAvatarUrl;
        this.viewerNumber = viewerNumber;
        this.totalViewerNumber = totalViewerNumber;
        this.crowdSize = crowdSize;
        this.thumbnailUrl = thumbnailUrl;
        this.status = status;
        this.statusOfChat = statusOfChat;
        this.statusOfSocialStream = statusOfSocialStream;
        this.liveHttpUrl = liveHttpUrl;
        this.smoothStreamingUrl = smoothStreamingUrl;
        this.textOnlyDescription = textOnlyDescription;
        this.startDate = startDate;
        this.tagline = tagline;
        this.isFeatured = isFeatured;
        this.isGeoLocked = isGeoLocked;
        this.followerNumber = followerNumber;
        this.followed = followed;
        this.orderedFirst = orderedFirst;
        this.tinyUrl = tinyUrl;
        this.is3d = is3d;
    }

    public BroadcasterChannel(BroadcasterChannel other)
    {
        // Every field is a String, double or boolean, so the copy shares only immutable values,
        // and changing one instance never affects the other.
        this(other.channelId, other.streamId, other.channelTitle, other.broadcasterName, other.broadcasterAvatarUrl, other.viewerNumber, other.totalViewerNumber, other.crowdSize, other.thumbnailUrl, other.status, other.statusOfChat, other.statusOfSocialStream, other.liveHttpUrl, other.smoothStreamingUrl, other.textOnlyDescription, other.startDate, other.tagline, other.isFeatured, other.isGeoLocked, other.followerNumber, other.followed, other.orderedFirst, other.tinyUrl, other.is3d);
    }

    @Override
    public final String toString()
    {
        // Lists every field, including the stream URLs and tinyUrl, so any logged instance carries
        // them in full.
        return MoreObjects.toStringHelper(this).add("channelId", channelId).add("streamId", streamId).add("channelTitle", channelTitle).add("broadcasterName", broadcasterName).add("broadcasterAvatarUrl", broadcasterAvatarUrl).add("viewerNumber", viewerNumber).add("totalViewerNumber", totalViewerNumber).add("crowdSize", crowdSize).add("thumbnailUrl", thumbnailUrl).add("status", status).add("statusOfChat", statusOfChat).add("statusOfSocialStream", statusOfSocialStream).add("liveHttpUrl", liveHttpUrl).add("smoothStreamingUrl", smoothStreamingUrl).add("textOnlyDescription", textOnlyDescription).add("startDate", startDate).add("tagline", tagline).add("isFeatured", isFeatured).add("isGeoLocked", isGeoLocked).add("followerNumber", followerNumber).add("followed", followed).add("orderedFirst", orderedFirst).add("tinyUrl", tinyUrl).add("is3d", is3d).toString();
    }

}
