/*
 * Records the stream last chosen for playback and delegates building and blacklisting of streams
 * to an assembler selected from a UMS stream module's access mode. setStreamModule must run before
 * selectProviderAndStream or blackListStream, since both dereference the assembler.
 * needsStreamSelect and needsCdnServer also work beforehand, both returning true.
 */
package tv.velbedex.player.internal;

import java.util.Locale;

import javax.annotation.Nullable;

import tv.velbedex.player.internal.streamselect.CdnServerHolder;
import tv.velbedex.player.internal.streamselect.StreamHolderAssembler;
import tv.velbedex.player.internal.streamselect.StreamHolderAssemblerAppend;
import tv.velbedex.player.internal.streamselect.StreamHolderAssemblerDirect;
import tv.velbedex.ums.InboundUmsMessage;

class StreamSelector {

    /**
     * Null until setStreamModule runs; each call replaces it, while currentStream is kept.
     */
    private StreamHolderAssembler streamHolderAssembler;
    @Nullable private StreamHolder currentStream;

    StreamHolder selectProviderAndStream(CdnServerHolder cdnServerHolder) {
        // The selection is remembered so that needsStreamSelect can later ask the assembler
        // whether it is still usable.
        currentStream = streamHolderAssembler.getStreamHolder(cdnServerHolder);
        return currentStream;
    }

    boolean needsStreamSelect() {
        // Returns true before any selection, without touching the assembler; afterwards the
        // assembler decides.
        return currentStream == null || streamHolderAssembler.needsStreamSelect(currentStream);
    }

    void setStreamModule(InboundUmsMessage.StreamModule streamModule) {
        InboundUmsMessage.StreamFormatHolder streamFormats = streamModule.streamOutline.streamFormats;
        // Takes the first format present in the order hlsImproved, hlsRfc, mp4, and calls get on
        // the result, so at least one of the three must be present.
        InboundUmsMessage.SimpleStreamFormat streamFormat = streamFormats.hlsImproved.or(streamFormats.hlsRfc.or(streamFormats.mp4)).get();
        InboundUmsMessage.ContentAccess contentAccess = streamFormat.contentAccess;
        // APPEND and DIRECT each get their own assembler over the same access list; any other mode
        // throws IllegalStateException, with the message formatted in Locale.US.
        switch (contentAccess.accessMode) {
            case APPEND:
                streamHolderAssembler = new StreamHolderAssemblerAppend(contentAccess.accessList);
                break;
            case DIRECT:
                streamHolderAssembler = new StreamHolderAssemblerDirect(contentAccess.accessList);
                break;
            default:
                throw new IllegalStateException(String.format(Locale.US, "AccessMode %s is not supported", contentAccess.accessMode));
        }
    }

    void blackListStream(StreamHolder streamHolder) {
        streamHolderAssembler.blackListStream(streamHolder);
    }

    boolean needsCdnServer() {
        // Only a DIRECT assembler needs no CDN server; with no assembler yet, instanceof on null
        // is false, so this returns true.
        return !(streamHolderAssembler instanceof StreamHolderAssemblerDirect);
    }
}
