/*
 * List adapter turning description links into tappable text rows, each with a per-type icon and,
 * when the link has no text of its own, a per-type default label. Tapping a row logs the link type
 * and URL to analytics and then, only when an installed activity can handle the URL, asks through
 * a confirmation dialog before leaving the app. The links are copied once at construction, so
 * later changes to the source list are not seen.
 */
package tv.velbedex.ve.objects.customfragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import tv.velbedex.ve.R;
import tv.velbedex.ve.common.dialog.LeaveAppConfirmDialog;
import tv.velbedex.ve.di.DI;

public class ExtensionAdapter extends BaseAdapter {

    /**
     * Own copy of the links; it stays empty when null is passed, so getCount is then zero.
     */
    private final List<DescriptionLink> descriptionLinks = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;
    private final FragmentManager fragmentManager;

    public ExtensionAdapter(Context context, FragmentManager fragmentManager, @Nullable List<DescriptionLink> descriptionLinks) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        // Fetched once here and reused for every row that has to be inflated.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (descriptionLinks != null) {
            this.descriptionLinks.addAll(descriptionLinks);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TextView result;
        // Reuses a recycled row when the grid offers one; the row layout must have a TextView as
        // its root, as both casts assume.
        if (convertView != null) {
            result = (TextView) convertView;
        } else {
            result = (TextView) inflater.inflate(R.layout.ve_channel_about_extension, parent, false);
        }
        final DescriptionLink descriptionLink = descriptionLinks.get(position);
        // Null or empty text falls back to the type's default label; for example, a twitter link
        // with empty text shows the twitter string resource.
        if (!Strings.isNullOrEmpty(descriptionLink.text)) {
            result.setText(descriptionLink.text);
        } else {
            result.setText(defaultTextForDescriptionLinkType(descriptionLink.type));
        }
        // The icon goes on the left edge only; the zeros leave the other three sides without a
        // drawable.
        result.setCompoundDrawablesWithIntrinsicBounds(
                iconForDescriptionLinkType(descriptionLink.type), 0, 0, 0);
        // A new listener is set on every bind, so a recycled row always opens the link for its
        // current position.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(descriptionLink.url.toString()));
                // Logged before the handler check, so taps on links that no app can open are still
                // counted.
                DI.getComponent().analytics().extensionClicked(descriptionLink.type, descriptionLink.url.toString());
                // With no default-category handler, the tap does nothing beyond the analytics
                // call.
                if (!context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                    LeaveAppConfirmDialog.showDialog(fragmentManager, intent);
                }
            }
        });

        return result;
    }

    @Override
    public int getCount() {
        return descriptionLinks.size();
    }

    @Override
    public DescriptionLink getItem(int position) {
        return descriptionLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a link if the data changes.
        return position;
    }

    /**
     * Types not listed, including flickr, fall back to the generic link icon.
     */
    private static int iconForDescriptionLinkType(DescriptionLink.Type type) {
        switch (type) {
            case facebook:
                return R.drawable.ve_soc_facebook;
            case twitter:
                return R.drawable.ve_soc_twitter;
            case linkedin:
                return R.drawable.ve_soc_linkedin;
            case amazon:
                return R.drawable.ve_soc_amazon;
            case itunes:
                return R.drawable.ve_soc_apple;
            case paypal:
                return R.drawable.ve_soc_paypal;
            case instagram:
                return R.drawable.ve_soc_instagram;
            case youtube:
                return R.drawable.ve_soc_youtube;
            case googlePlay:
                return R.drawable.ve_soc_google_play;
            case googlePlus:
                return R.drawable.ve_soc_google_plus;
            case mixi:
                return R.drawable.ve_soc_mixi;
            case velbedex:
                return R.drawable.ve_soc_velbedex;
            case vimeo:
                return R.drawable.ve_soc_vimeo;
            default:
                return R.drawable.ve_soc_link;
        }
    }

    /**
     * Unlike the icons, flickr has its own label here; any other unlisted type gets the unknown
     * label.
     */
    private static int defaultTextForDescriptionLinkType(DescriptionLink.Type type) {
        switch (type) {
            case facebook:
                return R.string.ve_soc_facebook;
            case twitter:
                return R.string.ve_soc_twitter;
            case linkedin:
                return R.string.ve_soc_linkedin;
            case amazon:
                return R.string.ve_soc_amazon;
            case itunes:
                return R.string.ve_soc_itunes;
            case paypal:
                return R.string.ve_soc_paypal;
            case instagram:
                return R.string.ve_soc_instagram;
            case youtube:
                return R.string.ve_soc_youtube;
            case googlePlay:
                return R.string.ve_soc_googlePlay;
            case googlePlus:
                return R.string.ve_soc_googlePlus;
            case mixi:
                return R.string.ve_soc_mixi;
            case velbedex:
                return R.string.ve_soc_velbedex;
            case vimeo:
                return R.string.ve_soc_vimeo;
            case flickr:
                return R.string.ve_soc_flickr;
            default:
                return R.string.ve_soc_unknown;
        }
    }
}
