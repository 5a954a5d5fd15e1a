/*
 * Shows one of two views according to a boolean state by overriding hooks from
 * VisibilityAlternatingAdapterBase. The true state shows the first view and hides the second, the
 * false state does the reverse, and disableAllVisible hides both. Either view may be null, in
 * which case it is skipped.
 */
package tv.velbedex.contentcache;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisibilityAlternatingAdapter extends VisibilityAlternatingAdapterBase
{
    private static final Logger logger = LoggerFactory.getLogger(VisibilityAlternatingAdapter.class);

    private final View trueVisibleView;
    private final View falseVisibleView;

    /**
     * Delegates to the full constructor with a null checker.
     */
    public VisibilityAlternatingAdapter(Uri contentUri, ProviderConsts.ContentType type, Context context, View trueVisibleView, View falseVisibleView,
        long eventId)
    {
        this(contentUri, type, context, trueVisibleView, falseVisibleView, eventId, null);
    }

    public VisibilityAlternatingAdapter(Uri contentUri, ProviderConsts.ContentType type, Context context, View trueVisibleView, View falseVisibleView,
        long eventId, AdapterChecker newChecker)
    {

        // The views are assigned before super.initialize runs, so any state method called from
        // that point on already sees them.
        this.trueVisibleView = trueVisibleView;
        this.falseVisibleView = falseVisibleView;

        super.initialize(contentUri, type, context, eventId, newChecker);
    }

    /**
     * GONE also releases the hidden view's layout space, unlike INVISIBLE.
     */
    @Override
    protected void setFalseState()
    {
        if (trueVisibleView != null)
            trueVisibleView.setVisibility(View.GONE);
        if (falseVisibleView != null)
            falseVisibleView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setTrueState()
    {
        if (trueVisibleView != null)
            trueVisibleView.setVisibility(View.VISIBLE);
        if (falseVisibleView != null)
            falseVisibleView.setVisibility(View.GONE);
    }

    @Override
    protected void disableAllVisible()
    {
        if (trueVisibleView != null)
            trueVisibleView.setVisibility(View.GONE);
        if (falseVisibleView != null)
            falseVisibleView.setVisibility(View.GONE);
    }
}
