/*
 * Runs one Retrofit call at a time for a client that creates each next call and receives its
 * result. A null call from the client marks the source depleted until reset. A reset while a call
 * is in flight marks that call invalidated, so its result is dropped when it ends and a request
 * made in the meantime is sent then. The loading flag is reported to the client only when it
 * changes.
 */
package tv.velbedex.list.internal.loader.impl;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitLoader<T> implements Callback<T>
{
    private final Client<T> client;
    private boolean invalidated;
    private boolean callPending;
    private boolean depleted;
    private boolean loadingState;
    private boolean requestAfterReset;

    public RetrofitLoader(final Client<T> client)
    {
        this.client = Preconditions.checkNotNull(client);
    }

    public void request()
    {
        // After a reset with a call still in flight, the request is remembered and sent once that
        // stale call ends, as when reload calls reset and then request at once.
        if (callPending && invalidated) requestAfterReset = true;
        if (callPending || depleted) return;

        Call<T> nextCall = client.onCreateNextCall();
        if (nextCall != null)
        {
            callPending = true;
            invalidated = false;
            setLoadingState(true);
            nextCall.enqueue(this);
        }
        else
        {
            depleted = true;
        }
    }

    public void reset()
    {
        // Clears requestAfterReset, so a request must come after the reset to take effect.
        if (callPending) invalidated = true;
        depleted = false;
        requestAfterReset = false;
    }

    /**
     * The call that just ended was issued before a reset, so its result is dropped; a request made
     * while it was pending is sent now.
     */
    private void discardInvalidated()
    {
        invalidated = false;
        if (requestAfterReset)
        {
            requestAfterReset = false;
            request();
        }
    }

    boolean isLoading()
    {
        return loadingState;
    }

    @Override
    public final void onResponse(Call<T> call, Response<T> response)
    {
        callPending = false;
        if (!invalidated)
        {
            if (response.isSuccessful())
            {
                // Returning true chains the next call, which sets callPending again, so the
                // loading state stays on with no stop and start between pages.
                if (client.onResponse(response.body())) request();
            }
            else
            {
                client.onError(response);
            }
        }
        else
        {
            discardInvalidated();
        }
        setLoadingState(callPending);
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t)
    {
        callPending = false;
        if (!invalidated)
        {
            client.onError(t);
        }
        else
        {
            discardInvalidated();
        }
        setLoadingState(callPending);
    }

    private void setLoadingState(boolean newState)
    {
        if (newState != loadingState)
        {
            loadingState = newState;
            client.onLoadingState(newState);
        }
    }

    public interface Client<T>
    {
        Call<T> onCreateNextCall();

        void onError(Response<T> response);

        void onError(Throwable t);

        void onLoadingState(boolean loading);

        boolean onResponse(T response);
    }
}
