/*
 * Gson target for the endpoint's JSON: a success flag plus a tag-to-boolean map.
 */
package tv.velbedex.centrallog.featureswitch;

import java.util.HashMap;

class Response {
    public boolean success;
    HashMap<String, Boolean> features;
}
