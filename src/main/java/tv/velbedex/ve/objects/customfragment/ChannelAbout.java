/*
 * Fragment for a channel's about page: a markdown description rendered to HTML in a web view and a
 * grid of external links. Both come from properties looked up in onCreate for the descriptor
 * passed through newInstance, and the subscribers are attached only between onStart and onStop,
 * after onCreateView has built the views they update. Link taps in either place open a leave-app
 * confirmation only when some installed activity can handle the URL.
 */
package tv.velbedex.ve.objects.customfragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.github.rjeschke.txtmark.Configuration;
import com.github.rjeschke.txtmark.Processor;

import quince.Either;
import quince.Preconditions;
import quince.Verify;
import quince.property.Property;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.common.dialog.LeaveAppConfirmDialog;
import tv.velbedex.ve.common.text.HTMLTools;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.DescriptionLinksInfo;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.PropertyStore;

public class ChannelAbout extends Fragment {

    /**
     * Argument key under which newInstance stores the descriptor and from which onCreate reads it
     * back.
     */
    private static final String CONTENT = "content";
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    private WebView description;
    private GridView extensionContainer;
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    private Property<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>> descriptionLinksProperty;
    private final DescriptionLinksSubscriber descriptionLinksSubscriber = new DescriptionLinksSubscriber();

    /**
     * Rejects a null descriptor up front and stores it in the arguments bundle, which the
     * framework restores when it recreates the fragment.
     */
    public static ChannelAbout newInstance(ContentDescriptor descriptor) {
        Bundle args = new Bundle();
        args.putSerializable(CONTENT, Preconditions.checkNotNull(descriptor));
        ChannelAbout fragment = new ChannelAbout();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on newInstance; a fragment created any other way has no arguments here.
        ContentDescriptor contentDescriptor = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(contentDescriptor);
        descriptionLinksProperty = propertyStore.descriptionLinks(contentDescriptor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.ve_channel_about, container, false);
        description = (WebView) result.findViewById(R.id.description);
        extensionContainer = (GridView) result.findViewById(R.id.extension_container);
        // Built here because it needs the attached fragment's context and fragment manager.
        DescriptionUrlClickInterceptor interceptor = new DescriptionUrlClickInterceptor(
                getContext().getPackageManager(), getFragmentManager());
        description.setWebViewClient(interceptor);
        return result;
    }

    /**
     * Pairs with onStop, which must unsubscribe the same instances, which is why the subscribers
     * are final fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        channelInfoProperty.subscribe(channelInfoSubscriber);
        descriptionLinksProperty.subscribe(descriptionLinksSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        descriptionLinksProperty.unsubscribe(descriptionLinksSubscriber);
    }

    /**
     * Handles only the success side; the error case is left to EitherSubscriber.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {

        @Override
        protected void onSuccess(ChannelInfo first) {
            // With no description present, the web view keeps whatever it showed before.
            if (first.channel.description.isPresent()) {
                // The description is stripped by HTMLTools, converted from markdown to HTML, and
                // then wrapped in a page that links the asset stylesheet.
                String html = Processor.process(HTMLTools.stripDescription(first.channel.description.get()), Configuration.DEFAULT);
                description.loadDataWithBaseURL(null, createHtml(html), "text/html", "UTF-8", null);
            }
        }

        private static final String FORMATTING_CSS_URI = "file:///android_asset/description_markdown.css";
        /**
         * The first placeholder takes the stylesheet URI and the second the body HTML, in the
         * order createHtml passes them.
         */
        private static final String HTML_TEMPLATE =
                "<html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/></head><body>%s</body></html>";

        private String createHtml(String text) {
            return String.format(HTML_TEMPLATE, FORMATTING_CSS_URI, text);
        }
    }

    class DescriptionLinksSubscriber extends EitherSubscriber<DescriptionLinksInfo, DescriptionLinksInfo.Error> {

        @Override
        protected void onSuccess(DescriptionLinksInfo first) {
            // A fresh adapter per update replaces the whole grid; a null links list becomes an
            // empty grid in ExtensionAdapter.
            ExtensionAdapter adapter =
                    new ExtensionAdapter(getContext(), getFragmentManager(), first.descriptionLinksHolder.links);
            extensionContainer.setAdapter(adapter);
        }
    }

    // Catches link clicks in the rendered description and asks before leaving the app
    final static class DescriptionUrlClickInterceptor extends WebViewClient {

        private final PackageManager packageManager;
        private final FragmentManager fragmentManager;

        public DescriptionUrlClickInterceptor(PackageManager packageManager, FragmentManager fragmentManager) {
            // Checked here, so a missing service fails when the view is built rather than on the
            // first tap.
            this.packageManager = Verify.verifyNotNull(packageManager);
            this.fragmentManager = Verify.verifyNotNull(fragmentManager);
        }

        /**
         * Always returns true, so the web view itself never navigates; the URL is instead offered
         * as an ACTION_VIEW intent, and a link no installed app can open does nothing at all.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Only default-category matches count, the same set that startActivity resolves for an
            // implicit intent; with none, the tap is dropped silently.
            if (!packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                LeaveAppConfirmDialog.showDialog(fragmentManager, intent);
            }
            return true;
        }
    }
}
