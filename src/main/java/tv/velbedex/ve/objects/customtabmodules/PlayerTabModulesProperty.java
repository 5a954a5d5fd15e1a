/*
 * Derives one value holding whether chat and social stream are enabled from a chat settings
 * property and a social stream settings property. Each time both dependencies are set, the enabled
 * flags are wrapped into a PlayerTabModulesInfo, which compares by those two flags.
 */
package tv.velbedex.ve.objects.customtabmodules;

import javax.annotation.Nullable;

import quince.property.Property;
import quince.property.impl.DependentProperty2;

import tv.velbedex.ve.chat.ChatSettings;
import tv.velbedex.ve.socialstream.SocialStreamSettings;

public class PlayerTabModulesProperty extends DependentProperty2<PlayerTabModulesProperty.PlayerTabModulesInfo, ChatSettings, SocialStreamSettings> {

    public PlayerTabModulesProperty(Property<ChatSettings> dependency1, Property<SocialStreamSettings> dependency2) {
        super(dependency1, dependency2);
    }

    /**
     * The dependencies come in as chat then social stream, but PlayerTabModulesInfo takes social
     * stream first, so the arguments are swapped here on purpose.
     */
    @Override
    protected void onDependenciesSet(ChatSettings chatSettings, SocialStreamSettings socialStreamSettings) {
        set(new PlayerTabModulesInfo(socialStreamSettings.enabled, chatSettings.enabled));
    }

    public static class PlayerTabModulesInfo {
        public final boolean socialStreamEnabled;
        public final boolean chatEnabled;

        public PlayerTabModulesInfo(boolean socialStreamEnabled, boolean chatEnabled) {
            this.socialStreamEnabled = socialStreamEnabled;
            this.chatEnabled = chatEnabled;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PlayerTabModulesInfo that = (PlayerTabModulesInfo) o;

            if (socialStreamEnabled != that.socialStreamEnabled) return false;
            if (chatEnabled != that.chatEnabled) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Social stream contributes 31 and chat 1, so social on and chat off gives 31, and
            // both on gives 32.
            int result = (socialStreamEnabled ? 1 : 0);
            result = 31 * result + (chatEnabled ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PlayerTabModulesInfo{" +
                    "socialStreamEnabled=" + socialStreamEnabled +
                    ", chatEnabled=" + chatEnabled +
                    '}';
        }
    }
}
