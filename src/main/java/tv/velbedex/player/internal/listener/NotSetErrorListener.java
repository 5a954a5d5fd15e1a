/*
 * Stands in for an ErrorListener that has not been registered: every error callback throws
 * IllegalStateException with one shared message. Because of this, an error delivered while this
 * placeholder is in place fails loudly instead of being lost. The message asks the caller to call
 * setErrorListener before any error can be reported.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ErrorListener;

public final class NotSetErrorListener implements ErrorListener
{
    /**
     * Shared by all eleven callbacks, so every failure reads the same and names the setter to
     * call.
     */
    private static final String MESSAGE = "ErrorListener should have been set by now. Call setErrorListener first!";

    @Override
    public final void onNoSuchContent()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onContentNotPlayable()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onPasswordLock()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onAgeLock()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onHashLock()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onGeoLock()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onRestricted()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onInvalidApiKey()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onViewerHourLimitLock()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onConnectionError()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onUnknownError()
    {
        throw new IllegalStateException(MESSAGE);
    }
}
