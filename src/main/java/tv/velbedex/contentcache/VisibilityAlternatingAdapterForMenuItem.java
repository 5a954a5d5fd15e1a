package tv.velbedex.contentcache;

import android.content.Context;
import android.net.Uri;

import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the adapter's states onto two menu items. Either item may be null and is then skipped.
 */
public class VisibilityAlternatingAdapterForMenuItem extends VisibilityAlternatingAdapterBase {
	private static final Logger logger = LoggerFactory.getLogger(VisibilityAlternatingAdapterForMenuItem.class);

	private final MenuItem trueVisibleMenuItem;
	private final MenuItem falseVisibleMenuItem;

	/**
	 * Same as the full constructor, with no AdapterChecker.
	 */
	public VisibilityAlternatingAdapterForMenuItem(Uri uri, ProviderConsts.ContentType type, Context context, MenuItem trueVisibleMenuItem,
			MenuItem falseVisibleMenuItem, long eventId) {
		this(uri, type, context, trueVisibleMenuItem, falseVisibleMenuItem, eventId, null);
	}
	
	/**
	 * Initialize the Adapter - note that the connection settings and
	 * event id can not be changed later on an already created object!
	 * 
	 * @param eventId
	 * 		The event Id. Works with an event id set to {@link #NOT_EVENT}.
	 * @param newChecker
	 * 		An optional, so can be <code>null</code> if not needed.
	 * 		The aim of the AdapterChecker object is to invalidate the adapter
	 * 		for a given period of time, after that period the AdapterChecker
	 * 		decides when the data is out-of-date and must be marked as invalid.
	 * 		Then the code which uses this adapter should refresh the data with
	 * 		new one. Additionally, the AdapterChecker provides additional validation
	 * 		to the data.
	 */
	public VisibilityAlternatingAdapterForMenuItem(Uri uri, ProviderConsts.ContentType type, Context context, MenuItem trueVisibleMenuItem,
			MenuItem falseVisibleMenuItem, long eventId, AdapterChecker newChecker) {
		// The items must be assigned before initialize, which can call the state setters
		// synchronously through setEnabled(true).
		this.trueVisibleMenuItem = trueVisibleMenuItem;
		this.falseVisibleMenuItem = falseVisibleMenuItem;

		super.initialize(uri, type, context, eventId, newChecker);
	}


	@Override
	protected void setFalseState() {
		// hide the true-visible item, show the false-visible item
		if (trueVisibleMenuItem != null) {
			trueVisibleMenuItem.setVisible(false);
		}
		if (falseVisibleMenuItem != null) {
	   		falseVisibleMenuItem.setVisible(true);
		}
	}


	@Override
	protected void setTrueState() {
		// show the true-visible item, hide the false-visible item
		if (trueVisibleMenuItem != null) {
			trueVisibleMenuItem.setVisible(true);
		}
		if (falseVisibleMenuItem != null) {
			falseVisibleMenuItem.setVisible(false);
		}
	}
	

	/**
	 * Unlike setFalseState, this hides both items, so neither action is offered.
	 */
	@Override
	protected void disableAllVisible() {
		if (trueVisibleMenuItem != null) {
			trueVisibleMenuItem.setVisible(false);
		}
		if (falseVisibleMenuItem != null) {
			falseVisibleMenuItem.setVisible(false);
		}
	}
}
