/*
 * Typed view of the "adaptvpreroll" feature: build creates an instance and fills its public fields
 * from the feature's parameters through onParameter.
 */
package tv.velbedex.remoteconfig;

public class RCProxyAdapTV extends RCProxyBase {
	
	public boolean enabled;
	public int minimumTimeToTheNextAd;
	public String zid;
	
	/**
	 * Private, so instances come only from build, which reaches this constructor reflectively.
	 */
	private RCProxyAdapTV() {}
	
	public static RCProxyAdapTV build() {		
		return build(RCProxyAdapTV.class, "adaptvpreroll");
	}

	@Override
	public void onParameter(String name, String value) {
		
		if ("enabled".equals(name)) {
			enabled = value.equalsIgnoreCase("true");
		}
		else if ("minimumTimeToTheNextAd".equals(name)) {
			// A non-numeric value throws NumberFormatException, which RCProxyBase.build catches,
			// making build return null; unknown names are ignored.
			minimumTimeToTheNextAd = Integer.parseInt(value);
		}
		else if ("zid".equals(name)) {
			zid = value;
		}
	}
}
