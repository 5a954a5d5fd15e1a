/*
 * Shows a dialog after a broadcast where the user picks Facebook, Twitter or both for sharing, and
 * reports the choice to the host activity. showDialog packs a ShareUploadSettings into the
 * fragment arguments. onCreate unpacks it and builds its share message, and onCreateDialog builds
 * the toggles and message view from it. share() then writes the toggle states back into that same
 * object before handing it to the listener. The host activity must implement ShareUploadListener,
 * because onAttach casts it, and every toggle change, share and cancel is reported there. The
 * Share button is enabled only while at least one toggle is checked.
 */
package tv.velbedex.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.velbedex.R;

public class PostBcShareWithFriendsDialogFragment extends DialogFragment {

    private static final Logger logger = LoggerFactory.getLogger(PostBcShareWithFriendsDialogFragment.class);

    private static final String DIALOG_TAG = "PostBroadcastShareWithFriendsDialogFragmentTag";

    /**
     * Callbacks the host activity receives; onShareSettingsChanged fires on every toggle change
     * with both current states, not just the one that changed.
     */
    public interface ShareUploadListener{
        void onShareSettingsChanged(boolean checkedFacebook, boolean checkedTwitter);
        void onShare(ShareUploadSettings settings);
        void onShareCancelled();
    }

    /**
     * Travels through the fragment arguments, so it must stay Serializable; the connected flags
     * decide whether each toggle can be used at all, while the checked flags hold the user's
     * choice.
     */
    public static class ShareUploadSettings implements Serializable {

        public boolean facebookConnected;
        public boolean facebookChecked;
        public boolean twitterConnected;
        public boolean twitterChecked;

        public final String streamTitle;
        public final String remoteFileName;
        public final String siteUrl;

        /**
         * Not set by the constructor; onCreate fills it from the stream title each time the
         * fragment is created, so it is null until then.
         */
        public String shareMessage;

        public ShareUploadSettings(boolean facebookConnected, boolean facebookChecked, boolean twitterConnected, boolean twitterChecked, String streamTitle, String remoteFileName, String siteUrl) {
            this.facebookConnected = facebookConnected;
            this.facebookChecked = facebookChecked;
            this.twitterConnected = twitterConnected;
            this.twitterChecked = twitterChecked;
            this.streamTitle = streamTitle;
            this.remoteFileName = remoteFileName;
            this.siteUrl = siteUrl;
        }

        /**
         * Joins message and url with one space, e.g. message "Hi" and url "u" give "Hi u"; a null
         * message prints as "null".
         */
        public String getShareMessageWithUrl() {
            return String.format("%s %s", shareMessage, siteUrl);
        }
    }

    public static void showDialog(FragmentManager manager, ShareUploadSettings initialSettings){

        // Any dialog already added under DIALOG_TAG is dismissed before the new one is shown under
        // the same tag.
        PostBcShareWithFriendsDialogFragment oldFragment = (PostBcShareWithFriendsDialogFragment)manager.findFragmentByTag(DIALOG_TAG);
        if (oldFragment!=null){
            oldFragment.dismiss();
        }

        PostBcShareWithFriendsDialogFragment updateTokenDialog = new PostBcShareWithFriendsDialogFragment();
        Bundle args = new Bundle();
        // The key is the class simple name; onCreate reads it back with the same expression, so
        // both must change together.
        args .putSerializable(ShareUploadSettings.class.getSimpleName(), initialSettings);
        updateTokenDialog.setArguments(args);
        updateTokenDialog.show(manager, DIALOG_TAG);
    }

    public static void dismiss(FragmentManager manager){
        PostBcShareWithFriendsDialogFragment oldFragment = (PostBcShareWithFriendsDialogFragment)manager.findFragmentByTag(DIALOG_TAG);
        if (oldFragment!=null){
            oldFragment.dismiss();
        }
    }

    private CompoundButton twitterShareToggle;
    private CompoundButton facebookShareToggle;

    private ShareUploadListener shareListener=null;

    private ShareUploadSettings uploadSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Reads the settings that showDialog stored; if the fragment was created without
        // arguments, getArguments() is null and this line throws.
        uploadSettings = (ShareUploadSettings) getArguments().getSerializable(ShareUploadSettings.class.getSimpleName());
        // getString needs an attached fragment, which holds by onCreate; the result replaces any
        // shareMessage carried in the arguments.
        uploadSettings.shareMessage = getShareMessage(uploadSettings.streamTitle);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.post_bc_share_layout,null);

        // initViews reads uploadSettings, so it relies on onCreate having run first, which the
        // fragment lifecycle ensures.
        initViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.post_bc_share_upload_title)
                .setPositiveButton(R.string.post_bc_share_upload_share_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                share();
                            }
                        })
                .setNegativeButton(R.string.post_bc_share_upload_dont_share_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dontShare();
                            }
                        });

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // First sync of the Share button with the toggles; getDialog() is still null inside
        // onCreateDialog, and the button exists only once the dialog is shown, both of which hold
        // by onResume.
        updatePositiveButton();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back key or outside touch counts as not sharing, so the listener gets the same
        // callback as from the negative button.
        dontShare();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ShareUploadListener.
        shareListener = (ShareUploadListener)activity;
    }

    private void initViews(View rootView) {
        // One listener serves both toggles: it re-evaluates the Share button and reports both
        // current states, whichever toggle changed.
        final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updatePositiveButton();
                shareListener.onShareSettingsChanged(facebookShareToggle.isChecked(), twitterShareToggle.isChecked());
            }
        };

        twitterShareToggle = (CompoundButton) rootView.findViewById(R.id.twitter_share_switch);
        twitterShareToggle.setEnabled(uploadSettings.twitterConnected);
        // A toggle starts checked only when its network is connected and was checked, e.g.
        // twitterConnected false with twitterChecked true gives a disabled, unchecked toggle.
        twitterShareToggle.setChecked(uploadSettings.twitterConnected && uploadSettings.twitterChecked);
        // The listener is attached after setChecked, so setting the initial state neither calls
        // updatePositiveButton while getDialog() is null nor notifies the host.
        twitterShareToggle.setOnCheckedChangeListener(checkedChangeListener);
        facebookShareToggle = (CompoundButton) rootView.findViewById(R.id.facebook_share_switch);
        facebookShareToggle.setEnabled(uploadSettings.facebookConnected);
        facebookShareToggle.setChecked(uploadSettings.facebookConnected && uploadSettings.facebookChecked);
        facebookShareToggle.setOnCheckedChangeListener(checkedChangeListener);

        TextView postBCShareMessageTextView = (TextView) rootView.findViewById(R.id.post_bc_share_msg);
        postBCShareMessageTextView.setText(uploadSettings.getShareMessageWithUrl());
        postBCShareMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                final ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                // Only siteUrl is copied, not the message text the view shows.
                clipboardManager.setText(uploadSettings.siteUrl);
                Toast.makeText(activity, R.string.post_bc_share_the_link_is_copied_to_the_clipboard, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updatePositiveButton() {
        final View btn = getDialog().findViewById(android.R.id.button1);
        // Share is enabled if either toggle is checked; with both off it cannot be pressed, so
        // share() never runs with nothing selected.
        btn.setEnabled(facebookShareToggle.isChecked() || twitterShareToggle.isChecked());
    }

    protected void dontShare() {
        shareListener.onShareCancelled();
    }

    protected void share() {

        // The toggle states go into the same settings object the dialog received, and that object
        // is what the listener gets.
        uploadSettings.facebookChecked = facebookShareToggle.isChecked();
        uploadSettings.twitterChecked = twitterShareToggle.isChecked();
        Boolean.valueOf(uploadSettings.facebookChecked);
        Boolean.valueOf(uploadSettings.twitterChecked);
        shareListener.onShare(uploadSettings);
    }

    protected String getShareMessage(String streamName) {
        // A null or empty title picks the message without the title; otherwise the title fills the
        // format argument of the other string.
        return Strings.isNullOrEmpty(streamName) ? getString(R.string.post_bc_share_upload_social_and_preview_msg_without_streamtitle) :
                getString(R.string.post_bc_share_upload_social_and_preview_msg_with_streamtitle, streamName);
    }
}
