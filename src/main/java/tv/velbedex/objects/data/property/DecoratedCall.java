/*
 * Adapts a Retrofit Call so that subclass callback methods see every result alongside the caller.
 * Asynchronous results go first to the subclass and then to the caller's callback. Synchronous
 * results are returned or rethrown as usual, while the subclass sees them later on the main
 * thread. Subclasses must implement onResponse; onFailure does nothing unless overridden.
 */
package tv.velbedex.objects.data.property;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Request;
import okio.Timeout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps a {@link Call} and reports its results to this class's own {@link Callback} methods as well.
 * Results of a synchronous execution are posted to the main thread.
 */

public abstract class DecoratedCall<T> implements Call<T>, Callback<T> {

    private final Call<T> originalCall;
    private final Handler handler;
    public DecoratedCall(Call<T> originalCall) {
        this.originalCall = originalCall;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public Response<T> execute() throws IOException {
        try {
            final Response<T> response = originalCall.execute();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResponse(DecoratedCall.this.originalCall, response);
                }
            });
            return response;
        } catch (final Throwable t) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(DecoratedCall.this.originalCall, t);
                }
            });
            throw t;
        }
    }

    @Override
    public void enqueue(final Callback<T> callback) {
        originalCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Subclass hooks run before the caller's callback, so the caller can rely on any
                // state they update.
                DecoratedCall.this.onResponse(call, response);
                callback.onResponse(call,response);
            }
            @Override
            public void onFailure(Call<T> call, Throwable t) {
                DecoratedCall.this.onFailure(call, t);
                callback.onFailure(call, t);
            }
        });
    }

    @Override
    public boolean isExecuted() {
        return originalCall.isExecuted();
    }

    @Override
    public void cancel() {
        originalCall.cancel();
    }

    @Override
    public boolean isCanceled() {
        return originalCall.isCanceled();
    }

    @Override
    public Call<T> clone() {
        // The clone wraps a clone of the underlying call and forwards its hooks to this instance,
        // so results of a repeated call reach the same subclass methods.
        return new DecoratedCall<T>(originalCall.clone()) {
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
        return originalCall.request();
    }

    @Override
    public Timeout timeout() {
        return originalCall.timeout();
    }

    /**
     * No-op by default; subclasses override it to react to failures.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t){

    }
}
