package tv.velbedex.velbedex;

import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.android.InstanceState;
import tv.velbedex.loginmodule.activities.PhoneRoomSelector;

/**
 * The way into the broadcast screen. A logged-in user with a chosen channel goes straight to
 * OldPhoneBroadcastScreen; anyone else first goes through the channel selector, which asks for
 * the login itself. This screen's extras (the widget's instant broadcast) are passed on to the
 * broadcast screen.
 */
public class PhoneVideoScreenStarter extends PhoneVelbedexActivity {

    private static final int REQUEST_CHANNEL = 1;
    private static final int REQUEST_BROADCAST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the screen started earlier is still running.
        if (savedInstanceState == null) {
            start();
        }
    }

    private void start() {
        final BroadcasterSession session = getSession();
        if (session.getSessionId() != null && session.getChannel().isPresent()) {
            startBroadcastScreen();
        } else {
            startActivityForResult(PhoneRoomSelector.createIntentFromBroadcast(this, true), REQUEST_CHANNEL);
        }
    }

    private void startBroadcastScreen() {
        final Intent intent = OldPhoneBroadcastScreen.createIntent(this);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, REQUEST_BROADCAST);
    }

    /**
     * A chosen channel opens the broadcast screen. When the broadcast screen asks for a restart
     * (its session or channel changed), the way in is taken again; any other result ends here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHANNEL:
                if (resultCode == RESULT_OK) {
                    startBroadcastScreen();
                } else {
                    finish();
                }
                break;
            case REQUEST_BROADCAST:
                if (resultCode == OldPhoneBroadcastScreen.RESULT_RESTART) {
                    start();
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing to keep: the screens started from here hold their own state.
     */
    @Override
    public InstanceState getActivityState() {
        return null;
    }

    @Override
    public void setActivityState(InstanceState state) {
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }
}
