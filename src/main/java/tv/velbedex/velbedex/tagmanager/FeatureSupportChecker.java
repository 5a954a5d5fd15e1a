/*
 * Answers, through a callback, whether an activity class is enabled by remote configuration.
 * Classes mapped in FeatureIds wait for TagManagerLoader's container and then read a boolean under
 * their key, while unmapped classes are reported as supported at once. The class is scoped as a
 * singleton, and each pending check is held by its own Checker until the container arrives.
 */
package tv.velbedex.velbedex.tagmanager;

import com.google.android.gms.tagmanager.Container;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Preconditions;

@Singleton
class FeatureSupportChecker {

    private TagManagerLoader tagManager;

    @Inject
    FeatureSupportChecker(TagManagerLoader tagManager) {
        this.tagManager = tagManager;
    }

    interface FeatureSupportListener {
        void onFeatureSupported(Class<?> featureClass);

        void onFeatureNotSupported(Class<?> featureClass);
    }

    /**
     * The listener may be called before this method returns, either for an unmapped class or when
     * the container has already loaded.
     */
    void check(Class<?> featureClass, FeatureSupportListener listener) {
        Preconditions.checkNotNull(featureClass);
        Preconditions.checkNotNull(listener);

        if (getFeatureId(featureClass) != null) {
            Checker checker = new Checker(featureClass, listener);

            tagManager.getContainer(checker);
        } else {
            // feature is not managed by remote settings
            listener.onFeatureSupported(featureClass);
        }
    }

    private String getFeatureId(Class<?> classInQuestion) {
        for(Map.Entry<Class<?>, String> idMapping : FeatureIds.getIds().entrySet()) {
            // Subclasses match too, so a class extending a listed activity gets that activity's
            // key. When more than one ancestor matches, the first entry in map iteration order
            // wins.
            if (idMapping.getKey().isAssignableFrom(classInQuestion)) {
                return idMapping.getValue();
            }
        }
        return null;
    }

    class Checker implements TagManagerLoader.TagManagerListener {

        private final Class<?> feature;
        private final FeatureSupportListener listener;

        Checker(Class<?> feature, FeatureSupportListener listener) {
            this.feature = feature;
            this.listener = listener;
        }

        @Override
        public void onContainerLoaded(Container container) {
            if (isSupported(feature, container)) {
                listener.onFeatureSupported(feature);
            } else {
                listener.onFeatureNotSupported(feature);
            }
        }

        private boolean isSupported(Class<?> featureClass, Container container) {
            String id = getFeatureId(featureClass);

            // A class with no id, or a container that failed to load, counts as supported.
            // Otherwise the container's answer for the id decides.
            return id == null || container == null || container.getBoolean(id);
        }
    }

}
