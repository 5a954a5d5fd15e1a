/*
 * Turns each change of a per-user ContentQueryInfo property into UI. Ok clears the error state and
 * dismisses the password dialog, PasswordLock shows a password dialog, and NoSuchContent shows a
 * fullscreen error. Transient and permanent errors are published through the error-state property.
 * The password, error-state and info properties all come from the PropertyStore under the key
 * given to the constructor, and start() and stop() subscribe and unsubscribe the single
 * subscriber. The dialogs call back into passwordEntered, onPasswordCanceled and errorNotified,
 * which act on the last info the subscriber stored: a password is exchanged for an OAuth token,
 * and errors either finish the activity or post a reload.
 */
package tv.velbedex.controllers;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.property.Property;
import quince.property.Subscriber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.api.VelbedexOAuthService;
import tv.velbedex.api.data.oauth.OAuthResponse;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.objects.data.message.ContentQueryInfo;
import tv.velbedex.objects.data.message.ErrorState;
import tv.velbedex.objects.data.property.ErrorStateProperty;
import tv.velbedex.objects.data.property.PasswordProperty;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.objects.playerfragment.dialog.PasswordDialog;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * To manage the non-ok state of the {@link ContentQueryInfo}.
 */
public class ContentQueryInfoController {

    private static final Logger logger = LoggerFactory.getLogger(ContentQueryInfoController.class);

    /**
     * Client id sent with every password-to-token request in passwordEntered.
     */
    private static final String CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";

    /**
     * One subscriber instance is kept so that stop() unsubscribes exactly the object start()
     * subscribed.
     */
    private final ContentQueryInfoSubscriber contentQueryInfoSubscriber = new ContentQueryInfoSubscriber();
    private final AppCompatActivity activity;
    private final View rootView;
    private final VelbedexApiClient apiClient;
    private final VelbedexOAuthService oAuthService;
    private final Handler handler;
    /**
     * Last info delivered to the subscriber; it stays null until the first property change, and
     * passwordEntered and errorNotified dereference it.
     */
    @Nullable
    private ContentQueryInfo contentQueryInfo;

        private final Reloadable contentReloader;

        private Property<ContentQueryInfo> contentQueryInfoProperty;
    private PasswordProperty passwordProperty;
    private ErrorStateProperty errorStateProperty;

    /**
     * The same user id, name or slug keys all three properties; rootView is captured here and
     * searched later by showFullscreenError.
     */
    public ContentQueryInfoController(AppCompatActivity activity, String userIdOrNameOrSlug, Reloadable contentReloader) {
        this.activity = activity;
        this.contentReloader = contentReloader;
        this.apiClient = DI.getComponent().getVelbedexApiClient();
        oAuthService = apiClient.getVelbedexOAuthService();
        // Handler bound to the constructing thread's Looper; postRetry uses it to run the reload
        // on a later pass of that loop.
        handler = new Handler();
        rootView = activity.findViewById(android.R.id.content);
        initProperties(userIdOrNameOrSlug);
    }

    private void initProperties(String userIdOrNameOrSlug) {
        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        passwordProperty = propertyStore.password(userIdOrNameOrSlug);
        errorStateProperty = propertyStore.errorState(userIdOrNameOrSlug);
        contentQueryInfoProperty = propertyStore.contentQueryInfo(userIdOrNameOrSlug);
    }


    public void passwordEntered(final String enteredPassword) {
        // Requests a token for the content id of the last received info with grant type
        // "channel_password", so a PasswordLock info must have arrived before this is called.
        oAuthService.tokenFromPassword(enteredPassword, contentQueryInfo.contentDescriptor.contentId, "channel_password", CLIENT_ID).enqueue(new Callback<OAuthResponse>() {
            @Override
            public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response) {
                if (response.isSuccessful()) {
                    // The access token is stored on the API client before the password property
                    // changes.
                    apiClient.setAccessToken(response.body().accessToken);
                    passwordProperty.set(Optional.of(enteredPassword));
                } else {
                    // A rejected password clears the stored one and reopens the dialog so the user
                    // can try again.
                    passwordProperty.set(Optional.<String>absent());
                    showPasswordDialog();
                }
            }

            @Override
            public void onFailure(Call<OAuthResponse> call, Throwable t) {
                // A network failure is reported with the same arguments the subscriber uses for
                // TransientError.
                ErrorState errorState = new ErrorState(R.string.ve_error_network, false);
                errorStateProperty.set(Optional.of(errorState));
            }
        });
    }

    /**
     * Cancelling the password prompt closes the whole activity.
     */
    public void onPasswordCanceled() {
        activity.finish();
    }


    public void errorNotified() {
        // Chosen by the last received state: NoSuchContent and PermanentError finish the activity,
        // TransientError schedules a reload, and Ok or PasswordLock only log a warning.
        switch (contentQueryInfo.state) {
            case NoSuchContent:
                activity.finish();
                break;
            case TransientError:
                postRetry();
                break;
            case PermanentError:
                activity.finish();
                break;
            default:
                logger.warn("This should never be reached! Can not accept error notification if there's no error.");
                break;
        }
    }

    /**
     * It will put a fullscreen error dialog above the whole video stuff.
     */
    private void showFullscreenError(int messageResId) {
        // The content frame is removed from layout and the gray panel shown beneath the dialog.
        rootView.findViewById(R.id.ve_chat_and_content_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.error_bottom_gray_panel).setVisibility(View.VISIBLE);
        ErrorDialog.showDialog(activity.getSupportFragmentManager(), messageResId);
    }

    public void start() {
        contentQueryInfoProperty.subscribe(contentQueryInfoSubscriber);
    }

    public void stop() {
        contentQueryInfoProperty.unsubscribe(contentQueryInfoSubscriber);
    }

    private void postRetry() {
        // Posting defers reload() until after errorNotified has returned, instead of reloading
        // inside the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                contentReloader.reload();
            }
        });
    }

    private void showPasswordDialog() {
        PasswordDialog.showDialog(activity.getSupportFragmentManager());
    }

    private void hidePreviousErrorDialogs() {
        // Only the password dialog is dismissed here; the fullscreen ErrorDialog is not touched.
        PasswordDialog.dismissIfShowing(activity.getSupportFragmentManager());
    }

    class ContentQueryInfoSubscriber implements Subscriber<ContentQueryInfo> {

        private ContentQueryInfoSubscriber() {
        }

        @Override
        public void onPropertyChanged(ContentQueryInfo queryInfo) {
            // A state without a case here changes no UI, but the info is still stored below.
            switch (queryInfo.state) {
                case Ok:
                    errorStateProperty.set(Optional.<ErrorState>absent());
                    hidePreviousErrorDialogs();
                    break;
                case PasswordLock:
                    showPasswordDialog();
                    break;
                case NoSuchContent:
                    showFullscreenError(R.string.ve_error_no_such_content_msg);
                    break;
                case TransientError: {
                    ErrorState errorState = new ErrorState(R.string.ve_error_network, false);
                    errorStateProperty.set(Optional.of(errorState));
                }
                break;
                case PermanentError: {
                    ErrorState errorState = new ErrorState(R.string.ve_error_restricted_content_msg, true);
                    errorStateProperty.set(Optional.of(errorState));
                }
                break;
            }
            // Stored after the switch, so errorNotified and passwordEntered always act on the most
            // recent state.
            contentQueryInfo = queryInfo;
        }
    }
}
