@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
