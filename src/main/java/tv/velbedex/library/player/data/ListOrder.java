/*
 * Sort orders for each kind of list (live, recorded, upcoming, own videos), all sent to the
 * gateway as the same "order" parameter. Each constant's id comes from ListOrderHelper, so
 * MOST_VIEWS_ALL_DAY gives "most-views-all-day".
 */
package tv.velbedex.library.player.data;

public interface ListOrder {
	
	/**
	 * The id is the value the gateway methods put under "order"; callers skip the parameter when
	 * the order is null.
	 */
	String getId();
	
	public enum Live implements ListOrder {
		MOST_POPULAR,
		LEAST_POPULAR,
		MOST_RECENT,
		LEAST_RECENT,
		MOST_VIEWS_ALL,
		MOST_VIEWS_ALL_DAY,
		MOST_VIEWS_ALL_WEEK,
		MOST_VIEWS_ALL_MONTH,
		MOST_VIEWS_LIVE,
		PREDICTIVE_SEARCH,
		MOST_RELEVANT;
		
		public final String getId() {
			return ListOrderHelper.getId(this);
		}
	}
	
	public enum Recorded implements ListOrder {
		MOST_POPULAR,
		MOST_POPULAR_DAY,
		MOST_POPULAR_WEEK,
		MOST_POPULAR_MONTH,
		LEAST_POPULAR,
		MOST_RECENT,
		LEAST_RECENT;
		
		public final String getId() {
			return ListOrderHelper.getId(this);
		}
	}
	
	public enum Upcoming implements ListOrder {
		SOONEST,
		MOST_ATTENDING,
		MOST_ATTENDING_DAY,
		MOST_ATTENDING_WEEK,
		MOST_ATTENDING_MONTH,
		LEAST_ATTENDING;
		
		public final String getId() {
			return ListOrderHelper.getId(this);
		}
	}
	
	public enum MyVideos implements ListOrder {
		MOST_RECENT;
		
		public final String getId() {
			return ListOrderHelper.getId(this);
		}
	}
}
