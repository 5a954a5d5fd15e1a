/*
 * Hands out the configured stream URLs directly, in list order, skipping any URL that has been
 * blacklisted. The blacklist persists across calls, so repeated failures walk through the list;
 * once every URL is blacklisted, the set is cleared and the first URL is used again.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.ums.InboundUmsMessage.StreamAccess;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessDirect;

public final class StreamHolderAssemblerDirect extends StreamHolderAssembler
{
	private static final Logger logger = LoggerFactory.getLogger(StreamHolderAssemblerDirect.class);
	private final List<StreamAccessDirect> accessList;
    /**
     * URLs reported through blackListStream; cleared only when every access URL is in it.
     */
    private final Set<String> blackListedStreamUrls = new HashSet<>();

	public StreamHolderAssemblerDirect(List<? extends StreamAccess> accessList)
	{
		for (StreamAccess sa : accessList)
			Verify.verify(sa instanceof StreamAccessDirect);
		this.accessList = (List<StreamAccessDirect>) Verify.verifyNotNull(accessList);
	}

	@Override
	public final StreamHolder getStreamHolder(CdnServerHolder cdnServerHolder) // FIXME Unused CdnServerHolder
	{
        // With URLs A, B and C: blacklisting A yields B, then blacklisting B yields C, then
        // blacklisting C clears the set and yields A.
        for (StreamAccessDirect sa : accessList) {
            if (!blackListedStreamUrls.contains(sa.url)) {
                return createStreamHolder(sa.url);
            }
        }

        // all streams are blacklisted, blacklist cache cleared and first stream is returned
        blackListedStreamUrls.clear();
        // An empty access list makes get(0) throw here.
        return createStreamHolder(accessList.get(0).url);
	}

	@Override
	public final void blackListStream(StreamHolder badStreamHolder)
	{
        blackListedStreamUrls.add(badStreamHolder.url);
	}

	@Override
	public final boolean needsStreamSelect(StreamHolder currentStreamHolder)
	{
        boolean needsSelect = true;

        // Reselection is needed when the current URL is not one of the access URLs, or is one but
        // has been blacklisted.
        for (StreamAccessDirect sa : accessList) {
            if (currentStreamHolder.url.equals(sa.url)) {
                if (!blackListedStreamUrls.contains(currentStreamHolder.url)) {
                        needsSelect = false;
                }
                break;
            }
        }

        return needsSelect;
    }

    private StreamHolder createStreamHolder(String streamUrl)
    {
        // The StreamHolder is built from the URL alone, without a CDN server.
        return new StreamHolder(streamTypeForUrl(streamUrl), streamUrl);
    }
}
