/*
 * Builds and reads share links for a stream. get produces an http URI on a fixed host with path
 * /stream/<id>, the invitation method under query key m and, if given, a password under key p.
 * parse and parseInvitationType match the same host and path pattern and read those values back
 * from an incoming Uri.
 */
package tv.velbedex.media;

import android.content.UriMatcher;
import android.net.Uri;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import quince.ImmutablePair;
import quince.Optional;
import quince.Strings;

import tv.velbedex.library.player.impl.InvitationType;
import tv.velbedex.utils.UriBuilder;

public class StreamUrl {

    private StreamUrl() { }

    private static final String PROVIDER = "www.streamsite.example";

    /**
     * UriMatcher's # matches one all-digit segment, so stream/42 matches and stream/abc does not.
     */
    private static final String PATH = "stream/#";

    private static final String PASSWORD_PARAM_KEY = "p";

    private static final String MEDIA_PARAM_KEY = "m";

    private static final int CODE = 1;

    public static URI get(long streamId, InvitationType via) {
        return get(streamId, via, (String)null);
    }

    /**
     * An absent Optional becomes null and is treated as no password.
     */
    public static URI get(long streamId, InvitationType via, Optional<String> password) {
        return get(streamId, via, password.orNull());
    }

    public static URI get(long streamId, InvitationType via, String password) {
        String path = String.format("/stream/%s", streamId);
        Map<String, String> queryParams = new HashMap<String, String>();

        if (via == null) {
            throw new IllegalArgumentException("Acme share URL must contain an invitation method parameter! None currently provided.");
        }

        // A null or empty password is left out, while m is always added; id 42 with password abc
        // gives /stream/42 with p=abc and m set to via's text.
        if (!Strings.isNullOrEmpty(password)) {
            queryParams.put(PASSWORD_PARAM_KEY, password);
            queryParams.put(MEDIA_PARAM_KEY, via.getText());
        } else {
            queryParams.put(MEDIA_PARAM_KEY, via.getText());
        }

        return UriBuilder.build("http", PROVIDER, path, queryParams);
    }

    public static Optional<ImmutablePair<String, String>> parse(Uri uri) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(PROVIDER, PATH, CODE);

        Optional<ImmutablePair<String, String>> result;

        switch (matcher.match(uri)) {
            case CODE:
                // Segment 0 is stream and segment 1 the numeric id, so the pair is (id text, p
                // value), the second being null when p is absent.
                result = Optional.of(ImmutablePair.of(uri.getPathSegments().get(1), uri.getQueryParameter(PASSWORD_PARAM_KEY)));
                break;
            default:
                result = Optional.absent();
        }

        return result;
    }

    public static InvitationType parseInvitationType(Uri uri) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(PROVIDER, PATH, CODE);

        switch (matcher.match(uri)) {
            case CODE:
                return InvitationType.fromString(uri.getQueryParameter(MEDIA_PARAM_KEY));
        }

        // Any Uri not matching the host and pattern gives Unknown.
        return InvitationType.Unknown;
    }
}
