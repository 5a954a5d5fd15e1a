@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.ums;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
