package tv.velbedex.android.socialstream.data;

public enum PayloadType {
	msg, //a message
	host, //new host name
	ignMsg, //a message was ignored
	ignUser,
	unIgnUser //a user was unignored
}
