/*
 * Runs the broadcaster backend on a dedicated looper thread. run() prepares a Looper, builds the
 * backend with BroadcasterControllerBackend.initialize, opens the gate, asks the backend to create
 * its native app, and then loops on messages until the looper quits. getHandler and
 * getLocationListener both read the backend field that run() assigns, so they only work once the
 * gate has opened. The Printer side sends the looper's message log to trace output.
 */
package tv.velbedex.android.client.broadcaster;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Printer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.broadcast.VideoDescriptionCreator;
import tv.velbedex.velbedex.helper.GpsLocationFilter;

final class BroadcasterControllerThread extends Thread implements Printer
{
    private final static Logger logger = LoggerFactory.getLogger(BroadcasterControllerThread.class);
    /**
     * Opened once backend is assigned, so a thread that blocks on it can then call getHandler or
     * getLocationListener.
     */
    final ConditionVariable gate = new ConditionVariable();
    private final Context context;
    final VideoDescriptionCreator videoDescriptionCreator;
    private final BroadcasterSession session;
    private final BroadcasterControllerFrontend frontendHandler;
    private BroadcasterControllerBackend backend;

    public BroadcasterControllerThread(final Context context, final BroadcasterSession session,
            final BroadcasterControllerFrontend frontend, final VideoDescriptionCreator videoDescriptionCreator)
    {
        this.context = context;
        this.session = session;
        frontendHandler = frontend;
        this.videoDescriptionCreator = videoDescriptionCreator;
    }

    @Override
    public void println(final String x)
    {
        logger.trace("{}", x);
    }

    @Override
    public void run()
    {
        // Gives this thread a looper before the backend is built, so anything built during
        // initialize that needs the current thread's looper can find it.
        Looper.prepare();

        backend = BroadcasterControllerBackend.initialize(context, session, frontendHandler, videoDescriptionCreator);
        if (logger.isTraceEnabled()) {
            // Prints the messages that pass through Backend Handler...
            backend.getHandler().getLooper().setMessageLogging(this);
        }
        // Opens after backend is set and logging is hooked up, but before createNativeApp, so
        // waiting threads go on while native app creation is still running.
        gate.open();
        backend.createNativeApp();
        // Blocks here, handling backend messages, until the looper quits; run() returns only after
        // that.
        Looper.loop();
    }

    public Handler getHandler()
    {
        // Before run() assigns backend this throws NullPointerException.
        return backend.getHandler();
    }

    public GpsLocationFilter.OnLocationChangedListener getLocationListener()
    {
        return backend;
    }
}
