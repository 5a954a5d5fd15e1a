/*
 * Lets chat logic open the display-name dialog or request a nickname.
 */
package tv.velbedex.android.chat2;

public interface ChatFragmentAPI {
    void showDisplayNameDialog();

    void requestNickName(String newname);
}
