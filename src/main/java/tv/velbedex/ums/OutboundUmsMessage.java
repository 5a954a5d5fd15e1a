/*
 * Defines the messages a client sends to a UMS server, each as a nested class with public final
 * fields, value-based equals and hashCode, and a readable toString. Stats carries a StatObject,
 * which may hold a Benchmark (a list of BandwidthReport entries) and a Common block (URL,
 * buffer-empty flag and an optional ResolutionReport). Seek, Playing, Connect and Pong are the
 * other message types. Connect is built from a ContentDescriptor and a UmsConfig, with optional
 * session and credentials. Pong is also an OutboundSubscribeMessage and names its command "pong".
 */
package tv.velbedex.ums;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import quince.Joiner;
import quince.MoreObjects;
import quince.Preconditions;
import quince.Strings;
import quince.UnmodifiableMap;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ums.subscribe.OutboundSubscribeMessage;

/**
 * Part of the UMS API. Messages sent from the client to server.
 */
public interface OutboundUmsMessage {
	
	/**
	 * One bandwidth measurement: a size, a time, the URL it was taken on and the ecdn flag. equals
	 * and hashCode call methods on url, so url must be non-null even though the constructor
	 * accepts any value.
	 */
	public final class BandwidthReport {
		public final long size;
		public final long time;
		public final String url;
		public final boolean ecdn;

		public BandwidthReport(long size, long time, String url, boolean ecdn) {
			this.size = size;
			this.time = time;
			this.url = url;
			this.ecdn = ecdn;
		}
		
		/**
		 * Two reports are equal only when they are of exactly the same class and all four fields
		 * match; the URL is compared by content, not by reference.
		 */
		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			BandwidthReport that = (BandwidthReport) o;

			return ecdn == that.ecdn
					&& size == that.size
					&& time == that.time
					&& url.equals(that.url)
					;
		}

		@Override
		public final int hashCode() {
			// Each long is folded into an int by XORing its high and low 32 bits. For example,
			// size = 2^32 + 5 gives 5 ^ 1 = 4. The terms are then chained with the usual
			// multiplier of 31.
			int result = (int) (size ^ (size >>> 32));
			result = 31 * result + (int) (time ^ (time >>> 32));
			result = 31 * result + url.hashCode();
			result = 31 * result + (ecdn ? 1 : 0);
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("BandwidthReport{");
			sb.append("size=").append(size);
			sb.append(", time=").append(time);
			sb.append(", url='").append(url).append('\'');
			sb.append(", ecdn=").append(ecdn);
			sb.append('}');
			return sb.toString();
		}
	}
	
	/**
	 * A width and height pair that is reported inside Common; the constructor puts no limits on
	 * either value.
	 */
	public final class ResolutionReport {
		public final int width, height;
		
		public ResolutionReport(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ResolutionReport that = (ResolutionReport) o;

			return height == that.height
					&& width == that.width
					;
		}

		/**
		 * A report of 1920 by 1080 hashes to 31 * 1920 + 1080 = 60600.
		 */
		@Override
		public final int hashCode() {
			int result = width;
			result = 31 * result + height;
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("ResolutionReport{");
			sb.append("width=").append(width);
			sb.append(", height=").append(height);
			sb.append('}');
			return sb.toString();
		}
	}
	
	/**
	 * Shared statistics fields, and any of the three may be null. Two nulls in the same field
	 * count as equal, and a null field adds 0 to the hash.
	 */
	public final class Common {
		@Nullable public final String strUrl;
		@Nullable public final Boolean bufempty;
		@Nullable public final ResolutionReport resolutionReport;
		
		public Common(@Nullable String strUrl, @Nullable Boolean bufempty, @Nullable ResolutionReport resolutionReport) {
			this.strUrl = strUrl;
			this.bufempty = bufempty;
			this.resolutionReport = resolutionReport;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Common common = (Common) o;

			// Each term is a null-safe equality: it calls equals when this side is set and
			// otherwise requires the other side to be null as well.
			return (bufempty != null ? bufempty.equals(common.bufempty) : common.bufempty == null)
					&& (resolutionReport != null ? resolutionReport.equals(common.resolutionReport) : common.resolutionReport == null)
					&& (strUrl != null ? strUrl.equals(common.strUrl) : common.strUrl == null)
					;
		}

		@Override
		public final int hashCode() {
			int result = (strUrl != null ? strUrl.hashCode() : 0);
			result = 31 * result + (bufempty != null ? bufempty.hashCode() : 0);
			result = 31 * result + (resolutionReport != null ? resolutionReport.hashCode() : 0);
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Common{");
			// A null strUrl is still wrapped in quotes here, so it prints as strUrl='null', the
			// same as the literal string "null".
			sb.append("strUrl='").append(strUrl).append('\'');
			sb.append(", bufempty=").append(bufempty);
			sb.append(", resolutionReport=").append(resolutionReport);
			sb.append('}');
			return sb.toString();
		}
	}
	
	/**
	 * Wraps the list of bandwidth reports exactly as it was passed in. Later changes to that list
	 * change this object's equals and hashCode, and a null list makes both throw.
	 */
	public final class Benchmark {
		public final List<BandwidthReport> bwrpt;

		public Benchmark(List<BandwidthReport> bwrpt) {
			this.bwrpt = bwrpt;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Benchmark benchmark = (Benchmark) o;

			// This relies on List equality, so the same reports in a different order make two
			// Benchmarks unequal.
			return bwrpt.equals(benchmark.bwrpt);
		}

		@Override
		public final int hashCode() {
			return bwrpt.hashCode();
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Benchmark{");
			sb.append("bwrpt=").append(bwrpt);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * The payload of a Stats message. Either part may be null, so the same object can send
	 * benchmark data, common data, both or neither.
	 */
	public final class StatObject {
		@Nullable public final Benchmark benchmark;
		@Nullable public final Common common;

		public StatObject(@Nullable Benchmark benchmark, @Nullable Common common) {
			this.benchmark = benchmark;
			this.common = common;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StatObject that = (StatObject) o;

			return (benchmark != null ? benchmark.equals(that.benchmark) : that.benchmark == null)
					&& (common != null ? common.equals(that.common) : that.common == null)
					;
		}

		@Override
		public final int hashCode() {
			int result = (benchmark != null ? benchmark.hashCode() : 0);
			result = 31 * result + (common != null ? common.hashCode() : 0);
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("StatObject{");
			sb.append("benchmark=").append(benchmark);
			sb.append(", common=").append(common);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * The statistics message itself. statObject must be non-null because equals and hashCode call
	 * methods on it directly.
	 */
	public final class Stats implements OutboundUmsMessage {
		public final StatObject statObject;

		public Stats(StatObject statObject) {
			this.statObject = statObject;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Stats stats = (Stats) o;

			return statObject.equals(stats.statObject);
		}

		@Override
		public final int hashCode() {
			return statObject.hashCode();
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Stats{");
			sb.append("statObject=").append(statObject);
			sb.append('}');
			return sb.toString();
		}

	}
	
	/**
	 * Reports a seek from one position to another in seconds. Nothing enforces an order, so
	 * fromSeconds may be greater than toSeconds for a backward seek.
	 */
	public final class Seek implements OutboundUmsMessage {
		public final long fromSeconds;
		public final long toSeconds;

		public Seek(long fromSeconds, long toSeconds) {
			this.fromSeconds = fromSeconds;
			this.toSeconds = toSeconds;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Seek seek = (Seek) o;

			return fromSeconds == seek.fromSeconds
					&& toSeconds == seek.toSeconds;

		}

		@Override
		public final int hashCode() {
			int result = (int) (fromSeconds ^ (fromSeconds >>> 32));
			result = 31 * result + (int) (toSeconds ^ (toSeconds >>> 32));
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Seek{");
			sb.append("fromSeconds=").append(fromSeconds);
			sb.append(", toSeconds=").append(toSeconds);
			sb.append('}');
			return sb.toString();
		}

	}

	/**
	 * Reports whether playback is running. The hash is simply 1 for true and 0 for false.
	 */
	public final class Playing implements OutboundUmsMessage {

		public final boolean playing;

		public Playing(boolean playing) {
			this.playing = playing;
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Playing playing1 = (Playing) o;

			return playing == playing1.playing;
		}

		@Override
		public final int hashCode() {
			return (playing ? 1 : 0);
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Playing{");
			sb.append("playing=").append(playing);
			sb.append('}');
			return sb.toString();
		}

	}

	public final class Connect implements OutboundUmsMessage {

		/**
		 * Possible values of the type field. TYPE_VIEWER is the fallback when the config supplies
		 * no type.
		 */
		static final String TYPE_VIEWER = "viewer", TYPE_MULTICAST_PROXY = "multicastProxy";

		/**
		 * Maps a content type to the application name sent to the server, and only LIVE and
		 * RECORDED have entries. For any other type the lookup finds no name, and the non-null
		 * check on application in the private constructor then stops construction.
		 */
		private static final Map<ContentType, String> applications =
				UnmodifiableMap.<ContentType, String>builder()
						.put(ContentType.LIVE, "channel")
						.put(ContentType.RECORDED, "recorded")
						.build();
		// Application, e.g. "channel" or "recorded"
		public final String application;

		// The media to connect to, e.g. channel id.
		public final String media;

		// End-user credentials
		@Nullable public final String userId, password;

		// Application id of the client application.
		public final int appId;

		/**
		 * Copied from the config, like appId.
		 */
		public final int appVersion;

		/**
		 * Both are taken from UmsConfig as they are and may be null.
		 */
		@Nullable public final String rpin, rsid;

		/**
		 * The sessionId the caller passed in; the two-argument constructor leaves it null.
		 */
		@Nullable public final String session;

		/**
		 * Hashed end-user password.
		 */
		@Nullable public final String hash;
		/**
		 * Fixed at 1 for every instance. It is still compared in equals and added to hashCode.
		 */
		public final int brandId = 1;
		/**
		 * Never null, because the constructor falls back to TYPE_VIEWER.
		 */
		public final String type;

		// phoneType holds the device manufacturer, model and version separated by spaces.
		@Nullable public final String phoneType;

		/**
		 * Copied without a check, but equals and hashCode call methods on both, so the config must
		 * supply values.
		 */
		public final String buildNumber, buildTime;
		@Nullable public final String appFlavor;
		@Nullable public final String deviceType;
		@Nullable public final String deviceOS;

		/**
		 * Both come from UmsConfig unchanged, and either may be null independently.
		 */
		@Nullable public final String apiKey;
		@Nullable public final Double apiKeyVersion;

		// Bundle identifier / package id of the application
		@Nullable public final String applicationBundle;
		
		// Referrer, reported as the application bundle
		@Nullable public final String referrer;

		/**
		 * The caller's flag. The short constructor always passes false.
		 */
		public final boolean reconnecting;
		
		/**
		 * Copied from the config; null when the config has none.
		 */
		@Nullable public final String multicastKey;

		/**
		 * Derives application from the content type and media from the numeric content id written
		 * as a decimal string, so contentId 42 becomes "42".
		 */
		public Connect(ContentDescriptor contentDescriptor, UmsConfig umsConfig, @Nullable String sessionId, @Nullable String memberId, @Nullable String password, @Nullable String hashedPassword, boolean reconnecting) {
			this(applications.get(contentDescriptor.contentType), Long.toString(contentDescriptor.contentId), umsConfig, sessionId, memberId, password, hashedPassword, reconnecting);
		}

		/**
		 * For a first connect with no session, no credentials, no password hash and reconnecting
		 * set to false.
		 */
		public Connect(ContentDescriptor contentDescriptor, UmsConfig umsConfig) {
			this(contentDescriptor, umsConfig, null, null, null, null, false);
		}

		/**
		 * Every public constructor passes through here. Values from the config are copied field by
		 * field, with type, phoneType and referrer derived instead of copied.
		 */
		private Connect(String application, String media, UmsConfig umsConfig, @Nullable String sessionId, @Nullable String memberId, @Nullable String password, @Nullable String hashedPassword, boolean reconnecting) {
			this.application = Preconditions.checkNotNull(application);
			this.media = Preconditions.checkNotNull(media);
			appId = umsConfig.appId;
			appVersion = umsConfig.appVersion;
			session = sessionId;
			rpin = umsConfig.rpin;
			rsid = umsConfig.rsid;
			userId = memberId;
			this.password = password;
			hash = hashedPassword;
			// Uses the config's type when it is set and TYPE_VIEWER otherwise.
			type = MoreObjects.firstNonNull(umsConfig.type, TYPE_VIEWER);
			// Joins the manufacturer, model and version with single spaces and skips any that are
			// null, so a config with only manufacturer and version set gives those two separated
			// by one space. When all three are null the joined string is empty, and it is stored
			// as null.
			phoneType = Strings.emptyToNull(Joiner.on(" ").skipNulls().join(umsConfig.deviceManufacturer, umsConfig.deviceModel, umsConfig.deviceVersion));
			buildNumber = umsConfig.buildNumber;
			buildTime = umsConfig.buildTime;
			appFlavor = umsConfig.appFlavor;
			deviceType = umsConfig.deviceType;
			deviceOS = umsConfig.deviceOS;
			apiKey = umsConfig.apiKey;
			apiKeyVersion = umsConfig.apiKeyVersion;
			applicationBundle = umsConfig.applicationBundle;
			// The referrer is not a separate config value: it always repeats applicationBundle.
			referrer = umsConfig.applicationBundle;
			this.reconnecting = reconnecting;
			multicastKey = umsConfig.multicastKey;
		}

		/**
		 * Compares the primitive fields first, then the required strings, then each nullable
		 * field. Each nullable check is true only when both sides are null or both are equal.
		 */
		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Connect that = (Connect) o;

			return appId == that.appId
					&& appVersion == that.appVersion
					&& brandId == that.brandId
					&& reconnecting == that.reconnecting
					&& application.equals(that.application)
					&& media.equals(that.media)
					&& type.equals(that.type)
					&& buildNumber.equals(that.buildNumber)
					&& buildTime.equals(that.buildTime)
					&& !(rpin != null ? !rpin.equals(that.rpin) : that.rpin != null)
					&& !(rsid != null ? !rsid.equals(that.rsid) : that.rsid != null)
					&& !(appFlavor != null ? !appFlavor.equals(that.appFlavor) : that.appFlavor != null)
					&& !(session != null ? !session.equals(that.session) : that.session != null)
					&& !(userId != null ? !userId.equals(that.userId) : that.userId != null)
					&& !(password != null ? !password.equals(that.password) : that.password != null)
					&& !(hash != null ? !hash.equals(that.hash) : that.hash != null)
					&& !(phoneType != null ? !phoneType.equals(that.phoneType) : that.phoneType != null)
					&& !(deviceType != null ? !deviceType.equals(that.deviceType) : that.deviceType != null)
					&& !(deviceOS != null ? !deviceOS.equals(that.deviceOS) : that.deviceOS != null)
					&& !(apiKey != null? !apiKey.equals(that.apiKey) : that.apiKey != null)
					&& !(apiKeyVersion != null? !apiKeyVersion.equals(that.apiKeyVersion) : that.apiKeyVersion != null)
					&& !(applicationBundle != null? !applicationBundle.equals(that.applicationBundle) : that.applicationBundle != null)
					&& !(referrer != null? !referrer.equals(that.referrer) : that.referrer != null)
					&& !(multicastKey != null? !multicastKey.equals(that.multicastKey) : that.multicastKey != null)
					;
		}

		/**
		 * Hashes the same 24 fields that equals compares, though in a different order. A new field
		 * has to be added to both methods so that equal objects keep equal hashes.
		 */
		@Override
		public final int hashCode() {
			int result = application.hashCode();
			result = 31 * result + media.hashCode();
			result = 31 * result + appId;
			result = 31 * result + appVersion;
			result = 31 * result + type.hashCode();
			result = 31 * result + buildNumber.hashCode();
			result = 31 * result + buildTime.hashCode();
			result = 31 * result + (rpin != null ? rpin.hashCode() : 0);
			result = 31 * result + (rsid != null ? rsid.hashCode() : 0);
			result = 31 * result + (appFlavor != null ? appFlavor.hashCode() : 0);
			result = 31 * result + brandId;
			result = 31 * result + (reconnecting ? 1 : 0);
			result = 31 * result + (session != null ? session.hashCode() : 0);
			result = 31 * result + (userId != null ? userId.hashCode() : 0);
			result = 31 * result + (password != null ? password.hashCode() : 0);
			result = 31 * result + (hash != null ? hash.hashCode() : 0);
			result = 31 * result + (phoneType != null ? phoneType.hashCode() : 0);
			result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
			result = 31 * result + (deviceOS != null ? deviceOS.hashCode() : 0);
			result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
			result = 31 * result + (apiKeyVersion != null ? apiKeyVersion.hashCode() : 0);
			result = 31 * result + (applicationBundle != null ? applicationBundle.hashCode() : 0);
			result = 31 * result + (referrer != null ? referrer.hashCode() : 0);
			result = 31 * result + (multicastKey != null ? multicastKey.hashCode() : 0);
			return result;
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Connect{");
			sb.append("application='").append(application).append('\'');
			sb.append(", media='").append(media).append('\'');
			sb.append(", appId=").append(appId);
			sb.append(", appVersion=").append(appVersion);
			sb.append(", type='").append(type).append('\'');
			sb.append(", buildNumber='").append(buildNumber).append('\'');
			sb.append(", buildTime='").append(buildTime).append('\'');
			sb.append(", rpin='").append(rpin).append('\'');
			sb.append(", rsid='").append(rsid).append('\'');
			sb.append(", appFlavor='").append(appFlavor).append('\'');
			sb.append(", brandId=").append(brandId);
			sb.append(", reconnecting=").append(reconnecting);
			sb.append(", session='").append(session).append('\'');
			sb.append(", userId='").append(userId).append('\'');
			// The password and hash are printed as '***' when present and as null when absent, so
			// their contents never reach the string form.
			sb.append(", password=").append(password != null ? "'***'" : "null");
			sb.append(", hash=").append(hash != null ? "'***'" : "null");
			sb.append(", phoneType='").append(phoneType).append('\'');
			sb.append(", deviceType='").append(deviceType).append('\'');
			sb.append(", deviceOS='").append(deviceOS).append('\'');
			sb.append(", apiKey='").append(apiKey).append('\'');
			sb.append(", apiKeyVersion=").append(apiKeyVersion);
			sb.append(", applicationBundle='").append(applicationBundle).append('\'');
			sb.append(", referrer='").append(referrer).append('\'');
			sb.append(", multicastKey='").append(multicastKey).append('\'');
			sb.append('}');
			return sb.toString();
		}

	}
	
	/**
	 * Answers the server with a timestamp. It has no public modifier and also acts as a subscribe
	 * message.
	 */
	final class Pong implements OutboundUmsMessage, OutboundSubscribeMessage {

		public final long timestamp;

		public Pong(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * The command name required by OutboundSubscribeMessage.
		 */
		@Override
		public final String commandName() {
			return "pong";
		}

		@Override
		public final boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Pong pong = (Pong) o;

			return timestamp == pong.timestamp;
		}

		/**
		 * Folds the 64-bit timestamp into an int the same way the other long hashes in this
		 * interface do.
		 */
		@Override
		public final int hashCode() {
			return (int) (timestamp ^ (timestamp >>> 32));
		}

		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder("Pong{");
			sb.append("timestamp=").append(timestamp);
			sb.append('}');
			return sb.toString();
		}

	}
	
}
