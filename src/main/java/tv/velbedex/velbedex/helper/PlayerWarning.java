/*
 * Compound view that inflates a warning panel with a title, details text and a retry button, and
 * sets them from either a playback error or a UMS reject reason. init finds the instance in the
 * activity layout and wires the retry click, and hide collapses the panel. saveInstanceState and
 * restoreInstanceState keep visibility and texts in a Bundle under keys prefixed by this view's
 * id, so instances with different ids do not overwrite each other.
 */
package tv.velbedex.velbedex.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.velbedex.android.CombinedUMSRejectReason;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.UMSRejectReason;

public class PlayerWarning extends RelativeLayout {

    /**
     * Root of the inflated panel; the warning is shown and hidden through its visibility, not
     * through this view's own.
     */
    private View rootLayout;
    private TextView errorMessage;
    private TextView errorMessageDetails;
    private Button btnRetry;

    public PlayerWarning(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent attaches the panel as children, so the findViewById calls
        // below search it.
        inf.inflate(R.layout.part_player_warning, this);
        rootLayout = findViewById(R.id.part_player_warning_root);
        errorMessage = (TextView) findViewById(R.id.player_warning_alert_text);
        errorMessageDetails = (TextView) findViewById(R.id.player_warning_alert_text_details);
        btnRetry = (Button) findViewById(R.id.player_warning_retry_button);
    }

    /**
     * The activity's content must already contain part_player_warning, and that view must be a
     * PlayerWarning for the cast to work.
     */
    public static PlayerWarning init(Activity activity, OnClickListener retryOnClick) {
        PlayerWarning playerWarning = (PlayerWarning) activity.findViewById(R.id.part_player_warning);
        playerWarning.btnRetry.setOnClickListener(retryOnClick);
        return playerWarning;
    }

    public void hide() {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * TextView.getText returns a CharSequence that may be styled, while Bundle.putString needs a
     * String; null stays null.
     */
    public static String normalizeToString(CharSequence chs) {
        return chs == null ? null : chs.toString();
    }

    public void saveInstanceState(Bundle outState) {
        // With a view id of 42 the keys are "42Visible", "42ErrorMsg", "42ErrorDetailsMsg" and
        // "42.<button id>Visible".
        outState.putBoolean(getId() + "Visible", rootLayout.getVisibility() == View.VISIBLE);
        outState.putString(getId() + "ErrorMsg", normalizeToString(errorMessage.getText()));
        outState.putString(getId() + "ErrorDetailsMsg", normalizeToString(errorMessageDetails.getText()));
        outState.putBoolean(getId() + "." + btnRetry.getId() + "Visible", btnRetry.getVisibility() == View.VISIBLE);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        // A missing key reads as false, so a Bundle without these entries leaves the panel and
        // button hidden.
        rootLayout.setVisibility(savedInstanceState.getBoolean(getId() + "Visible") ? View.VISIBLE : View.GONE);
        errorMessage.setText(savedInstanceState.getString(getId() + "ErrorMsg"));
        errorMessageDetails.setText(savedInstanceState.getString(getId() + "ErrorDetailsMsg"));
        btnRetry.setVisibility(savedInstanceState.getBoolean(getId() + "." + btnRetry.getId() + "Visible", false) ? View.VISIBLE : View.GONE);
    }

    public void show(UMSRejectReason umsRejectReason) {
        // Maps the library's reject reason to CombinedUMSRejectReason, which provides the texts
        // and the reaction.
        CombinedUMSRejectReason reason = CombinedUMSRejectReason.valueOf(umsRejectReason);
        errorMessage.setText(reason.getTitleString(getContext()));
        errorMessageDetails.setText(reason.getDescriptionString(getContext()));
        rootLayout.setVisibility(View.VISIBLE);
        // The retry button appears only when the reaction is Retry.
        btnRetry.setVisibility(!reason.getReaction().equals(CombinedUMSRejectReason.Reaction.Retry) ? View.GONE : View.VISIBLE);
    }

    public void show(PlaybackError errorCode) {
        switch (errorCode) {
        case MissingVideo:
            rootLayout.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            errorMessage.setText(R.string.tbl_player_video_not_found);
            errorMessageDetails.setText(R.string.tbl_player_video_not_found_details);
            break;
        case ChannelOffline:
            // ChannelOffline hides the panel but keeps the previous texts, so they reappear if
            // only visibility is restored.
            rootLayout.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            break;
        case UnknownCodec:
        case FileFormatError:
        case OutOfMemory:
            rootLayout.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
            errorMessage.setText(R.string.tbl_player_unsupported_format);
            errorMessageDetails.setText(R.string.tbl_player_unsupported_format_details);
            break;
        case ConnectionError:
            rootLayout.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.tbl_player_connection_error);
            errorMessageDetails.setText(R.string.tbl_player_connection_error_details);
            break;
        case GatewayError:
            rootLayout.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            errorMessage.setText(R.string.tbl_player_server_error);
            errorMessageDetails.setText(R.string.tbl_player_server_error_details);
            break;
        // Codes not listed leave the panel, texts and button exactly as they were.
        default:
            break;
        }
    }
}
