/*
 * Backs a grid of description links, with one TextView cell per link. The constructor copies the
 * given list, and a null list leaves the grid empty. getView labels each cell with the link's own
 * text or, if that is missing, a default string chosen by link type, and sets a left icon chosen
 * by type. Tapping a cell records an analytics event and shows the leave-app confirmation only
 * when some activity can open the URL. Positions serve as item ids.
 */
package tv.velbedex.objects.customfragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import quince.Strings;

import tv.velbedex.api.data.DescriptionLink;
import tv.velbedex.common.dialog.LeaveAppConfirmDialog;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ExtensionAdapter extends BaseAdapter {
    private final Context context;
    private final FragmentManager fragmentManager;
    private final LayoutInflater inflater;
    /**
     * The adapter's own copy, so later changes to the caller's list do not reach the grid.
     */
    private final List<DescriptionLink> descriptionLinks = new ArrayList<>();

    public ExtensionAdapter(final Context context, final FragmentManager fragmentManager, @Nullable final List<DescriptionLink> descriptionLinks) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        // Taken from the given context and used to inflate cells that cannot be recycled.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (descriptionLinks != null) {
            this.descriptionLinks.addAll(descriptionLinks);
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TextView extensionItem;

        if (convertView != null) {
            // Recycled cells are reused as is; the cast relies on the cell layout's root being a
            // TextView.
            extensionItem = (TextView) convertView;
        } else {
            extensionItem = (TextView) inflater.inflate(R.layout.ve_channel_about_extension, parent, false);
        }

        final DescriptionLink descriptionLink = descriptionLinks.get(position);
        // Null or empty text falls back to the type default, so a twitter link with text "" shows
        // the ve_soc_twitter string.
        if (! Strings.isNullOrEmpty(descriptionLink.text)) {
            extensionItem.setText(descriptionLink.text);
        } else {
            extensionItem.setText(defaultTextForDescriptionLinkType(descriptionLink.type));
        }

        // The arguments are left, top, right and bottom, so the type icon sits to the left of the
        // label.
        extensionItem.setCompoundDrawablesWithIntrinsicBounds(iconForDescriptionLinkType(descriptionLink.type), 0, 0, 0);

        // A new listener is set on every bind, which replaces the one a recycled cell carried, so
        // a tap always acts on the link at the current position.
        extensionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(descriptionLink.url.toString()));
                // Recorded before handler lookup, so the event is tracked even when nothing can
                // open the URL.
                DI.getComponent().veAnalytics().trackDescriptionLink(descriptionLink.type, descriptionLink.url.toString());

                final List<ResolveInfo> intentHandlers = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // With no matching activity, the tap does nothing further.
                if (!intentHandlers.isEmpty()) {
                    LeaveAppConfirmDialog.showDialog(fragmentManager, intent);
                }
            }
        });

        return extensionItem;
    }

    @Override
    public int getCount() {
        return descriptionLinks.size();
    }

    @Override
    public DescriptionLink getItem(final int position) {
        return descriptionLinks.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position itself serves as the id, so ids follow list order rather than identifying
        // links.
        return position;
    }

    /**
     * Types not listed get the generic link icon; flickr has its own default text below but no
     * case here, so it falls back to that icon. A null type throws NullPointerException at the
     * switch.
     */
    private static int iconForDescriptionLinkType(final DescriptionLink.Type type) {
        final int iconId;
        switch (type) {
            case facebook:
                iconId = R.drawable.ve_soc_facebook;
                break;
            case twitter:
                iconId = R.drawable.ve_soc_twitter;
                break;
            case linkedin:
                iconId = R.drawable.ve_soc_linkedin;
                break;
            case amazon:
                iconId = R.drawable.ve_soc_amazon;
                break;
            case itunes:
                // The itunes type is shown with the apple drawable.
                iconId = R.drawable.ve_soc_apple;
                break;
            case paypal:
                iconId = R.drawable.ve_soc_paypal;
                break;
            case instagram:
                iconId = R.drawable.ve_soc_instagram;
                break;
            case youtube:
                iconId = R.drawable.ve_soc_youtube;
                break;
            case googlePlay:
                iconId = R.drawable.ve_soc_google_play;
                break;
            case googlePlus:
                iconId = R.drawable.ve_soc_google_plus;
                break;
            case mixi:
                iconId = R.drawable.ve_soc_mixi;
                break;
            case velbedex:
                iconId = R.drawable.ve_soc_velbedex;
                break;
            case vimeo:
                iconId = R.drawable.ve_soc_vimeo;
                break;
            default:
                iconId = R.drawable.ve_soc_link;
                break;
        }
        return iconId;
    }

    /**
     * Unlisted types get the ve_soc_unknown string, and this label is used only when the link
     * carries no text of its own.
     */
    private static int defaultTextForDescriptionLinkType(final DescriptionLink.Type type) {
        final int stringId;
        switch (type) {
            case facebook:
                stringId = R.string.ve_soc_facebook;
                break;
            case twitter:
                stringId = R.string.ve_soc_twitter;
                break;
            case linkedin:
                stringId = R.string.ve_soc_linkedin;
                break;
            case amazon:
                stringId = R.string.ve_soc_amazon;
                break;
            case itunes:
                stringId = R.string.ve_soc_itunes;
                break;
            case paypal:
                stringId = R.string.ve_soc_paypal;
                break;
            case instagram:
                stringId = R.string.ve_soc_instagram;
                break;
            case youtube:
                stringId = R.string.ve_soc_youtube;
                break;
            case googlePlay:
                stringId = R.string.ve_soc_googlePlay;
                break;
            case googlePlus:
                stringId = R.string.ve_soc_googlePlus;
                break;
            case mixi:
                stringId = R.string.ve_soc_mixi;
                break;
            case velbedex:
                stringId = R.string.ve_soc_velbedex;
                break;
            case vimeo:
                stringId = R.string.ve_soc_vimeo;
                break;
            case flickr:
                stringId = R.string.ve_soc_flickr;
                break;
            default:
                stringId = R.string.ve_soc_unknown;
                break;
        }
        return stringId;
    }
}
