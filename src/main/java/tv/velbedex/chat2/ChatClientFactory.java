/*
 * Builds chat2 ChatClient instances for one content item. The room is the content id in decimal,
 * and each client carries the injected session id, the rpin current at creation, and a login type
 * read at creation. The server address is fixed per build through BuildConfig.server, and
 * @Singleton gives one factory per component, holding the context and session id for its lifetime.
 */
package tv.velbedex.chat2;

import android.content.Context;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.android.chat2.ChatClient;
import tv.velbedex.android.chat2.analytics.ChatLocation;
import tv.velbedex.android.chat2.analytics.LoginType;
import tv.velbedex.android.chat2.analytics.ProductLine;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.player.android.internal.player.ExposingRpinManager;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BuildConfig;

@Singleton
public class ChatClientFactory {

    private final Context context;
    private final String sessionId;
    private final ExposingRpinManager rpinManager;
    private final LoginState loginState;
    /**
     * Computed once when the class loads: the build's chat server base with the websocket path
     * appended.
     */
    private static final String CHAT_URL_PROVIDER = BuildConfig.server("https://chat.example") + "/nodes/websocket/";

    /**
     * Package-private, so only the injector or code in this package can construct it.
     */
    @Inject
    ChatClientFactory(final Context context,
                      final UUID sessionId,
                      final ExposingRpinManager exposingRpinManager,
                      final LoginState loginState) {
        this.context = context;
        // Kept in string form, the 36-character hyphenated UUID text, which is what setSessionId
        // receives.
        this.sessionId = sessionId.toString();
        this.rpinManager = exposingRpinManager;
        this.loginState = loginState;
    }

    public ChatClient create(final ContentDescriptor contentDescriptor,
                             final String hashLock) {

        // For example, contentId 12345 gives room "12345"; the same id also goes to the config
        // constructor.
        final String room = Long.toString(contentDescriptor.contentId);
        // Fetched on every create() rather than cached in the factory.
        final String rpin = rpinManager.getRpin();
        // This is read per call, so a client created after login uses LoginType.Velbedex and one
        // created while logged out uses NoAuth.
        final LoginType loginType = loginState.isLoggedIn() ? LoginType.Velbedex : LoginType.NoAuth;

        final ChatClient.ChatClientConfig chatClientConfig = new ChatClient.ChatClientConfig(
            ProductLine.Pro,
            CHAT_URL_PROVIDER,
            contentDescriptor.contentId)
            .setRoom(room)
            .setLoginType(loginType)
            .setHashlockObject(hashLock)
            .setSessionId(sessionId)
            .setRpin(rpin)
            .setChatLocation(ChatLocation.VE);

        return new ChatClient(context, chatClientConfig, false);
    }
}
