package quince.concurrent;

import javax.annotation.Nullable;

/**
 * A callback for accepting the results of a {@link java.util.concurrent.Future} computation.
 * 
 * @param <V>
 *            the result type of the computation
 */
public interface FutureCallback<V> {
    /**
     * Called upon success.
     * 
     * @param result
     *            the value of the computation result.
     */
    void onSuccess(@Nullable V result);
    
    /**
     * Called upon failure.
     * 
     * @param t
     *            the exception thrown by the computation.
     */
    void onFailure(Throwable t);
}
