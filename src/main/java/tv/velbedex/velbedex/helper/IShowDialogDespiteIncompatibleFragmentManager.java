/*
 * Lets a dialog host accept a listener asked to close its holder activity.
 */
package tv.velbedex.velbedex.helper;

public interface IShowDialogDespiteIncompatibleFragmentManager {
    void setOnDialogDismissedHolderActivityCloseListener(OnDialogDismissedHolderActivityCloseListener listener);
}
