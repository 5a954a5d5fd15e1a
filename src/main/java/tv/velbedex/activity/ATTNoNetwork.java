/*
 * Screen that waits for a Wi-Fi connection: while resumed it listens to NetworkStateReceiver, and
 * each reported state either enables Continue with a found label when the network is Wi-Fi, or
 * disables it with a no-network label. Continue finishes the screen and the Wi-Fi link opens
 * system settings. Until a network is found, back does not close the screen but needs a second
 * press to send the whole task to the background.
 */
package tv.velbedex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.utils.NetworkStateReceiver;

public class ATTNoNetwork extends Activity implements NetworkStateReceiver.NetworkStateListener{
    private static final Logger logger = LoggerFactory.getLogger(ATTNoNetwork.class);

    private TextView statustext;
    private Button btn_contimue;
    /**
     * Starts false with Continue disabled, so back and Continue stay blocked until a Wi-Fi
     * callback arrives.
     */
    private boolean networkFound = false;
    /**
     * Window in milliseconds for the second back press; also passed as the toast duration.
     */
    private static final int BACK_BUTTON_TIMEOUT = 2000;
    private Toast toast;
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        setContentView(R.layout.attnonetwork);

        View wifiSettingsTextView = findViewById(R.id.WIFISettings);
        wifiSettingsTextView.setOnClickListener(onClickWifiSettings);

        statustext = (TextView) findViewById(R.id.lbl_ConnectionStatus);
        btn_contimue = (Button) findViewById(R.id.buttonContinue);
        btn_contimue.setOnClickListener(onClickButtonContinue);
        btn_contimue.setEnabled(false);
    }
    public static Intent createIntent(final Context context) {
        logger.debug("create intent");
        return new Intent(context, ATTNoNetwork.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so state changes while paused do not reach
        // this screen.
        NetworkStateReceiver.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkStateReceiver.removeListener(this);
    }



    private void networkFound() {
        btn_contimue.setEnabled(true);
        networkFound = true;
        setupIndicatorLabel(R.string.att_nonetwork_network_found);
    }

    private void networkLost() {
        btn_contimue.setEnabled(false);
        networkFound = false;
        setupIndicatorLabel(R.string.att_nonetwork_no_network);
    }

    private final View.OnClickListener onClickWifiSettings
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("WIFISettings pressed");
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // NEW_TASK opens Wi-Fi settings in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    private final View.OnClickListener onClickButtonContinue
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logger.debug("buttonContinue pressed");
            finish();
        }
    };

    private void setupIndicatorLabel(int stringID) {
        statustext.setText(stringID);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected, NetworkInfo networkInfo) {
        handleNetworkStatus(networkInfo);
    }
    @Override
    public void onBackPressed() {
        // Example: the first press always shows the toast since lastBackPressTime starts at 0; a
        // press at 10000 ms records it, a second at 11500 ms falls inside 2000 ms and moves the
        // task back, while one at 12500 ms shows the toast again.
        if (!networkFound) {
            if (lastBackPressTime < System.currentTimeMillis() - BACK_BUTTON_TIMEOUT) {
                toast = Toast.makeText(this, R.string.att_nonetwork_backagain_toast, BACK_BUTTON_TIMEOUT);
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                moveTaskToBack(true);
            }
        } else {
            super.onBackPressed();
        }
    }
    private void handleNetworkStatus(NetworkInfo networkInfo){
        if (networkInfo != null) {
            // Any non-Wi-Fi type, such as mobile data, counts as lost, and so does null.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkFound();
            } else {
                networkLost();
            }
        }
        else networkLost();
    }
}
