/*
 * Derives the description text for the current content from the content-info property, and yields
 * an absent value whenever content info is an error. A channel supplies a description that is
 * already optional, while a video's description may be null and is wrapped. The assertions only
 * state that the matching channel or video field is filled, and they run only when Java assertions
 * are enabled.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Optional;
import quince.property.Property;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.content.Content;
import tv.velbedex.objects.data.message.ContentInfo;

public class DescriptionProperty extends DependentProperty<Optional<String>, Either<ContentInfo.Error, ContentInfo>> {

    public DescriptionProperty(Property<Either<ContentInfo.Error, ContentInfo>> dependency) {
        super(dependency);
    }

    @Override
    protected void onDependencySet(Either<ContentInfo.Error, ContentInfo> contentInfoEither) {
        if (contentInfoEither.isSuccess()) {
            Content content = contentInfoEither.getSuccess().content;
            if (content.type == MediaType.channel) {
                assert content.channel != null;
                set(content.channel.description);
            } else {
                assert content.video != null;
                set(Optional.fromNullable(content.video.description));
            }
        } else {
            set(Optional.<String>absent());
        }
    }

}
