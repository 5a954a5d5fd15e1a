/*
 * Wraps a Retrofit call so that a subclass sees every outcome through its own onResponse and
 * onFailure, as well as the caller. For execute, the result reaches the subclass through a post to
 * a main-looper handler, while the response or exception still goes back to the caller. For
 * enqueue, the subclass hooks run first and the caller's callback second, on the thread the
 * wrapped call delivers on. The other Call methods delegate to the wrapped call.
 */
package tv.velbedex.ve.objects.data.property;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Call implementation which trampolines Call API methods back on the main thread.
 */
public abstract class DecoratedCall<T> implements Call<T>, Callback<T> {

    private final Handler handler;
    private final Call<T> originalCall;

    public DecoratedCall(Call<T> originalCall) {
        this.originalCall = originalCall;

        // Bound to the main looper, so posted hooks run on the main thread whichever thread calls
        // execute.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Response<T> execute() throws IOException {
        try {
            final Response<T> response = this.originalCall.execute();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DecoratedCall.this.onResponse(DecoratedCall.this.originalCall, response);
                }
            });

            return response;

        } catch (final Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DecoratedCall.this.onFailure(DecoratedCall.this.originalCall, t);
                }
            });

            // The exception is rethrown after the failure hook is queued, so the caller still sees
            // it.
            throw t;
        }
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        this.originalCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                DecoratedCall.this.onResponse(call, response);
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                DecoratedCall.this.onFailure(call, t);
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * Empty by default, so subclasses override it only when failures matter; onResponse has no
     * body here and each subclass must supply it.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }

    @Override
    public boolean isExecuted() {
        return this.originalCall.isExecuted();
    }

    @Override
    public void cancel() {
        this.originalCall.cancel();
    }

    @Override
    public boolean isCanceled() {
        return this.originalCall.isCanceled();
    }

    @Override
    public Call<T> clone() {
        // The clone wraps a cloned inner call and forwards its hooks to this instance, so both
        // share the same handling.
        return new DecoratedCall<T>(this.originalCall.clone()) {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                DecoratedCall.this.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                DecoratedCall.this.onFailure(call, t);
            }
        };
    }

    @Override
    public Request request() {
        return this.originalCall.request();
    }

}
