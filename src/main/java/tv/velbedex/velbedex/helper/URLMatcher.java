package tv.velbedex.velbedex.helper;

import android.content.UriMatcher;
import android.net.Uri;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Strings;
import quince.UnmodifiableSet;
import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.content.ContentType;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.RecordedChannel;
import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.media.StreamUrl;
import tv.velbedex.player.ContentHolder;

/**
 * Maps a Uri to a command and its content. The match code is computed once, in the constructor,
 * and every getter switches on it.
 */
public final class URLMatcher {
    public static final Logger logger = LoggerFactory.getLogger(URLMatcher.class);

    /**
     * "velbedex" is also listed here, so a velbedex Uri with one of the hosts below passes
     * isValidUrl and is matched against the host patterns.
     */
    private static final Set<String> schemes = UnmodifiableSet.of("http", "https", "velbedex");
    private static final Set<String> hosts = UnmodifiableSet.of("video.example", "m.video.example", "www.video.example");
    private static final String VELBEDEX_SCHEME = "velbedex";
    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String PROVIDER_NAME = "video.example";
    private static final String PROVIDER_NAME_WWW = "www.video.example";
    private static final String PROVIDER_NAME_MOBILE = "m.video.example";
    private static final String PROVIDER_EMPTY_VELBEDEX = "";
    private static final int NONE_ID = 0;
    private static final int OLD_MOBILE_LIVE_MATCH_CODE = 1;
    private static final int OLD_MOBILE_RECORDED_MATCH_CODE = 2;
    private static final int OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE = 3;
    private static final int OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE = 4;
    private static final int CHANNEL_MATCH_CODE = 5;
    private static final int RECORDED_MATCH_CODE = 6;
    /**
     * Match codes need not be in order, but each must be distinct and must be handled in
     * UrlCommand.forMatchCode.
     */
    private static final int BROADCAST_MATCH_CODE = 9;
    private static final int OLD_VELBEDEX_SCHEME_LIVE = 7;
    private static final int OLD_VELBEDEX_SCHEME_RECORDED = 8;
    /**
     * match() returns UriMatcher.NO_MATCH for any Uri not added below, and forMatchCode maps that
     * to Unknown.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //static block to initialize matcher
    static {
        // deeplink
        uriMatcher.addURI(PROVIDER_NAME_WWW, "mobile/view/channel/#", OLD_MOBILE_LIVE_MATCH_CODE);
        uriMatcher.addURI(PROVIDER_NAME_WWW, "mobile/view/recorded/#", OLD_MOBILE_RECORDED_MATCH_CODE);

        // share url, ok with password too
        uriMatcher.addURI(PROVIDER_NAME_WWW, "mobile/view/channel/#/#", OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE);
        uriMatcher.addURI(PROVIDER_NAME_WWW, "mobile/view/recorded/#/#", OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE);

        // velbedex scheme
        uriMatcher.addURI(PROVIDER_EMPTY_VELBEDEX, "/c/#", OLD_VELBEDEX_SCHEME_LIVE);
        uriMatcher.addURI(PROVIDER_EMPTY_VELBEDEX, "/r/#", OLD_VELBEDEX_SCHEME_RECORDED);
        // with the password that ContentUrlResolverFragment appends
        uriMatcher.addURI(PROVIDER_EMPTY_VELBEDEX, "/c/#/*", OLD_VELBEDEX_SCHEME_LIVE);
        uriMatcher.addURI(PROVIDER_EMPTY_VELBEDEX, "/r/#/*", OLD_VELBEDEX_SCHEME_RECORDED);


        //vanity url deep links
        final String[] domains = {PROVIDER_NAME, PROVIDER_NAME_WWW, PROVIDER_NAME_MOBILE};
        // The same vanity patterns are registered for all three hosts. "broadcast" matches only
        // that exact path, with no further segments.
        addUriMatcherForAuthorities(uriMatcher, domains, "channel/*", CHANNEL_MATCH_CODE);
        addUriMatcherForAuthorities(uriMatcher, domains, "recorded/*", RECORDED_MATCH_CODE);
        addUriMatcherForAuthorities(uriMatcher, domains, "broadcast", BROADCAST_MATCH_CODE);
    }

    private static void addUriMatcherForAuthorities(UriMatcher uriMatcher, String[] authorities, String path, int code) {
        for (String authority : authorities) {
            uriMatcher.addURI(authority, path, code);
        }
    }

    /**
     * Our commands should be encapsulated into objects
     */
    public static enum UrlCommand {
        Play,
        Broadcast,
        Unknown;

        /**
         * Any code not listed here maps to Unknown. This includes NONE_ID and UriMatcher.NO_MATCH.
         */
        public static UrlCommand forMatchCode(final int matchCode) {
            final UrlCommand result;
            switch (matchCode) {
                case OLD_MOBILE_LIVE_MATCH_CODE:
                case OLD_MOBILE_RECORDED_MATCH_CODE:
                case OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE:
                case OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE:
                case CHANNEL_MATCH_CODE:
                case RECORDED_MATCH_CODE:
                case OLD_VELBEDEX_SCHEME_LIVE:
                case OLD_VELBEDEX_SCHEME_RECORDED:
                    result = Play;
                    break;
                case BROADCAST_MATCH_CODE:
                    result = Broadcast;
                    break;
                default:
                    result = Unknown;
                    break;
            }
            return result;
        }
    }

    private final Uri mMediaUri;
    private final int mNodeId;
    private final VanityUrlResolver vanityUrlResolver = new VanityUrlResolver();

    /**
     * A null or invalid Uri gets NONE_ID, so every getter returns its empty or Unknown value.
     */
    public URLMatcher(Uri mMediaUri) {
        this.mMediaUri = mMediaUri;
        mNodeId = getNodeId();
    }

    public final UrlCommand getCommand() {
        return UrlCommand.forMatchCode(mNodeId);
    }

    /**
     * The share patterns carry a password: for mobile/view/channel/123/456 the segments are
     * [mobile, view, channel, 123, 456], so index 4 gives "456"; a velbedex link c/123/pw may carry
     * one at index 2.
     */
    public final Optional<String> getMediaPassword() {
        final Optional<String> password;
        switch (mNodeId) {
            case OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE:
            case OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE:
                password = Optional.of(mMediaUri.getPathSegments().get(4));
                break;
            case OLD_VELBEDEX_SCHEME_LIVE:
            case OLD_VELBEDEX_SCHEME_RECORDED:
                password = mMediaUri.getPathSegments().size() > 2 ? Optional.of(mMediaUri.getPathSegments().get(2)) : Optional.<String>absent();
                break;
            default:
                password = Optional.absent();
                break;
        }
        return password;
    }

    /**
     * The invitation type is parsed only for share URLs. Every other match yields Unknown.
     */
    public final InvitationType getMediaInvitationMethod() {
        final InvitationType invitationType;
        switch (mNodeId) {
            case OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE:
            case OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE:
                invitationType = StreamUrl.parseInvitationType(mMediaUri);
                break;
            default:
                invitationType = InvitationType.Unknown;
                break;
        }
        return invitationType;
    }


    /**
     * Gets the {@link tv.velbedex.player.ContentHolder} represented by the Url.
     * Some Urls require asynchronous calls (eg - vanity Urls), so this function returns a Future.
     *
     * @return a Future with an {@link quince.Optional} wrapped {@link tv.velbedex.player.ContentHolder}
     */
    public final ListenableFuture<Optional<ContentHolder>> getMedia() {
        // Every branch except a vanity name completes this future before it is returned. Vanity
        // names return the resolver's future, which completes later.
        final SettableFuture<Optional<ContentHolder>> result = SettableFuture.create();
        final String channelId;
        switch (mNodeId) {
            case OLD_MOBILE_LIVE_MATCH_CODE:
            case OLD_MOBILE_RECORDED_MATCH_CODE:
            case OLD_MOBILE_URLSHARE_LIVE_MATCH_CODE:
            case OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE:
                // Index 3 is the id in all four mobile/view layouts, e.g. "123" in
                // mobile/view/recorded/123.
                channelId = mMediaUri.getPathSegments().get(3);
                // only a numeric id can be used directly
                if (!digitsOnly(channelId)) {
                    result.set(Optional.<ContentHolder>absent());
                    break;
                }
                final ContentType contentType = mNodeId == OLD_MOBILE_RECORDED_MATCH_CODE
                        || mNodeId == OLD_MOBILE_URLSHARE_RECORDED_MATCH_CODE
                        ? ContentType.RECORDED : ContentType.LIVE;
                // digitsOnly does not limit length, so an id above Long.MAX_VALUE makes parseLong
                // throw NumberFormatException out of getMedia.
                result.set(Optional.of(new ContentHolder(contentType, Long.parseLong(channelId), getMediaInvitationMethod(), getMediaPassword().orNull())));
                break;
            case CHANNEL_MATCH_CODE:
                channelId = mMediaUri.getPathSegments().get(1);
                // a non-numeric id is a vanity name that has to be resolved
                if (!digitsOnly(channelId)) {
                    // The whole URL is sent to the server. Vanity links never carry a password, so
                    // null is passed.
                    return vanityUrlResolver.obtainContentHolder(mMediaUri.toString(), getMediaInvitationMethod(), null);
                }
                // numeric id: falls through
            case OLD_VELBEDEX_SCHEME_LIVE:
                // Both channel/123 and the velbedex /c/123 form put the id at segment index 1,
                // which is what lets CHANNEL_MATCH_CODE fall through to here.
                result.set(Optional.of(new ContentHolder(ContentType.LIVE, Long.parseLong(mMediaUri.getPathSegments().get(1)), getMediaInvitationMethod(), null)));
                break;
            case RECORDED_MATCH_CODE:
                channelId = mMediaUri.getPathSegments().get(1);
                // a non-numeric id is a vanity name that has to be resolved
                if (!digitsOnly(channelId)) {
                    return vanityUrlResolver.obtainContentHolder(mMediaUri.toString(), getMediaInvitationMethod(), null);
                }
                // numeric id: falls through
            case OLD_VELBEDEX_SCHEME_RECORDED:
                // Same shared index-1 layout as the live case, for recorded/123 and /r/123.
                result.set(Optional.of(new ContentHolder(ContentType.RECORDED, Long.parseLong(mMediaUri.getPathSegments().get(1)), getMediaInvitationMethod(), null)));
                break;
            default:
                result.set(Optional.<ContentHolder>absent());
                break;
        }
        return result;
    }

    /**
     * The channel of the link as the player screens take it: getMedia waited for (only vanity
     * links wait, for the server to resolve them), or null when the link names none or can't be
     * resolved.
     */
    @Nullable
    public final Channel getMediaChannel() {
        try {
            final ContentHolder media = getMedia().get().orNull();
            if (media != null) {
                final long id = media.contentDescriptor.contentId;
                return media.contentDescriptor.contentType == ContentType.RECORDED ? new RecordedChannel(id) : new LiveChannel(id);
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.warn("Could not resolve the link {}", mMediaUri, e);
        }
        return null;
    }

    /**
     * Null and empty strings give false. "\\d" without flags matches only ASCII 0-9.
     */
    private boolean digitsOnly(final String value) {
        return value != null && value.matches("\\d+");
    }

    private int getNodeId() {
        // The matcher is consulted only for an accepted scheme/host pair. Anything else gets
        // NONE_ID.
        return isValid() ? uriMatcher.match(mMediaUri) : NONE_ID;
    }

    private boolean isValid() {
        return mMediaUri != null && (isValidUrl(mMediaUri) || isValidVelbedexSchemeUrl(mMediaUri));
    }

    private boolean isValidUrl(final Uri uri) {
        return schemes.contains(uri.getScheme()) && hosts.contains(uri.getHost());
    }

    private boolean isValidVelbedexSchemeUrl(final Uri uri) {
        // A velbedex Uri is accepted here only when its host equals PROVIDER_EMPTY_VELBEDEX.
        return VELBEDEX_SCHEME.equals(uri.getScheme()) && PROVIDER_EMPTY_VELBEDEX.equals(uri.getHost());
    }

    /**
     * Vanity Urls are references to a separate canonical page, and require an asynchronous request to get the actual ContentHolder.
     */
    public static class VanityUrlResolver {
        //this is the header in the server response, containing the corresponding internal content id
        private static final String CONTENT_ID_HEADER = "X-Velbedex-Content-Id";

        //this is the header in the server response, indicating if the content is currently live or not
        private static final String CONTENT_TYPE_HEADER = "X-Velbedex-Content-Type";

        /**
         * Redirects are followed, so the headers read in onResponse come from the last response in
         * the chain.
         */
        private final OkHttpClient okHttpClient = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build();

        protected VanityUrlResolver() {
        }

        /**
         * Inner class for async result
         */
        static class ContentIdCallback implements Callback {
            private final SettableFuture<Optional<ContentHolder>> future;
            private final InvitationType invitationType;
            @Nullable
            private final String password;

            ContentIdCallback(SettableFuture<Optional<ContentHolder>> future, InvitationType invitationType, @Nullable String password) {
                this.future = future;
                this.invitationType = invitationType;
                this.password = password;
            }

            @Override
            public void onFailure(Call call, IOException e) {
                logger.warn("vanityUrlResolve onFailure: url: {},  exception: {}", call.request().url(), e.toString());
                future.setException(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final ContentHolder contentHolder;

                // If the response is not successful, then the url is probably invalid. return an empty result instead of a failure.
                if (response.isSuccessful()) {
                    String contentIdStr = response.header(CONTENT_ID_HEADER);
                    String contentTypeStr = response.header(CONTENT_TYPE_HEADER);

                    final ContentType contentType = contentTypeFromString(contentTypeStr);
                    final Long contentId = contentIdFromString(contentIdStr);
                    // Both headers are required. If either one is missing or unrecognised, the
                    // result is absent rather than partial.
                    if (contentType != null && contentId != null) {
                        contentHolder = new ContentHolder(contentType, contentId, invitationType, password);
                    } else {
                        contentHolder = null;
                    }
                } else {
                    contentHolder = null;
                }

                future.set(Optional.fromNullable(contentHolder));
            }

            private ContentType contentTypeFromString(final String contentTypeStr) {
                final ContentType result;
                // Matching is case-insensitive. A missing header becomes "", which falls to the
                // default branch.
                switch (Strings.nullToEmpty(contentTypeStr).toLowerCase()) {
                    case "channel":
                        result = ContentType.LIVE;
                        break;
                    case "recorded":
                        result = ContentType.RECORDED;
                        break;
                    default:
                        result = null;
                        logger.warn("Could not find ContentType in VanityUrl header. Supplied contentType param: {}", contentTypeStr);
                        break;
                }
                return result;
            }

            private Long contentIdFromString(final String contentIdStr) {
                final Long result;
                try {
                    // A missing header (null) also throws NumberFormatException here, so it yields
                    // null rather than an exception.
                    result = Long.parseLong(contentIdStr);
                } catch (NumberFormatException e) {
                    logger.warn("Could not parse Content Id in VanityUrl header. Supplied contentId param: {}", contentIdStr);
                    return null;
                }

                return result;
            }
        }

        /**
         * Initiates an asynchronous request to get the ContentHolder that the vanity Url points to.
         * <p>The result comes back in either the onFailure or onResponse methods of the callback.
         * <p>In case of web redirects, it will return the info of the URL that was finally redirected to. i.e the most recent redirect in the chain
         *
         * @return A {@link ListenableFuture} that returns an {@link quince.Optional} {@link tv.velbedex.player.ContentHolder}.<P>If the url can not be resolved, the ContentHolder will be absent; a request failure fails the future
         */
        ListenableFuture<Optional<ContentHolder>> obtainContentHolder(final String vanityUrlString, final InvitationType invitationType, @Nullable final String password) {
            final SettableFuture<Optional<ContentHolder>> result = SettableFuture.create();

            // HEAD is enough because only the response headers are read.
            final Request request = new Request.Builder().head().url(vanityUrlString).build();
            // enqueue returns at once. The callback runs later on an OkHttp thread, not the
            // caller's.
            okHttpClient.newCall(request).enqueue(new ContentIdCallback(result, invitationType, password));

            return result;
        }
    }
}
