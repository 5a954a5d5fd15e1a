/*
 * Drives the actions of the video details screen: it subscribes to the menu events on the shared
 * VideoDetailsControllerData and passes them on to the VideoDetailsEventHandler, and it sends a
 * delete request to the remote client. setCallback has to run before resume, because resume reads
 * the fragment manager from the handler and the listeners call the handler. resume binds and asks
 * for a channel refresh, pause unbinds, and destroy stops the background thread. Deleting goes
 * through event_delete, then a confirmation dialog with request code 1, then onActivityResult,
 * then deleteVideo.
 */
package tv.velbedex.velbedex.screens.details.logic;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.FutureCallback;
import quince.concurrent.ThreadFactoryBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.binding.EventListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.android.AndroidBinder;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.binding.ControllerBase;
import tv.velbedex.velbedex.screens.VideoDetailsEventHandler;
import tv.velbedex.velbedex.screens.details.DeleteVideoProgressDialogFragment;
import tv.velbedex.velbedex.screens.details.VideoDetailsDeleteConfirmDialog;

public class VideoDetailsController extends ControllerBase<VideoDetailsControllerData> {

    private final static Logger logger = LoggerFactory.getLogger(VideoDetailsController.class);

    private final VelbedexRemoteClient rgwClient = DI.getComponent().remoteClient();
    /**
     * A pool of one daemon thread, so the play, share and delete listeners run one at a time in
     * the order they were fired, off the UI thread.
     */
    private final ExecutorService backendExecutor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat("DetailsController-task-%d").build());
    private final OwnRecordedChannel channel;
    /**
     * This stays null until resume copies it from the handler, and both the delete listener and
     * onActivityResult use it.
     */
    private FragmentManager fragmentManager;
    private final Fragment targetFragment;
    private VideoDetailsEventHandler eventHandlerActivity;
    /**
     * This is taken from the handler in setCallback and may be null, which is why both delete
     * outcomes check it before calling it.
     */
    private FutureCallback<Void> deletedCallback;
    /**
     * The dialog is kept here so the failure path of deleteVideo can dismiss it.
     */
    private DialogFragment progressFragment;

    public VideoDetailsController(VideoDetailsControllerData dataset, OwnRecordedChannel channel, Fragment targetFragment) {
        this.dataset = dataset;
        this.channel = channel;
        this.targetFragment = targetFragment;
    }

    public void resume() {
        // eventHandlerActivity must already be set through setCallback, or this line throws.
        fragmentManager = eventHandlerActivity.getSupportFragmentManager();
        bind();
        // The listeners are bound before the refresh is requested.
        dataset.event_refreshChannel.fire();
    }

    public void pause() {
        unbind();
    }

    public void destroy() {
        // After shutdown, tasks already queued still finish, but any new submission from a
        // listener is rejected.
        backendExecutor.shutdown();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the delete confirmation dialog
        if (requestCode == 1) {
            // Only RESULT_OK acts, and any other result code leaves the screen unchanged.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The progress dialog is shown before the request starts so that a failure can
                    // dismiss it.
                    progressFragment = DeleteVideoProgressDialogFragment.showDialog(fragmentManager);
                    deleteVideo(channel.id);
                    break;
                case Activity.RESULT_CANCELED:
                    break;
            }
        }
    }

    @Override
    protected List<ListenerHandle> getBindedData() {
        List<ListenerHandle> listenerHandles = new ArrayList<>();

        // Play, share and delete run on backendExecutor, while edit below is dispatched on the UI
        // executor.
        listenerHandles.add(dataset.event_play.subscribe(new EventListener() {
            @Override
            public void onEvent() {
                eventHandlerActivity.startPlay();
            }
        }, backendExecutor));

        listenerHandles.add(dataset.event_share.subscribe(new EventListener() {
            @Override
            public void onEvent() {
                eventHandlerActivity.startShareChannel();
            }
        }, backendExecutor));

        listenerHandles.add(dataset.event_delete.subscribe(new EventListener() {
            @Override
            public void onEvent() {
                // The request code 1 here is the one onActivityResult checks for.
                VideoDetailsDeleteConfirmDialog.showDialog(fragmentManager, targetFragment, 1);
            }
        }, backendExecutor));

        listenerHandles.add(dataset.event_edit.subscribe(new EventListener() {
            @Override
            public void onEvent() {
                eventHandlerActivity.startEditFragment();
            }
        }, AndroidBinder.getUIExecutor()));
        return listenerHandles;
    }

    private void deleteVideo(final long id) {
        // Retrofit's enqueue sends the request asynchronously, and exactly one of the two
        // callbacks reports the outcome.
        rgwClient.dropVideo(id).enqueue(new Callback<RgwResponse>() {
            @Override
            public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx reply goes through onFailure, so it gets the same logging,
                    // dismissal and callback as a network error; deleting id 42 with a 404 reply
                    // gives "Deleting video 42 failed with HTTP 404".
                    onFailure(call, new RuntimeException("Deleting video " + id + " failed with HTTP " + response.code()));
                    return;
                }
                if (deletedCallback != null) {
                    deletedCallback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<RgwResponse> call, Throwable t) {
                logger.error("Error deleting video: {}", id, t);
                progressFragment.dismiss();
                if (deletedCallback != null) {
                    deletedCallback.onFailure(t);
                }
            }
        });
    }

    public void setCallback(VideoDetailsEventHandler eventHandler) {
        eventHandlerActivity = eventHandler;
        // The delete callback is fetched once here, so if the handler later returns a different
        // callback, this controller will not see it.
        deletedCallback = eventHandler.getVideoDeletedCallback();
    }
}
