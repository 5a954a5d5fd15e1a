/*
 * Screen that asks for a user name and a captcha answer and sends a password reset request.
 * loadCaptcha makes a captcha id of eight random digits and starts a CaptchaLoader to fetch the
 * matching image, and the id is sent with the answer. The activity is retained across
 * configuration changes, and onCreate reuses the old loader and id or loads a fresh captcha. On
 * success the screen finishes with RESULT_OK and the user name under EXTRA_USERNAME; every failure
 * shows a toast and loads a new captcha.
 */
package tv.velbedex.loginmodule.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.activities.rooms.CaptchaLoader;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.PhoneVelbedexActivity;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.BroadcasterUtils;
import tv.velbedex.utils.NetworkStateReceiver;

public class PhoneForgotPassword extends PhoneVelbedexActivity implements
        NetworkStateReceiver.Listener {

    /**
     * Used both for the incoming user name in createIntent and for the name returned by
     * finishWithUsername.
     */
    public final static String EXTRA_USERNAME = "tv.velbedex.velbedex.username";
    private static final Logger LOG = LoggerFactory
            .getLogger(PhoneForgotPassword.class);

    protected String username;
    protected String captcha;
    protected String captchaId;

    ImageView captchaImage;

    View captchaLoading;

    /**
     * While this is true, onResume reloads the captcha; loadCaptcha sets it back to false.
     */
    boolean captchaPending;

    private final VelbedexRemoteClient remoteClient;

    public static Intent createIntent(Context context, String username) {
        Intent intent = new Intent(context, PhoneForgotPassword.class);
        intent.putExtra(EXTRA_USERNAME, username);
        return intent;
    }

    {
        remoteClient = DI.getComponent().remoteClient();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("pwd - beginning of oncreate");

        username = getIntent().getStringExtra(EXTRA_USERNAME);

        LOG.info("pwd - before prepareForm");

        setContentView(R.layout.forgotpassword);

        captchaImage = (ImageView) findViewById(R.id.captcha_image);
        captchaLoading = findViewById(R.id.forgot_captcha_loading);

        Button submit = (Button) findViewById(R.id.forgot_password_button);
        submit.setOnClickListener(new SubmitListener());

        setupForm();

        // A first start loads a captcha directly. On a retained instance there are three cases:
        // with no old loader a new captcha is loaded; if the old loader already has a drawable, it
        // is shown at once with the old id; otherwise the running loader is pointed at this
        // activity and the old id is kept.
        if (getLastCustomNonConfigurationInstance() == null) {
            loadCaptcha();
        } else {
            PhoneForgotPassword last = (PhoneForgotPassword) getLastCustomNonConfigurationInstance();

            captchaTask = last.captchaTask;
            if (captchaTask == null) {
                loadCaptcha();
            } else if (captchaTask.getDrawable() != null) {
                captchaImage.setImageDrawable(captchaTask.getDrawable());
                captchaImage.setVisibility(View.VISIBLE);
                captchaLoading.setVisibility(View.GONE);
                captchaId = last.captchaId;
            } else {
                captchaTask.setActivity(this);
                captchaId = last.captchaId;
            }
        }
    }

    protected void onResume() {
        super.onResume();

        // Listens for network changes only while resumed, matching the removeListener call in
        // onPause.
        NetworkStateReceiver.addListener(this);
        if (captchaPending)
            loadCaptcha();
    }

    protected void onPause() {
        NetworkStateReceiver.removeListener(this);
        super.onPause();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return this;
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }

    /**
     * Returns the name read at the last submit, which may differ from the one passed in through
     * createIntent.
     */
    protected void finishWithUsername() {
        Bundle b = new Bundle();
        b.putString(EXTRA_USERNAME, username);

        Intent mIntent = new Intent();
        mIntent.putExtras(b);

        setResult(RESULT_OK, mIntent);
        finish();
    }

    private void setupForm() {
        captchaImage.setOnClickListener(new CaptchaRefreshListener());

        EditText textField = (EditText) findViewById(R.id.user_id);
        textField.setText(username);
    }

    /**
     * Only NO_NETWORK_DIALOG is built here, with an action that does nothing; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case BroadcasterUtils.NO_NETWORK_DIALOG:
                return BroadcasterUtils.noNetworkAlert(this, new Runnable() {
                    @Override
                    public void run() {
                    }

                });
            default:
                return super.onCreateDialog(id);
        }
    }

    CaptchaLoader captchaTask = null;

    /**
     * Builds the id from eight decimal digits appended as text, so leading zeros stay: digits
     * 0,4,7,1,9,3,2,5 give "04719325". It then starts a new CaptchaLoader for that id and replaces
     * captchaTask, so each new image comes with a new id.
     */
    void loadCaptcha() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < 8; ++i)
            sb.append(r.nextInt(10));

        captchaId = sb.toString();

        captchaTask = new CaptchaLoader(this, captchaId,
                R.id.forgot_captcha_loading, R.id.captcha_image);
        captchaTask.start();

        captchaPending = false;
    }

    @Override
    public InstanceState getActivityState() {
        return activityState;
    }

    @Override
    public void setActivityState(InstanceState state) {
        activityState = (ForgotPasswordActivityState) state;
    }

    public static class ForgotPasswordActivityState extends InstanceState {

    }

    private ForgotPasswordActivityState activityState = new ForgotPasswordActivityState();

    /**
     * Checks the name first and the captcha answer second, and stops at the first blank one
     * (whitespace only counts as blank) with a toast and that field focused and selected.
     */
    class SubmitListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            EditText usernameView = (EditText) findViewById(R.id.user_id);
            username = usernameView.getText().toString();

            if (username.trim().length() == 0) {
                Utils.displayToast(PhoneForgotPassword.this,
                        R.string.forgotpw_fill_login);
                usernameView.requestFocus();
                usernameView.selectAll();
                return;
            }

            EditText captchaView = (EditText) findViewById(R.id.captcha);
            captcha = captchaView.getText().toString();

            if (captcha.trim().length() == 0) {
                Utils.displayToast(PhoneForgotPassword.this,
                        R.string.forgotpw_fill_verification);
                captchaView.requestFocus();
                captchaView.selectAll();
                return;
            }

            if (BroadcasterUtils.hasNetworkWithDialog(PhoneForgotPassword.this)) {
                Call<RgwResponse> request;
                // The captcha id and answer are sent only when an id exists; otherwise the
                // name-only reset call is used.
                if (captchaId != null) {
                    request = remoteClient.resetPassword(username, captchaId, captcha);
                } else {
                    request = remoteClient.resetPassword(username);
                }

                // enqueue runs the request asynchronously and reports through onResponse or
                // onFailure.
                request.enqueue(new Callback<RgwResponse>() {

                    @Override
                    public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
                        if (response.isSuccessful()) {
                            RgwResponse gson = response.body();

                            // A body with success set finishes the screen. Error code "201" gives
                            // the invalid-username message, "301" gives the invalid-captcha
                            // message, and anything else, including a missing error, gives the
                            // network error message.
                            if (gson.success) {
                                Utils.displayToast(PhoneForgotPassword.this, R.string.forgotpw_check_mail);
                                finishWithUsername();
                            } else if (gson.error != null && "201".equals(gson.error.code)) {
                                showError(R.string.tbl_forgot_password_username_is_not_valid);
                            } else if (gson.error != null && "301".equals(gson.error.code)) {
                                showError(R.string.tbl_forgot_password_change_captcha_code_is_not_valid);
                            } else {
                                showError(R.string.msg_network_error);
                            }
                        } else {
                            showError(R.string.msg_network_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<RgwResponse> call, Throwable t) {
                        showError(R.string.msg_network_error);
                    }

                    // Every failure also calls loadCaptcha, so the next submit uses a new id and
                    // image.
                    private void showError(int messageId) {
                        String message = getString(messageId);
                        Utils.displayToast(PhoneForgotPassword.this, message);
                        loadCaptcha();
                    }
                });
            }
        }
    }

    /**
     * Shows the loading view and hides the image before loading, so the old captcha is not visible
     * while the new one is fetched.
     */
    class CaptchaRefreshListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Utils.displayToast(PhoneForgotPassword.this,
                    R.string.forgotpw_downloading_captcha);

            captchaLoading.setVisibility(View.VISIBLE);
            captchaImage.setVisibility(View.GONE);

            loadCaptcha();
        }

    }

    /**
     * On reconnect the captcha is reloaded only while the loading view is visible; an image
     * already shown is left as it is.
     */
    @Override
    public void onNetworkStateChanged(boolean hasConnection, NetworkInfo info) {
        if (hasConnection && captchaLoading.getVisibility() == View.VISIBLE)
            loadCaptcha();
    }

    /**
     * Hides the settings menu item, as the create-show screen also does.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean con = super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_settings).setVisible(false);
        return con;
    }

}
