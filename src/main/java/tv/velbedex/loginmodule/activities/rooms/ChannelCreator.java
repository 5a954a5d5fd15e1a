/*
 * Creates a channel on a worker thread. run makes a blocking createChannel call and, on success,
 * posts finishWithSuccess on the activity through a handler; any failure shows an error toast
 * instead.
 */
package tv.velbedex.loginmodule.activities.rooms;

import android.os.Handler;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.activities.PhoneCreateShow;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.CreateChannelResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ChannelCreator extends Thread {
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so construction
     * must happen on a looper thread such as the main one; the success action runs there.
     */
    private final Handler handler = new Handler();
    private final VelbedexRemoteClient remoteClient = DI.getComponent().remoteClient();
    private final String channelName;

    private PhoneCreateShow activity;

    public ChannelCreator(PhoneCreateShow activity, String channelName) {
        super(ChannelCreator.class.getSimpleName());

        this.activity = activity;
        this.channelName = channelName;
    }

    public void setActivity(PhoneCreateShow activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Call<CreateChannelResponse> callResponse = remoteClient.createChannel(channelName);
        try {
            Response<CreateChannelResponse> response = callResponse.execute();
            // Both the HTTP status and the success flag in the body must hold; otherwise, or on a
            // network IOException, the same error toast is shown.
            if(response.isSuccessful() && response.body().success) {
                handler.post(channelCreatedAction);
            } else {
                Utils.displayToast(activity, R.string.error_creating_channel);
            }
        } catch (IOException e) {
            Utils.displayToast(activity, R.string.error_creating_channel);
        }
    }

    private final Runnable channelCreatedAction = new Runnable() {
        @Override
        public void run() {
            activity.finishWithSuccess();
        }
    };
}
