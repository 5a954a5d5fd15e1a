/*
 * Caches one SocialStream per content descriptor, creating it on the first request and returning
 * that same instance afterwards. Lookups rely on ContentDescriptor's equals and hashCode, and the
 * plain HashMap is not synchronized.
 */
package tv.velbedex.ve.socialstream;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.ums.api.ContentDescriptor;

@Singleton
public class SocialStreamProvider {

    private final Map<ContentDescriptor, SocialStream> map = new HashMap<>();

    @Inject
    public SocialStreamProvider() {
    }

    public SocialStream forContent(ContentDescriptor content) {
        SocialStream result = map.get(content);
        if (result == null) {
            result = new SocialStream(content);
            map.put(content, result);
        }
        return result;
    }
}
