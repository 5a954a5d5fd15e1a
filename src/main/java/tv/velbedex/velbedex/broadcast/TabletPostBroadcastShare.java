/*
 * Tablet form of the post-broadcast share step. A single layout view stands for the share panel,
 * and that view's visibility decides whether the panel counts as shown. The layout's three
 * checkboxes are bound to the base controller's Facebook, Twitter and YouTube share options. The
 * upload button calls saveRecord and the cancel button calls cancelUpload.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import tv.velbedex.android.client.broadcaster.BroadcasterController;

final class TabletPostBroadcastShare extends PostBroadcastShareController {

    private final View root;

    public TabletPostBroadcastShare(final Context context, final OnPostBroadcastShareFinishedListener listener,
            final VideoDescriptionCreator videoDescriptionCreator,
            final BroadcasterController broadcaster,
            final View root,
            final CheckBox shareOnFacebook, final CheckBox shareOnTwitter, final CheckBox shareOnYoutube,
            final Button uploadButton, final Button cancelButton,
            final String twitterUploadVideoTitle, final String twitterTimestampFormat,
            final String messageSentSuccessfullyToast, final String messageSendingErrorFormat) {
        super(context, listener, videoDescriptionCreator, broadcaster, twitterUploadVideoTitle, twitterTimestampFormat,
                messageSentSuccessfullyToast, messageSendingErrorFormat);

        this.root = root;

        // Each checkbox is tied to the base class's share field for its network.
        bind(shareOnFacebook, facebookShare);
        bind(shareOnTwitter, twitterShare);
        bind(shareOnYoutube, youtubeShare);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveRecord();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cancelUpload();
            }
        });
    }

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return root.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        root.setVisibility(View.GONE);
    }

    @Override
    protected void show() {
        root.setVisibility(View.VISIBLE);
    }
}
