/*
 * Shows a dialog that asks for a show name and creates a channel with that name on the remote
 * service. The create button is wired in onStart, so an empty name only raises a toast and keeps
 * the dialog open, while a valid name opens a ProgressDialogFragment that runs CreateChannelThread
 * and reports back through onActivityResult under REQUEST_CODE. A created result sets
 * channelCreated and dismisses the dialog. onDismiss then sends RESULT_CREATED or RESULT_CANCELED
 * to the target fragment and to the holder-activity listener, whichever are set.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import quince.Strings;

import retrofit2.Call;
import retrofit2.Response;

import tv.velbedex.activity.FragmentHolderHack;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.CreateChannelResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.fragments.ProgressDialogFragment;
import tv.velbedex.velbedex.fragments.ProgressDialogFragmentThread;
import tv.velbedex.velbedex.helper.OnHackDialogFragmentResult;

public final class CreateShowFragment extends VelbedexBaseDialogFragment {
    private static final String TAG = "CreateShowFragment";
    private static final String IN_PROGRESS_TAG = "CreateShowInProgressFragment";
    /**
     * RESULT_CANCELED is 0 and RESULT_CREATED is Activity.RESULT_FIRST_USER (1), so both differ
     * from CreateChannelThread.RESULT_FAILED (2) in the switch in onActivityResult.
     */
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public static final int RESULT_CREATED = Activity.RESULT_FIRST_USER;

    private static final String SHOW_NAME_KEY = "showName";

    EditText showNameInput;
    String username;
    String sessionId;
    /**
     * Set only when the progress job reports RESULT_CREATED; onDismiss turns it into the result
     * code it reports.
     */
    private boolean channelCreated;
    /**
     * Hears the outcome instead of a target fragment when the dialog runs in the holder activity.
     */
    private OnHackDialogFragmentResult hackResultListener;
    /**
     * Echoed back to hackResultListener on dismiss, separately from the target fragment's request
     * code.
     */
    private int hackRequestCode;

    /**
     * Looks the dialog up by TAG first, so a second call returns the dialog already shown instead
     * of stacking a new one.
     */
    public static CreateShowFragment findOrShow(FragmentManager fragmentManager, Fragment target, int requestCode) {
        CreateShowFragment createShowFragment = (CreateShowFragment) fragmentManager.findFragmentByTag(TAG);
        if (createShowFragment == null) {
            createShowFragment = new CreateShowFragment();
            createShowFragment.setTargetFragment(target, requestCode);
            createShowFragment.show(fragmentManager, TAG);
            // Running the show transaction at once makes the new dialog findable by TAG on the
            // very next call, so two quick calls cannot show two dialogs.
            fragmentManager.executePendingTransactions();
        }
        return createShowFragment;
    }

    /**
     * Shows the dialog, or returns the one already shown; the caller sets its target.
     */
    public static CreateShowFragment showInstance(FragmentManager fragmentManager) {
        return findOrShow(fragmentManager, null, 0);
    }

    /**
     * Opens the holder activity, which shows the instance given to
     * FragmentHolderHack.setFragmentDialogToShow before.
     */
    public static void showInstanceInHolderActivity(Activity activity) {
        activity.startActivity(FragmentHolderHack.createIntent(activity, FragmentHolderHack.CallerFragmentName.CreateShowFragment));
    }

    public void setOnHackDialogFragmentResultListener(OnHackDialogFragmentResult listener, int requestCode) {
        hackResultListener = listener;
        hackRequestCode = requestCode;
    }

    /**
     * Nothing is saved through InstanceState; the typed name is kept in the fragment arguments
     * instead.
     */
    @Override
    public void setState(InstanceState state) {
        // Noop
    }

    @Override
    public InstanceState getState() {
        return null;
    }

    /**
     * Copies the user name and session id from the session on attach, before onCreateDialog builds
     * the view.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        VelbedexSession session = getSession();
        username = session.getUsername();
        sessionId = session.getSessionId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_createshow, null, false);

        showNameInput = (EditText) dialog.findViewById(R.id.edittext_show_name);

        // Refills the name that onPause wrote into the arguments when the dialog is rebuilt.
        Bundle bundle = getArguments();
        if (bundle != null) {
            showNameInput.setText(bundle.getString(SHOW_NAME_KEY));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder
                .setTitle(R.string.tbl_create_show_title)
                .setView(dialog)
                .setPositiveButton(R.string.tbl_create_show_create_button_text, null)
                .setNegativeButton(R.string.cancel, null).create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // must do here otherwise dialog dismisses on click even with bad input
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(clickListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the current text under SHOW_NAME_KEY so that onCreateDialog can read it back from
        // getArguments().
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = new Bundle();

        if (showNameInput != null)
            bundle.putString(SHOW_NAME_KEY, showNameInput.getText().toString());
    }

    /**
     * Any dismissal without a created result reports RESULT_CANCELED to each receiver that is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), channelCreated ? RESULT_CREATED :
                    RESULT_CANCELED, null);
        }
        if (hackResultListener != null) {
            hackResultListener.onDialogFragmentResult(hackRequestCode, channelCreated ? RESULT_CREATED : RESULT_CANCELED);
        }
    }

    /**
     * Request code under which the progress dialog hands its job result back to onActivityResult.
     */
    private static final int REQUEST_CODE = 101;

    /**
     * Set on the positive button in onStart and reads the field again on each click.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();

            String showName = showNameInput.getText().toString();
            if (Strings.isNullOrEmpty(showName)) {
                Utils.displayToast(activity, R.string.tbl_create_show_empty_name);
            } else {
                createShow(showName);
            }
        }
    };

    /**
     * Handles only REQUEST_CODE. RESULT_CREATED shows a toast, marks the channel created and
     * dismisses; RESULT_FAILED shows an error toast and leaves the dialog open for another try.
     * Other result codes under this request do nothing, and other request codes go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                Activity activity = getActivity();
                switch (resultCode) {
                    case RESULT_CREATED:
                        Utils.displayToast(activity, R.string.msg_channel_created);
                        channelCreated = true;
                        dismiss();
                        break;
                    case CreateChannelThread.RESULT_FAILED:
                        Utils.displayToast(activity, R.string.error_creating_channel);
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the name in a Bundle under SHOW_NAME_KEY, which CreateChannelThread.runJob reads
     * back, and registers this fragment to receive the result under REQUEST_CODE.
     */
    void createShow(String showName) {
        Bundle data = new Bundle();
        data.putString(SHOW_NAME_KEY, showName);
        ProgressDialogFragment.newInstance(R.string.tbl_create_show_in_progress,
                CreateChannelThread.class, data).show(getFragmentManager(), IN_PROGRESS_TAG, this,
                REQUEST_CODE);
    }

    /**
     * Job run by the progress dialog: it makes one createChannel call, then calls setResult with
     * RESULT_CREATED or RESULT_FAILED.
     */
    public static final class CreateChannelThread extends ProgressDialogFragmentThread {
        private static final int RESULT_FAILED = 2;
        private final VelbedexRemoteClient remoteClient;

        /**
         * Takes the remote client from the DI component, since the constructor has no parameters
         * to receive it.
         */
        public CreateChannelThread() {
            remoteClient = DI.getComponent().remoteClient();
        }

        @Override
        protected void runJob(Bundle data) {
            String channelName = data.getString(SHOW_NAME_KEY);
            boolean success = createChannel(channelName);
            // RESULT_FAILED shows the error toast.
            setResult(success ? RESULT_CREATED : RESULT_FAILED);
        }

        /**
         * Runs the call synchronously with execute. Returns true only when the HTTP response is
         * successful and its body's success flag is set; an IOException or any other response
         * gives false.
         */
        private boolean createChannel(String channelName) {
            Call<CreateChannelResponse> call = remoteClient.createChannel(channelName);
            try {
                Response<CreateChannelResponse> response = call.execute();
                if (response.isSuccessful() && response.body().success) {
                    return true;
                }
            } catch (IOException ignored) {
            }
            return false;
        }
    }
}
