/*
 * Single no-argument callback for a holder-activity close request.
 */
package tv.velbedex.velbedex.helper;

public interface OnDialogDismissedHolderActivityCloseListener {
    void onHolderActivityCloseRequested();
}
