/*
 * Turns plain text into a SpannableString whose matches of hyperLinksPattern become clickable URL
 * spans, and installs that text on a TextView. A click goes to the caller's listener if one is
 * given; otherwise it opens the match as a mail address when it has no scheme, or as a viewable
 * URI when it has one.
 */
package tv.velbedex.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextViewUtils
{
    private static final Logger logger = LoggerFactory.getLogger(TextViewUtils.class);

    /**
     * Public and mutable, so the pattern in effect when getClickableText runs decides which ranges
     * become links.
     */
    public static Pattern hyperLinksPattern = Pattern.compile("");


    public interface OnURLClickListener
    {
        void onClick(View v, String url);
    }

    public static SpannableString getClickableText(String text, OnURLClickListener urlClickListener)
    {
        // Null or empty input becomes empty text, so the result is never null.
        SpannableString spannableString = new SpannableString(TextUtils.isEmpty(text) ? "" : text);


        Matcher matcher = hyperLinksPattern.matcher(spannableString);
        while (matcher.find())
        {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            CharSequence url = spannableString.subSequence(matchStart, matchEnd);
            // Each match gets its own span carrying the matched text as its URL.
            URLSpan uRLSpan = new URLSpan(url.toString())
            {
                @Override
                public final void onClick(final View widget)
                {
                    final String url = getURL();
                    if (urlClickListener != null)
                    {
                        urlClickListener.onClick(widget, url);
                    } else
                    {
                        final Uri uriUrl = Uri.parse(url);
                        // no scheme: treat it as a mail address
                        if (TextUtils.isEmpty(uriUrl.getScheme()))
                        {
                            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                            final Context context = widget.getContext();
                            context.startActivity(emailIntent);
                        } else
                        {
                            final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                            widget.getContext().startActivity(launchBrowser);
                        }
                    }
                }
            };
            // Inclusive at both ends, so text later inserted at either edge of a match joins the
            // link.
            spannableString.setSpan(uRLSpan, matchStart, matchEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannableString;
    }

    public static void makeLinkifiedAndClickable(final TextView textView, final String unclickableText, final OnURLClickListener clickListener)
    {
        textView.setLinksClickable(true);
        // The link movement method is what routes taps to the URL spans; without it the spans
        // would not receive clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(getClickableText(unclickableText, clickListener));
    }
}
