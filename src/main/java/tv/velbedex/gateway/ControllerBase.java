/*
 * Base thread for gateway controllers; cancel() clears the stored response callback.
 */
package tv.velbedex.gateway;

class ControllerBase extends Thread{
	protected ControllerGatewayResponse responser;
	protected Object bounceData;
	
	public void cancel() {
		this.responser = null;
	}
}
