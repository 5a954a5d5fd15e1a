/*
 * Dialog that completes a password reset: the user enters an e-mail address, a verification code
 * and a new password twice, the input is checked locally, and a background task sends the change
 * request. Field values are mirrored into a State object, which updateStateValues fills and the
 * base class saves and restores through getState and setState, so onCreateDialog can refill the
 * fields after recreation. The positive button's listener is set in onStart, after the dialog has
 * been shown, so it replaces the default dismiss-on-click. On success the dialog closes, the
 * stored last-code-sent timestamp is removed and a login dialog opens with the new credentials; on
 * failure a message appears in the error label.
 */
package tv.velbedex.velbedex.settings;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Objects;
import quince.Strings;

import retrofit2.Response;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.android.Utils;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.EditTextErrorWatcher;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.SingletonHolder;
import tv.velbedex.utils.Success2;

public class TabletForgotPasswordChangeFragment extends VelbedexBaseDialogFragment {
	
	private static final Logger logger = LoggerFactory.getLogger(TabletForgotPasswordChangeFragment.class);

    @Override
    public void onDestroyView() {
        // Detach the dialog's dismiss listener before the view is destroyed
        if (getShowsDialog() && getDialog() != null) {
            getDialog().setOnDismissListener(null);
        }

        // Stop the pending request so its result is not delivered to a detached fragment
        if (gwCallAS != null) {
            // Passing false lets a running request finish its network call without interrupting
            // the thread; AsyncTask then calls onCancelled instead of onPostExecute, so the UI
            // callbacks below are skipped.
            gwCallAS.cancel(false);
        }

        super.onDestroyView();
    }

    /**
     * Shows a fresh instance with no arguments, tagged with the class's simple name.
     */
    public static void show(FragmentActivity activity) {

        TabletForgotPasswordChangeFragment dialogFragment = new TabletForgotPasswordChangeFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        dialogFragment.show(fm, TabletForgotPasswordChangeFragment.class.getSimpleName());
    }

    private Button btnSendNewCode;

    // UI elements
    TextView labStatus;
    TextView labError;
    EditText edtEmail;
    EditText edtCode;
    private EditText edtPassword1;
    private EditText edtPassword2;
    
    /**
     * Holds the most recent change request; the click handler starts a new one only when this is
     * null or finished, so taps while a request runs are ignored. The result is either Success2
     * wrapping SingletonHolder.INSTANCE or Failure carrying a string resource id.
     */
    AsyncTask<State, Void, Result<Integer, SingletonHolder>> gwCallAS = null;
    private final VelbedexRemoteClient rgwClient = DI.getComponent().remoteClient();

    /**
     * Values kept across recreation; errorMessage holds the displayed error text rather than a
     * resource id, so it can be put back directly.
     */
    static class State extends InstanceState {
    	public String errorMessage;
    	public String email;
    	public String code;
    	public String password1;
    	public String password2;
    }
    State state;
    
    /**
     * Checks run in a fixed order and stop at the first failure: empty e-mail, malformed e-mail,
     * empty code, weak password, then mismatch. updateStateValues runs first so state holds the
     * field text the background task later sends.
     */
    View.OnClickListener changePasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateStateValues();

			// Check username
	    	if(Strings.isNullOrEmpty(edtEmail.getText().toString())) {
	    		displayError(R.string.tbl_forgot_password_username_is_not_valid);
	    		return;
	    	}
	    	// Validate email
	    	else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
                // Unlike the other checks this one uses a toast, so the error label and
                // state.errorMessage stay unchanged.
                Utils.displayToast(getActivity(), R.string.tbl_forgot_password_error_email);
	    		return;
	        }
	    	// Check code
	    	else if (Strings.isNullOrEmpty(edtCode.getText().toString())) {
	    		displayError(R.string.tbl_forgot_password_change_verification_code_is_not_valid);
	    		return;
	    	}	    	// Check password
	    	else if(!verifyPassword(edtPassword1.getText().toString())) {
	    		displayError(R.string.msg_invalid_password_format);
	    		return;
	    	}
	    	// Check the equality of the two passwords
	    	else if(!passwordsMatch()) {
	    		displayError(R.string.tbl_forgot_password_change_passwords_do_not_match);
	    		return;
	    	}

	    	// Start password resetting procedure
    		if(gwCallAS == null || gwCallAS.getStatus() == AsyncTask.Status.FINISHED) {
                gwCallAS = new AsyncTask<State, Void, Result<Integer,SingletonHolder>>() {

    				@Override
                    protected void onPreExecute() {
    					clearError();
                        labStatus.setText(R.string.tbl_forgot_password_change_status_verifying);
                    }

                    @Override
                    protected Result<Integer, SingletonHolder> doInBackground(State... params) {
                        try {
                            // Runs synchronously on the background thread and sends the values
                            // copied into state at click time, not the live field text.
                            Response<RgwResponse> response = rgwClient.changePassword(state.email, state.password1, state.code).execute();

                            if (response.isSuccessful()) {
                                RgwResponse body = response.body();
                                if (body.success) {
                                    return Success2.of(SingletonHolder.INSTANCE);
                                } else {
                                    // Error code 201 maps to the invalid-username message and 303
                                    // to the invalid-code message; any other unsuccessful body, or
                                    // a non-success HTTP status, falls through to the generic
                                    // connection message.
                                    if (body.error != null && "201".equals(body.error.code)) {
                                        return createError(R.string.tbl_forgot_password_username_is_not_valid);
                                    } else if (body.error !=null && "303".equals(body.error.code)) {
                                        return createError(R.string.tbl_forgot_password_change_verification_code_is_not_valid);
                                    }
                                }
                            }
                            return createError(R.string.tbl_forgot_password_could_not_connect_to_velbedex);

                        } catch (IOException e) {
                            // Network failures get the same generic message as unrecognised server
                            // errors.
                            return createError(R.string.tbl_forgot_password_could_not_connect_to_velbedex);
                        }
                    }

                    private Failure<Integer, SingletonHolder> createError(int errorMessage) {
                        return Failure.of(errorMessage);
                    }

                    @Override
                    protected void onPostExecute(Result<Integer, SingletonHolder> result) {
                        if(result.isSuccess()) {
                            // On success the timestamp removal lets
                            // TabletForgotPasswordFragment.start offer a new code right away, and
                            // LoginFragment opens prefilled with state.email and state.password1
                            // and is told to start logging in.
                            dismiss();
                            resetLastForgotPasswordRequestTimestamp();
                            Utils.displayToast(getActivity(),
                                    R.string.tbl_forgot_password_change_your_password_has_been_changed,
                                    Toast.LENGTH_LONG);
                            LoginFragment.showInstance(
                                    getFragmentManager(), null, false, state.email, state.password1).startLogin(true);
                        } else {
                            // getError returns the resource id passed to createError, resolved
                            // here on the main thread.
                            displayError(getString(result.getError()));
                        }
                    }

    			};

    			gwCallAS.execute(state);
            }
		}
    };

    View.OnClickListener sendNewCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switch to the TabletForgotPasswordFragment with the filled email address
            dismiss();
            // The current e-mail text is handed over so the request dialog is prefilled with it.
            TabletForgotPasswordFragment.show(getActivity(), edtEmail.getText().toString());
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Inflated without a parent because AlertDialog attaches it through setView.
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password_change, null, false);

		// UI elements
		labStatus = (TextView) layout.findViewById(R.id.labStatus);
		labError = (TextView) layout.findViewById(R.id.labError);
		edtEmail = (EditText) layout.findViewById(R.id.edtEmail);
		edtCode = (EditText) layout.findViewById(R.id.edtCode);
		edtPassword1  = (EditText) layout.findViewById(R.id.edtPassword1);
		edtPassword2  = (EditText) layout.findViewById(R.id.edtPassword2);
        btnSendNewCode = (Button) layout.findViewById(R.id.btnSendNewCode);

        addTextWatchers(edtEmail, edtCode, edtPassword1, edtPassword2);

		// Restoring state
		if(savedInstanceState != null) {
            // After recreation the fields are refilled from the saved State; the error is
            // redisplayed only when non-empty, so an empty message does not hide the status label.
            state = (State) InstanceState.restore(savedInstanceState);
			edtEmail.setText(state.email);
			edtCode.setText(state.code);
			edtPassword1.setText(state.password1);
			edtPassword2.setText(state.password2);
			if(!Strings.isNullOrEmpty(state.errorMessage))
				displayError(state.errorMessage);
		}
		else {
			state = new State();
			edtEmail.setText("");
			edtCode.setText("");
			edtPassword1.setText("");
			edtPassword2.setText("");
		}

        btnSendNewCode.setOnClickListener(sendNewCodeListener);

        // Both buttons get null listeners here; the positive one is rewired in onStart, while the
        // neutral one keeps AlertDialog's default of dismissing on click.
        return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.tbl_forgot_password_change_title)
                    .setView(layout)
                    .setPositiveButton(R.string.tbl_forgot_password_change_change_password, null)
                    .setNeutralButton(R.string.tbl_forgot_password_change_cancel, null)
                    .create();
    }

    private void addTextWatchers(EditText... textViews) {
        for (EditText textView : textViews) {
            // Each field gets its own EditTextErrorWatcher bound to that field.
            textView.addTextChangedListener(new EditTextErrorWatcher(textView));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

		// Override the change password button's click listener
        AlertDialog dialog = (AlertDialog) getDialog();
		// The button exists only after super.onStart has shown the dialog; a listener set directly
		// on it keeps the dialog open when validation fails.
		Button changePassword = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        changePassword.setOnClickListener(changePasswordListener);
    }

    /**
     * Returns false when the first password is empty, so two empty fields never count as a match;
     * otherwise compares both texts with a null-safe equality check.
     */
    boolean passwordsMatch() {
    	if(Strings.isNullOrEmpty(edtPassword1.getText().toString())) {
    		return false;
    	}
    	if(!Objects.equal(edtPassword1.getText().toString(), edtPassword2.getText().toString())) {
    		return false;
    	}
    	return true;
    }
    
    @Override
    public InstanceState getState() {

        // Called when the base class saves state; copying the fields first makes the saved State
        // match what is on screen.
        updateStateValues();

        return state;
    }

    @Override
    public void setState(InstanceState state) {
        this.state = (State) state;
    }

    /**
     * Requires at least five characters with at least one ASCII upper-case letter, one lower-case
     * letter and one digit; each regex must match the whole string, hence the surrounding .*. For
     * example Abc12 passes, while abc12 fails for lacking an upper-case letter.
     */
    private boolean verifyPassword(String p) {
        return p.length() >= 5 && 
        		p.matches(".*[A-Z].*") && 
        		p.matches(".*[a-z].*") && 
        		p.matches(".*[0-9].*");
    }
    
    protected void updateStateValues() {
        // The error is taken from the label text, so it is saved exactly as displayed.
        state.errorMessage = labError.getText().toString();
    	state.email = edtEmail.getText().toString();
    	state.code = edtCode.getText().toString();
    	state.password1 = edtPassword1.getText().toString();
    	state.password2 = edtPassword2.getText().toString();
    }
    
    void displayError(int messageId) {
    	displayError(getString(messageId));
    }
    
    /**
     * Display the passed error message
     */
    void displayError(String errorMessage) {

    	labStatus.setVisibility(View.INVISIBLE);
    	labError.setText(errorMessage);
    	labError.setVisibility(View.VISIBLE);

        // Reading the text back from the label keeps state.errorMessage identical to what is
        // shown.
        state.errorMessage = labError.getText().toString();
    }
    
    /**
     * Clear error field and set status text 
     */
    void clearError() {
        // Resets the stored error so a later save does not restore a stale message.
        state.errorMessage = "";

    	labError.setVisibility(View.INVISIBLE);
    	labStatus.setVisibility(View.VISIBLE);
    	labStatus.setText(R.string.tbl_forgot_password_change_code_was_sent);
    }

    void resetLastForgotPasswordRequestTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes canForgotPasswordCodeBeResent read the default 0, which allows a
        // new code at once; commit writes synchronously before the login dialog opens.
        editor.remove(TabletForgotPasswordFragment.PREF_LAST_CODE_SENT_TIMESTAMP);
        editor.commit();
    }
}
