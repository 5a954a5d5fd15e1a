/*
 * Models the advert reply as nested plain classes. The ads field holds an AdvertsInfo with three
 * AdvertEntry lists, named pre, mid and post, plus one AdvertInfo with title, rating, category
 * ids, categories and keywords. Every field is public and mutable with no logic, so int and
 * boolean fields read 0 or false and object fields read null until something assigns them.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.List;

public class AdvertsResponse extends RgwResponse {

	public static class AdvertEntry {
		public String type;
		public String provider;
		public String provider_url;
		public int rule;
		public String zid;
		public int pubWidth;
		public int pubHeight;
		public List<String> adaptag;
		public String companionId;
		public String key;
		public String lrVerticals;
		public String lrPartners;
		public int lrDuration;
		public String metadata;

		public boolean errorWait;
		public boolean forceTimer;
		public int duration;

		public List<String> channels;

	}

	public static class AdvertCategoryIds {
		public String main;
		public String sub;
	}

	public static class AdvertInfo {
		public String id;
		public String title;
		public String description;
		public String url;
		public int rating;
		public AdvertCategoryIds categoryIds;

		public List<String> categories;
		public List<String> keywords;
	}

	public static class AdvertsInfo {
		public List<AdvertEntry> pre;
		public List<AdvertEntry> mid;
		public List<AdvertEntry> post;

		public AdvertInfo info;
	}

	public AdvertsInfo ads;
}
