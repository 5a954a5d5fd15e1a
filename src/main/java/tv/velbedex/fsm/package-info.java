/**
 * Makes fields and methods in the state machine package non-null unless marked otherwise, as
 * NoTransition and Transition do for the equals parameter.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package tv.velbedex.fsm;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;
