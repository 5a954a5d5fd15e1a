/*
 * Headless fragment that keeps player instances, keyed by player id, alive across configuration
 * changes. onCreateView returns null and the instance is retained. Shared values (rpin/rsid
 * manager, user agent, app bundle, UMS client factory) are created lazily, once, by onCreate or by
 * the first initPlayer, whichever comes first. Each later initPlayer builds a
 * PersistedPlayerInstance from them. onStop disconnects every player only on a real stop, and
 * onDestroy detaches and destroys them all.
 */
package tv.velbedex.player.android.internal.player;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Verify;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.android.internal.util.UserAgentAndroid;
import tv.velbedex.player.internal.PlayerChoreographer;
import tv.velbedex.player.internal.SimpleUmsClientFactory;
import tv.velbedex.ums.UmsClientFactory;

public class PlayerFragment extends Fragment {

    private final static Logger logger = LoggerFactory.getLogger(PlayerFragment.class);

    private String appBundle;
    private String userAgent;
    private UmsClientFactory umsClientFactory;
    private RsidRpinManagerAndroid rsidRpinManager;

    /**
     * Player id to instance. An id is present from initPlayer until destroy(id) or onDestroy.
     */
    private final Map<String, PersistedPlayerInstance> playerInstanceMap = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // Each field is set only while still null, so calling this again from initPlayer with
        // another context keeps the first values.
        initValuesIfNeeded(getActivity());
    }

    private void initValuesIfNeeded(Context context) {
        if (rsidRpinManager == null) {
            rsidRpinManager = new RsidRpinManagerAndroid(context);
            rsidRpinManager.getRsidForSession();
        }
        if (userAgent == null) {
            userAgent = UserAgentAndroid.build(context);
        }
        if (appBundle == null) {
            appBundle = createAppBundle(context);
        }
        if (umsClientFactory == null) {
            umsClientFactory = new SimpleUmsClientFactory(userAgent);
        }
    }

    /**
     * Builds "package:hash", where hash is the Base64 of a MessageDigest over the first signing
     * certificate, e.g. "com.example.app:" followed by the encoded digest. NO_WRAP keeps the
     * result on one line, and both failures become IllegalStateException.
     */
    private String createAppBundle(Context context) {
        final String packageName;
        final String signatureHash;
        try {
            packageName = context.getPackageName();
            final byte[] signatureData = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    .signatures[0]
                    .toByteArray();
            final byte[] digestData = MessageDigest.getInstance("SHA")
                    .digest(signatureData);
            signatureHash = Base64.encodeToString(digestData, Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("PackageName not found!");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Algorithm not found", e);
        }
        return String.format(Locale.US, "%s:%s", packageName, signatureHash);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onStop() {
        // A stop caused by a configuration change such as rotation keeps players connected,
        // because the retained fragment and its instances survive it.
        if (isGoingBackground()) {
            for (PersistedPlayerInstance instance : playerInstanceMap.values())
                instance.disconnect();
        }
        super.onStop();
    }

    /**
     * The id must be present: for an unknown id, get returns null and the call throws
     * NullPointerException before anything is removed.
     */
    void destroy(String playerId) {
        destroyPlayerInstance(playerId);
        playerInstanceMap.remove(playerId);
    }

    void detach(String playerId) {
        playerInstanceMap.get(playerId).detach();
    }

    private void destroyPlayerInstance(String playerId) {
        final PersistedPlayerInstance playerInstance = playerInstanceMap.get(playerId);
        playerInstance.detach();
        playerInstance.destroy();
    }

    @Override
    public void onDestroy() {
        // Entries are only read inside the loop and cleared afterwards; removing them during
        // iteration would throw ConcurrentModificationException.
        for (String id : playerInstanceMap.keySet()) {
            destroyPlayerInstance(id);
        }
        playerInstanceMap.clear();
        super.onDestroy();
    }

    void initPlayer(String playerId,
                    Context context,
                    int umsAppId,
                    String umsSecret,
                    ContentDescriptor contentDescriptor,
                    @Nullable String referer) {
        // This may run before onCreate, so shared values are made here from the given context if
        // they are still missing.
        initValuesIfNeeded(context);
        final PersistedPlayerInstance existing = playerInstanceMap.get(playerId);
        if (existing != null) {
            logger.info("Player was already initialised, destroying and reinitialising.");
            // The old instance's choreographer is destroyed and then replaced by put, so at most
            // one instance exists per id.
            existing.destroy();
        }
        playerInstanceMap.put(playerId, new PersistedPlayerInstance(
                contentDescriptor,
                umsAppId,
                umsSecret,
                appBundle,
                rsidRpinManager.getRpin(),
                rsidRpinManager.getRsidForMediaChange(),
                umsClientFactory,
                referer,
                context));
    }

    PlayerChoreographer choreographer(String playerId) {
        // An unknown id fails verification with "No such player instance." rather than returning
        // null.
        return Verify.verifyNotNull(playerInstanceMap.get(playerId), "No such player instance.").choreographer;
    }

    ChangeListener<Optional<Surface>> surfaceChangeHandler(String playerId) {
        return Verify.verifyNotNull(playerInstanceMap.get(playerId), "No such player instance.");
    }

    boolean isInitialized(String playerId) {
        return playerInstanceMap.containsKey(playerId);
    }

    private boolean isGoingBackground() {
        return !getActivity().isChangingConfigurations();
    }
}
