/*
 * Builds a UmsClient whose UmsConfig identifies the app and device. create reads the package name
 * and computes a signature fingerprint. createConfig combines these with the gateway config's app
 * id and version and with Build fields. The client then receives that config, the content
 * descriptor, the fixed user agent and the caller's listener.
 */
package tv.velbedex.velbedex.ums;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.config.GatewayConfig;
import tv.velbedex.library.player.impl.gateway.GatewayDI;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.api.ContentDescriptor;

public class UmsClientFactory {
    private static final Logger logger = LoggerFactory.getLogger(UmsClientFactory.class);

    /**
     * Computed once for the class and shared by every client this factory creates.
     */
    private static final String userAgent = String.format(Locale.US, "AND 1,%s", "0de9201");

    UmsClient create(Context context, ContentDescriptor contentDescriptor, UmsClient.UmsClientListener umsClientListener) {
        String packageName = context.getPackageName();
        String sig = getSignature(context);

        UmsConfig config = createConfig(packageName, sig);
        return new UmsClient(config, contentDescriptor, userAgent, umsClientListener);
    }

    /**
     * Hashes the first signing certificate's bytes with the "SHA" MessageDigest and returns the
     * digest Base64-encoded without line breaks. Lookup or algorithm failures become
     * IllegalStateException, so create never returns a client without a signature.
     */
    private String getSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] signature = packageInfo.signatures[0].toByteArray();
            MessageDigest md;
            md = MessageDigest.getInstance("SHA");
            byte[] digest = md.digest(signature);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("PackageName not found!");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Algorithm not found", e);
        }
    }

    private UmsConfig createConfig(String packageName, String sig) {
        // The identifier is the package name, a colon, then the Base64 fingerprint.
        String applicationIdentifier = String.format("%s:%s", packageName, sig);

        // Reads the app id and version from the gateway component, which must already be available
        // through GatewayDI.
        GatewayConfig gatewayConfig = GatewayDI.getComponent().getConfig();
        String applicationId = gatewayConfig.appId();
        String applicationVersion = gatewayConfig.appVersion();
        // Country, language, phone number and device token are passed as null.
        String country = null;
        String language = null;
        String phoneNumber = null;
        String manufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        String osVersion = Build.VERSION.RELEASE;
        String deviceToken = null;

        return new UmsConfig(
                applicationId,
                applicationVersion,
                country,
                language,
                applicationIdentifier,
                "0de9201",
                "2016-10-26T10:04:57",
                "Android",
                "mobile",
                manufacturer, deviceModel, osVersion, phoneNumber, deviceToken);
    }
}
