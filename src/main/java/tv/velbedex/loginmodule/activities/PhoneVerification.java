/*
 * Lets a user enter an email, a verification code and a new password twice, checks them locally,
 * and sends a change-password request through the remote client. The click listener copies the
 * four fields into activityState. On a successful reply, finishWithResult hands the email and new
 * password back to the caller; the other button instead returns a flag asking for a new code. Both
 * outcomes finish with RESULT_OK, so the caller tells them apart by the extras.
 */
package tv.velbedex.loginmodule.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.PhoneVelbedexActivity;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.EditTextErrorWatcher;

/**
 * Screen for verifying a code and changing the password.
 */
public class PhoneVerification extends PhoneVelbedexActivity {

    /**
     * These result extra keys are also used as saved-state keys, next to the literal keys code and
     * passwordAgain.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_NEW_CODE = "newcode";
    /**
     * Taken from the DI component when the activity object is constructed, before onCreate runs.
     */
    private final VelbedexRemoteClient remoteClient = DI.getComponent().remoteClient();
    /**
     * All four start empty so a fresh screen holds no nulls, but onCreate may overwrite them from
     * the saved Bundle, where getString yields null for a missing key.
     */
    static class VerificationActivityState extends InstanceState {
        String userEmailText = "";
        String codeText = "";
        String pwdText = "";
        String pwdAgainText = "";
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PhoneVerification.class);
    }

    VerificationActivityState activityState = new VerificationActivityState();

    /**
     * Validates in a fixed order and stops at the first failing check: empty fields, email format,
     * password strength, then match. Only input that passes all four is sent.
     */
    class ChangePasswordClickListener implements View.OnClickListener {

        /** {@inheritDoc} */
        public void onClick(View v) {
            // copy fields into activity state object.
            activityState.userEmailText = loginNameEdit.getText().toString();
            activityState.codeText = codeEdit.getText().toString();
            activityState.pwdText = pwdEdit.getText().toString();
            activityState.pwdAgainText = pwdAgainEdit.getText().toString();

            // check if any field is empty
            if (hasEmptyFields(loginNameEdit, codeEdit, pwdEdit, pwdAgainEdit)) {
                // hasEmptyFields has already marked every empty field with an error, so nothing
                // more is shown here.
                return;
            }

            // check email address
            if (!Patterns.EMAIL_ADDRESS.matcher(loginNameEdit.getText().toString()).matches()) {
                Utils.displayToast(PhoneVerification.this, R.string.tbl_forgot_password_error_email);
                return;
            }

            // Example: "abc12" fails because it has no uppercase letter; "Abc12" passes.
            if (!isValidPassword(activityState.pwdText)) {
                pwdEdit.setError(getContext().getString(R.string.msg_invalid_password_format));
                pwdEdit.requestFocus();
                return;
            }

            // check if passwords are different.
            if (!activityState.pwdText.equals(activityState.pwdAgainText)) {
                final String differentPwds = getContext().getString(R.string.msg_pwds_dont_match);
                pwdAgainEdit.setError(differentPwds);
                pwdAgainEdit.requestFocus();
                return;
            }

            // On Android, Retrofit runs the call off the main thread and delivers onResponse and
            // onFailure on the main thread, so the callbacks can touch views and finish the
            // activity.
            Utils.displayToast(PhoneVerification.this, R.string.pleasewait);
            remoteClient.changePassword(activityState.userEmailText, activityState.pwdText, activityState.codeText)
                    .enqueue(new Callback<RgwResponse>() {
                @Override
                public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
                    // An HTTP success can still carry a refusal, so the outcome is judged by the
                    // body's success flag; any non-2xx status goes straight to the network-error
                    // toast.
                    if (response.isSuccessful()) {
                        RgwResponse changePasswordResponse = response.body();
                        if (changePasswordResponse.success) {
                            finishWithResult(true);
                            return;
                        }

                        // Error codes map to messages: "201" to the invalid-username text, "303"
                        // to the wrong-code text, and any other code or a missing error object to
                        // the generic network error.
                        int messageId;
                        if (changePasswordResponse.error != null) {
                            String errorCode = changePasswordResponse.error.code;
                            if ("201".equals(errorCode)) {
                                messageId = R.string.tbl_forgot_password_username_is_not_valid;
                            } else if ("303".equals(errorCode)) {
                                messageId = R.string.msg_wrong_verification_code;
                            } else {
                                messageId = R.string.msg_network_error;
                            }
                        } else {
                            messageId = R.string.msg_network_error;
                        }

                        Utils.displayToast(PhoneVerification.this, getString(messageId));
                    } else {
                        Utils.displayToast(PhoneVerification.this, getString(R.string.msg_network_error));
                    }
                }

                @Override
                public void onFailure(Call<RgwResponse> call, Throwable t) {
                    Utils.displayToast(PhoneVerification.this, getString(R.string.msg_network_error));
                }
            });
        }

        /**
         * Each matches() must match the whole string, hence the .* on both sides of each character
         * class.
         */
        private boolean isValidPassword(String password) {
            // At least 5 chars, 1 uppercase, 1 lowercase and 1 digit
            return password.length() >= 5 && password.matches(".*[A-Z].*") && password.matches(".*[a-z].*") &&
                    password.matches(".*[0-9].*");
        }

        /**
         * Checks every field instead of stopping at the first empty one, so all empty fields get
         * the error. Each empty field also requests focus, so focus ends on the last empty one in
         * argument order.
         */
        private boolean hasEmptyFields(EditText...fields) {
            boolean hasEmptyFields = false;
            for (EditText f : fields) {
                if (TextUtils.isEmpty(f.getText())) {
                    f.setError(getContext().getString(R.string.msg_fill_all_fields));
                    f.requestFocus();
                    hasEmptyFields = true;
                }
            }

            return hasEmptyFields;
        }
    }

    /**
     * Leaves without a request; finishWithResult(false) returns only the newcode flag for the
     * caller to act on.
     */
    class SendVerificationClickListener implements View.OnClickListener {

        /** {@inheritDoc} */
        public void onClick(View v) {
            finishWithResult(false);
        }
    }

    private EditText loginNameEdit;
    private EditText codeEdit;
    private EditText pwdEdit;
    private EditText pwdAgainEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved strings replace the state defaults. Only the email is written
        // back into its field, in bindViews.
        if (savedInstanceState != null) {
            activityState.userEmailText = savedInstanceState.getString(EXTRA_EMAIL);
            activityState.codeText = savedInstanceState.getString("code");
            activityState.pwdText = savedInstanceState.getString(EXTRA_PASSWORD);
            activityState.pwdAgainText = savedInstanceState.getString("passwordAgain");
        }

        setContentView(R.layout.verification);
        bindViews();
        ((Button) findViewById(R.id.change_password_button)).setOnClickListener(new ChangePasswordClickListener());
        ((Button) findViewById(R.id.send_verification_button)).setOnClickListener(new SendVerificationClickListener());
    }

    private void bindViews() {
        loginNameEdit = (EditText) findViewById(R.id.ver_LoginNameText);
        codeEdit = (EditText) findViewById(R.id.ver_CodeText);
        pwdEdit = (EditText) findViewById(R.id.ver_PwdText);
        pwdAgainEdit = (EditText) findViewById(R.id.ver_PwdAgainText);
        addErrorWatchers(loginNameEdit, codeEdit, pwdEdit, pwdAgainEdit);

        loginNameEdit.setText(activityState.userEmailText);
    }

    private void addErrorWatchers(EditText...editText) {
        for (EditText e : editText) {
            e.addTextChangedListener(new EditTextErrorWatcher(e));
        }
    }

    /**
     * The success branch reads email and password from activityState, so the click listener must
     * have copied them there first; otherwise only newcode=true is returned. RESULT_OK is set in
     * both cases.
     */
    protected void finishWithResult(boolean success) {
        Bundle data = new Bundle();
        if (success) {
            data.putString(EXTRA_EMAIL, activityState.userEmailText);
            data.putString(EXTRA_PASSWORD, activityState.pwdText);
        } else {
            data.putBoolean(EXTRA_NEW_CODE, true);
        }
        Intent retIntent = new Intent();
        retIntent.putExtras(data);
        setResult(RESULT_OK, retIntent);
        finish();
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_EMAIL, loginNameEdit.getText().toString());
        outState.putString("code", codeEdit.getText().toString());
        outState.putString(EXTRA_PASSWORD, pwdEdit.getText().toString());
        outState.putString("passwordAgain", pwdAgainEdit.getText().toString());
    }

    @Override
    public InstanceState getActivityState() {
        return activityState;
    }

    @Override
    public void setActivityState(InstanceState activityState) {
        // The cast throws ClassCastException for any other InstanceState subclass.
        this.activityState = (VerificationActivityState) activityState;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass runs first so the menu is populated; it must contain an item with id
        // menu_settings, or findItem returns null.
        final boolean ret = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return ret;
    }
}
