/*
 * Builds the stream URL by writing the selected CDN server's host and path into one query
 * parameter of the single append-mode access URL. Blacklisting has no effect here, and a stream
 * needs reselection only when its URL contains none of the access URLs.
 */
package tv.velbedex.player.internal.streamselect;

import java.util.List;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.ums.InboundUmsMessage.StreamAccess;
import tv.velbedex.ums.InboundUmsMessage.StreamAccessAppend;

public final class StreamHolderAssemblerAppend extends StreamHolderAssembler
{
	private static final Logger logger = LoggerFactory.getLogger(StreamHolderAssemblerAppend.class);
	private final List<StreamAccessAppend> accessList;

	public StreamHolderAssemblerAppend(List<? extends StreamAccess> accessList)
	{
		// Every element is checked before the unchecked cast below, so the list really holds
		// StreamAccessAppend entries.
		for (StreamAccess sa : accessList)
			Verify.verify(sa instanceof StreamAccessAppend);
		this.accessList = (List<StreamAccessAppend>) Verify.verifyNotNull(accessList);
	}

	@Override
	public final StreamHolder getStreamHolder(CdnServerHolder cdnServerHolder)
	{
        if (accessList.size() > 1) {
            logger.warn("AccessMode.APPEND contains more than one StreamAccess!");
        }

		// Only the first access is used, so the list must hold at least one entry or get(0)
		// throws.
		StreamAccessAppend sa = accessList.get(0);
		// Host and path are joined without a separator, so host h and path /p give h/p.
		final String serverUrl = cdnServerHolder.cdnServer.host + cdnServerHolder.cdnServer.path;

		HttpUrl parsedUrl = HttpUrl.parse(sa.url);
		HttpUrl.Builder builder = parsedUrl.newBuilder();
        // setQueryParameter replaces any existing value of that parameter instead of adding a
        // second one.
        builder.setQueryParameter(sa.parameter, serverUrl);
		return new StreamHolder(streamTypeForUrl(sa.url), builder.toString(), cdnServerHolder);
	}

	@Override
	public final void blackListStream(StreamHolder badStreamHolder)
	{
	}

	@Override
	public final boolean needsStreamSelect(StreamHolder currentStreamHolder)
	{
		boolean needsSelect = true;

		for (StreamAccessAppend sa : accessList) {
			if (currentStreamHolder.url.contains(sa.url)) {
				needsSelect = false;
				break;
			}
		}

		return needsSelect;
	}

}
