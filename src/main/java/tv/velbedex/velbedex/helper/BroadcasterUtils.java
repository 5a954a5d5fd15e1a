/*
 * Static helpers for the broadcasting screens. They check location providers and the network,
 * build a no-network alert that leads to Wi-Fi settings, and read free storage and keyboard state
 * from the system. They also post a status message to Twitter and Facebook on background threads.
 * The helpers share no state of their own; the social ones read connection state from the
 * BroadcasterSession and report the outcome with toasts and analytics events.
 */
package tv.velbedex.velbedex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;
import tv.velbedex.gateway.SocialGateway;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.utils.NetworkChecker;

public final class BroadcasterUtils {
    public static final String PREF_NAME = "velbedex_broadcaster";
    public static final String PREF_VELBEDEX_SHARE = "share-to-velbedex";

    /**
     * Dialog id passed to Activity.showDialog by hasNetworkWithDialog; the activity has to map it
     * to a dialog in its onCreateDialog.
     */
    public static final int NO_NETWORK_DIALOG = 10;
    /**
     * Request code for the Wi-Fi settings screen, so the activity's onActivityResult can tell when
     * the user comes back from it.
     */
    public static final int WIFI_SETTINGS = 100;

    private static final String NOOK_SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String NOOK_WIFI_SETTINGS_CLASS_NAME = "com.android.settings.wifi.Settings_Wifi_Settings";

    private final static Logger logger = LoggerFactory.getLogger(BroadcasterUtils.class);

    public static boolean isLocationProviderEnabled(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on; with both off it returns false.
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return networkEnabled;
    }

    public static boolean hasNetworkWithDialog(Activity c) {
        final NetworkChecker.NetworkType networkState = DI.getComponent().networkChecker().getNetworkType();

        // The dialog is shown as a side effect and the method still returns false, so callers can
        // stop and let the user fix the connection.
        if (networkState == NetworkChecker.NetworkType.NETWORK_NONE) {
            c.showDialog(NO_NETWORK_DIALOG);
        }
        return networkState != NetworkChecker.NetworkType.NETWORK_NONE;
    }

    public static Dialog noNetworkAlert(
            final Context context,
            final Runnable onCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A back press cancels the dialog without running onCancel, which only the Cancel button
        // triggers.
        builder.setCancelable(true);

        builder.setMessage(context.getString(R.string.msg_conn_to_net));

        builder.setPositiveButton(
                context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            final int id) {
                        {
                            // The context must be an Activity, since startActivityForResult is
                            // needed to get WIFI_SETTINGS back; setOwnerActivity below relies on
                            // the same cast.
                            final Activity activity = (Activity) context;
                            final Intent wifiSettingYesIntent = new Intent(
                                    android.provider.Settings.ACTION_WIFI_SETTINGS);
                            // Checked first because starting an Intent that nothing resolves would
                            // throw.
                            if (IntentHelper.isIntentAvailable(context, wifiSettingYesIntent)) {
                                activity.startActivityForResult(wifiSettingYesIntent, WIFI_SETTINGS);
                            } else {
                                // Fallback for devices whose Wi-Fi settings live under a custom activity
                                final Intent nookIntent = new Intent();
                                nookIntent.setClassName(NOOK_SETTINGS_PACKAGE_NAME, 
                                        NOOK_WIFI_SETTINGS_CLASS_NAME);
                                // If neither settings screen exists, the click only closes the
                                // dialog.
                                if (IntentHelper.isIntentAvailable(context, nookIntent)) {
                                    activity.startActivityForResult(nookIntent, WIFI_SETTINGS);
                                }
                            }
                        }
                    }
                });

        builder.setNegativeButton(
                context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {

                        // onCancel must not be null; it runs on the UI thread from the button
                        // click.
                        onCancel.run();

                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setOwnerActivity((Activity) context);

        return dialog;
    }

    /**
     * Bytes free for the app on the external storage.
     */
    public static long getSDCardFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static boolean hardKeyboardHidden() {
        final Configuration config = Resources.getSystem().getConfiguration();
        // Only HARDKEYBOARDHIDDEN_YES counts as hidden; NO and UNDEFINED both return false. The
        // switch below only logs the raw value.
        final boolean isHardKeyboardHidden = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;

        switch (config.hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_UNDEFINED:
                logger.info("HB: HARDKEYBOARDHIDDEN_UNDEFINED");
                break;
            case Configuration.HARDKEYBOARDHIDDEN_NO:
                logger.info("HB: HARDKEYBOARDHIDDEN_NO");
                break;
            case Configuration.HARDKEYBOARDHIDDEN_YES:
                logger.info("HB: HARDKEYBOARDHIDDEN_YES");
                break;
            default:
                break;
        }
        return isHardKeyboardHidden;
    }

    public static boolean keyboardHidden() {
        final Configuration config = Resources.getSystem().getConfiguration();
        // Follows the same rule as hardKeyboardHidden, applied to keyboardHidden: only
        // KEYBOARDHIDDEN_YES returns true.
        final boolean isKeyboardHidden = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES;

        switch (config.keyboardHidden) {
            case Configuration.KEYBOARDHIDDEN_UNDEFINED:
                logger.info("HB: KEYBOARDHIDDEN_UNDEFINED");
                break;
            case Configuration.KEYBOARDHIDDEN_NO:
                logger.info("HB: KEYBOARDHIDDEN_NO");
                break;
            case Configuration.KEYBOARDHIDDEN_YES:
                logger.info("HB: KEYBOARDHIDDEN_YES");
                break;
            default:
                break;
        }
        return isKeyboardHidden;
    }
    
    public static void sendTwitterShare(final Context context,
			final BroadcasterSession session, final String message,
			final boolean showSuccess) {
		logger.info("Send go to live twitter message: {}", message);
		
		new Thread("broadcast_tweet") {
			
			public void run() {
				// The time pattern comes from a string resource, and the result is lowercased and
				// appended after one space. For example, "Live now" with a pattern of h:mma
				// becomes "Live now 8:15pm".
				final String formatted = new SimpleDateFormat(context.getString(R.string.twitter_timestamp_format)).format(new Date()).toLowerCase();
				// sendStatus does the network work, which is why the whole body runs off the UI
				// thread.
				if (session.twitterWizard.sendStatus(String.format("%s %s", message, formatted))) {
					DI.getComponent().analytics().shareToTwitter();
					// A failure always shows an error toast; success shows one only when
					// showSuccess asks for it.
					if (showSuccess) {
						Utils.displayToast(context, R.string.tbl_broadcast_share_published);
					}
				} else {
					Utils.displayToast(context, R.string.twitter_message_error);
				}
			};
		}.start();
    }

    public static void sendFacebookShare(final Context context, final BroadcasterSession session, final String message, final boolean showSuccess) {
        // When Facebook is not connected, nothing is sent and no toast appears.
        if (session.facebookHelper.isConnected()) {
            new Thread("broadcast_facebook_ustatusupdate") {
                public void run() {
                    if (SocialGateway.sendStatusUpdate(
                            session.getSessionId(),
                            session.facebookHelper.getAccessToken(),
                            message))
                    {
                        DI.getComponent().analytics().shareToFacebook();
                        if (showSuccess) {
                            Utils.displayToast(context, R.string.tbl_broadcast_share_published);
                        }
                    } else {
                        Utils.displayToast(context, R.string.facebook_message_error);
                    }
                };
            }.start();
        }
    }
    
    public static void sendSocialStream(final Context context, final BroadcasterSession session, final String message) {
        // Each network is checked on its own, so one, both or neither post, each on its own
        // thread, with success toasts on.
        if (session.twitterWizard.isShareReady()) {
            sendTwitterShare(context, session, message, true);
        }

        if (session.facebookHelper.isSharing()) {
            sendFacebookShare(context, session, message, true);
        }
    }
}
