/*
 * Callback receiving two int codes: a result code and a dialog result code.
 */
package tv.velbedex.velbedex.helper;

public interface OnHackDialogFragmentResult {

	void onDialogFragmentResult(int resultCode, int dialogResultCode);
	
}
