/*
 * Sends a mobile login request through the remote client and reports the outcome to a callback, as
 * a success holding the user or a failure holding an error code. A counter shared by login and
 * cancel tags each call. A result is delivered only if no later login or cancel has happened since
 * the call began, so only the newest call reaches its callback.
 */
package tv.velbedex.gateway;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success2;

@Singleton
public class LoginController {

    /**
     * Inner, not static, so each instance holds a reference to its controller; errorCode tells the
     * caller which kind of failure occurred.
     */
    public class LoginCallException extends IOException {
        public final LoginCallErrorCode errorCode;

        LoginCallException(LoginCallErrorCode errorCode) {
            this.errorCode = errorCode;
        }
    }

    public interface LoginCallback {
        void onLoginCallResult(Result<LoginCallException, RemoteUser> result);
    }

    public enum LoginCallErrorCode {
        Unsuccessful,
        LoginCallInvalidCredentials,
        LoginCallInvalidApplication,
        InvalidResponse,
        HttpError
    }

    private final VelbedexRemoteClient client;

    private int latestCallIndex;

    @Inject
    public LoginController(VelbedexRemoteClient client) {
        this.client = client;
    }

    public void login(String username, String password, final LoginCallback callback) {
        // Incremented on every login and on cancel, so results of outdated calls are ignored.
        latestCallIndex++;
        // Captured for the anonymous callback, which compares it with the counter when the
        // response arrives; any later login or cancel makes them differ.
        final int callIndex = latestCallIndex;

        client.loginMobile(username, password).enqueue(new Callback<RemoteUser>() {
            @Override
            public void onResponse(Call<RemoteUser> call, Response<RemoteUser> response) {
                if (callIndex == latestCallIndex) {
                    if (response.isSuccessful()) {
                        RemoteUser user = response.body();
                        // A successful HTTP response can still carry a failed login, reported
                        // through the body's success flag.
                        if (user.success) {
                            onLoginSuccess(response.body(), callback);
                            return;
                        } else {
                            if (user.error == null) {
                                onLoginError(LoginCallErrorCode.Unsuccessful, callback);
                                return;
                            }
                            // Only codes 201 and 304 get their own error; any other code, like any
                            // non-2xx response, falls through to InvalidResponse below.
                            if ("201".equals(user.error.code)) {
                                onLoginError(LoginCallErrorCode.LoginCallInvalidCredentials, callback);
                                return;
                            } else if ("304".equals(user.error.code)) {
                                onLoginError(LoginCallErrorCode.LoginCallInvalidApplication, callback);
                                return;
                            }
                        }
                    }
                    onLoginError(LoginCallErrorCode.InvalidResponse, callback);
                }
            }

            @Override
            public void onFailure(Call<RemoteUser> call, Throwable t) {
                if (callIndex == latestCallIndex) {
                    // A call that produced no response maps to HttpError; the Throwable itself is
                    // not passed on.
                    onLoginError(LoginCallErrorCode.HttpError, callback);
                }
            }
        });
    }

    private void onLoginError(LoginCallErrorCode errorCode, LoginCallback callback) {
        callback.onLoginCallResult(Failure.of(new LoginController.LoginCallException(errorCode)));
    }

    private void onLoginSuccess(RemoteUser user, LoginCallback callback) {
        callback.onLoginCallResult(Success2.of(user));
    }

    /**
     * Only makes a pending call's result stale so it is dropped; the request itself is not
     * stopped.
     */
    public void cancel() {
        latestCallIndex++;
    }

}
