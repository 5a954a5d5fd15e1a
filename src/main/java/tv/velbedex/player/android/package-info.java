/**
 * Declares the package-level FieldsAreNonnullByDefault and MethodsAreNonnullByDefault annotations
 * for this package.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.player.android;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
