package tv.velbedex.android.chat2.analytics

/**
 * What opened the nickname dialog.
 */
enum class NickDialogOrigin(val value: String) {
    NickEditByUser("nick_edit_by_user"),
    FirstMessage("first_message"),
    PreferredNickTaken("preferred_nick_taken")
}
