/*
 * Activity screen for creating a show. The button handler checks the typed name and starts a
 * ChannelCreator, and finishWithSuccess or the back button end the screen with RESULT_FIRST_USER
 * or RESULT_CANCELED. The whole activity is retained across configuration changes, and onCreate
 * hands a ChannelCreator that is still running from the old instance to the new one through
 * setActivity.
 */
package tv.velbedex.loginmodule.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import quince.Strings;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.activities.rooms.ChannelCreator;
import tv.velbedex.velbedex.PhoneVelbedexActivity;
import tv.velbedex.velbedex.R;

public class PhoneCreateShow extends PhoneVelbedexActivity {

    protected static final String PAGE_NAME = "createshow";

    ChannelCreator createShowTask = null;

    public static Intent createIntent(Context context) {
        return new Intent(context, PhoneCreateShow.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a configuration change the previous instance is returned here. Its task reference
        // is always copied, but it is pointed at this activity only if it is still alive.
        if (getLastCustomNonConfigurationInstance() != null) {
            createShowTask = ((PhoneCreateShow) getLastCustomNonConfigurationInstance()).createShowTask;
            if (createShowTask != null && createShowTask.isAlive())
                createShowTask.setActivity(this);
        }

        setContentView(R.layout.createshow);

        Button createShowButton = (Button) findViewById(R.id.createShowButton);
        createShowButton.setOnClickListener(new CreateButtonListener());
    }

    /**
     * Retains the whole old activity so the next onCreate can take its createShowTask.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean con = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return con;
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }

    /**
     * Back always ends the screen as cancelled, even while a ChannelCreator is running.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public InstanceState getActivityState() {
        return activityState;
    }

    @Override
    public void setActivityState(InstanceState state) {
        activityState = (CreateShowActivityState) state;
    }

    CreateShowActivityState activityState = new CreateShowActivityState();

    /**
     * RESULT_FIRST_USER marks a created show, the same value CreateShowFragment uses as
     * RESULT_CREATED.
     */
    public void finishWithSuccess() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    static class CreateShowActivityState extends InstanceState {

    }

    class CreateButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Utils.hideSoftKeyboard(view);
            EditText showNameView = (EditText) findViewById(R.id.createShowText);
            String showName = showNameView.getText().toString();

            // An empty name only shows a toast. A non-empty click starts a new ChannelCreator
            // unless an earlier one is still running.
            if (Strings.isNullOrEmpty(showName))
                Utils.displayToast(PhoneCreateShow.this, R.string.createshow_empty_channel);
            else if (createShowTask == null || !createShowTask.isAlive()) {
                Utils.displayToast(PhoneCreateShow.this, R.string.createshow_wait);
                createShowTask = new ChannelCreator(PhoneCreateShow.this, showName);
                createShowTask.start();
            }
        }
    }
}
