package tv.velbedex.player.internal.streamselect;

import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Exhausted;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Initializing;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.NoneAvailable;
import static tv.velbedex.player.internal.streamselect.CdnSelectorResultReason.Selected;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.UnmodifiableList;
import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.InboundUmsMessage.CdnConfig;
import tv.velbedex.ums.InboundUmsMessage.CdnLocation;
import tv.velbedex.ums.InboundUmsMessage.CdnProvider;
import tv.velbedex.ums.InboundUmsMessage.CdnServer;

/**
 * Picks the next CDN server to try and skips blacklisted ones. The blacklist lasts until a new
 * config arrives or clearBlacklist is called.
 */
public class CdnSelector
{
    private static final Logger logger = LoggerFactory.getLogger(CdnSelector.class);
    private final CdnLatencyMeasure cdnLatencyMeasure;
    private final Set<CdnServer> blackListedCdnServers = new HashSet<>();

    @Nullable
    private CdnConfig cdnConfig;
    private List<CdnProvider> unmeasuredCdnProviders = UnmodifiableList.of();

    public CdnSelector(CdnLatencyMeasure cdnLatencyMeasure)
    {
        this.cdnLatencyMeasure = cdnLatencyMeasure;
    }

    /**
     * Stops measuring and clears the blacklist before taking the new config, so no result or ban
     * from the previous config carries over. Providers with useBestServer are kept out of the
     * unmeasured list. Only the first of them is kept; later ones are logged and ignored.
     */
    public void setCdnConfigModule(InboundUmsMessage.CdnConfigModule cdnConfigModule)
    {
        stopMeasuring();
        clearBlacklist();

        this.cdnConfig = Verify.verifyNotNull(cdnConfigModule.cdnConfig);


        UnmodifiableList.Builder<CdnProvider> unmeasuredCdnProviders = new UnmodifiableList.Builder<>();

        CdnProvider measuredCdnProvider = null;
        for (CdnProvider cdnProvider : cdnConfig.cdnProviders) {
            if (cdnProvider.useBestServer) {
                if (measuredCdnProvider == null) {
                    measuredCdnProvider = cdnProvider;
                } else {
                    logger.warn("WTF! More than one measuredCdnProvider found. Original one was: {}, the other found is: {}. Ignoring this one, using original.", measuredCdnProvider, cdnProvider);
                }
            } else {
                unmeasuredCdnProviders.add(cdnProvider);
            }
        }
        this.unmeasuredCdnProviders = unmeasuredCdnProviders.build();
    }

    /**
     * Unmeasured providers, their locations and their servers are walked in config order, and the
     * first server not blacklisted wins. Returns Initializing before any config, Exhausted when
     * servers were blacklisted and none is left, and NoneAvailable otherwise.
     */
    public CdnSelectorResult getCdnServer()
    {
        if (cdnConfig == null) {
            return new CdnSelectorResult(Initializing, null);
        }
        cdnLatencyMeasure.isRunning();

        // A measured location without fallback never yields a server here, so the call ends in
        // Exhausted or NoneAvailable.
        final MeasuredCdnLocation measuredCdnLocation = cdnLatencyMeasure.getSelectedCdnLocation();
        // without a measured location, or when it allows fallback, the unmeasured providers are used
        if (measuredCdnLocation == null || measuredCdnLocation.isFallbackEnabled()) {
            if (!unmeasuredCdnProviders.isEmpty()) {
                providers:
                for (CdnProvider cdnProvider : unmeasuredCdnProviders) {
                    for (CdnLocation cdnLocation : cdnProvider.cdnLocations) {
                        for (CdnServer cdnServer : cdnLocation.cdnServers) {
                            if (!blackListedCdnServers.contains(cdnServer)) {
                                return new CdnSelectorResult(Selected, new CdnServerHolder(cdnServer, cdnProvider.name));
                            }
                        }
                        // an exhausted location without fallback ends the search
                        if (!cdnLocation.cdnFallbackEnabled) {
                            break providers;
                        }
                    }
                }
            }
        }

        // A non-empty blacklist means candidates existed and were used up.
        return !blackListedCdnServers.isEmpty() ?
                new CdnSelectorResult(Exhausted, null) :
                new CdnSelectorResult(NoneAvailable, null);
    }

    public void blackListCdnServer(CdnServerHolder cdnServerHolder)
    {
        blackListedCdnServers.add(cdnServerHolder.cdnServer);
    }

    public void clearBlacklist()
    {
        blackListedCdnServers.clear();
    }

    public void stopMeasuring()
    {
        cdnLatencyMeasure.stopMeasuring();
    }
}
