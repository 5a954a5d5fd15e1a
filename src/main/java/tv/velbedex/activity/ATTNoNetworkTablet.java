/*
 * Tablet variant that keeps every ATTNoNetwork behaviour unchanged.
 */
package tv.velbedex.activity;

public class ATTNoNetworkTablet extends ATTNoNetwork {
}
