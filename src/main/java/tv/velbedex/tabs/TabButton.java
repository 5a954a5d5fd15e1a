package tv.velbedex.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A tab's button in TabbedView. The checked tab shows in the selected state of its background.
 */
public class TabButton extends Button {

	public TabButton(Context context) {
		super(context);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTabChecked(boolean checked) {
		setSelected(checked);
	}
}
