package tv.velbedex.velbedex.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.velbedex.velbedex.ActivityDispatchTable;
import tv.velbedex.velbedex.VelbedexApp;

/**
 * A screen without a view of its own: it opens the activity that select() picks for this device,
 * with the intent it was started with (action, data and extras), and closes itself.
 */
public abstract class ActivityDispatch extends Activity {

    protected abstract Class<? extends Activity> select();

    protected ActivityDispatchTable getActivityDispatchTable() {
        return ((VelbedexApp) getApplication()).getActivityDispatchTable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getIntent());
        intent.setClass(this, select());
        startActivity(intent);
        finish();
    }
}
