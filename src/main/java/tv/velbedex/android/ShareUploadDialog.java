/*
 * Shows a dialog where the user picks the share targets for an upload and then confirms or backs
 * out. The constructor picks a landscape or portrait layout from the display size. It builds four
 * MenuItemData entries shown in a grid by ShareAdapter, where a tap toggles an enabled entry or
 * shows a toast for a disabled one. The upload button appears only when the buttons mask has the
 * UPLOAD bit. It writes the choices into the caller's data object, dismisses the dialog and then
 * calls the listener. Back calls the listener's back method instead, and instance state keeps
 * three of the checks and the mask.
 */
package tv.velbedex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.R;

/**
 * A class which is responsible for the user's interaction during the upload.
 */
public class ShareUploadDialog extends AlertDialog {
  private static final String TAG = "share_upload_dialog";

  /**
   * Callbacks for the two ways the user can leave the dialog; both receive additionalObject
   * unchanged.
   */
  public interface ShareUploadListener {
    void shareUploadDialogOnBackClick(Object object);
    void shareUploadDialogOnUploadClick(BroadcasterSession.ShareUploadData data, boolean twitterEnabled, boolean twitterChecked, Object object);
  }

  private Object additionalObject = null;
  private ShareUploadListener shareListener = null;

  ArrayList<MenuItemData> elements = null;
  ShareAdapter adapter = null;

  /**
   * The constructor stores the caller's reference, so the fields uploadClicked writes here are
   * visible to the caller before the listener runs.
   */
  private BroadcasterSession.ShareUploadData data = null;

  private CheckBox saveAsDefaultsCheck = null;

  /**
   * Bit mask of buttons to show; only the UPLOAD bit is tested, so 0 hides the upload button and 1
   * shows it.
   */
  private int buttons = 0;

  /**
   * Kept because uploadClicked passes it to the listener; it is not part of data.
   */
  private boolean twitterEnabled;

  private static final String JSON_ITEM_FACEBOOK = "facebook";
  private static final String JSON_ITEM_TWITTER = "twitter";
  private static final String JSON_ITEM_YOUTUBE = "youtube";

  public static final int UPLOAD = 1;

  protected ShareUploadDialog(final Context context) {
    super(context);
  }

  protected ShareUploadDialog(final Context context, final int theme) {
    super(context, theme);
  }

  protected ShareUploadDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  public ShareUploadDialog(
      final Context context,
      final ShareUploadListener l,
      final BroadcasterSession.ShareUploadData data,
      final boolean twitterEnabled,
      final boolean twitterChecked,
      final Object additionalObject,
      final int buttons) {
    // Delegates to the base dialog first; every field below must be set before the view is built,
    // since setupButtons and the click listener read them.
    this(context);

    this.twitterEnabled = twitterEnabled;
    this.additionalObject = additionalObject;
    shareListener = l;
    this.data = data;
    this.buttons = buttons;

    setTitle(R.string.share_upload_dialog_title);

    // The layout follows the screen shape: 800x480 gives width > height and the landscape layout,
    // while 480x800 or a square screen gives the portrait one.
    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    final int width = display.getWidth();
    final int height = display.getHeight();

    final View v;
    if (width > height) {
      ULog.i(TAG, "Orientation landscape");
      v = LayoutInflater.from(context).inflate(R.layout.shareupload, null);
    }
    else {
      ULog.i(TAG, "Orientation portrait");
      v = LayoutInflater.from(context).inflate(R.layout.shareupload_port, null);
    }

    // Read only when upload is clicked, to set data.saveAsDefaults.
    saveAsDefaultsCheck = (CheckBox)v.findViewById(R.id.save_as_defaults_check);

    // The position of each item is fixed: 0 Velbedex, 1 Facebook, 2 Twitter, 3 YouTube.
    // uploadClicked and the save and restore methods read items by index, so reordering breaks
    // them.
    elements = new ArrayList<MenuItemData>();
    // The Velbedex entry uses the six-argument constructor, so its disabled message id is 0. When
    // it is disabled with a null error message, a tap shows nothing.
    elements.add(new MenuItemData(R.string.share_upload_dialog_velbedex, R.drawable.btn_share_velbedex, R.drawable.btn_share_velbedex, data.velbedexChecked, data.velbedexEnabled, null));
    elements.add(new MenuItemData(R.string.share_upload_dialog_facebook, R.drawable.btn_share_facebook, R.drawable.btn_share_facebook_disabled, data.facebookChecked, data.facebookEnabled, data.errorMessageFacebook, R.string.facebook_is_not_enabled));
    // Twitter's state comes from the constructor arguments rather than from data, matching how
    // uploadClicked returns it.
    elements.add(new MenuItemData(R.string.share_upload_dialog_twitter, R.drawable.btn_share_twitter, R.drawable.btn_share_twitter_disabled, twitterChecked, twitterEnabled, data.errorMessageTwitter, R.string.twitter_is_not_enabled_not_broadcasting));
    elements.add(new MenuItemData(R.string.share_upload_dialog_youtube, R.drawable.btn_share_youtube, R.drawable.btn_share_youtube_disabled, data.youtubeChecked, data.youtubeEnabled, data.errorMessageYoutube, R.string.youtube_is_not_enabled));

    // The adapter is backed by the same elements list, so flipping a checked flag and calling
    // notifyDataSetChanged is enough to redraw the grid.
    adapter = new ShareAdapter(context, R.layout.shareuploaditem, elements);

    @SuppressWarnings("unchecked")
    final AdapterView<ShareAdapter> gv = (AdapterView<ShareAdapter>)v.findViewById(R.id.grid);
    gv.setAdapter(adapter);

    gv.setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        // Enabled entries toggle their check. Disabled entries toast their error message when they
        // have one, or else their disabled message when its id is positive. For example, Facebook
        // disabled with no error message shows facebook_is_not_enabled.
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
          final MenuItemData menuItem = elements.get(position);

          if (menuItem.enabled) {
            menuItem.checked = !menuItem.checked;
            adapter.notifyDataSetChanged();
          }
          else if (null == menuItem.errorMessage){
            if (menuItem.disabledMessageResId > 0) {
              Utils.displayToast(getContext(), menuItem.disabledMessageResId);
            }
          }
          else {
            Utils.displayToast(getContext(), menuItem.errorMessage);
          }
        }
      });

    // The buttons are looked up in the inflated view because setView has not been called yet.
    setupButtons(buttons, (Button)v.findViewById(R.id.upload_btn), (Button)v.findViewById(R.id.save_btn));

    // Requests a fullscreen window and clears the flag that would force the status bar to stay
    // visible.
    final Window w = getWindow();
    w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    w.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    setView(v);
  }

  /**
   * Handles the buttons' behavior.
   * @param buttons The button identifier.
   * @param uploadButton Reference to the upload button.
   * @param saveButton Reference to the save button.
   */
  private void setupButtons(final int buttons, final Button uploadButton, final Button saveButton) {

    // Hide Save button.
    saveButton.setVisibility(View.INVISIBLE);

    // Masks out the UPLOAD bit, so other bits in the mask do not affect this test.
    if((buttons & UPLOAD) == UPLOAD) {
      final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(final View v){ uploadClicked();}
      };
      uploadButton.setOnClickListener(buttonListener);
      uploadButton.setVisibility(View.VISIBLE);
    }
    else {
      uploadButton.setVisibility(View.GONE);
    }
  }

  /**
   * Mutable state for one grid entry; checked is flipped by taps, read back on upload and restored
   * from saved state.
   */
  private class MenuItemData {

    int nameResId;

    public int imageResource;

    public int disabledImageResource;

    public boolean checked;

    public boolean enabled;

    public String errorMessage = null;

    /**
     * Zero means no disabled message; the click listener shows a toast only for positive ids.
     */
    int disabledMessageResId;

    public MenuItemData(
        final int nameResId,
        final int imageResource,
        final int disabledImageResource,
        final boolean checked,
        final boolean enabled,
        final String errorMsg,
        final int disabledResId) {
      this.nameResId = nameResId;
      this.imageResource = imageResource;
      this.disabledImageResource = disabledImageResource;
      this.checked = checked;
      this.enabled = enabled;
      errorMessage = errorMsg;
      disabledMessageResId = disabledResId;
    }

    public MenuItemData(
        final int nameResId,
        final int imageResource,
        final int disabledImageResource,
        final boolean checked,
        final boolean enabled,
        final String errorMsg) {
      this(nameResId, imageResource, disabledImageResource, checked, enabled, errorMsg, 0);
    }
  }

  private class ShareAdapter extends ArrayAdapter<MenuItemData> {

    public ShareAdapter(final Context context, final int textViewResourceId, final List<MenuItemData> objects) {
      super(context, textViewResourceId, objects);
    }

    /**
     * Reuses convertView when the grid supplies one. Background, enabled state and check are set
     * on every call, so a recycled view never keeps another entry's look.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

      final View view;
      if (convertView == null) {

        view = LayoutInflater.from(getContext()).inflate(R.layout.shareuploaditem, null);
      }
      else {
        view = convertView;
      }

      final MenuItemData midata = getItem(position);

      final CheckBox check = (CheckBox)view.findViewById(R.id.check);

      if(midata.enabled)
        view.setBackgroundResource(midata.imageResource);
      else
        view.setBackgroundResource(midata.disabledImageResource);

      check.setEnabled(midata.enabled);
      view.setEnabled(midata.enabled);

      check.setChecked(midata.checked);

      return view;
    }
  }

  /**
   * Copies the choices out, dismisses the dialog, then notifies the listener, so the listener runs
   * with the dialog already closed.
   */
  protected void uploadClicked() {
    ULog.i(TAG, "upload clicked");

    // The Velbedex item's state is not copied back. Twitter is not written to data; it is passed to
    // the listener separately.
    data.facebookChecked = elements.get(1).checked;

    final boolean twitterChecked = elements.get(2).checked;

    data.youtubeChecked = elements.get(3).checked;

    data.saveAsDefaults = saveAsDefaultsCheck.isChecked();

    // Called before the listener so that anything the listener shows is not placed under this
    // dialog.
    dismiss();

    shareListener.shareUploadDialogOnUploadClick(data, twitterEnabled, twitterChecked, additionalObject);
  }

  /**
   * The keys written here must match the ones read in onRestoreInstanceState.
   */
  @Override
  public Bundle onSaveInstanceState() {
    final Bundle b = super.onSaveInstanceState();

    // Only the Facebook, Twitter and YouTube checks and the button mask are saved. The Velbedex
    // check and the save-as-defaults check are not.
    b.putBoolean(JSON_ITEM_FACEBOOK, elements.get(1).checked);
    b.putBoolean(JSON_ITEM_TWITTER, elements.get(2).checked);
    b.putBoolean(JSON_ITEM_YOUTUBE, elements.get(3).checked);
    // The mask is saved so the restore step can rebuild the upload button's visibility and click
    // handler.
    b.putInt("buttons", buttons);

    return b;
  }

  @Override
  public void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    ULog.i(TAG, "onRestoreInstanceState");

    elements.get(1).checked = savedInstanceState.getBoolean(JSON_ITEM_FACEBOOK);
    elements.get(2).checked = savedInstanceState.getBoolean(JSON_ITEM_TWITTER);
    elements.get(3).checked = savedInstanceState.getBoolean(JSON_ITEM_YOUTUBE);

    buttons = savedInstanceState.getInt("buttons");
    // The buttons are found through the dialog's own view tree here, since the inflated view
    // reference is not kept.
    setupButtons(buttons, (Button)findViewById(R.id.upload_btn), (Button)findViewById(R.id.save_btn));
  }

  /**
   * Notifies the listener before dismissing; the choices are not copied into data on this path.
   */
  @Override
  public void onBackPressed() {
    shareListener.shareUploadDialogOnBackClick(additionalObject);
    dismiss();
  }
}
