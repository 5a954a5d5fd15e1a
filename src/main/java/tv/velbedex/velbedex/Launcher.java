package tv.velbedex.velbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.activity.ATTNoNetworkScreen;
import tv.velbedex.android.client.HWDep;

/**
 * The app's entry from the home screen. It opens the first screen for the device, the dashboard on
 * a phone and the browse screen on a tablet, and closes itself. Without a network the no-network
 * screen is shown on top of the first screen.
 */
public class Launcher extends Activity {

    /**
     * Restarts the app at its first screen, for example after a logout.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Launcher.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(createFirstScreenIntent(this));
        if (!DI.getComponent().networkChecker().hasNetwork()) {
            startActivity(ATTNoNetworkScreen.createIntent(this));
        }
        finish();
    }

    static Intent createFirstScreenIntent(Context context) {
        final Intent intent;
        switch (HWDep.getUserInterface()) {
            case Phone:
                intent = PhoneDashboard.createIntent(context, true);
                break;
            case Tablet:
                intent = TabletBrowseScreen.createIntent(context, true);
                break;
            default:
                throw new IllegalStateException("Unknown user interface: " + HWDep.getUserInterface());
        }
        // The first screen initialises the app on a start from the launcher.
        intent.setAction(Intent.ACTION_MAIN);
        return intent;
    }
}
