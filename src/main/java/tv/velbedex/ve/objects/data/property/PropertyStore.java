/*
 * Serves as the lookup point for observable properties. It keeps one bundle per ContentDescriptor,
 * built on first request and stored in a map for the store's lifetime, plus one bundle of
 * application-wide properties shared by every descriptor. Each per-content accessor rejects a null
 * descriptor, then returns a property from that content's bundle, creating the bundle if needed.
 * Inside a bundle, upstream properties are passed into the constructors of those built from them:
 * password into content info, content info into channel info and query info, and channel info into
 * design and description links.
 */
package tv.velbedex.ve.objects.data.property;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Either;
import quince.property.Property;

import tv.velbedex.api.LockParser;
import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.chat.ChatSettingsProperty;
import tv.velbedex.ve.contentlist.Reloadable;
import tv.velbedex.ve.objects.customtabmodules.PlayerTabModulesProperty;
import tv.velbedex.ve.objects.data.message.AdvertisementInfo;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.ContentInfo;
import tv.velbedex.ve.objects.data.message.ContentQueryInfo;
import tv.velbedex.ve.objects.data.message.DescriptionLinksInfo;
import tv.velbedex.ve.objects.data.message.DesignInfo;
import tv.velbedex.ve.objects.data.message.PlayerStateProperty;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.socialstream.SocialStreamSettingsProperty;

import static quince.Verify.verifyNotNull;

/**
 * Holds properties per content, keyed by ContentDescriptor. It also holds application-level
 * properties that all content shares.
 */
@Singleton
public class PropertyStore {

    private final Context context;
    private final VelbedexApiService api;
    private final VelbedexRemoteClient client;
    private final LockParser lockParser;

    private final ApplicationProperties applicationProperties;

    /**
     * Keyed by descriptor equality through equals and hashCode. Entries are never removed, so a
     * bundle, once made, is reused for every later call with an equal descriptor.
     */
    private final Map<ContentDescriptor, ContentProperties> contentProperties = new HashMap<>();

    @Inject
    public PropertyStore(Context context,
                         VelbedexApiService api,
                         VelbedexRemoteClient client,
                         LockParser lockParser) {
        this.context = verifyNotNull(context);
        this.api = verifyNotNull(api);
        this.client = verifyNotNull(client);
        this.lockParser = lockParser;

        // Built once here, so the three application properties are the same instances for every
        // content.
        applicationProperties = new ApplicationProperties();
    }

    /**
     * Every per-content accessor follows this pattern: reject a null descriptor, then fetch or
     * create the bundle and return one of its fields.
     */
    public PasswordProperty password(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).password;
    }

    /**
     * Returns the same ContentInfoProperty as contentInfo, exposed only through its Reloadable
     * view.
     */
    public Reloadable rootContentReloader(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).contentInfo;
    }

    public Property<Either<ContentInfo.Error, ContentInfo>> contentInfo(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).contentInfo;
    }

    public Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfo(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).channelInfo;
    }

    public Property<ContentQueryInfo> contentQueryInfo(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).contentQueryInfo;
    }

    public Property<PlayerTabModulesProperty.PlayerTabModulesInfo> playerTabModules(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).playerTabModules;
    }

    public Property<Either<DesignInfo.Error, DesignInfo>> channelDesign(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).channelDesign;
    }

    public Property<Either<DescriptionLinksInfo.Error, DescriptionLinksInfo>> descriptionLinks(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).descriptionLinks;
    }

    public Property<Either<AdvertisementInfo.Error, AdvertisementInfo>> advertInfo(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).advertInfo;
    }

    public MetaDataProperty metaData(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).metaData;
    }

    public ChatSettingsProperty chatSettings(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).chatSettings;
    }

    public SocialStreamSettingsProperty socialStreamSettings(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).socialStreamSettings;
    }

    public PlayerStateProperty playerState(ContentDescriptor descriptor) {
        verifyNotNull(descriptor);
        return getProperties(descriptor).playerState;
    }

    /**
     * Application properties take no descriptor because one instance serves every content.
     */
    public PlayerVisualStateProperty playerVisualState() {
        return applicationProperties.playerVisualState;
    }

    public CurrentViewersProperty currentViewers() {
        return applicationProperties.currentViewers;
    }

    public ErrorStateProperty errorState() {
        return applicationProperties.errorState;
    }

    /**
     * Creates the bundle if it is absent, then reloads only the content info property.
     */
    public void reload(ContentDescriptor descriptor) {
        getProperties(descriptor).contentInfo.reload();
    }

    /**
     * Check-then-put: the first call for a descriptor builds its bundle and stores it, and later
     * calls with an equal descriptor return that same bundle.
     */
    private ContentProperties getProperties(ContentDescriptor descriptor) {
        ContentProperties properties = contentProperties.get(descriptor);
        if (properties == null) {
            properties = new ContentProperties(this.context, descriptor, this.api, this.client, this.lockParser);
            this.contentProperties.put(descriptor, properties);
        }
        return properties;
    }

    /**
     * Per-content bundle. The fields are final and set only in the constructor, so each accessor
     * returns the same instance every time for a given descriptor.
     */
    static class ContentProperties {

        final PasswordProperty password;
        final ContentInfoProperty contentInfo;
        final ChannelInfoProperty channelInfo;
        final ContentQueryInfoProperty contentQueryInfo;
        final MetaDataProperty metaData;
        final ChatSettingsProperty chatSettings;
        final SocialStreamSettingsProperty socialStreamSettings;
        final PlayerTabModulesProperty playerTabModules;
        final ChannelDesignProperty channelDesign;
        final DescriptionLinksProperty descriptionLinks;
        final AdvertInfoProperty advertInfo;
        final PlayerStateProperty playerState;

        ContentProperties(Context context,
                          ContentDescriptor descriptor,
                          VelbedexApiService api,
                          VelbedexRemoteClient client,
                          LockParser lockParser) {

            // Order matters: each property is built only after every property passed into its
            // constructor, for example password before contentInfo, and chatSettings and
            // socialStreamSettings before playerTabModules.
            this.password = new PasswordProperty();
            this.contentInfo = new ContentInfoProperty(descriptor, this.password, api);
            this.channelInfo = new ChannelInfoProperty(contentInfo, api);
            this.contentQueryInfo = new ContentQueryInfoProperty(descriptor, contentInfo, lockParser);
            this.metaData = new MetaDataProperty();
            this.chatSettings = new ChatSettingsProperty();
            this.socialStreamSettings = new SocialStreamSettingsProperty();
            this.playerTabModules = new PlayerTabModulesProperty(chatSettings, socialStreamSettings);
            this.channelDesign = new ChannelDesignProperty(channelInfo, api);
            this.descriptionLinks = new DescriptionLinksProperty(channelInfo, api);
            // Advert info takes the Android context and the remote client rather than another
            // property, so it stands apart from the content info chain.
            this.advertInfo = new AdvertInfoProperty(context, descriptor, client);
            this.playerState = new PlayerStateProperty();
        }
    }

    /**
     * Application-wide bundle. Its private constructor means only PropertyStore code can create
     * it.
     */
    static class ApplicationProperties {

        final PlayerVisualStateProperty playerVisualState;
        final CurrentViewersProperty currentViewers;
        final ErrorStateProperty errorState;

        private ApplicationProperties() {
            this.playerVisualState = new PlayerVisualStateProperty();
            this.currentViewers = new CurrentViewersProperty();
            this.errorState = new ErrorStateProperty();
        }
    }

}
