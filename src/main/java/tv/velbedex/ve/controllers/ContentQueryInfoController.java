/*
 * Reacts to the query state of one content item. Each new ContentQueryInfo clears errors, prompts
 * for a password, shows a fullscreen error or publishes an ErrorState into the shared error
 * property, and is then cached. A password entry is exchanged for an OAuth token. Success stores
 * the token and the password. A rejection clears the password and prompts again, and a network
 * failure publishes an error. errorNotified acts on the cached state by finishing the activity or
 * posting a reload. start and stop attach and detach the subscriber, and passwordEntered and
 * errorNotified read the cached state, so they rely on at least one state having arrived after
 * start.
 */
package tv.velbedex.ve.controllers;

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
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.contentlist.Reloadable;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.ContentQueryInfo;
import tv.velbedex.ve.objects.data.message.ErrorState;
import tv.velbedex.ve.objects.data.property.ErrorStateProperty;
import tv.velbedex.ve.objects.data.property.PasswordProperty;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.ve.objects.playerfragment.dialog.PasswordDialog;

public class ContentQueryInfoController {
    private static final Logger logger = LoggerFactory.getLogger(ContentQueryInfoController.class);

    /**
     * Sent as the client id with every password token request.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private Property<ContentQueryInfo> contentQueryInfoProperty;
    /**
     * A single subscriber instance is kept, so stop unsubscribes the same object that start
     * subscribed.
     */
    private final ContentQueryInfoSubscriber contentQueryInfoSubscriber = new ContentQueryInfoSubscriber();
    private PasswordProperty passwordProperty;
    private ErrorStateProperty errorStateProperty;

    private final AppCompatActivity activity;
    private final Reloadable contentReloader;

    private final VelbedexApiClient apiClient;
    private final VelbedexOAuthService oAuthService;

    private final Handler handler;
    private final View rootView;

    /**
     * Stays null until the subscriber receives its first state; after that it always holds the
     * latest state.
     */
    @Nullable
    private ContentQueryInfo contentQueryInfo;

    public ContentQueryInfoController(AppCompatActivity activity, ContentDescriptor descriptor, Reloadable contentReloader) {
        this.activity = activity;
        this.contentReloader = contentReloader;

        apiClient = DI.getComponent().getVelbedexApiClient();
        oAuthService = apiClient.getVelbedexOAuthService();

        // A Handler created with no arguments is bound to the constructing thread's looper, so
        // posted retries run on that thread.
        handler = new Handler();
        // The activity's content root, used to find the frames that a fullscreen error toggles.
        rootView = activity.findViewById(android.R.id.content);

        initProperties(descriptor);
    }

    /**
     * The password and query-info properties are keyed by the descriptor, while the error-state
     * property is taken without a key.
     */
    private void initProperties(ContentDescriptor descriptor) {
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        passwordProperty = propertyStore.password(descriptor);
        errorStateProperty = propertyStore.errorState();
        contentQueryInfoProperty = propertyStore.contentQueryInfo(descriptor);
    }

    public void passwordEntered(final String password) {
        // The token request uses the content id from the latest cached state and the fixed grant
        // string shown; the result arrives asynchronously through the callback.
        oAuthService.tokenFromPassword(password, contentQueryInfo.contentDescriptor.contentId, "channel_password", CLIENT_ID)
                .enqueue(new Callback<OAuthResponse>() {
                    @Override
                    public void onResponse(Call<OAuthResponse> call, Response<OAuthResponse> response) {
                        if (response.isSuccessful()) {
                            // The token is set on the API client before the password is published,
                            // so anything reacting to the password finds the client already
                            // carrying the new token.
                            apiClient.setAccessToken(response.body().accessToken);
                            passwordProperty.set(Optional.of(password));
                        } else {
                            // A rejected password is cleared and the dialog is shown again, so the
                            // user stays in the prompt loop until success or cancel.
                            passwordProperty.set(Optional.<String>absent());
                            showPasswordDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<OAuthResponse> call, Throwable t) {
                        // A transport failure publishes the same network error, with the same
                        // false flag, that a TransientError state produces.
                        ErrorState errorState = new ErrorState(R.string.ve_error_network, false);
                        errorStateProperty.set(Optional.of(errorState));
                    }
                });
    }

    public void onPasswordCanceled() {
        activity.finish();
    }

    public void errorNotified() {
        // PermanentError and NoSuchContent finish the activity, and TransientError schedules a
        // reload. Ok and PasswordLock carry no error, so they only log a warning.
        switch (contentQueryInfo.state) {
            case PermanentError:
                activity.finish();
                break;
            case TransientError:
                postRetry();
                break;
            case NoSuchContent:
                activity.finish();
                break;
            case Ok:
            case PasswordLock:
            default:
                logger.warn("This should never be reached! Can not accept error notification if there's no error.");
                break;
        }
    }

    private void showFullscreenError(int errorMessageResId) {
        // Hides the content frame and shows the gray panel before the dialog appears over them.
        rootView.findViewById(R.id.ve_chat_and_content_frame).setVisibility(View.GONE);
        rootView.findViewById(R.id.error_bottom_gray_panel).setVisibility(View.VISIBLE);
        ErrorDialog.showDialog(activity.getSupportFragmentManager(), errorMessageResId);
    }

    public void start() {
        contentQueryInfoProperty.subscribe(contentQueryInfoSubscriber);
    }

    public void stop() {
        contentQueryInfoProperty.unsubscribe(contentQueryInfoSubscriber);
    }

    private void postRetry() {
        // Posting defers the reload to the handler's looper instead of running it inside the
        // caller's stack.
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
        // Dismisses the password dialog when the state returns to Ok.
        PasswordDialog.dismissIfShowing(activity.getSupportFragmentManager());
    }

    class ContentQueryInfoSubscriber implements Subscriber<ContentQueryInfo> {
        @Override
        public void onPropertyChanged(ContentQueryInfo contentQueryInfo) {
            // TransientError and PermanentError differ in message and in the boolean passed to
            // ErrorState (false versus true). A state not listed here does nothing but is still
            // cached below.
            switch (contentQueryInfo.state) {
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
                case TransientError:
                    ErrorState transientState = new ErrorState(R.string.ve_error_network, false);
                    errorStateProperty.set(Optional.of(transientState));
                    break;
                case PermanentError:
                    ErrorState permanentState = new ErrorState(R.string.ve_error_restricted_content_msg, true);
                    errorStateProperty.set(Optional.of(permanentState));
                    break;
            }

            // The state is cached after it is handled, so errorNotified and passwordEntered always
            // see the latest state delivered.
            ContentQueryInfoController.this.contentQueryInfo = contentQueryInfo;
        }
    }
}
