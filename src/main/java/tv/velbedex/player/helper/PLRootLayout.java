/*
 * LinearLayout subclass with no added behavior; the AttributeSet constructor lets layout XML
 * inflate it.
 */
package tv.velbedex.player.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PLRootLayout extends LinearLayout
{
	public PLRootLayout (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}
	
	public PLRootLayout (Context context)
	{
		super (context);
	}

};
