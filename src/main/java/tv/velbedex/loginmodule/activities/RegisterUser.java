/*
 * Runs a sign-up form: it checks the password, the email and, once the server has asked for one, a
 * captcha, then sends the registration from a RegisterTask on a background thread. On success it
 * returns email and password to the caller. Subclasses supply only onNoNetwork. State survives
 * rotation because onRetainCustomNonConfigurationInstance hands the whole old activity to the next
 * one, whose onCreate copies the captcha loader, error texts, captcha flag, captcha code and any
 * running task. A task that finishes after such a hand-over passes its results to the new screen
 * before showing them.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.activities.rooms.CaptchaLoader;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RegistrationResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.EditTextErrorWatcher;

/**
 * Register user screen base class.
 */
public abstract class RegisterUser extends VelbedexActivity {
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    private static final Logger LOG = LoggerFactory.getLogger(RegisterUser.class);
    /**
     * Eight random digits made locally by generateCaptcha; the captcha registration call sends
     * them along with the user's answer.
     */
    protected String captchaCode;

    Button registerButton;
    Button cancelButton;
    View captchaLoadingView;
    ImageView captchaImage;
    EditText captchaEdit;
    View captchaContainer;
    View captchaLabel;

    /**
     * Both outlive a configuration change, because onCreate takes them from the retained old
     * activity.
     */
    CaptchaLoader captchaLoader = null;
    RegisterTask registerTask = null;

    RegisterUserActivityState activityState = new RegisterUserActivityState();
    private final VelbedexRemoteClient remoteClient = DI.getComponent().remoteClient();

    private EditText passwordEdit;
    private EditText verifyPasswordEdit;
    private EditText emailEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);
        bindViews();
        addErrorWatchers(passwordEdit, verifyPasswordEdit, captchaEdit, emailEdit);

        // Non-null only when this instance replaces one destroyed by a configuration change; the
        // object is that old activity itself.
        RegisterUser old = (RegisterUser) getLastCustomNonConfigurationInstance();
        if (old != null) {
            captchaLoader = old.captchaLoader;
            activityState.mError = old.activityState.mError;
            activityState.mErrorText = old.activityState.mErrorText;
            activityState.captchaRequired = old.activityState.captchaRequired;
            captchaCode = old.captchaCode;
            registerTask = old.registerTask;
            if (registerTask != null) {
                // Repoints the running task so onPostExecute delivers to this screen and not to
                // the destroyed one.
                registerTask.screen = this;
            }
        }

        // Must follow the restore above, because setupListeners shows or hides the captcha views
        // based on captchaRequired.
        setupListeners();

        // An existing loader is reused: a finished image is shown at once and the loader is
        // pointed at this activity. With no loader, a fresh code and loader are made.
        if (activityState.captchaRequired) {
            if (captchaLoader != null) {
                if (captchaLoader.getDrawable() != null) {
                    captchaImage.setImageDrawable(captchaLoader.getDrawable());
                    captchaImage.setVisibility(View.VISIBLE);
                    captchaLoadingView.setVisibility(View.GONE);
                }
                captchaLoader.setActivity(this);
            } else {
                captchaEdit.setText("");
                generateCaptcha();
            }
        }
    }

    protected void bindViews() {
        registerButton = (Button) findViewById(R.id.button_reg_register);
        cancelButton = (Button) findViewById(R.id.button_reg_cancel);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        verifyPasswordEdit = (EditText) findViewById(R.id.register_verifypassword);
        emailEdit = (EditText) findViewById(R.id.register_email);
        captchaLoadingView = findViewById(R.id.register_captcha_loading);
        captchaImage = (ImageView) findViewById(R.id.register_captchaimage);
        captchaEdit = (EditText) findViewById(R.id.register_captcha);
        captchaContainer = findViewById(R.id.register_captcha_container);
        captchaLabel = findViewById(R.id.register_captcha_label);
    }

    private void addErrorWatchers(EditText...editText) {
        for (EditText e : editText) {
            e.addTextChangedListener(new EditTextErrorWatcher(e));
        }
    }

    /**
     * Builds the code by appending eight SecureRandom digits from 0 to 9 as text; for example,
     * 0,4,7,1,9,3,8,2 gives "04719382", keeping the leading zero. Each call replaces the previous
     * code and loader, so the code sent on register is the one given to the newest loader.
     * doRegister calls this from the background thread when the server demands a captcha.
     */
    void generateCaptcha() {
        final SecureRandom rand = new SecureRandom();
        captchaCode = "";
        for (int i = 0; i < 8; ++i) {
            captchaCode += rand.nextInt(10);
        }
        captchaLoader = new CaptchaLoader(this, captchaCode, R.id.register_captcha_loading, R.id.register_captchaimage);
        captchaLoader.start();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returning the activity itself lets the next instance read every field of this one,
        // including its loader and task.
        return this;
    }

    protected abstract void onNoNetwork();

    /**
     * Setup on-click listeners for main views.
     */
    void setupListeners() {
        // ORs the no-extract flag into each field's existing IME options, so other flags are kept;
        // the captcha field below gets the flag alone, which replaces its options.
        passwordEdit.setImeOptions(passwordEdit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        verifyPasswordEdit.setImeOptions(verifyPasswordEdit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        emailEdit.setImeOptions(emailEdit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        registerButton.setOnClickListener(new RegisterClickListener());
        // The layout may have no cancel button, hence the null check.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RegisterUser.this.finish();
                }
            });
        }

        captchaImage.setOnClickListener(new CaptchaRefreshClickListener());
        captchaEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // showResult calls this again after an error, so a captcha the server has just demanded
        // becomes visible then.
        int captchaVisibility = activityState.captchaRequired ? View.VISIBLE : View.GONE;
        this.captchaContainer.setVisibility(captchaVisibility);
        captchaLabel.setVisibility(captchaVisibility);
    }

    class CaptchaRefreshClickListener implements View.OnClickListener {
        /** {@inheritDoc} */
        public void onClick(View v) {
            Utils.displayToast(RegisterUser.this, R.string.msg_downloading_captcha);
            captchaLoadingView.setVisibility(View.VISIBLE);
            captchaImage.setVisibility(View.GONE);
            captchaEdit.setText("");
            generateCaptcha();
        }
    }

    /**
     * Ids for the managed dialogs, built in onCreateDialog and refreshed in onPrepareDialog before
     * each showing.
     */
    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_PROGRESS = 2;

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_ERROR:
            AlertDialog ad = (AlertDialog) dialog;
            // Title and detail are joined by a blank line, and trim drops the separator when
            // either is empty; for example, mError "" and mErrorText "No connection" show just "No
            // connection".
            ad.setMessage((activityState.mError + "\n\n" + activityState.mErrorText).trim());
            // A null listener makes OK simply dismiss the dialog.
            ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
            break;

        case DIALOG_PROGRESS:
            ProgressDialog dlg = (ProgressDialog) dialog;
            dlg.setIndeterminate(true);
            dlg.setMessage(getString(R.string.signing_up));
            break;

        default:
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case DIALOG_ERROR:
            dlg = new AlertDialog.Builder(this).create();
            // The new dialog is filled here at creation; the system also calls onPrepareDialog
            // before each showing, so the text stays current.
            onPrepareDialog(id, dlg);
            break;

        case DIALOG_PROGRESS:
            dlg = new ProgressDialog(this);
            onPrepareDialog(id, dlg);
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copying first means activityState holds the current input when the superclass call runs.
        readFieldsIntoState();
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads TextBox values into state object's fields.
     *
     * Use this method to copy UI fields into temporary storage (eg. before instance state saving).
     */
    /*package*/ void readFieldsIntoState() {
        activityState.mPassword = passwordEdit.getText().toString();
        activityState.mCaptchaText = captchaEdit.getText().toString();
        activityState.mEmail = emailEdit.getText().toString();
        activityState.mVerifypassword = verifyPasswordEdit.getText().toString();
    }

    /**
     * The checks collect errors, but focus goes only to the first problem field. An email that
     * fails the pattern, including an empty one, shows a toast and returns before the captcha and
     * network checks. The task starts only if no check failed.
     */
    class RegisterClickListener implements View.OnClickListener {
        /** {@inheritDoc} */
        public void onClick(View v) {
            boolean errorHappened = false;

            readFieldsIntoState();

            // check password format and match
            if (!isValidPassword(activityState.mPassword)) {
                passwordEdit.setError(getString(R.string.msg_invalid_password_format));
                passwordEdit.requestFocus();
                errorHappened = true;
            } else if (activityState.mVerifypassword.compareTo(activityState.mPassword) != 0) {
                verifyPasswordEdit.setError(getString(R.string.msg_pwds_dont_match));
                verifyPasswordEdit.requestFocus();
                errorHappened = true;
            }

            if (activityState.mEmail.isEmpty()) {
                emailEdit.setError(getString(R.string.msg_fill_all_fields));
                if (!errorHappened) {
                    emailEdit.requestFocus();
                    errorHappened = true;
                }
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(activityState.mEmail).matches()) {
                Utils.displayToast(RegisterUser.this, R.string.tbl_forgot_password_error_email);
                return;
            }

            // check captcha
            if (activityState.captchaRequired && activityState.mCaptchaText.isEmpty()) {
                captchaEdit.setError(getString(R.string.captchaRequired));
                if (!errorHappened) {
                    captchaEdit.requestFocus();
                    errorHappened = true;
                }
            }

            // The subclass handles the no-network case, and it blocks the request just as a field
            // error does.
            if (!DI.getComponent().networkChecker().hasNetwork()) {
                onNoNetwork();
                errorHappened = true;
            }

            if (!errorHappened) {
                // A new task is created each time because an AsyncTask can be executed only once;
                // onCreate hands this reference on to a recreated screen.
                registerTask = new RegisterTask();
                registerTask.execute();
            }
        }
    }

    private boolean isValidPassword(String password) {
        // At least 5 chars, 1 uppercase, 1 lowercase and 1 digit
        return password.length() >= 5 && password.matches(".*[A-Z].*") && password.matches(".*[a-z].*") &&
                password.matches(".*[0-9].*");
    }

    /**
     * Runs the registration call on a background thread. It returns null on success or an error
     * code after writing the dialog texts into activityState, and screen is where the result is
     * finally shown.
     */
    final class RegisterTask extends AsyncTask<Void, Void, RegisterUserCallErrorCode> {
        /** Shows the result; a screen re-created during the request takes it over. */
        RegisterUser screen = RegisterUser.this;

        protected final RegisterUserCallErrorCode doRegister(Void... params) {
            Object[] registerArgs = {activityState.mEmail, activityState.mPassword,
                captchaCode, activityState.mCaptchaText,
                Locale.getDefault(), getResources().getConfiguration().locale};

            // Cleared first so a successful call leaves no text from an earlier failure.
            activityState.mError = "";
            activityState.mErrorText = "";

            RegistrationResponse registrationResponse;
            RegisterUserCallErrorCode errorCode;
            try {
                Call<?> call;
                // The four-argument call is used only after the server has asked for a captcha; it
                // sends the local code and the user's answer.
                if (activityState.captchaRequired) {
                    call = remoteClient.registerUser(activityState.mEmail, activityState.mPassword,
                            captchaCode, activityState.mCaptchaText);
                } else {
                    call = remoteClient.registerUser(activityState.mEmail, activityState.mPassword);
                }
                // execute() blocks this background thread. An empty body is turned into an
                // IOException so it takes the same network-error path as a transport failure.
                registrationResponse = (RegistrationResponse) call.execute().body();
                if (registrationResponse == null) {
                    throw new IOException("Empty registration response");
                }
                if (registrationResponse.success) {
                    errorCode = null;
                } else {
                    LOG.error("GW exception");
                    activityState.mError = getString(R.string.tbl_forgot_password_error_title);
                    RegisterUserCallErrorCode code = null;
                    String error;
                    if (registrationResponse.error != null) {
                        error = registrationResponse.error.code;
                    } else {
                        error = null;
                    }
                    // Server codes choose the detail text and the result: E_VALIDATION_FAILED
                    // gives a password hint, E_CAPTCHA_REQUIRED turns the captcha on and makes a
                    // new one, "301" lists field errors, and anything else counts as a network
                    // error.
                    if ("E_VALIDATION_FAILED".equals(error)) {
                        activityState.mErrorText = String.format("%s: %s",
                            getString(R.string.register_password),
                            getString(R.string.tbl_forgot_password_error_password));
                        code = RegisterUserCallErrorCode.RegisterUserCallValidationFailed;
                    } else if ("E_CAPTCHA_REQUIRED".equals(error)) {
                        activityState.captchaRequired = true;
                        // The new captcha is ready for the retry; showResult then clears the
                        // answer field, and setupListeners shows the captcha views.
                        generateCaptcha();
                        activityState.mErrorText = getString(R.string.captchaRequired);
                        code = RegisterUserCallErrorCode.RegisterUserCallCaptchaRequired;
                    } else if ("301".equals(error)) {
                        // Builds one line per field the server flagged. For example, login and
                        // email tokens give "<login label>: <login error>", a newline, then the
                        // email pair; missing errorTokens leave the text empty.
                        StringBuilder hint = new StringBuilder();

                        if (registrationResponse.errorTokens != null) {
                            appendError(hint, registrationResponse.errorTokens.login,
                                    R.string.register_loginname, R.string.tbl_forgot_password_error_login);
                            appendError(hint, registrationResponse.errorTokens.email,
                                    R.string.register_email, R.string.tbl_forgot_password_error_email);
                            appendError(hint, registrationResponse.errorTokens.password,
                                    R.string.register_password, R.string.tbl_forgot_password_error_password);
                            appendError(hint, registrationResponse.errorTokens.captchatext,
                                    R.string.hint_captcha, R.string.tbl_forgot_password_error_captchatext);
                        }

                        activityState.mErrorText = hint.toString();
                        code = RegisterUserCallErrorCode.RegisterUserCallInvalidFields;
                    } else {
                        activityState.mErrorText = getString(R.string.msg_network_error);
                        code = RegisterUserCallErrorCode.InvalidResponse;
                    }
                    errorCode = code;
                }
            } catch (IOException e) {
                LOG.error("GW exception");
                activityState.mError = getString(R.string.tbl_forgot_password_error_title);
                activityState.mErrorText = getString(R.string.msg_network_error);
                errorCode = RegisterUserCallErrorCode.InvalidResponse;
            }

            return errorCode;
        }

        /**
         * Skips null or empty tokens and adds a newline only between entries, so the text has no
         * leading or trailing break.
         */
        private void appendError(StringBuilder hint, String fieldError, int fieldId, int errorId) {
            if (fieldError != null && fieldError.length() != 0) {
                if (hint.length() != 0) {
                    hint.append('\n');
                }
                hint.append(getString(fieldId));
                hint.append(": ");
                hint.append(getString(errorId));
            }
        }

        @Override
        protected final RegisterUserCallErrorCode doInBackground(Void... params) {
            return doRegister(params);
        }

        /** {@inheritDoc} */
        @Override
        protected final void onPreExecute() {
            // Disabled during the request; showResult enables it again on both outcomes.
            registerButton.setEnabled(false);
            showDialog(DIALOG_PROGRESS);
        }

        /** {@inheritDoc} */
        @Override
        protected final void onPostExecute(RegisterUserCallErrorCode error) {
            // RegisterUser.this stays the activity that created the task, so screen differs only
            // after a configuration change.
            if (screen != RegisterUser.this) {
                // The request filled this screen's state and captcha; the new screen shows them.
                screen.activityState = activityState;
                screen.captchaCode = captchaCode;
                screen.captchaLoader = captchaLoader;
                if (captchaLoader != null) {
                    captchaLoader.setActivity(screen);
                }
                // This RegisterTask only carries showResult bound to the new screen and is never
                // executed.
                screen.new RegisterTask().showResult(error);
            } else {
                showResult(error);
            }
        }

        /**
         * On success it shows a toast, returns the email as username plus the password with
         * RESULT_OK, and finishes. On failure the error dialog shows the activityState texts, and
         * for validation or captcha errors the captcha answer is cleared and focused.
         */
        protected final void showResult(RegisterUserCallErrorCode error) {
            removeDialog(DIALOG_PROGRESS);
            if (error == null) {
                Utils.displayToast(RegisterUser.this, getString(R.string.msg_new_user_registered));
                Bundle data = new Bundle();
                data.putString(EXTRA_USERNAME, activityState.mEmail);
                data.putString(EXTRA_PASSWORD, activityState.mPassword);
                Intent retIntent = new Intent();
                retIntent.putExtras(data);
                setResult(RESULT_OK, retIntent);
                finish();
            } else {
                if (error == RegisterUserCallErrorCode.RegisterUserCallValidationFailed
                    || error == RegisterUserCallErrorCode.RegisterUserCallCaptchaRequired) {
                    captchaEdit.setText("");
                    captchaEdit.requestFocus();
                }
                showDialog(DIALOG_ERROR);
                // Reapplies captcha visibility, which doRegister may have switched on.
                setupListeners();
            }
            registerButton.setEnabled(true);
        }
    }

    /**
     * Result codes of RegisterTask; null, not a constant, stands for success.
     */
    enum RegisterUserCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        RegisterUserCallValidationFailed,
        RegisterUserCallCaptchaRequired,
        RegisterUserCallInvalidFields
    }


    @Override
    public InstanceState getActivityState() {
        return activityState;
    }

    @Override
    public void setActivityState(InstanceState activityState) {
        // The cast throws ClassCastException for any other state type.
        this.activityState = (RegisterUserActivityState) activityState;
    }

    /**
     * mError is the dialog title and mErrorText its body. captchaRequired starts false and becomes
     * true only on a server demand or when copied from a retained screen.
     */
    public static class RegisterUserActivityState extends InstanceState {
        String mEmail;
        String mPassword;
        String mVerifypassword;
        String mCaptchaText;
        String mError;
        String mErrorText;
        boolean captchaRequired = false;
    }
}
