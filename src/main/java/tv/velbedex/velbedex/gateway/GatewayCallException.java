/*
 * Base for the gateway call exceptions, holding the server's errors object when a reply reported
 * one.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Strings;

import java.util.ArrayList;

import tv.velbedex.library.player.impl.rtmp.AmfObject;

public abstract class GatewayCallException extends Exception {
    private final AmfObject errors;
    public GatewayCallException() {
        errors = null;
    }
    public GatewayCallException(Throwable e) {
        super(e);
        errors = null;
    }
    public GatewayCallException(AmfObject errors) {
        this.errors = errors;
    }

    /**
     * Collects the key of each child in errors whose string value is non-empty. For example,
     * errors {title: "too long", description: ""} yields ["title"]; null errors yields an empty
     * list.
     */
    public ArrayList<String> getErrorKeys() {
        final ArrayList<String> result = new ArrayList<String>();
        if (errors != null) {
            for (AmfObject object : errors.chainValue) {
                if (!Strings.isNullOrEmpty(object.stringValue())) {
                    result.add(object.key);
                }
            }
        }
        return result;
    }
}
