/**
 * Declares fields and methods in this package non-null by default.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player.api;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
