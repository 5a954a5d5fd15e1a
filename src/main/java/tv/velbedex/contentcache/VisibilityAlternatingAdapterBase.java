package tv.velbedex.contentcache;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows one of two UI states from a single content provider row and keeps it current through a
 * content observer. Subclasses supply the three state setters.
 */
public abstract class VisibilityAlternatingAdapterBase {
	private static final Logger logger = LoggerFactory.getLogger(VisibilityAlternatingAdapter.class);
	
	/**
	 * With this event id the adapter starts disabled, so both items stay hidden until
	 * setEnabled(true).
	 */
	public static final int NOT_EVENT = 0;
	

	public static interface AdapterChecker {
		/**
		 * Check if the adapter's UI can be set according to the checked cached data
		 * @param checkedUstvId The ustv id of the data item in the content cache provider.
		 * @param timestampString The method should check if this timestamp is uptodate.
		 * @return <code>true</code> if the timestamp is considered uptodate/valid.
		 * The method should return <code>false</code> when invalidates the calling adapter.
		 * Also, in that case the caller (invalidated adapter) will not take care
		 * for UI update - this part is only the purpose of this callback.
		 */
		public abstract boolean isUpToDate(long checkedUstvId, String timestampString);
	}
	
	private MyContentObserver observer;
	private boolean buttonsEnabled;

	private AdapterChecker adapterChecker;

	protected final void initialize(Uri uri, ProviderConsts.ContentType type, Context context, long eventId, AdapterChecker newChecker) {
		// The Handler binds to the calling thread's looper, so change callbacks arrive on that
		// thread. The application context keeps the observer from holding the caller's context.
		observer = new MyContentObserver(uri, type, new Handler(), context.getApplicationContext(), eventId);
		
		// The checker is assigned before setEnabled, so the query that setEnabled(true) runs at
		// once consults the checker.
		setTimeStampChecker(newChecker);
		
		// initially enable the registered object iff the eventId is non-zero
		setEnabled(0l != eventId);
	}
	
	public final void setTimeStampChecker(AdapterChecker newChecker) {
		adapterChecker = newChecker;
	}
	
	/**
	 * Unregisters on a new thread and returns before that finishes, so a late change may still
	 * arrive. Item visibility and the enabled flag are not touched.
	 */
	public final void clear() {
		new Thread() {
			@Override
			public void run() {
				// never forget to call this method!
				observer.unregister();
			}
		}.start();
	}
	
	/**
	 * Enable/disables the two associated menu items. If disabled, both items will
	 * become invisible, and if enabled - the UI will be set according only to the
	 * VelbedexCacheProvider's data.
	 */
	public final void setEnabled(boolean enable) {
		logger.debug(">> VisibilityAdapter:setEnabled({})", enable);
		
		buttonsEnabled = enable;
		
		// Enabling queries at once so the UI reflects the current row without waiting for a change
		// notification.
		if (buttonsEnabled) {
			observer.register();
			observer.onChange(false);
		} else {
			// Unregister before hiding, so a pending change cannot make an item visible again.
			observer.unregister();
			disableAllVisible();
		}
	}

	

	/**
	 * Hides both items.
	 */
	protected abstract void disableAllVisible();

	/**
	 * Called when the row is missing or its value is not 1.
	 */
	protected abstract void setFalseState();
	
	/**
	 * Called only when the row's value is exactly 1.
	 */
	protected abstract void setTrueState();

	
	
	
	
    /**
     * Inner class: it reads the outer adapterChecker and calls the outer state setters.
     */
    class MyContentObserver extends ContentObserver {
    	
    	/**
    	 * The checker's return value is ignored on this path; the false state is applied
    	 * regardless.
    	 */
    	private static final String NEVER_KNOWN_OF = "0";
    	
        private final Context context;
        private final String[] columns;
        private final Uri uri;

		private final ProviderConsts.ContentType typeForLog;

		private final long eventId;

        public MyContentObserver(Uri baseUri, ProviderConsts.ContentType type, Handler handler, Context context, long eventId) {
            super(handler);
            this.context = context;
            
            this.eventId = eventId;
            
            typeForLog = type;
            // Resulting URI has the form <base>/<type>/<eventId>, one row per event.
            final Uri tableUri = Uri.parse(baseUri + "/" + type);
            this.uri = ContentUris.withAppendedId(tableUri, eventId);
            
            columns = type.getColumns();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
    		logger.debug(">> Observer:onChange()");
    		if (!buttonsEnabled) {
    			return;
    		}
            
            Cursor cursor = null;
            try {
                // Runs synchronously on the handler thread, or on the caller's thread when invoked
                // from setEnabled.
                cursor = context.getContentResolver().query(uri, columns, null, null, null);
                
                if (cursor == null || !(cursor.moveToFirst())) {
                	// table with the given Id is empty - means not event.
                	// Mark it in timestamp checker too.
                	if (adapterChecker != null) {
                		adapterChecker.isUpToDate(eventId, NEVER_KNOWN_OF);
                	}
                	
                	logger.debug("    no cursor returned ({})", typeForLog.getTableName());
                	setFalseState();
                	return;
                }

                // These column names must be among the columns returned by type.getColumns().
                final int valueCol = cursor.getColumnIndex("value");
                int isValue = cursor.getInt(valueCol);

                final int timestampCol = cursor.getColumnIndex("timestamp");
                final String timestamp = cursor.getString(timestampCol);
                
                final int ustvIdCol = cursor.getColumnIndex("ustvid");
                int queryUstvId = cursor.getInt(ustvIdCol);
                
                logger.debug("    id: {} value: {} timestamp: {}", new Object[] {queryUstvId, isValue, timestamp});
                
                
                if (adapterChecker != null) {
                	if (!adapterChecker.isUpToDate(queryUstvId, timestamp)) {
                		// the checker has invalidated this adapter, so the UI is not touched here
                		return;
                	}
                }
                
                

                // Any value other than 1 shows the false state.
                if (1 == isValue) {
                	logger.debug("    value is TRUE  ({}: {})", typeForLog.getTableName(), queryUstvId);
					// TRUE
                	setTrueState();
                } else {
                	logger.debug("    value is FALSE ({}: {})", typeForLog.getTableName(), queryUstvId);
					// FALSE
                	setFalseState();
                }
            } finally {
            	// Also runs on both early returns, so the cursor is always closed.
            	if (cursor != null) {
            		cursor.close();
            	}
            }
        }

        public void unregister() {
            context.getContentResolver().unregisterContentObserver(this);
        }

        public void register() {
            // notifyForDescendants is false, so only changes to this exact URI are delivered.
            context.getContentResolver().registerContentObserver(uri, false, this);
        }
    }
}
