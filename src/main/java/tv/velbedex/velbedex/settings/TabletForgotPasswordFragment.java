/*
 * Dialog that requests a password reset code: the user enters a username and the text from a
 * captcha image, and the request is sent asynchronously. The start methods choose between this
 * dialog and TabletForgotPasswordChangeFragment using a timestamp saved in default shared
 * preferences after a successful request. A random captcha id kept in State determines the captcha
 * image URL; the image arrives through ImageRequester, is reloaded when the network returns while
 * no image is shown, and is regenerated after each failed request or a tap on it. On success this
 * dialog is replaced by the change dialog.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import org.slf4j.LoggerFactory;
import org.slf4j.Logger;

import quince.Strings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.activity.FragmentHolderHack;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexBaseDialogFragment;
import tv.velbedex.android.Utils;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.utils.NetworkStateReceiver;
import tv.velbedex.utils.image.ImageRequester;

public class TabletForgotPasswordFragment extends VelbedexBaseDialogFragment {
	
	private static final Logger logger = LoggerFactory.getLogger(TabletForgotPasswordFragment.class);

    /**
     * Holds the time in milliseconds of the last successful code request; written here and removed
     * by TabletForgotPasswordChangeFragment after a password change.
     */
    public static final String PREF_LAST_CODE_SENT_TIMESTAMP = "ACCOUNT_FORGOT_PASSWORD_LAST_CODE_SENT_TIMESTAMP";

    @Override
    public void onDestroyView() {
        // Detach the dialog's dismiss listener before the view is destroyed
        if (getShowsDialog() && getDialog() != null) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }
    
    /**
     * Within a day of the last successful request the user goes straight to entering the code and
     * new password instead of requesting another code.
     */
    public static void start(FragmentActivity activity, String username) {

        if(canForgotPasswordCodeBeResent(activity)) {
            show(activity, username);
        }
        else {
            TabletForgotPasswordChangeFragment.show(activity);
        }
    }
    
    /**
     * For hosts without a support fragment manager the holder activity shows the same dialog.
     */
    public static void start(Activity activity, String username) {
        if (activity instanceof FragmentActivity) {
            start((FragmentActivity) activity, username);
        } else {
            // The same day-based choice is passed to FragmentHolderHack as the fragment to host,
            // and the username travels as an extra under the same key used for the fragment
            // argument.
            Intent intent = FragmentHolderHack.createIntent(activity, canForgotPasswordCodeBeResent(activity)
                    ? FragmentHolderHack.CallerFragmentName.TabletForgotPasswordFragment
                    : FragmentHolderHack.CallerFragmentName.TabletForgotPasswordChangeFragment);
            intent.putExtra("username", username);
            activity.startActivity(intent);
        }
    }

    private static boolean canForgotPasswordCodeBeResent(Activity activity) {

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    	// A missing key reads as 0, meaning no code has been sent yet.
    	long lastCodeSent = prefs.getLong(PREF_LAST_CODE_SENT_TIMESTAMP, 0L);
    	// 86400000 ms is 24 hours; a code sent at time T allows a new one only once now exceeds T
    	// + 86400000, so exactly 24 hours later is still too early.
    	long now = System.currentTimeMillis();
    	// A new code can be requested once a day
    	return lastCodeSent == 0 || now > lastCodeSent + 86400000L;
    }

    /**
     * The username goes into the arguments; onCreateDialog falls back to the session username when
     * it is null or empty.
     */
    public static void show(FragmentActivity activity, String username) {

        TabletForgotPasswordFragment dialogFragment = new TabletForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        dialogFragment.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        dialogFragment.show(fm, TabletForgotPasswordFragment.class.getSimpleName());
    }

    private final VelbedexRemoteClient client = DI.getComponent().remoteClient();
    /**
     * Registered in onResume and removed in onPause, so reloads happen only while the fragment is
     * resumed, and only if the current captcha has not yet been displayed.
     */
    private final NetworkStateReceiver.Listener networkListener = new NetworkStateReceiver.Listener() {

        @Override
        public void onNetworkStateChanged(boolean isConnected, NetworkInfo networkInfo) {
            if (isConnected && !captchaImageLoaded) {
                loadCaptcha();
            }
        }
    };
    /**
     * Set to true only when a bitmap matching the current captcha URL is shown; cleared at the
     * start of each loadCaptcha.
     */
    boolean captchaImageLoaded;

    // UI elements
    TextView labStatus;
    TextView labError;
    EditText edtUsername;
    ImageView imgCaptcha;
    ProgressBar imgCaptchaProgress;
    EditText edtCode;

    /**
     * captcha is the random id for this dialog; saving it keeps the same image across recreation
     * so a code typed against it still applies.
     */
    static class State extends InstanceState {
        public String errorMessage;
        public String username;
        public String captcha;
        public String code;
    }
    State state;



    View.OnClickListener captchaReloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            resetCaptcha();
        }
    };

    /**
     * Posts to imgCaptcha so the views change on the UI thread, and drops bitmaps whose URL no
     * longer matches the current captcha id, so a late result for a replaced captcha is not shown.
     */
    private final ImageRequester imageLoader = new ImageRequester(this) {

		@Override
		public void onImageLoaded(final String url, final Bitmap bitmap) {
            imgCaptcha.post(new Runnable() {
                @Override
                public void run() {
                    if (url.equals(captchaUrl(state.captcha))) {
                        captchaImageLoaded = true;
                        imgCaptcha.setImageBitmap(bitmap);
                        imgCaptchaProgress.setVisibility(View.INVISIBLE);
                        imgCaptcha.setVisibility(View.VISIBLE);
                    }
                }
            });

		}
	};
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Inflated without a parent because AlertDialog attaches it through setView.
		View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgot_password, null, false);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.tbl_forgot_password_title)
				.setView(layout)
				.setPositiveButton(R.string.tbl_forgot_password_send, null)
				.setNegativeButton(R.string.tbl_forgot_password_cancel, null)
				.create();
				
		// UI elements
		labStatus = (TextView) layout.findViewById(R.id.labStatus);
		labError = (TextView) layout.findViewById(R.id.labError);
		edtUsername = (EditText) layout.findViewById(R.id.edtUsername);
		imgCaptcha = (ImageView) layout.findViewById(R.id.imgCaptcha);
        imgCaptchaProgress = (ProgressBar) layout.findViewById(R.id.imgCaptchaProgress);
		edtCode = (EditText) layout.findViewById(R.id.edtCode);

		if(savedInstanceState != null) {
            // On recreation the saved captcha id is kept, so the same image is requested again.
            state = (State) InstanceState.restore(savedInstanceState);
			labError.setText(state.errorMessage);
			edtUsername.setText(state.username);
			edtCode.setText(state.code);
		} else {
			state = new State();
            // A fresh dialog gets a new eight-digit id.
            state.captcha = generateCaptchaId();

            // Filling in the username e-mail address if given
            String usernameArgument = getArguments().getString("username");
            if(Strings.isNullOrEmpty(usernameArgument)) {
                // Falls back to the logged-in session's username when no argument was given.
                edtUsername.setText(getSession().getUsername());
            }
            else {
                edtUsername.setText(usernameArgument);
            }

			edtCode.setText("");
		}

		// Runs for both fresh and restored dialogs; the progress bar stays until a bitmap for the
		// current captcha URL reaches onImageLoaded.
		loadCaptcha();
		
		return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
		// Buttons exist only after super.onStart has shown the dialog; replacing the positive
		// button's listener keeps the dialog open on validation or server errors.
		Button btnSendPasswordReset = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Tapping the image or its spinner generates a new captcha.
        imgCaptcha.setOnClickListener(captchaReloadListener);
        imgCaptchaProgress.setOnClickListener(captchaReloadListener);
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		btnSendPasswordReset.setOnClickListener(sendPasswordChangeRequestListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause so the static receiver does not keep calling a paused
        // fragment.
        NetworkStateReceiver.addListener(networkListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkStateReceiver.removeListener(networkListener);
    }

    void loadCaptcha() {
        imgCaptcha.setVisibility(View.INVISIBLE);
        imgCaptchaProgress.setVisibility(View.VISIBLE);
        captchaImageLoaded = false;

        // A cached bitmap goes through the same onImageLoaded path, so it passes the URL check and
        // is posted to the view.
        String url = captchaUrl(state.captcha);
        Bitmap cached = imageLoader.getImage(url);
        if (cached != null) {
            imageLoader.onImageLoaded(url, cached);
        }
    }

    static String captchaUrl(String captcha) {
        // The captcha id replaces %s and the request asks for a 200 by 50 image.
        return String.format(BuildConfig.server("https://www.video-service.example") + "/verification.php?id=%s&width=200&height=50", captcha);
    }

    @Override
    public InstanceState getState() {

        updateStateValues();

        return state;
    }

    @Override
    public void setState(InstanceState state) {
        this.state = (State) state;
    }

    /**
     * Builds eight independent random decimal digits, for example 04718263; leading zeros are kept
     * because the result is a string.
     */
    static String generateCaptchaId() {

        Random random = new Random();
        StringBuilder captcha = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            captcha.append(random.nextInt(10));
        }
        return captcha.toString();
    }

    /**
     * Updating the state variables
     */
    protected void updateStateValues() {

    	// captcha is not copied here because it lives only in state, not in any field.
    	state.errorMessage = labError.getText().toString();
    	state.username = edtUsername.getText().toString();
    	state.code = edtCode.getText().toString();
    }
    
    /**
     * Display the passed error message
     */
    void displayError(String errorMessage) {
    	labStatus.setVisibility(View.INVISIBLE);
    	labError.setText(errorMessage);
    	labError.setVisibility(View.VISIBLE);
    	state.errorMessage = labError.getText().toString();
    }
    
    /**
     * Clear error field and set status text 
     */
    void clearError() {
    	state.errorMessage = "";
    	labError.setVisibility(View.INVISIBLE);
    	labStatus.setVisibility(View.VISIBLE);
    	labStatus.setText(R.string.tbl_forgot_password_enter_your_username_security_code);
    }

    
    /**
     * Checks username then code, reporting problems as toasts without touching the error label;
     * the values copied into state by updateStateValues are what gets sent.
     */
    View.OnClickListener sendPasswordChangeRequestListener = new View.OnClickListener() {
        
		@Override
		public void onClick(View v) {
			
			updateStateValues();
			
			if(Strings.isNullOrEmpty(edtUsername.getText().toString())) {
				Utils.displayToast(getActivity(), R.string.tbl_forgot_password_username_is_not_valid);
			}
			else if(Strings.isNullOrEmpty(edtCode.getText().toString())) {
				Utils.displayToast(getActivity(), R.string.tbl_forgot_password_change_captcha_code_is_not_valid);
			}
			else { 
				// Start the password reset request sending
                Call<RgwResponse> call = state.captcha != null
                        ? client.resetPassword(state.username, state.captcha, state.code) : client.resetPassword(state.username);
                // The error label is hidden and the sending status shown before the request is
                // queued.
                clearError();
                labStatus.setText(R.string.tbl_forgot_password_status_sending);
                // Retrofit delivers these callbacks on the Android main thread; isAdded guards
                // against updating a fragment removed while the request was in flight.
                call.enqueue(new Callback<RgwResponse>() {
                    @Override
                    public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            RgwResponse body = response.body();

                            if (body.success) {
                                // Saving the timestamp first makes start route to the change
                                // dialog for the next 24 hours.
                                saveLastForgotPasswordCodeSentTimestamp();
                                dismiss();
                                TabletForgotPasswordChangeFragment.show(getActivity());
                            } else {
                                // Code 201 maps to the invalid-username message, 301 to the
                                // invalid-captcha message, and anything else to the generic
                                // connection message.
                                if (body.error != null && "201".equals(body.error.code)) {
                                    showError(R.string.tbl_forgot_password_username_is_not_valid);
                                } else if (body.error != null && "301".equals(body.error.code)) {
                                    showError(R.string.tbl_forgot_password_change_captcha_code_is_not_valid);
                                } else {
                                    showError(R.string.tbl_forgot_password_could_not_connect_to_velbedex);
                                }
                            }
                        } else {
                            showError(R.string.tbl_forgot_password_could_not_connect_to_velbedex);
                        }
                    }

                    @Override
                    public void onFailure(Call<RgwResponse> call, Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        showError(R.string.tbl_forgot_password_could_not_connect_to_velbedex);
                    }

                    private void showError(int errorMessage) {
                        // Each error also generates a new captcha and clears the typed code, so
                        // the next attempt must use the new image.
                        resetCaptcha();
                        String error = getString(errorMessage);
                        displayError(error);
                    }
                });
			}
			
		}
    	
    };
    
    /**
     * The new id is stored before loadCaptcha so the URL check in onImageLoaded accepts only the
     * new image.
     */
    void resetCaptcha() {
        state.captcha = generateCaptchaId();
		loadCaptcha();
		edtCode.setText("");
    }
    
    void saveLastForgotPasswordCodeSentTimestamp() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putLong(PREF_LAST_CODE_SENT_TIMESTAMP, System.currentTimeMillis());
    	// apply writes to disk asynchronously, while in-memory preferences see the new value at
    	// once.
    	editor.apply();
    }
}
