/*
 * Builds the ad-request URI for the ad server from request fields collected by the nested builder.
 * AdParametersBuilder gathers values, build() rejects a request missing artEid, id, publisherKey,
 * urlParam, pageUrlParam or zid, and the private constructor copies them into final fields. Only
 * artEid stays mutable: getUriString() renders its current value into the query, and fallback()
 * steps it from VAST_2_0_WRAPPER to VAST_2_0C to NONE so a caller can retry with a simpler
 * variant. LocaleBasedZid maps a Locale to one of three zone constants, defaulting to mobile.
 */
package tv.velbedex.adaptv;

import android.net.Uri;
import android.util.Log;

import com.google.common.base.Objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import tv.velbedex.velbedex.BuildConfig;

public class AdParameters {
    /**
     * Each constant carries its ready-made query fragment; NONE carries an empty string, and
     * getUriString() appends nothing for it.
     */
    public enum artEidType {
        VAST_2_0_WRAPPER("artEid=vast_2_0_wrapper"),
        VAST_2_0C("artEid=vast_2_0c"),
        NONE(""),
        ;

        private String stringValue;


        artEidType(String s) {
            this.stringValue = s;
        }

        public String toParam() {
            return stringValue;
        }
    }
    
    /**
     * Exclusive upper bound of the random part of the content id (cid).
     * <br>
     * The cid is built from the last 3 digits of {@link System#currentTimeMillis()}
     * followed by a random number below this value.
     * */
    private static final int MAX_VALUE_FOR_CID = 999999;
    
    /**
     * A zid of "abc" is formatted as "zid=abc".
     */
    public static final String ZID_PARAM_FORMAT = "zid=%s";
    
    /** ZoneId enum links each Locale to the corresponding 
     * AdapTV zone id(<b>zid</b>)
     * default is {@link LocaleBasedZid#mobile} 
     * ({@link #ZID_PARAM_FORMAT}). */
    public enum LocaleBasedZid {
        mobile(Locale.US),
        mobileko(Locale.KOREA),
        mobileja(Locale.JAPAN),
        ;
        private final Locale locale;
        
        LocaleBasedZid(Locale l){
            locale = l;
        }

        public Locale getLocale() {
            return locale;
        }
        
        /** Find corresponding {@link LocaleBasedZid} by the given {@link Locale}
         * @param locale
         * @return {@link LocaleBasedZid}, default is {@link LocaleBasedZid#mobile}
         * */
        public static LocaleBasedZid  getZidByLocale(Locale locale){
            LocaleBasedZid[] zids = LocaleBasedZid.values();
            for (LocaleBasedZid zone : zids) {
                // Objects.equal is null-safe and Locale equality compares the full locale,
                // including country, so Locale.KOREAN (no country) does not match Locale.KOREA and
                // falls through to mobile; a null locale also yields mobile.
                if(Objects.equal(zone.getLocale(), locale)) return zone;
            }
            return LocaleBasedZid.mobile;
        }
    }
    
    
    /**
     * Every request starts with the prefix that BuildConfig.server gives for this host, followed
     * by the path /a/t/; the publisher key is appended directly after it.
     */
    private static final String baseUriString = BuildConfig.server("http://ads.adap.tv") + "/a/t/";

    private static final String petParam = "pet=preroll";
    private static final String creativeTypeParam = "creativeType=vast_video";

    /**
     * A starting variant for callers that want the full fallback chain; build() does not apply it,
     * so arteid() must still be called.
     */
    final public static artEidType defaultArtEid = artEidType.VAST_2_0_WRAPPER;
    /**
     * Package-private and non-final because fallback() rewrites it; it is left out of equals() and
     * hashCode(), so stepping it never changes an instance's equality or hash.
     */
    artEidType artEid;
    private final String context_uname;
    private final String categories;
    private final String id;
    private final String title;
    private final String description;
    private final String keywords;
    private final String duration;

    private final String publisherKey;
    private final String urlParam;
    private final String pageUrlParam;
    private final String zid;



    /**
     * Only reached from AdParametersBuilder.build(), after its null checks, so the required fields
     * here are never null.
     */
    private AdParameters(AdParametersBuilder builder) {
        artEid = builder.artEid;
        
        context_uname = builder.context_uname;
        categories = builder.categories;
        id = builder.id;
        
        title = builder.title;
        description = builder.description;
        keywords = builder.keywords;
        duration = builder.duration;
        
        publisherKey = builder.publisherKey;
        
        urlParam = builder.urlParam;
        pageUrlParam = builder.pageUrlParam;
        
        zid = builder.zid;
    }



    public String getUriString() {
        long tm = System.currentTimeMillis();
        // The generator is seeded with the same millisecond clock, so two calls in the same
        // millisecond produce the same cid.
        Random r = new Random(tm);

        String cid = tm + "";
        // The cid is the last three clock digits followed by an unpadded random value in
        // 0..999998; a clock ending in 123 and a draw of 4567 give "1234567", so the length varies
        // from 4 to 9 characters.
        cid = cid.substring( cid.length() - 3 ) 
                + r.nextInt(MAX_VALUE_FOR_CID);

        StringBuilder uri = new StringBuilder();
        uri.append( baseUriString );
        // The publisher key goes into the path as given, without encoding.
        uri.append( publisherKey );
        uri.append( "?" );
        // build() requires zid, so this branch is taken for every built instance.
        if(zid != null){
        	uri.append( "&" );
        	uri.append( String.format( ZID_PARAM_FORMAT , zid ) );	
        }
        uri.append( "&" );
        // urlParam and pageUrlParam are appended verbatim, so they must already be name=value
        // pairs with encoded values.
        uri.append( urlParam );
        uri.append( "&" );
        uri.append( petParam );
        uri.append( "&" );
        uri.append( creativeTypeParam );
        // Only the two VAST variants add an artEid fragment; artEid must be non-null, which
        // build() ensures, or the switch throws NullPointerException.
        switch (artEid) {
        case VAST_2_0_WRAPPER:
        case VAST_2_0C:
            uri.append( "&" );
            uri.append( artEid.toParam() );
            break;
        }	
        uri.append( "&cid=" );
        uri.append( cid );

        // Optional fields are added only when set; categories, id and duration go in raw, while
        // title, description and keywords pass through Uri.encode, so a title "A&B" becomes
        // "A%26B".
        if ( categories != null )
        {
            uri.append( "&categories=" );
            uri.append( categories );
        }
        if ( id != null )
        {
            uri.append( "&id=" );
            uri.append( id );
        }
        if ( title != null )
        {
            uri.append( "&title=" );
            uri.append( Uri.encode(title) );
        }
        if ( description != null )
        {
            uri.append( "&description=" );
            uri.append( Uri.encode(description) );
        }
        if ( keywords != null )
        {
            uri.append( "&keywords=" );
            uri.append( Uri.encode(keywords) );
        }
        if ( duration != null )
        {
            uri.append( "&duration=" );
            uri.append( duration );
        }

        // The context value is built as ",uname=<name>" and then encoded as a whole, so a user
        // name u1 yields "context=%2Cuname%3Du1".
        if ( context_uname != null )
        {
            uri.append( "&context=" );

            StringBuilder sb = new StringBuilder(48);

            if ( context_uname != null ) {
                sb.append( ",uname=" );
                sb.append( context_uname );
            }

            String encoded = null;
            try {
                // URLEncoder uses form encoding, turning a space into '+' rather than the %20 that
                // Uri.encode produces above.
                encoded = URLEncoder.encode( sb.toString(), "UTF-8" );
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this wrap only satisfies the checked
                // exception.
                throw new RuntimeException(e);
            }
            uri.append( encoded );
        }

        uri.append( "&" );
        uri.append( pageUrlParam );

        // The full URI, including user name and title, goes to the debug log on each call.
        Log.d("AdParameters", "" + uri.toString());
        return uri.toString();
    }



    /**
     * Steps artEid one level down the chain and returns true; once at NONE it returns false and
     * changes nothing, so a retry loop ends after at most two fallbacks.
     */
    public boolean fallback() {
        Log.d("AdParameters", "fallback()");
        switch (artEid) {
        case VAST_2_0_WRAPPER:
            artEid = artEidType.VAST_2_0C;
            break;
        case VAST_2_0C:
            artEid = artEidType.NONE;
            break;
        case NONE:
            return false;
        }
        return true;
    }


    /**
     * Each setter returns this for chaining and may be called in any order; a later call
     * overwrites an earlier one.
     */
    public static class AdParametersBuilder {
        private static final String CATEGORIES_LIST_SEPARATOR = "-";
        private artEidType artEid = null;
        private String id = null;
        private String context_uname = null;
        private String categories = null;
        private String title = null;
        private String description = null;
        private String keywords = null;
        private String duration = null;

        // constants: must be provided
        private String publisherKey = null;

        private String urlParam = null;
        private String pageUrlParam = null;
		private String zid = null;


        /**
         * Throws a plain Exception naming the first missing required field, checked in the order
         * artEid, id, publisherKey, urlParam, pageUrlParam, zid; username, categories, title,
         * description, keywords and duration may stay null.
         */
        public AdParameters build() throws Exception {
            if (artEid == null) throw new Exception("artEid must be provided");

            // cID will be built in the {@link AdParameters#getUriString()}

            if (id == null) throw new Exception("id must be provided, and it has to be the channel id");
            
            if (publisherKey == null) throw new Exception("publisherKey must be provided");
            
            if (urlParam == null) throw new Exception("urlParam must be provided");
            
            if (pageUrlParam == null) throw new Exception("pageUrlParam must be provided");
            
            if (zid == null) throw new Exception("zid must be provided");


            return new AdParameters(this);
        }

        public AdParametersBuilder username(String val) {
            context_uname = val;
            return this;
        }

        public AdParametersBuilder arteid(artEidType val) {
            artEid = val;
            return this;
        }

        /**
         * Joins the two ints with "-", so 3 and 12 give "3-12"; the initial capacity is only a
         * hint and grows as needed.
         */
        public AdParametersBuilder categories(int channelCategory, int channelSubcategory) {
            StringBuilder sb = new StringBuilder(3);
            sb.append(channelCategory);
            sb.append(CATEGORIES_LIST_SEPARATOR);
            sb.append(channelSubcategory);
            categories = sb.toString();
            return this;
        }

        /**
         * Stored as its decimal string, so 42 becomes "42" and is later sent as id=42.
         */
        public AdParametersBuilder id(int val) {
            id = "" + val;
            return this;
        }

        public AdParametersBuilder title(String val) {
            title = val;
            return this;
        }

        public AdParametersBuilder description(String val) {
            description = val;
            return this;
        }

        /**
         * Joins the elements with "-", so {"news","sport"} gives "news-sport"; the loop stops
         * before the last element, so no trailing separator is added. A null or empty array leaves
         * any earlier keywords unchanged.
         */
        public AdParametersBuilder keywords(String[] val) {
            if (val == null || val.length == 0) return this;
            StringBuilder sb = new StringBuilder(2 * val.length - 1);
            int i = 0;
            for (; i < val.length - 1; i++) {
                sb.append(val[i]);
                sb.append(CATEGORIES_LIST_SEPARATOR);
            }
            sb.append(val[i]);
            keywords = sb.toString();
            return this;
        }

        /**
         * Same joining and empty-input rule as the array overload, applied to a List.
         */
        public AdParametersBuilder keywords(List<String> val) {
            if (val == null || val.size() == 0) return this;
            StringBuilder sb = new StringBuilder(2 * val.size() - 1);
            int i = 0;
            for (; i < val.size() - 1; i++) {
                sb.append(val.get(i));
                sb.append(CATEGORIES_LIST_SEPARATOR);
            }
            sb.append(val.get(i));
            keywords = sb.toString();
            return this;
        }

        public AdParametersBuilder duration(String val) {
            duration = val;
            return this;
        }

        public AdParametersBuilder publisherKey(String val) {
            publisherKey = val;
            return this;
        }

        public AdParametersBuilder urlParam(String val) {
            this.urlParam = val;
            return this;
        }

        public AdParametersBuilder pageUrlParam(String val) {
            this.pageUrlParam = val;
            return this;
        }
        
        public AdParametersBuilder setZid(String zidStr) {
			this.zid = zidStr;
			return this;
		}
    }



    /**
     * Combines every field except artEid with the 31 multiplier, counting null as 0, matching the
     * fields that equals() compares.
     */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result +	
    		(categories == null ?			0 : categories.hashCode());
    	result = prime * result +	
    		(context_uname == null ? 		0 : context_uname.hashCode());
    	result = prime * result +	
    		(description == null ?			0 : description.hashCode());
    	result = prime * result +	
    		(duration == null ?				0 : duration.hashCode());
    	result = prime * result +	
    		(id == null ?					0 : id.hashCode());
    	result = prime * result +	
    		(keywords == null ?				0 : keywords.hashCode());
    	result = prime * result +	
    		(pageUrlParam == null ?			0 : pageUrlParam.hashCode());
    	result = prime * result +	
    		(publisherKey == null ?			0 : publisherKey.hashCode());
    	result = prime * result +	
    		(title == null ?				0 : title.hashCode());
    	result = prime * result +	
    		(urlParam == null ?				0 : urlParam.hashCode());
    	result = prime * result +	
    		(zid == null ?					0 : zid.hashCode());
    	return result;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdParameters other = (AdParameters) obj;
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (context_uname == null) {
			if (other.context_uname != null)
				return false;
		} else if (!context_uname.equals(other.context_uname))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (duration == null) {
			if (other.duration != null)
				return false;
		} else if (!duration.equals(other.duration))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (keywords == null) {
			if (other.keywords != null)
				return false;
		} else if (!keywords.equals(other.keywords))
			return false;
		if (pageUrlParam == null) {
			if (other.pageUrlParam != null)
				return false;
		} else if (!pageUrlParam.equals(other.pageUrlParam))
			return false;
		if (publisherKey == null) {
			if (other.publisherKey != null)
				return false;
		} else if (!publisherKey.equals(other.publisherKey))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (urlParam == null) {
			if (other.urlParam != null)
				return false;
		} else if (!urlParam.equals(other.urlParam))
			return false;
		if (zid == null) {
			if (other.zid != null)
				return false;
		} else if (!zid.equals(other.zid))
			return false;
		return true;
	}
}
