/*
 * Fragment for one content item's about panel: an info bar, an expandable description, and a
 * toolbar with share and chat actions. onCreate looks up the content info and player tab settings
 * properties for the descriptor in its arguments; both are subscribed only while started, and the
 * latest content info is kept so the share action can use it. The chat action stays hidden until
 * the tab settings report chat or social stream enabled.
 */
package tv.velbedex.ve.objects.customfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import quince.Either;
import quince.Preconditions;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.common.ShareTool;
import tv.velbedex.ve.common.text.HTMLTools;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.customtabmodules.PlayerTabModulesProperty;
import tv.velbedex.ve.objects.data.message.ContentInfo;
import tv.velbedex.ve.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.objects.infobar.InfoBarView;

public class ContentAbout extends Fragment {

    private static final String CONTENT = "content";
    /**
     * Last successful content info; null until the first update, and while it is null the share
     * action does nothing but still consumes the tap.
     */
    private ContentInfo contentInfo;
    private ExpandableTextView description;
    private Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty;
    private final ContentInfoSubscriber contentInfoSubscriber = new ContentInfoSubscriber();
    /**
     * Set in onCreateView; the tab settings subscriber writes to it, so it must exist before
     * onStart subscribes.
     */
    private MenuItem chatMenuItem;
    private Property<PlayerTabModulesProperty.PlayerTabModulesInfo> tabModulesInfoProperty;
    private Subscriber<PlayerTabModulesProperty.PlayerTabModulesInfo> tabModulesInfoSubscriber =
            new Subscriber<PlayerTabModulesProperty.PlayerTabModulesInfo>() {
                @Override
                public void onPropertyChanged(PlayerTabModulesProperty.PlayerTabModulesInfo first) {
                    // Shown when either chat or social stream is on and hidden otherwise, on every
                    // update.
                    chatMenuItem.setVisible(first.chatEnabled || first.socialStreamEnabled);
                }
            };

    /**
     * Rejects a null descriptor and keeps it in the arguments bundle so onCreate and onCreateView
     * can both read it, including after recreation.
     */
    public static ContentAbout newInstance(ContentDescriptor descriptor) {
        Bundle args = new Bundle();
        args.putSerializable(CONTENT, Preconditions.checkNotNull(descriptor));
        ContentAbout fragment = new ContentAbout();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentDescriptor contentDescriptor = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        PropertyStore propertyStore = DI.getComponent().propertyStore();
        contentInfoProperty = propertyStore.contentInfo(contentDescriptor);
        tabModulesInfoProperty = propertyStore.playerTabModules(contentDescriptor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.ve_content_about, container, false);

        // Final so the menu listener below can capture it for the chat action.
        final ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        InfoBarView infoBar = (InfoBarView) result.findViewById(R.id.ve_info_bar);
        infoBar.setContent(content);

        description = (ExpandableTextView) result.findViewById(R.id.description);

        final Toolbar contentToolBar = (Toolbar) result.findViewById(R.id.content_toolbar);
        contentToolBar.inflateMenu(R.menu.ve_content_toolbar_menu);
        contentToolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final boolean result;
                // Share returns true even when contentInfo is missing, marking the tap as handled.
                if (item.getItemId() == R.id.share) {
                    if (contentInfo != null) {
                        DI.getComponent().analytics().share(contentInfo.content);
                        Intent intent = ShareTool.createShareIntent(getResources(), contentInfo.content.asDescriptor());
                        // Wrapping in a chooser makes the system list share targets every time
                        // instead of using a remembered default.
                        startActivity(Intent.createChooser(intent, getString(R.string.ve_share)));
                    }
                    result = true;
                } else if (item.getItemId() == R.id.open_chat) {
                    PlayerScreenTabs.toggle(getFragmentManager(), content, R.id.ve_chat_and_content_frame);
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });

        chatMenuItem = contentToolBar.getMenu().findItem(R.id.open_chat);
        // Hidden by default, so the chat entry cannot appear before the tab settings arrive.
        chatMenuItem.setVisible(false);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed after onCreateView, so the description view and chat item are already set
        // when updates arrive.
        contentInfoProperty.subscribe(contentInfoSubscriber);
        tabModulesInfoProperty.subscribe(tabModulesInfoSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        contentInfoProperty.unsubscribe(contentInfoSubscriber);
        tabModulesInfoProperty.unsubscribe(tabModulesInfoSubscriber);
    }

    class ContentInfoSubscriber extends EitherSubscriber<ContentInfo, ContentInfo.Error> {

        @Override
        protected void onSuccess(ContentInfo first) {
            contentInfo = first;
            // Only video items get a description here; the null check skips the text when the view
            // has not been created.
            if (contentInfo.content.type == MediaType.video && description != null) {
                // States that a video item carries its video field; Java assertions are off unless
                // enabled, so this line does no run-time checking by default.
                assert contentInfo.content.video != null;
                description.setText(HTMLTools.stripDescription(contentInfo.content.video.description));
            }
        }
    }
}
