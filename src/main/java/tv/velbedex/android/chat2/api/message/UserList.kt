package tv.velbedex.android.chat2.api.message

import java.util.ArrayList

/**
 * Represents a user list message.
 */
class UserList: ArrayList<UserListItem>(), InboundMessage
