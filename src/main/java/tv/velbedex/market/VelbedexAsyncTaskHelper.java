/*
 * Carries a background task's finishing UI work, as a Runnable, across fragment pause, resume and
 * recreation. init wraps a fragment in a new helper, attaches the helper to an async task and
 * starts the task. When the task calls taskFinished, the Runnable runs on the fragment activity's
 * UI thread only while a fragment is attached and the helper is resumed; otherwise it is stored.
 * pause and disconnect block delivery, and resume attaches a new fragment and replays whatever was
 * stored.
 */
package tv.velbedex.market;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelbedexAsyncTaskHelper {
    private static final Logger logger = LoggerFactory.getLogger( VelbedexAsyncTaskHelper.class );

    private Runnable result = null;
    /**
     * Starts true, so a task that ends before any pause delivers its Runnable at once.
     */
    private boolean resumed = true;
    /**
     * Set only once a Runnable has been posted to the UI thread. resume uses it to drop a helper
     * that has already delivered.
     */
    private boolean finished = false;
    private MarketPurchaseFragmentImpl fragmentImpl;

    public VelbedexAsyncTaskHelper( final MarketPurchaseFragmentImpl fragmentImpl ) {
        this.fragmentImpl = fragmentImpl;
    }

    public void taskFinished( final Runnable runnable ) {
        logger.debug( "taskFinished: {}, {}, {}", new Object[] { resumed, runnable, fragmentImpl } );

        if ( ( fragmentImpl != null ) && resumed && ( runnable != null ) ) {
            result = runnable;
            finished = true;
            fragmentImpl.getFragmentActivity().runOnUiThread( runnable );
        } else {
            // The Runnable is stored for resume to replay. A null Runnable never marks the helper
            // finished.
            result = runnable;
        }
    }

    public static VelbedexAsyncTaskHelper init( final MarketPurchaseFragmentImpl fragmentImpl,
                                               final VelbedexAsyncTask asyncTask ) {
        logger.debug( "init: {}, {}", fragmentImpl, asyncTask );

        final VelbedexAsyncTaskHelper result = new VelbedexAsyncTaskHelper( fragmentImpl );
        asyncTask.setHelper( result );
        asyncTask.execute( new Object[] { null } );
        return result;
    }

    public void setFragment( MarketPurchaseFragmentImpl fragmentImpl ) {
        logger.debug( "setActivity: {}", fragmentImpl );

        this.fragmentImpl = fragmentImpl;
    }

    public static VelbedexAsyncTaskHelper resume( final MarketPurchaseFragmentImpl fragmentImpl,
                                                 VelbedexAsyncTaskHelper helper ) {
        logger.debug( "resume: fragment: {}", fragmentImpl );

        if ( helper != null ) {
            if ( helper.finished ) {
                // Returning null tells the caller there is nothing left to deliver.
                helper = null;
            } else {
                helper.setFragment( fragmentImpl );
                helper.resumed = true;
                // If the task has not finished yet, result is still null, so this stores null and
                // delivery waits for the task's own taskFinished call.
                helper.taskFinished( helper.result );
            }
        }

        return helper;
    }

    public MarketPurchaseFragmentImpl getFragmentActivityImpl() {
        return fragmentImpl;
    }

    public static void pause( VelbedexAsyncTaskHelper helper ) {
        logger.debug("pause");

        if ( helper != null ) {
            helper.resumed = false;
        }
    }

    public static void disconnect( VelbedexAsyncTaskHelper helper ) {
        if ( helper != null ) {
            helper.setFragment( null );
        }
    }
}
