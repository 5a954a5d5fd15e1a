/*
 * Methods that both the activity and fragment contracts expose, so shared code can start
 * activities, find views, reach the session and post work to the UI thread.
 */
package tv.velbedex.android;

import android.content.Intent;
import android.view.View;

import tv.velbedex.velbedex.BroadcasterSession;

public interface IBaseOfIActivityAndIFragment {
    void startActivity(Intent intent);
    <T extends View> T findViewById(int id);
    BroadcasterSession getSession();
    void runOnUiThread(Runnable runnable);
}
