/*
 * Device profile that overrides Generic's Nelly Moser sample rates with 16000, then 8000.
 */
package tv.velbedex.android.client;

import java.util.List;

class SharpIS03 extends Generic {

	private final List<Integer> nellyMoserSampleRates = HWDep.listOf(16000, 8000);

	@Override List<Integer> nellyMoserSampleRates() { return nellyMoserSampleRates; }
}
