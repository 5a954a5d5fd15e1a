/*
 * Shows details for one piece of content: an info bar, an expandable description and a toolbar
 * with share and chat actions. newInstance stores the content descriptor and session id in the
 * arguments, and onCreate reads them back and looks up two properties for that session. Between
 * onStart and onStop the fragment listens to both. Content info is kept for sharing, and for video
 * it also fills the description. The components property decides whether the chat menu item is
 * visible. That item starts hidden and appears only once a chat component is reported.
 */
package tv.velbedex.objects.customfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import javax.annotation.Nullable;

import quince.Either;
import quince.Optional;
import quince.Preconditions;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.common.ShareTool;
import tv.velbedex.common.text.HTMLTools;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.objects.data.message.ContentInfo;
import tv.velbedex.objects.data.property.ComponentsProperty;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.objects.infobar.InfoBarView;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ContentAbout extends Fragment {
    private static final String CONTENT = "content";
    /**
     * Same key string that ChannelAbout uses for the session id.
     */
    private static final String SESSION_UUID = "PropStoreSessionUuid";

    /**
     * The descriptor passed in at creation, used when toggling the chat tab; sharing uses the
     * descriptor from the received content info instead.
     */
    private ContentDescriptor content;
    private String sessionUuid;

    private Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty;
    private final ContentInfoSubscriber contentInfoSubscriber = new ContentInfoSubscriber();

    private ComponentsProperty componentsProperty;

    private ExpandableTextView description;

    /**
     * Null until the first successful content info, so sharing is unavailable until then.
     */
    private ContentInfo contentInfo;

    /**
     * Found in onCreateView and later shown or hidden by the components subscriber.
     */
    private MenuItem chatMenuItem;

    public static ContentAbout newInstance(String sessionUuid, ContentDescriptor content) {
        Bundle args = new Bundle();
        // Both arguments are null-checked before the fragment is built, so onCreate can read them
        // without checks.
        args.putSerializable(CONTENT, Preconditions.checkNotNull(content));
        args.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        ContentAbout playerScreenAbout = new ContentAbout();
        playerScreenAbout.setArguments(args);
        return playerScreenAbout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        content = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        sessionUuid = getArguments().getString(SESSION_UUID);

        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        contentInfoProperty = propertyStore.contentInfo(sessionUuid);
        componentsProperty = propertyStore.componentsProperty(sessionUuid);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.ve_content_about, container, false);
        final InfoBarView infoBar = (InfoBarView) root.findViewById(R.id.ve_info_bar);
        // The info bar finds its own data from the session id.
        infoBar.setContent(sessionUuid);

        description = (ExpandableTextView) root.findViewById(R.id.description);

        final Toolbar toolbar = (Toolbar) root.findViewById(R.id.content_toolbar);
        toolbar.inflateMenu(R.menu.ve_content_toolbar_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // Any item other than share or chat is reported as not handled.
                boolean handled = true;

                if (menuItem.getItemId() == R.id.share) {
                    // A share tap before content info arrives does nothing, yet it is still
                    // reported as handled.
                    if (contentInfo != null) {
                        DI.getComponent().veAnalytics().trackShare();

                        final Intent shareIntent = ShareTool.createShareIntent(getResources(), contentInfo.content.asDescriptor());
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.ve_share)));
                    }
                } else if (menuItem.getItemId() == R.id.open_chat) {
                    // Shows or hides the tab inside the given container, using the creation-time
                    // descriptor.
                    PlayerScreenTabs.toggle(getFragmentManager(), sessionUuid, content, R.id.ve_chat_and_content_frame);
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        chatMenuItem = toolbar.getMenu().findItem(R.id.open_chat);
        // Starts hidden, so chat stays unavailable until the components property reports a chat
        // component.
        chatMenuItem.setVisible(false);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        contentInfoProperty.subscribe(contentInfoSubscriber);
        // The field holding this subscriber is initialised when the fragment is constructed, so it
        // already exists by onStart.
        componentsProperty.subscribe(componentsInfoSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        contentInfoProperty.unsubscribe(contentInfoSubscriber);
        componentsProperty.unsubscribe(componentsInfoSubscriber);
    }

    class ContentInfoSubscriber extends EitherSubscriber<ContentInfo, ContentInfo.Error> {
        private ContentInfoSubscriber() {}

        @Override
        protected void onSuccess(final ContentInfo contentInfo) {
            // Stored before the type check, so sharing works for every media type, not only video.
            ContentAbout.this.contentInfo = contentInfo;

            // Non-video content leaves the description text unchanged, and a null view skips the
            // update.
            if (ContentAbout.this.contentInfo.content.type == MediaType.video && description != null) {
                assert ContentAbout.this.contentInfo.content.video != null;
                description.setText(HTMLTools.stripDescription(ContentAbout.this.contentInfo.content.video.description));
            }
        }
    }

    // The chat menu item is shown only when one of the chat components is available.
    private Subscriber<Optional<Components>> componentsInfoSubscriber = new Subscriber<Optional<Components>>() {
        @Override
        public void onPropertyChanged(final Optional<Components> newInfo) {
            // An empty Optional counts the same as a list with no chat component.
            boolean hasChat = false;

            if (newInfo.isPresent()) {
                for (final Component component : newInfo.get().components) {
                    if (component.equals(Component.social_stream)
                        || component.equals(Component.uuchat)
                        || component.equals(Component.irc_chat)) {

                        hasChat = true;
                        // The first matching component is enough, so the scan stops there.
                        break;
                    }
                }
            }

            // Visibility is set on every change, so the item hides again if later components lack
            // chat.
            chatMenuItem.setVisible(hasChat);
        }
    };

}
