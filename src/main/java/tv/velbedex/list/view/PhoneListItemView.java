/*
 * Phone list row that shows a channel thumbnail. When a quick-action starter is set, it also shows
 * a context-menu icon with an enlarged touch area, and taps on it are forwarded to the starter
 * together with the row's data. A date format is built once from a string resource and shared by
 * all rows.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.QuickActionStarter;
import tv.velbedex.velbedex.R;

public class PhoneListItemView<C extends Channel> extends ChannelItemView<C> {

	private static final Logger logger = LoggerFactory.getLogger(PhoneListItemView.class);

	/**
	 * Shared by all instances. Because init is static and synchronized and checks for null, only
	 * the first constructor call builds it.
	 */
	protected static SimpleDateFormat dateTimeFormat = null;
	private ImageView contextMenu;

	public PhoneListItemView (Context context) {
		super(context);
		init(appContext);
	}

	public PhoneListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(appContext);
	}

	private static synchronized void init(Context context) {
		if(dateTimeFormat == null) {
			dateTimeFormat = new SimpleDateFormat(context.getString(R.string.listitemview_date_format));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		contextMenu = (ImageView) findViewById(R.id.media_item_context_menu);
	}

	@Override
	public void setQaStarter(QuickActionStarter qaStarter) {
		super.setQaStarter(qaStarter);

		if (qaStarter != null) {
			addQuickAction();
		} else {
			removeQuickAction();
		}
	}

	public final View.OnClickListener onQuickActionsClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// The tag holds the row set in addQuickAction, and the starter is read at click time,
			// so the starter in place at the moment of the tap is used.
			final ChannelItemView<C> l = (ChannelItemView<C>) v.getTag();
			QuickActionStarter qas = l.getStarter();

			if (qas != null) {
				qas.onQuickActionsClick((ImageView) v, l.getData());
			}
		}
	};

	private void addQuickAction() {
		if (contextMenu != null) {
			contextMenu.setOnClickListener(onQuickActionsClickListener);
			contextMenu.setVisibility(View.VISIBLE);
			contextMenu.setTag(this);
			// Posted so it runs after layout, when the hit rect has real bounds. The rect grows 24
			// pixels left, right and down and extends to the parent's top, so an icon spanning 100
			// to 140 becomes 76 to 164. The delegate is set only if the parent is a View.
			contextMenu.post(new Runnable() {
				@Override
				public void run() {
					// Enlarge the touch area of the context menu icon
					Rect r = new Rect();
					contextMenu.getHitRect(r);
					r.left -= 24;
					r.right += 24;
					r.top = 0;
					r.bottom += 24;
					TouchDelegate td = new TouchDelegate(r, contextMenu);
					if (View.class.isInstance(contextMenu.getParent())) {
						((View) contextMenu.getParent()).setTouchDelegate(td);
					}
				}
			});

		}
	}

	private void removeQuickAction() {
		if (contextMenu != null) {
			contextMenu.setOnClickListener(null);
			contextMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * thumbnail comes from ItemView's inflation lookup, and a null bitmap clears the image.
	 */
	@Override
	protected void setPreview (Bitmap bitmap) {
		this.thumbnail.setImageBitmap(bitmap);
	}

	

}
