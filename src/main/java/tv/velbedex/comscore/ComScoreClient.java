/*
 * Sends a measurement hit as an HTTP GET to a fixed host and reports whether the server accepted
 * it. fire builds the query from the advert info given at construction and falls back to a
 * placeholder category and empty page fields when that info is missing. It then adds a random rn
 * value and maps the response status to Success or Error. The URI builders are layered: the
 * advert-based one picks the fields, the next adds the random value, and the public one fixes the
 * parameter order and constants.
 */
package tv.velbedex.comscore;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.net.URI;
import java.util.List;
import java.util.Random;

import org.apache.http.message.BasicNameValuePair;
import org.jboss.netty.handler.codec.http.HttpResponse;

import tv.velbedex.gateway.AdvertCategoryIds;
import tv.velbedex.gateway.AdvertInfo;
import tv.velbedex.gateway.AdvertsInfo;
import tv.velbedex.library.player.impl.netty.NettyHttpClient;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;
import tv.velbedex.utils.Unit;
import tv.velbedex.utils.Url;

public final class ComScoreClient {
	private static final String C1 = "1";
	private static final String C2 = "COMSCORE_CLIENT_ID";
	private static final String C3 = "3";
	private static final String C4_NO_CATEGORY = "999";
	private static final String C9 = "";
	private static final String CV = "2.0";
	
	private static final String HOST = "b.scorecardresearch.com";
	private static final int PORT = -1;
	private static final String SCHEME = "http";
	private static final String PATH = "p";

	/**
	 * Supplies the rn value for each hit; nextInt covers the whole int range, so values such as
	 * "-17" occur.
	 */
	private final Random rng = new Random();
	private final Joiner comma = Joiner.on(',');
	private final NettyHttpClient httpClient = new NettyHttpClient();
	private final AdvertsInfo advertsInfo;
	private final AmfObject moduleInfo;
	
	// Constructor without advert and module info
	ComScoreClient() {
		// With both fields null, fire always takes the fallback branch of buildURI.
		this.advertsInfo = null;
		this.moduleInfo = null;
	}
	
	public ComScoreClient(AdvertsInfo advertsInfo, AmfObject moduleInfo) {
		this.advertsInfo = advertsInfo;
		this.moduleInfo = moduleInfo;
	}
	
	public ListenableFuture<Either<HttpResponse, Unit>> fire(C5 type) {
		URI uri = buildURI(type, advertsInfo);
		ListenableFuture<HttpResponse> future = httpClient.get(uri);
		
		return Futures.transform(future, new Function<HttpResponse, Either<HttpResponse, Unit>>() {
			@Override
			public Either<HttpResponse, Unit> apply(HttpResponse response) {
				int statusCode = response.getStatus().getCode();
				// Only 2xx counts as success, so 204 gives Success(Unit) while 301 or 404 gives
				// Error holding the response; a request that fails outright fails the returned
				// future instead.
				return (statusCode >= 200 && statusCode < 300) ? Success.create(Unit.unit) : tv.velbedex.utils.Error.create(response);
			}
		}, MoreExecutors.directExecutor());
	}
	
	// ------------------------------------------------------------
	//   Helpers
	// ------------------------------------------------------------

	URI buildURI(C5 type, AdvertsInfo advertsInfo) {
		final URI uri;
		
		// Needs both advertsInfo and its info; otherwise the hit uses category "999", no
		// categories, and an empty page URL and title.
		if (advertsInfo != null && advertsInfo.info != null) {
			AdvertInfo info = advertsInfo.info;
			AdvertCategoryIds categoryIds = info.categoryIds;
			// Falls back to "999" when categoryIds is null or main is null or empty; a main of
			// "12" is sent as C4 "12".
			String c4 = categoryIds != null && !Strings.isNullOrEmpty(categoryIds.main) ? categoryIds.main : C4_NO_CATEGORY;
			uri = buildURI(c4, type, info.categories, info.url, info.title);
		} else {
			uri = buildURI(C4_NO_CATEGORY, type, ImmutableList.<String>of(), "", "");
		}
		
		return uri;
	}
	
	URI buildURI(String category, C5 type, List<String> categories, String pageUrl, String title) {
		// Draws a fresh random rn for every call, so two hits with equal inputs still get
		// different URIs.
		return buildURI(category, type, categories, pageUrl, title, Integer.toString(rng.nextInt()));
	}

	/**
	 * Takes rn from the caller, so fixed inputs always give the same URI; C6 joins categories with
	 * commas, so ["news", "sport"] becomes "news,sport" and an empty list becomes "".
	 */
	public URI buildURI(String category, C5 type, List<String> categories, String pageUrl, String title, String rnd) {
		ImmutableList<BasicNameValuePair> params = ImmutableList.of(
			new BasicNameValuePair("C1", C1),
			new BasicNameValuePair("C2", C2),
			new BasicNameValuePair("C3", C3),
			new BasicNameValuePair("C4", category),
			new BasicNameValuePair("C5", type.id),
			new BasicNameValuePair("C6", comma.join(categories)),
			new BasicNameValuePair("C7", pageUrl),
			new BasicNameValuePair("C8", title),
			new BasicNameValuePair("C9", C9),
			new BasicNameValuePair("rn", rnd),
			new BasicNameValuePair("cv", CV));
		
		return Url.createUri(SCHEME, HOST, PORT, PATH, (List) params);
	}
	
	/**
	 * Each id is sent as the C5 parameter; Channel and Video send an empty value.
	 */
	public enum C5 {
		Channel(""),
		Video(""),
		PrerollAd("090100"),
		MidrollAd("100100"),
		PostrollAd("110100"),
		MidAd("120100");
		
		final public String id;
		
		private C5(String id) {
			this.id = id;
		}
	}
}
