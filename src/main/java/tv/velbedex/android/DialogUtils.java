/*
 * Configures a TextView so the links in its text respond to taps, while the view itself takes no
 * plain or long clicks.
 */
package tv.velbedex.android;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class DialogUtils
{
  public static void setupTextViewWithLinks(TextView textView) {
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setLinksClickable(true);
    textView.setClickable(false);
    textView.setLongClickable(false);
  }
}
