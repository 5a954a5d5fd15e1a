@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player.internal.streamselect;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
