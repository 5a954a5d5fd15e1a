/*
 * Keeps one graph of linked properties per session id, plus one pair of followed-channel and
 * followed-event properties shared by all sessions. A session's graph is built from a content
 * descriptor by createPropertiesIfNeeded, which must run before any per-session accessor, or the
 * lookup verification fails. Accessors return the same property objects for the same id, so
 * screens sharing an id observe one state. deleteProperties drops a session's graph, and its
 * accessors then fail again until it is recreated.
 */
package tv.velbedex.objects.data.property;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Either;
import quince.Verify;
import quince.property.Property;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.chat.ChatSettingsProperty;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.ContentInfo;
import tv.velbedex.objects.data.message.ContentQueryInfo;
import tv.velbedex.objects.data.message.DescriptionLinksInfo;
import tv.velbedex.objects.data.message.DesignInfo;
import tv.velbedex.objects.data.message.PlayerStateProperty;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.socialstream.SocialStreamSettingsProperty;

@Singleton
public class PropertyStore {

    private final VelbedexApiService api;
    private final LockParser lockParser;

    /**
     * Created once in the constructor and shared by every session.
     */
    private final UserProperties userProperties;

    /**
     * Keyed by session id; at most one graph exists per id, and an unknown id yields null before
     * verification.
     */
    private final Map<String, ContentProperties> contentProperties = new HashMap<>();

    @Inject
    public PropertyStore(
            VelbedexApiService api, VelbedexRemoteClient client, LockParser lockParser) {
        // Only api is verified here. lockParser is stored as given, and client is kept only by
        // the user properties.
        this.api = Verify.verifyNotNull(api);
        this.lockParser = lockParser;
        userProperties = new UserProperties(client);
    }

    public PasswordProperty password(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).password;
    }

    /**
     * Returns the content-info property as a Reloadable so callers can refresh a session from its
     * root; reload(uuid) does the same directly.
     */
    public Reloadable rootContentReloader(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).contentInfo;
    }

    public Property<Either<ContentInfo.Error, ContentInfo>> contentInfo(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).contentInfo;
    }

    public Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfo(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).channelInfo;
    }

    public Property<ContentQueryInfo> contentQueryInfo(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).contentQueryInfo;
    }

    public Property<Either<DesignInfo.Error, DesignInfo>> channelDesign(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).channelDesign;
    }

    public Property<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>> descriptionLinks(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).descriptionLinks;
    }

    public MetaDataProperty metaData(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).metaData;
    }

    public ChatSettingsProperty chatSettings(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).chatSettings;
    }

    public SocialStreamSettingsProperty socialStreamSettings(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).socialStreamSettings;
    }

    public PlayerStateProperty playerState(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).playerState;
    }

    public ComponentsProperty componentsProperty(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).componentsProperty;
    }

    public HashProperty hashProperty(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).hashProperty;
    }

    public PlayerVisualStateProperty playerVisualState(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).playerVisualState;
    }

    public CurrentViewersProperty currentViewers(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).currentViewers;
    }

    public ErrorStateProperty errorState(String uuid) {
        Verify.verifyNotNull(uuid);
        return getProperties(uuid).errorState;
    }

    /**
     * No id is needed, since these come from the shared user properties.
     */
    public FollowedChannelsProperty followedChannels() {
        return userProperties.followedChannels;
    }

    public FollowedEventsProperty followedEvents() {
        return userProperties.followedEvents;
    }

    /**
     * Only the root content-info property is reloaded here; no other property of the session is
     * touched directly.
     */
    public void reload(String uuid) {
        Verify.verifyNotNull(uuid);
        getProperties(uuid).contentInfo.reload();
    }

    /**
     * If the id already has a graph, the given content is ignored and the first descriptor stays
     * in effect; a new id gets a fresh graph built with the store's api and lock parser.
     */
    public void createPropertiesIfNeeded(ContentDescriptor content, String uuid) {
        if (!contentProperties.containsKey(uuid)) {
            contentProperties.put(uuid, new ContentProperties(content, api, lockParser));
        }
    }

    /**
     * Every per-session accessor goes through here, so a missing graph fails verification with
     * this message.
     */
    private ContentProperties getProperties(String uuid) {
        //noinspection ConstantConditions
        return Verify.verifyNotNull(contentProperties.get(uuid), "Did you forget to call `createProperties(content, uuid);`?");
    }

    /**
     * Removing an unknown id does nothing; property objects already handed out are simply no
     * longer returned by the store.
     */
    public void deleteProperties(String uuid) {
        //noinspection ConstantConditions
        contentProperties.remove(Verify.verifyNotNull(uuid));
    }

    /**
     * Both properties use the one remote client passed to the store.
     */
    static class UserProperties {

        final FollowedChannelsProperty followedChannels;
        final FollowedEventsProperty followedEvents;

        UserProperties(VelbedexRemoteClient client) {
            this.followedChannels = new FollowedChannelsProperty(client);
            this.followedEvents = new FollowedEventsProperty(client);
        }
    }

    /**
     * Every field is final, so each property is created once per session and never replaced.
     */
    static class ContentProperties {
        /**
         * Initialized before the constructor body runs, so it is ready when contentInfo is built
         * from it.
         */
        final PasswordProperty password = new PasswordProperty();
        final ContentInfoProperty contentInfo;
        final ChannelInfoProperty channelInfo;
        final ContentQueryInfoProperty contentQueryInfo;
        final MetaDataProperty metaData;
        final ChannelDesignProperty channelDesign;
        final DescriptionLinksProperty descriptionLinks;
        final PlayerStateProperty playerState;
        final ComponentsProperty componentsProperty;
        final ChatSettingsProperty chatSettings;
        final SocialStreamSettingsProperty socialStreamSettings;
        final HashProperty hashProperty;
        final PlayerVisualStateProperty playerVisualState;
        final CurrentViewersProperty currentViewers;
        final ErrorStateProperty errorState;

        /**
         * Construction follows the dependencies: password feeds contentInfo, which feeds
         * channelInfo; channel info drives design, description links and, with content info,
         * components; components drive chat, social stream and, with channel info, the hash.
         * Reading a final field before it is assigned would not compile, so each dependent must
         * stay below what it takes.
         */
        ContentProperties(ContentDescriptor content, VelbedexApiService api, LockParser lockParser) {
            contentInfo = new ContentInfoProperty(content, password, api);
            channelInfo = new ChannelInfoProperty(contentInfo, api);
            contentQueryInfo = new ContentQueryInfoProperty(content, contentInfo, lockParser);
            metaData = new MetaDataProperty();
            channelDesign = new ChannelDesignProperty(channelInfo, api);
            descriptionLinks = new DescriptionLinksProperty(channelInfo, api);
            playerState = new PlayerStateProperty();
            componentsProperty = new ComponentsProperty(channelInfo, contentInfo, api);
            chatSettings = new ChatSettingsProperty(componentsProperty);
            socialStreamSettings = new SocialStreamSettingsProperty(componentsProperty);
            hashProperty = new HashProperty(channelInfo, componentsProperty, api);
            // Visual state, viewers and error state take no dependencies, like metadata and player
            // state, so their place in this list is free.
            playerVisualState = new PlayerVisualStateProperty();
            currentViewers = new CurrentViewersProperty();
            errorState = new ErrorStateProperty();
        }
    }
}
