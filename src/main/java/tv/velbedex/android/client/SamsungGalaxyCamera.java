/*
 * Samsung profile whose hasUnlistedPermanentSoftwareMenuKey check always returns true.
 */
package tv.velbedex.android.client;

class SamsungGalaxyCamera extends Samsung {
	
	@Override
	boolean hasUnlistedPermanentSoftwareMenuKey() {
		return true;
	}
}
