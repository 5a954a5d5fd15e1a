/*
 * Fetches pages of recommended channels for the current category from the gateway and returns the
 * first non-empty page found in each getMore call. The page index advances after every successful
 * request. Empty pages are skipped, up to five in a row counted across calls. Errors are reported
 * as either NO_ITEMS_AT_ALL or NETWORK_ERROR, and reset returns to the first page.
 */
package tv.velbedex.list.provider;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import tv.velbedex.gateway.Gateway;
import tv.velbedex.library.player.impl.util.Either;
import tv.velbedex.library.player.impl.util.Success;
import tv.velbedex.list.dataset.Ustreamer;
import tv.velbedex.velbedex.helper.NetworkChecker;

public class UstreamerProvider extends GatewayProvider<Ustreamer> {

	private static final String TAG = UstreamerProvider.class.getSimpleName();
	private static final int DOWNLOAD_PAGE_SIZE = 80;
	private static final int MAX_EMPTY_RESPONSES = 5;

	private Context context;
	/**
	 * Cleared only by a non-empty page or reset, not at the start of getMore; after five empty
	 * pages the next call makes a single request and stops there if it is empty too.
	 */
	private int emptyCounter = 0;
	private int pageIndex = 1;
	private CategoryProvider.Category category = CategoryProvider.DEFAULT_CATEGORY;

	public UstreamerProvider(Context context) {
		this.context = context;
	}

	@Override
	Either<GatewayListError, List<Ustreamer>> getMore() {
		Either<GatewayListError, List<Ustreamer>> answer;
		List<Ustreamer> ustreamers;

        // skip over empty pages, but give up after a few in a row
        do {
    		answer = Gateway.getRecommendedUstreamers(pageIndex, DOWNLOAD_PAGE_SIZE, category.id, Locale.getDefault());
            if (answer.isError()) {
                switch (answer.getError()) {
                case NO_ITEMS_AT_ALL:
                	// A no-items answer is reported as such only when the device has network;
                	// without network it becomes NETWORK_ERROR, as does every other error.
                	answer = NetworkChecker.hasNetwork(context) ?
                			tv.velbedex.library.player.impl.util.Error.create(GatewayListError.NO_ITEMS_AT_ALL) :
            				tv.velbedex.library.player.impl.util.Error.create(GatewayListError.NETWORK_ERROR);
                    break;
                default:
                    answer = tv.velbedex.library.player.impl.util.Error.create(GatewayListError.NETWORK_ERROR);
                }
                // Errors return at once without advancing pageIndex, so the next call asks for the
                // same page again.
                return answer;
            }
    		ustreamers = answer.getSuccess();
    		// Example: pages 1 to 5 all empty raise emptyCounter to 5, the loop stops, an empty
    		// list is returned and pageIndex is 6.
    		++pageIndex;
    		if (ustreamers.size() == 0) {
                ++emptyCounter;
            } else {
                emptyCounter = 0;
            }		    
		} while (ustreamers.size() == 0 && emptyCounter < MAX_EMPTY_RESPONSES);
        
		return Success.create(ustreamers);
	}

	public CategoryProvider.Category getCategory() {
		return category;
	}
	
	/**
	 * Affects only later requests; the page index stays where it is until reset.
	 */
	public void setCategory(CategoryProvider.Category category) {
		this.category = category;
	}

	@Override
	public synchronized void reset() {
		super.reset();
		pageIndex = 1;
		emptyCounter = 0;
	}

}
