/*
 * Base exception for gateway calls; it can carry the error object from a gateway reply and list
 * which entries of that object hold a message.
 */
package tv.velbedex.gateway;

import java.util.ArrayList;

import quince.Strings;

import tv.velbedex.library.player.impl.rtmp.AmfObject;

public abstract class GatewayCallException extends Exception {
    private final AmfObject amfErrors;

    public GatewayCallException() {
        amfErrors = null;
    }

    public GatewayCallException(final Throwable aCause) {
        super(aCause);
        amfErrors = null;
    }

    public GatewayCallException(final AmfObject aErrors) {
        amfErrors = aErrors;
    }

    /**
     * An ArrayList of errorKeys of failed validation parts.
     */
    public ArrayList<String> getErrorKeys() {
        // Collects the key of each child of the stored errors whose string value is non-empty. For
        // errors {userName:"taken", email:""} the result is [userName]; with no stored errors it
        // is an empty list.
        final ArrayList<String> errorKeys = new ArrayList<String>();
        if (amfErrors != null) {
            for (final AmfObject obj : amfErrors.chainValue) {
                if (!Strings.isNullOrEmpty(obj.stringValue()))
                    errorKeys.add(obj.key);
            }
        }

        return errorKeys;
    }

    @Override
    public String toString() {
        final String s = super.toString();
        return amfErrors != null ? String.format("%s: %s", s, amfErrors.toString()) : s;
    }
}
