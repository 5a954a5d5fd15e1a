/*
 * Phone variant that keeps every ATTNoNetwork behaviour unchanged.
 */
package tv.velbedex.activity;

public class ATTNoNetworkPhone extends ATTNoNetwork {
}
