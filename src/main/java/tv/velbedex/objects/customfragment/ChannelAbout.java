/*
 * Shows a channel's description and its list of links for one property-store session. The session
 * id travels through the fragment arguments, and onCreate uses it to look up two properties.
 * onCreateView finds the two views that the subscribers write into, and onStart and onStop
 * subscribe to and unsubscribe from both properties. When channel info succeeds, the markdown
 * description is turned into HTML and loaded into a WebView. When link info succeeds, an
 * ExtensionAdapter is built for the grid. A tap on a link inside the description never navigates
 * the WebView; it offers the leave-app dialog only if some activity can open the URL.
 */
package tv.velbedex.objects.customfragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import java.util.List;

import javax.annotation.Nullable;

import quince.Either;
import quince.Preconditions;
import quince.Verify;
import quince.property.Property;

import tv.velbedex.common.dialog.LeaveAppConfirmDialog;
import tv.velbedex.common.text.HTMLTools;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.DescriptionLinksInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ChannelAbout extends Fragment {
    /**
     * Key under which newInstance stores the session id and onCreate reads it back.
     */
    private static final String SESSION_UUID = "PropStoreSessionUuid";

    private static final String FORMATTING_CSS_URI = "file:///android_asset/description_markdown.css";
    /**
     * The first %s receives the stylesheet URI and the second receives the generated description
     * HTML, which is inserted as is.
     */
    private static final String HTML_TEMPLATE = "<html><head><meta charset=\"UTF-8\"><link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/></head><body>%s</body></html>";

    /**
     * Assigned in onCreate and used from onStart onward.
     */
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    /**
     * Created once per fragment, so the same instance is handed to subscribe and later to
     * unsubscribe.
     */
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    private Property<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>> descriptionLinksProperty;
    private final DescriptionLinksSubscriber descriptionLinksSubscriber = new DescriptionLinksSubscriber();

    private WebView description;
    private GridView extensionContainer;

    public static ChannelAbout newInstance(String sessionUuid) {
        Bundle args = new Bundle();
        // A null session id fails here at creation time rather than later in onCreate.
        args.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        ChannelAbout channelAbout = new ChannelAbout();
        channelAbout.setArguments(args);
        return channelAbout;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are present only when the fragment was built through newInstance.
        final String sessionUuid = getArguments().getString(SESSION_UUID);
        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        channelInfoProperty = propertyStore.channelInfo(sessionUuid);
        descriptionLinksProperty = propertyStore.descriptionLinks(sessionUuid);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container because the fragment manager adds the returned view
        // itself.
        final View root = inflater.inflate(R.layout.ve_channel_about, container, false);

        description = (WebView) root.findViewById(R.id.description);
        extensionContainer = (GridView) root.findViewById(R.id.extension_container);
        final PackageManager packageManager = getContext().getPackageManager();
        final FragmentManager fragmentManager = getFragmentManager();
        // The interceptor captures both managers now, and its constructor throws if either is
        // null.
        final DescriptionUrlClickInterceptor descriptionUrlClickInterceptor = new DescriptionUrlClickInterceptor(packageManager, fragmentManager);
        description.setWebViewClient(descriptionUrlClickInterceptor);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unsubscribes in onStop, so updates arrive only while the fragment is
        // started and its views exist.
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
     * Only the success branch is handled here.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {}

        @Override
        protected void onSuccess(final ChannelInfo channelInfo) {
            // When the channel has no description, the WebView keeps whatever it last showed.
            if (channelInfo.channel.description.isPresent()) {
                // The raw description is stripped first and then rendered from markdown to HTML
                // with txtmark's default configuration.
                String descriptionInHtml = Processor.process(HTMLTools.stripDescription(channelInfo.channel.description.get()), Configuration.DEFAULT);

                final String finalHtmlText = String.format(HTML_TEMPLATE, FORMATTING_CSS_URI, descriptionInHtml);
                // The null base URL is why the template links the stylesheet by an absolute asset
                // URI.
                description.loadDataWithBaseURL(null, finalHtmlText, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Static, so it holds only the two managers and no reference to the fragment.
     */
    static final class DescriptionUrlClickInterceptor extends WebViewClient {
        private final PackageManager packageManager;
        private final FragmentManager fragmentManager;

        public DescriptionUrlClickInterceptor(final PackageManager packageManager, final FragmentManager fragmentManager) {
            this.packageManager = Verify.verifyNotNull(packageManager);
            this.fragmentManager = Verify.verifyNotNull(fragmentManager);
        }

        // Links are never loaded inside the WebView; they open externally only after confirmation.
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            final Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // MATCH_DEFAULT_ONLY limits the lookup to activities accepting the default category,
            // which is what an implicit ACTION_VIEW start resolves to; an empty result makes the
            // tap do nothing.
            final List<ResolveInfo> intentHandlers = packageManager.queryIntentActivities(openUrlIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!intentHandlers.isEmpty()) {
                LeaveAppConfirmDialog.showDialog(fragmentManager, openUrlIntent);
            }
            // Returning true cancels the load in every case, including when no handler was found.
            return true;
        }
    }

    class DescriptionLinksSubscriber extends EitherSubscriber<DescriptionLinksInfo, DescriptionLinksInfo.Error> {
        private DescriptionLinksSubscriber() {}

        @Override
        protected void onSuccess(final DescriptionLinksInfo descriptionLinksInfo) {
            // Each success replaces the grid's adapter with a new one; the adapter treats a null
            // links list as empty.
            extensionContainer.setAdapter(new ExtensionAdapter(getContext(), getFragmentManager(), descriptionLinksInfo.descriptionLinksHolder.links));
        }
    }
}
