/*
 * Callback that receives a feature's parameters as one name/value pair at a time.
 */
package tv.velbedex.remoteconfig;

public interface RCProxyInterface {
	void onParameter(String name, String value);
}
