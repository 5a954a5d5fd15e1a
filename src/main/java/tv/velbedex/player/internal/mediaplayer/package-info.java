/**
 * Makes non-null the default for fields and methods in this package.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player.internal.mediaplayer;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
