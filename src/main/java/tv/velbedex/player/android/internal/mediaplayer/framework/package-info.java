/**
 * Makes fields and method results in this package non-null by default.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player.android.internal.mediaplayer.framework;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
