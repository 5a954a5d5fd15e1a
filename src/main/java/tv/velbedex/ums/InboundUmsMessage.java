/*
 * Models the inbound UMS messages as immutable value objects with public final fields and
 * field-by-field equals, hashCode and toString. Top-level messages implement InboundUmsMessage:
 * Accept, Ping, ModuleInfoUpdate and the reject types under RejectBase. A ModuleInfoUpdate carries
 * ModuleInfo payloads keyed by ModuleInfoType, and those payloads nest further value types, such
 * as StreamModule down to stream formats and access entries, or CdnConfigModule down to individual
 * servers. Every class that holds Optional fields is annotated NullSafeOptional, and most others
 * NullSafeNullable. The hashCode methods call a method on every field they combine, so fields,
 * including the Optional wrappers themselves, must be non-null.
 */
package tv.velbedex.ums;

import com.google.gson.JsonElement;

import hirondelle.date4j.DateTime;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import khernyo.gson.nullsafe.NullSafeNullable;
import khernyo.gson.nullsafe.NullSafeOptional;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.ums.subscribe.InboundSubscribeMessage;

public interface InboundUmsMessage {

	/**
	 * Because it is declared in an interface, this field is implicitly public, static and final,
	 * and the nested types can refer to it by the simple name logger.
	 */
	Logger logger = LoggerFactory.getLogger(InboundUmsMessage.class);

	/**
	 * Pairs the list of stream access entries with the mode that says how they are applied;
	 * SimpleStreamFormat and SegmentedStreamFormat each hold one. The constructor stores the given
	 * list reference as it is and does not check that the entries' classes match accessMode.
	 */
	@NullSafeNullable
	final class ContentAccess {

		public final List<StreamAccess> accessList;
		public final AccessMode accessMode;
		public ContentAccess(final List<StreamAccess> accessList, final AccessMode accessMode) {
			this.accessList = accessList;
			this.accessMode = accessMode;
		}
		/**
		 * Comparing getClass() rather than using instanceof means only objects of exactly this
		 * class can be equal. accessMode is an enum, so == is its equality. accessList follows
		 * List.equals, so the same entries in a different order make the objects unequal.
		 */
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final ContentAccess that = (ContentAccess) other;
			return accessList.equals(that.accessList) && accessMode == that.accessMode;
		}
		/**
		 * Uses the usual 31-multiplier combination. With an accessList hash of 7 and an accessMode
		 * hash of 3, the result is 31 * 7 + 3 = 220, and int overflow simply wraps. Enum hashCode
		 * is identity based, so this value can differ from one JVM run to the next.
		 */
		@Override
		public final int hashCode() {
			int result = accessList.hashCode();
			result = 31 * result + accessMode.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "ContentAccess{" +
					"accessList=" + accessList +
					", accessMode=" + accessMode +
					'}';
		}
	}

	/**
	 * Marker type with no methods. The three implementations below carry different fields, so a
	 * reader has to check the concrete class before it can use them.
	 */
	interface StreamAccess {
	}

	/**
	 * Access entry that holds a provider and a url. Equality needs both strings to match exactly,
	 * and both must be non-null because equals and hashCode call methods on them.
	 */
	@NullSafeNullable
	final class StreamAccessDirect implements StreamAccess {

		public final String provider;
		public final String url;
		public StreamAccessDirect(final String provider, final String url) {
			this.provider = provider;
			this.url = url;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final StreamAccessDirect that = (StreamAccessDirect) other;
			return provider.equals(that.provider) && url.equals(that.url);
		}
		@Override
		public final int hashCode() {
			int result = provider.hashCode();
			result = 31 * result + url.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "StreamAccessDirect{" +
					"provider='" + provider + '\'' +
					", url='" + url + '\'' +
					'}';
		}
	}

	/**
	 * Access entry that holds a parameter and a url. This class and StreamAccessDirect both have a
	 * url field, but an instance of one never equals an instance of the other, because equals
	 * requires the same runtime class.
	 */
	@NullSafeNullable
	final class StreamAccessAppend implements StreamAccess {

		public final String parameter;
		public final String url;
		public StreamAccessAppend(final String parameter, final String url) {
			this.parameter = parameter;
			this.url = url;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final StreamAccessAppend that = (StreamAccessAppend) other;
			return parameter.equals(that.parameter) && url.equals(that.url);
		}
		@Override
		public final int hashCode() {
			int result = parameter.hashCode();
			result = 31 * result + url.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "StreamAccessAppend{" +
					"parameter='" + parameter + '\'' +
					", url='" + url + '\'' +
					'}';
		}
	}

	/**
	 * Single-field access entry. equals and hashCode depend on path alone, so two instances with
	 * equal paths behave as the same key in a map or set.
	 */
	@NullSafeNullable
	final class StreamAccessInsert implements StreamAccess {

		public final String path;
		public StreamAccessInsert(final String path) {
			this.path = path;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return path.equals(((StreamAccessInsert) other).path);
		}
		@Override
		public final int hashCode() {
			return path.hashCode();
		}
		@Override
		public final String toString() {
			return "StreamAccessInsert{" +
					"path='" + path + '\'' +
					'}';
		}
	}

	/**
	 * Format that needs nothing beyond its ContentAccess. StreamFormatHolder uses it for
	 * hlsImproved, hlsRfc and mp4.
	 */
	@NullSafeNullable
	final class SimpleStreamFormat {

		public final ContentAccess contentAccess;
		public SimpleStreamFormat(final ContentAccess contentAccess) {
			this.contentAccess = contentAccess;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return contentAccess.equals(((SimpleStreamFormat) other).contentAccess);
		}
		@Override
		public final int hashCode() {
			return contentAccess.hashCode();
		}
		@Override
		public final String toString() {
			return "SimpleStreamFormat{" +
					"contentAccess=" + contentAccess +
					'}';
		}
	}

	/**
	 * Top level of the CDN tree under CdnConfig: a named provider, its useBestServer flag and its
	 * locations, each of which lists its servers.
	 */
	@NullSafeNullable
	final class CdnProvider {

		public final String name;
		public final Boolean useBestServer;
		public final List<CdnLocation> cdnLocations;
		public CdnProvider(final String name,
		                   final boolean useBestServer,
		                   final List<CdnLocation> cdnLocations) {
			this.name = name;
			// The field is a boxed Boolean so equals and hashCode can call methods on it. The
			// constructor takes a primitive boolean, so autoboxing means it can never store null
			// here.
			this.useBestServer = useBestServer;
			this.cdnLocations = cdnLocations;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final CdnProvider that = (CdnProvider) other;
			return name.equals(that.name) && useBestServer.equals(that.useBestServer) && cdnLocations.equals(that.cdnLocations);
		}
		@Override
		public final int hashCode() {
			int result = name.hashCode();
			result = 31 * result + useBestServer.hashCode();
			result = 31 * result + cdnLocations.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "CdnProvider{" +
					"name='" + name + '\'' +
					", useBestServer=" + useBestServer +
					", cdnLocations=" + cdnLocations +
					'}';
		}
	}

	/**
	 * Group of CDN servers with a fallback flag. A location without a name is modelled as absent
	 * rather than null, and the order of cdnServers matters for equality.
	 */
	@NullSafeOptional
	final class CdnLocation {
		public final Boolean cdnFallbackEnabled;
		public final Optional<String> location;
		public final List<CdnServer> cdnServers;
		public CdnLocation(final boolean cdnFallbackEnabled,
		                   final Optional<String> location,
		                   final List<CdnServer> cdnServers) {
			this.cdnFallbackEnabled = cdnFallbackEnabled;
			this.location = location;
			this.cdnServers = cdnServers;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final CdnLocation that = (CdnLocation) other;
			return cdnFallbackEnabled.equals(that.cdnFallbackEnabled) && location.equals(that.location) && cdnServers.equals(that.cdnServers);
		}
		@Override
		public final int hashCode() {
			int result = cdnFallbackEnabled.hashCode();
			result = 31 * result + location.hashCode();
			result = 31 * result + cdnServers.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "CdnLocation{" +
					"cdnFallbackEnabled=" + cdnFallbackEnabled +
					", location=" + location +
					", cdnServers=" + cdnServers +
					'}';
		}
	}

	/**
	 * Leaf of the CDN tree: one host together with a path.
	 */
	@NullSafeNullable
	final class CdnServer {

		public final String host;
		public final String path;
		public CdnServer(final String host, final String path) {
			this.host = host;
			this.path = path;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final CdnServer cdnServer = (CdnServer) other;
			return host.equals(cdnServer.host) && path.equals(cdnServer.path);
		}
		@Override
		public final int hashCode() {
			int result = host.hashCode();
			result = 31 * result + path.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "CdnServer{" +
					"host='" + host + '\'' +
					", path='" + path + '\'' +
					'}';
		}
	}

	/**
	 * Format for segmented delivery. Besides its ContentAccess it holds the target chunk duration
	 * in milliseconds, a chunk id, per-track details, and a map of hashes that hashForChunkId
	 * looks up by chunk range.
	 */
	@NullSafeNullable
	final class SegmentedStreamFormat {

		public final ContentAccess contentAccess;
		public final Integer chunkTargetDurationMillis;
		public final Long chunkId;
		public final List<TrackInfo> tracks;
		/**
		 * hashForChunkId only looks up keys that are decimal strings of multiples of
		 * HASH_CHUNK_RANGE, such as "0", "10" or "20", so it never finds entries stored under any
		 * other key.
		 */
		public final Map<String, String> hashes;
		public SegmentedStreamFormat(final ContentAccess contentAccess,
		                             final int chunkTargetDurationMillis,
		                             final long chunkId,
		                             final List<TrackInfo> tracks,
		                             final Map<String, String> hashes) {
			this.contentAccess = contentAccess;
			// The int and long parameters are autoboxed into the Integer and Long fields, so this
			// constructor never stores null in chunkTargetDurationMillis or chunkId.
			this.chunkTargetDurationMillis = chunkTargetDurationMillis;
			this.chunkId = chunkId;
			this.tracks = tracks;
			this.hashes = hashes;
		}
		/**
		 * Width of the block of consecutive chunk ids that share one hash entry.
		 */
		private static final int HASH_CHUNK_RANGE = 10;
		/**
		 * Rounds chunkId down to the start of its block and looks that start up as a string. For
		 * example, 1234 / 10 = 123, and 123 * 10 = 1230 gives the key "1230", shared by chunk ids
		 * 1230 through 1239. Long division truncates toward zero, so -7 gives "0" and -17 gives
		 * "-10". The parameter shadows the chunkId field, which this method never reads. Returns
		 * null when the map has no entry for the key.
		 */
		@Nullable
		public final String hashForChunkId(final long chunkId) {
			final String rangeLow = Long.toString((chunkId / HASH_CHUNK_RANGE) * HASH_CHUNK_RANGE);
			return hashes.get(rangeLow);
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final SegmentedStreamFormat that = (SegmentedStreamFormat) other;
			return contentAccess.equals(that.contentAccess)
					&& chunkTargetDurationMillis.equals(that.chunkTargetDurationMillis)
					&& chunkId.equals(that.chunkId)
					&& tracks.equals(that.tracks)
					&& hashes.equals(that.hashes);
		}
		@Override
		public final int hashCode() {
			int result = contentAccess.hashCode();
			result = 31 * result + chunkTargetDurationMillis.hashCode();
			result = 31 * result + chunkId.hashCode();
			result = 31 * result + tracks.hashCode();
			result = 31 * result + hashes.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "SegmentedStreamFormat{" +
					"contentAccess=" + contentAccess +
					", chunkTargetDurationMillis=" + chunkTargetDurationMillis +
					", chunkId=" + chunkId +
					", tracks=" + tracks +
					", hashes=" + hashes +
					'}';
		}

		/**
		 * Per-track description inside a segmented format. contentType, sourceStreamVersion,
		 * segmentUrl and bitrate are plain fields, and the rest are Optional. The constructor
		 * takes Integer rather than int for sourceStreamVersion and bitrate, so callers must pass
		 * non-null values there, because equals and hashCode call methods on them.
		 */
		@NullSafeOptional
		public static final class TrackInfo {

			public final String contentType;
			public final Integer sourceStreamVersion;
			public final Optional<String> codec;
			public final String segmentUrl;
			public final Optional<String> initUrl;
			public final Integer bitrate;
			public final Optional<Boolean> transcoded;
			public final Optional<Integer> width;
			public final Optional<Integer> height;
			public final Optional<Boolean> isDefault;
			public final Optional<String> country;
			public final Optional<String> language;
			public final Optional<String> label;
			public TrackInfo(final String contentType,
			                 final Integer sourceStreamVersion,
			                 final Optional<String> codec,
			                 final String segmentUrl,
			                 final Optional<String> initUrl,
			                 final Integer bitrate,
			                 final Optional<Boolean> transcoded,
			                 final Optional<Integer> width,
			                 final Optional<Integer> height,
			                 final Optional<Boolean> isDefault,
			                 final Optional<String> country,
			                 final Optional<String> language,
			                 final Optional<String> label) {
				this.contentType = contentType;
				this.sourceStreamVersion = sourceStreamVersion;
				this.codec = codec;
				this.segmentUrl = segmentUrl;
				this.initUrl = initUrl;
				this.bitrate = bitrate;
				this.transcoded = transcoded;
				this.width = width;
				this.height = height;
				this.isDefault = isDefault;
				this.country = country;
				this.language = language;
				this.label = label;
			}
			@Override
			public final boolean equals(@Nullable final Object other) {
				if (this == other) return true;
				if (other == null || getClass() != other.getClass()) return false;
				final TrackInfo trackInfo = (TrackInfo) other;
				return contentType.equals(trackInfo.contentType)
						&& sourceStreamVersion.equals(trackInfo.sourceStreamVersion)
						&& codec.equals(trackInfo.codec)
						&& segmentUrl.equals(trackInfo.segmentUrl)
						&& initUrl.equals(trackInfo.initUrl)
						&& bitrate.equals(trackInfo.bitrate)
						&& transcoded.equals(trackInfo.transcoded)
						&& width.equals(trackInfo.width)
						&& height.equals(trackInfo.height)
						&& isDefault.equals(trackInfo.isDefault)
						&& country.equals(trackInfo.country)
						&& language.equals(trackInfo.language)
						&& label.equals(trackInfo.label);
			}
			@Override
			public final int hashCode() {
				int result = contentType.hashCode();
				result = 31 * result + sourceStreamVersion.hashCode();
				result = 31 * result + codec.hashCode();
				result = 31 * result + segmentUrl.hashCode();
				result = 31 * result + initUrl.hashCode();
				result = 31 * result + bitrate.hashCode();
				result = 31 * result + transcoded.hashCode();
				result = 31 * result + width.hashCode();
				result = 31 * result + height.hashCode();
				result = 31 * result + isDefault.hashCode();
				result = 31 * result + country.hashCode();
				result = 31 * result + language.hashCode();
				result = 31 * result + label.hashCode();
				return result;
			}
			@Override
			public final String toString() {
				return "TrackInfo{" +
						"contentType='" + contentType + '\'' +
						", sourceStreamVersion=" + sourceStreamVersion +
						", codec=" + codec +
						", segmentUrl='" + segmentUrl + '\'' +
						", initUrl=" + initUrl +
						", bitrate=" + bitrate +
						", transcoded=" + transcoded +
						", width=" + width +
						", height=" + height +
						", isDefault=" + isDefault +
						", country=" + country +
						", language=" + language +
						", label=" + label +
						'}';
			}
		}
	}

	/**
	 * Holds up to four alternative delivery formats, each Optional; only mp4Segmented carries
	 * segment-level data. The constructor accepts any combination, including all four absent.
	 */
	@NullSafeOptional
	final class StreamFormatHolder {

		public final Optional<SimpleStreamFormat> hlsImproved;
		public final Optional<SimpleStreamFormat> hlsRfc;
		public final Optional<SimpleStreamFormat> mp4;
		public final Optional<SegmentedStreamFormat> mp4Segmented;
		public StreamFormatHolder(final Optional<SimpleStreamFormat> hlsImproved,
		                          final Optional<SimpleStreamFormat> hlsRfc,
		                          final Optional<SimpleStreamFormat> mp4,
		                          final Optional<SegmentedStreamFormat> mp4Segmented) {
			this.hlsImproved = hlsImproved;
			this.hlsRfc = hlsRfc;
			this.mp4 = mp4;
			this.mp4Segmented = mp4Segmented;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final StreamFormatHolder that = (StreamFormatHolder) other;
			return hlsImproved.equals(that.hlsImproved)
					&& hlsRfc.equals(that.hlsRfc)
					&& mp4.equals(that.mp4)
					&& mp4Segmented.equals(that.mp4Segmented);
		}
		@Override
		public final int hashCode() {
			int result = hlsImproved.hashCode();
			result = 31 * result + hlsRfc.hashCode();
			result = 31 * result + mp4.hashCode();
			result = 31 * result + mp4Segmented.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "StreamFormatHolder{" +
					"hlsImproved=" + hlsImproved +
					", hlsRfc=" + hlsRfc +
					", mp4=" + mp4 +
					", mp4Segmented=" + mp4Segmented +
					'}';
		}
	}

	/**
	 * Summary of a stream: whether content is available, the source media id, the available
	 * formats and a version number. StreamModule.isOnline reads contentAvailable.
	 */
	@NullSafeNullable
	final class StreamOutline {

		public final Boolean contentAvailable;
		public final Long sourceMedia;
		public final StreamFormatHolder streamFormats;
		public final Integer version;
		public StreamOutline(final boolean contentAvailable,
		                     final long sourceMedia,
		                     final StreamFormatHolder streamFormats,
		                     final int version) {
			this.contentAvailable = contentAvailable;
			this.sourceMedia = sourceMedia;
			this.streamFormats = streamFormats;
			this.version = version;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final StreamOutline that = (StreamOutline) other;
			return contentAvailable.equals(that.contentAvailable)
					&& sourceMedia.equals(that.sourceMedia)
					&& streamFormats.equals(that.streamFormats)
					&& version.equals(that.version);
		}

		@Override
		public final int hashCode() {
			int result = contentAvailable.hashCode();
			result = 31 * result + sourceMedia.hashCode();
			result = 31 * result + streamFormats.hashCode();
			result = 31 * result + version.hashCode();
			return result;
		}

		@Override
		public final String toString() {
			return "StreamOutline{" +
					"contentAvailable=" + contentAvailable +
					", sourceMedia=" + sourceMedia +
					", streamFormats=" + streamFormats +
					", version=" + version +
					'}';
		}
	}

	/**
	 * Marker for the payload types a ModuleInfoUpdate can carry in its moduleInfo map.
	 * AgeLockModule also implements RejectModule.
	 */
	interface ModuleInfo {
	}

	/**
	 * Descriptive details of a stream. Every field is Optional, so each one can be absent on its
	 * own, and recordedInfo nests the RecordedInfo type below. equals checks the fields in a
	 * different order from hashCode, but both cover the same fourteen fields, so the results stay
	 * consistent.
	 */
	@NullSafeOptional
	final class Meta {

		public final Optional<Long> streamId;
		public final Optional<String> title;
		public final Optional<String> tagline;
		public final Optional<String> url;
		public final Optional<String> userName;
		public final Optional<Integer> mainCategoryId;
		public final Optional<String> mainCategoryName;
		public final Optional<Integer> subCategoryId;
		public final Optional<String> subCategoryName;
		public final Optional<String> pageUrl;
		public final Optional<String> countryCode;
		public final Optional<Boolean> adFree;
		public final Optional<RecordedInfo> recordedInfo;
		public final Optional<Long> wentOnlineInUnixTs;
		public Meta(final Optional<Long> streamId,
		            final Optional<String> title,
		            final Optional<String> tagline,
		            final Optional<String> url,
		            final Optional<String> userName,
		            final Optional<Integer> mainCategoryId,
		            final Optional<String> mainCategoryName,
		            final Optional<Integer> subCategoryId,
		            final Optional<String> subCategoryName,
		            final Optional<String> pageUrl,
		            final Optional<String> countryCode,
		            final Optional<Boolean> adFree,
		            final Optional<RecordedInfo> recordedInfo,
		            final Optional<Long> wentOnlineInUnixTs) {
			this.streamId = streamId;
			this.title = title;
			this.tagline = tagline;
			this.url = url;
			this.userName = userName;
			this.mainCategoryId = mainCategoryId;
			this.mainCategoryName = mainCategoryName;
			this.subCategoryId = subCategoryId;
			this.subCategoryName = subCategoryName;
			this.pageUrl = pageUrl;
			this.countryCode = countryCode;
			this.adFree = adFree;
			this.recordedInfo = recordedInfo;
			this.wentOnlineInUnixTs = wentOnlineInUnixTs;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final Meta meta = (Meta) other;
			return adFree.equals(meta.adFree)
					&& countryCode.equals(meta.countryCode)
					&& mainCategoryId.equals(meta.mainCategoryId)
					&& mainCategoryName.equals(meta.mainCategoryName)
					&& pageUrl.equals(meta.pageUrl)
					&& recordedInfo.equals(meta.recordedInfo)
					&& streamId.equals(meta.streamId)
					&& subCategoryId.equals(meta.subCategoryId)
					&& subCategoryName.equals(meta.subCategoryName)
					&& tagline.equals(meta.tagline)
					&& title.equals(meta.title)
					&& url.equals(meta.url)
					&& userName.equals(meta.userName)
					&& wentOnlineInUnixTs.equals(meta.wentOnlineInUnixTs);
		}
		@Override
		public final int hashCode() {
			int result = streamId.hashCode();
			result = 31 * result + title.hashCode();
			result = 31 * result + tagline.hashCode();
			result = 31 * result + url.hashCode();
			result = 31 * result + userName.hashCode();
			result = 31 * result + mainCategoryId.hashCode();
			result = 31 * result + mainCategoryName.hashCode();
			result = 31 * result + subCategoryId.hashCode();
			result = 31 * result + subCategoryName.hashCode();
			result = 31 * result + pageUrl.hashCode();
			result = 31 * result + countryCode.hashCode();
			result = 31 * result + adFree.hashCode();
			result = 31 * result + recordedInfo.hashCode();
			result = 31 * result + wentOnlineInUnixTs.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "Meta{" +
					"streamId=" + streamId +
					", title=" + title +
					", tagline=" + tagline +
					", url=" + url +
					", userName=" + userName +
					", mainCategoryId=" + mainCategoryId +
					", mainCategoryName=" + mainCategoryName +
					", subCategoryId=" + subCategoryId +
					", subCategoryName=" + subCategoryName +
					", pageUrl=" + pageUrl +
					", countryCode=" + countryCode +
					", adFree=" + adFree +
					", recordedInfo=" + recordedInfo +
					", wentOnlineInUnixTs=" + wentOnlineInUnixTs +
					'}';
		}

		/**
		 * Details of a recording. It holds date4j DateTime values and Long timestamps for both
		 * date and originalDate, and the constructor stores each one independently without
		 * checking that they agree. videoLength is a Joda-Time Duration.
		 */
		@NullSafeOptional
		public static final class RecordedInfo {

			public final DateTime date;
			public final DateTime originalDate;
			public final Long dateUtcTs;
			public final Long originalDateUtcTs;
			public final Duration videoLength;
			public final Long fileSize;
			public RecordedInfo(final DateTime date,
			                    final DateTime originalDate,
			                    final Long dateUtcTs,
			                    final Long originalDateUtcTs,
			                    final Duration videoLength,
			                    final Long fileSize) {
				this.date = date;
				this.originalDate = originalDate;
				this.dateUtcTs = dateUtcTs;
				this.originalDateUtcTs = originalDateUtcTs;
				this.videoLength = videoLength;
				this.fileSize = fileSize;
			}
			@Override
			public final boolean equals(@Nullable final Object other) {
				if (this == other) return true;
				if (other == null || getClass() != other.getClass()) return false;
				final RecordedInfo that = (RecordedInfo) other;
				return date.equals(that.date)
						&& originalDate.equals(that.originalDate)
						&& dateUtcTs.equals(that.dateUtcTs)
						&& originalDateUtcTs.equals(that.originalDateUtcTs)
						&& videoLength.equals(that.videoLength)
						&& fileSize.equals(that.fileSize);
			}
			@Override
			public final int hashCode() {
				int result = date.hashCode();
				result = 31 * result + originalDate.hashCode();
				result = 31 * result + dateUtcTs.hashCode();
				result = 31 * result + originalDateUtcTs.hashCode();
				result = 31 * result + videoLength.hashCode();
				result = 31 * result + fileSize.hashCode();
				return result;
			}
			@Override
			public final String toString() {
				return "RecordedInfo{" +
						"date=" + date +
						", originalDate=" + originalDate +
						", dateUtcTs=" + dateUtcTs +
						", originalDateUtcTs=" + originalDateUtcTs +
						", videoLength=" + videoLength +
						", fileSize=" + fileSize +
						'}';
			}
		}

	}

	/**
	 * ModuleInfo wrapper that carries one Meta.
	 */
	@NullSafeNullable
	final class MetaModule implements ModuleInfo {

		public final Meta meta;
		public MetaModule(final Meta meta) {
			this.meta = meta;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return meta.equals(((MetaModule) other).meta);
		}
		@Override
		public final int hashCode() {
			return meta.hashCode();
		}
		@Override
		public final String toString() {
			return "MetaModule{" +
					"meta=" + meta +
					'}';
		}
	}

	/**
	 * Carries a single viewer count. It has the same shape as ViewersModule, but because equals
	 * compares getClass(), an AllViewersModule and a ViewersModule with the same count are never
	 * equal and stay distinct as map keys or set members.
	 */
	@NullSafeNullable
	final class AllViewersModule implements ModuleInfo {

		public final Long count;
		public AllViewersModule(final Long count) {
			this.count = count;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return count.equals(((AllViewersModule) other).count);
		}
		@Override
		public final int hashCode() {
			return count.hashCode();
		}
		@Override
		public final String toString() {
			return "AllViewersModule{" +
					"count=" + count +
					'}';
		}
	}

	/**
	 * Counterpart of AllViewersModule with the same single count field. The constructor takes a
	 * boxed Long, so count must be passed non-null for equals and hashCode.
	 */
	@NullSafeNullable
	final class ViewersModule implements ModuleInfo {

		public final Long count;
		public ViewersModule(final Long count) {
			this.count = count;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return count.equals(((ViewersModule) other).count);
		}
		@Override
		public final int hashCode() {
			return count.hashCode();
		}
		@Override
		public final String toString() {
			return "ViewersModule{" +
					"count=" + count +
					'}';
		}
	}

	/**
	 * Chat connection details: server and roomName, both Optional.
	 */
	@NullSafeOptional
	final class ChatSettings {

		public final Optional<String> server;
		public final Optional<String> roomName;
		public ChatSettings(final Optional<String> server, final Optional<String> roomName) {
			this.server = server;
			this.roomName = roomName;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final ChatSettings that = (ChatSettings) other;
			return server.equals(that.server) && roomName.equals(that.roomName);
		}
		@Override
		public final int hashCode() {
			int result = server.hashCode();
			result = 31 * result + roomName.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "ChatSettings{" +
					"server=" + server +
					", roomName=" + roomName +
					'}';
		}
	}

	/**
	 * Optional prefix and suffix strings. This class only stores and compares them.
	 */
	@NullSafeOptional
	final class SocialStreamSettings {

		public final Optional<String> prefix;
		public final Optional<String> suffix;
		public SocialStreamSettings(final Optional<String> prefix, final Optional<String> suffix) {
			this.prefix = prefix;
			this.suffix = suffix;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final SocialStreamSettings that = (SocialStreamSettings) other;
			return prefix.equals(that.prefix) && suffix.equals(that.suffix);
		}
		@Override
		public final int hashCode() {
			int result = prefix.hashCode();
			result = 31 * result + suffix.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "SocialStreamSettings{" +
					"prefix=" + prefix +
					", suffix=" + suffix +
					'}';
		}
	}

	/**
	 * Chat configuration made of two enable flags, each paired with an Optional settings object.
	 * The flags and the settings are independent, so a settings object can be present while its
	 * flag is absent or false.
	 */
	@NullSafeOptional
	final class Chat {

		public final Optional<Boolean> chatEnabled;
		public final Optional<ChatSettings> chatSettings;
		public final Optional<Boolean> socialStreamEnabled;
		public final Optional<SocialStreamSettings> socialStreamSettings;
		public Chat(final Optional<Boolean> chatEnabled,
		            final Optional<ChatSettings> chatSettings,
		            final Optional<Boolean> socialStreamEnabled,
		            final Optional<SocialStreamSettings> socialStreamSettings) {

			this.chatEnabled = chatEnabled;
			this.chatSettings = chatSettings;
			this.socialStreamEnabled = socialStreamEnabled;
			this.socialStreamSettings = socialStreamSettings;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final Chat that = (Chat) other;
			return chatEnabled.equals(that.chatEnabled)
					&& chatSettings.equals(that.chatSettings)
					&& socialStreamEnabled.equals(that.socialStreamEnabled)
					&& socialStreamSettings.equals(that.socialStreamSettings);
		}
		@Override
		public final int hashCode() {
			int result = chatEnabled.hashCode();
			result = 31 * result + chatSettings.hashCode();
			result = 31 * result + socialStreamEnabled.hashCode();
			result = 31 * result + socialStreamSettings.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "ChatModule{" +
					"chatEnabled=" + chatEnabled +
					", chatSettings=" + chatSettings +
					", socialStreamEnabled=" + socialStreamEnabled +
					", socialStreamSettings=" + socialStreamSettings +
					'}';
		}
	}

	/**
	 * ModuleInfo wrapper that carries one Chat.
	 */
	@NullSafeOptional
	final class ChatModule implements ModuleInfo {

		public final Chat chat;
		public ChatModule(final Chat chat) {
			this.chat = chat;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return chat.equals(((ChatModule) other).chat);
		}
		@Override
		public final int hashCode() {
			return chat.hashCode();
		}
		@Override
		public final String toString() {
			return "ChatModule{" +
					"chat=" + chat +
					'}';
		}
	}

	/**
	 * One logo overlay: its grid position, a margin, an optional mobile flag, and optional image
	 * and click URLs.
	 */
	@NullSafeOptional
	final class Logo {
		/**
		 * Positions on a three-by-three grid, numbered row by row, so pos = row * 3 + column. For
		 * example, TOP_RIGHT is 0 * 3 + 2 = 2 and BOTTOM_LEFT is 2 * 3 + 0 = 6.
		 */
		public enum Align {
			TOP_LEFT(0),
			TOP_MIDDLE(1),
			TOP_RIGHT(2),
			MIDDLE_LEFT(3),
			// 4 is reserved to center. why don't allow?
			MIDDLE_RIGHT(5),
			BOTTOM_LEFT(6),
			BOTTOM_MIDDLE(7),
			BOTTOM_RIGHT(8);

			public final int pos;
			Align(final int pos) {
				this.pos = pos;
			}
			/**
			 * Scans values() in declaration order and returns the first constant whose pos
			 * matches. It returns absent for 4 and for any number outside 0 to 8.
			 */
			public static Optional<Align> valueForPosition(final int position) {
				for (final Align align : values()) {
					if (align.pos == position) {
						return Optional.of(align);
					}
				}
				return Optional.absent();
			}
		}
		public final Align align;
		public final Integer margin;
		public final Optional<Boolean> mobile;
		public final Optional<URI> url;
		public final Optional<URI> clickUrl;

		/**
		 * Returns true exactly when url is absent; clickUrl plays no part.
		 */
		public boolean isVelbedexLogo() {
			return !url.isPresent();
		}
		/**
		 * Sets url and clickUrl to absent rather than null, so equals, hashCode and isVelbedexLogo
		 * can call methods on them.
		 */
		public Logo(final Align align, final Integer margin, final Optional<Boolean> mobile) {
			this(align, margin, mobile, Optional.<URI>absent(), Optional.<URI>absent());
		}
		/**
		 * Stores the Optionals as given, so callers must pass absent rather than null for a
		 * missing url or clickUrl.
		 */
		public Logo(final Align align, final Integer margin, final Optional<Boolean> mobile, final Optional<URI> url, final Optional<URI> clickUrl) {
			this.align = align;
			this.margin = margin;
			this.mobile = mobile;
			this.url = url;
			this.clickUrl = clickUrl;
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			final Logo logo = (Logo) o;
			// align is compared with == because it is an enum; the other four fields must be
			// non-null, since methods are called on them.
			return align == logo.align && clickUrl.equals(logo.clickUrl) && margin.equals(logo.margin) && mobile.equals(logo.mobile) && url.equals(logo.url);
		}

		@Override
		public int hashCode() {
			int result = align.hashCode();
			result = 31 * result + margin.hashCode();
			result = 31 * result + mobile.hashCode();
			result = 31 * result + url.hashCode();
			result = 31 * result + clickUrl.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "Logo{" +
					"align=" + align +
					", margin=" + margin +
					", mobile=" + mobile +
					", url=" + url +
					", clickUrl=" + clickUrl +
					'}';
		}
	}

	/**
	 * ModuleInfo that carries the list of logos. List order counts for equality, so the same logos
	 * in another order are unequal.
	 */
	@NullSafeNullable
	final class LogoModule implements ModuleInfo {

		public final List<Logo> logos;
		public LogoModule(final List<Logo> logos) {
			this.logos = logos;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return logos.equals(((LogoModule) other).logos);
		}
		@Override
		public final int hashCode() {
			return logos.hashCode();
		}
		@Override
		public final String toString() {
			return "LogoModule{" +
					"logos=" + logos +
					'}';
		}
	}

	/**
	 * ModuleInfo wrapper that carries the StreamOutline.
	 */
	@NullSafeNullable
	final class StreamModule implements ModuleInfo {

		public final StreamOutline streamOutline;
		public StreamModule(final StreamOutline streamOutline) {
			this.streamOutline = streamOutline;
		}
		/**
		 * Unboxes contentAvailable. The StreamOutline constructor takes a primitive boolean, so
		 * any outline built through it has a value here.
		 */
		public boolean isOnline() {
			return streamOutline.contentAvailable;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return streamOutline.equals(((StreamModule) other).streamOutline);
		}
		@Override
		public final int hashCode() {
			return streamOutline.hashCode();
		}
		@Override
		public final String toString() {
			return "StreamModule{" +
					"streamOutline=" + streamOutline +
					'}';
		}
	}

	/**
	 * Carries a boxed Long start time. The constructor accepts a Long, so the value must be
	 * non-null for equals and hashCode.
	 */
	@NullSafeNullable
	final class BroadcastStartTimeModule implements ModuleInfo {

		public final Long broadcastStartedAtUnixTs;
		public BroadcastStartTimeModule(final Long broadcastStartedAtUnixTs) {
			this.broadcastStartedAtUnixTs = broadcastStartedAtUnixTs;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return broadcastStartedAtUnixTs.equals(((BroadcastStartTimeModule) other).broadcastStartedAtUnixTs);
		}
		@Override
		public final int hashCode() {
			return broadcastStartedAtUnixTs.hashCode();
		}
		@Override
		public final String toString() {
			return "BroadcastStartTimeModule{" +
					"broadcastStartedAtUnixTs=" + broadcastStartedAtUnixTs +
					'}';
		}
	}

	/**
	 * Message with no content. All instances are equal to one another, so hashCode returns the
	 * constant 0 to stay consistent with equals.
	 */
	@Deprecated
	@NullSafeNullable
	final class Accept implements InboundUmsMessage {
		@Override
		public final boolean equals(@Nullable final Object other) {
			// Checks identity first; after that, any non-null object of exactly this class counts
			// as equal.
			return this == other || other != null && getClass() == other.getClass();
		}
		@Override
		public final int hashCode() {
			return 0;
		}
		@Override
		public final String toString() {
			return getClass().getSimpleName() + "{}";
		}
	}

	/**
	 * The three mode names line up with StreamAccessAppend, StreamAccessDirect and
	 * StreamAccessInsert. ContentAccess stores one mode next to its list of entries.
	 */
	enum AccessMode {APPEND, DIRECT, INSERT}

	/**
	 * Branch of rejects that RejectModule can carry, since its type parameter is bounded by
	 * Reject.
	 */
	interface Reject extends RejectBase {
	}

	/**
	 * Second branch under RejectBase, kept apart from Reject. ClusterReject implements it here,
	 * and the Reject bound on RejectModule does not admit it.
	 */
	interface InternalReject extends RejectBase {
	}

	/**
	 * Common parent of Reject and InternalReject, so code that handles every kind of rejection can
	 * test against this one type.
	 */
	interface RejectBase extends InboundUmsMessage {
	}

	/**
	 * Implements both InboundUmsMessage and InboundSubscribeMessage, so the same class serves both
	 * message families. It carries only a timestamp, which must be non-null for equals and
	 * hashCode.
	 */
	@NullSafeNullable
	final class Ping implements InboundUmsMessage, InboundSubscribeMessage {

		public final Long timestamp;
		public Ping(final Long timestamp) {
			this.timestamp = timestamp;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return timestamp.equals(((Ping) other).timestamp);
		}
		@Override
		public final int hashCode() {
			return timestamp.hashCode();
		}
		@Override
		public final String toString() {
			return "Ping{" +
					"timestamp=" + timestamp +
					'}';
		}
	}

	/**
	 * Message that updates module payloads. disabled holds the module types switched off, and
	 * moduleInfo maps module types to their current payload. The constructor stores both
	 * collections as given and does not check whether a type appears in both.
	 */
	final class ModuleInfoUpdate implements InboundUmsMessage {

		public final Set<ModuleInfoType<?>> disabled;
		public final Map<ModuleInfoType<?>, ModuleInfo> moduleInfo;

		public ModuleInfoUpdate(final Set<ModuleInfoType<?>> disabled, final Map<ModuleInfoType<?>, ModuleInfo> moduleInfo) {
			this.disabled = disabled;
			this.moduleInfo = moduleInfo;
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			final ModuleInfoUpdate that = (ModuleInfoUpdate) o;
			// Set.equals and Map.equals ignore iteration order, so two updates with the same
			// contents built in different orders are equal.
			return disabled.equals(that.disabled) && moduleInfo.equals(that.moduleInfo);
		}

		@Override
		public int hashCode() {
			int result = disabled.hashCode();
			result = 31 * result + moduleInfo.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "ModuleInfoUpdate{" +
					"disabled=" + disabled +
					", moduleInfo=" + moduleInfo +
					'}';
		}
	}

	/**
	 * Reject that holds a reason string and a Gson JsonElement with further information. equals
	 * compares info through JsonElement.equals and reason as a string.
	 */
	@NullSafeNullable
	final class UnknownReject implements Reject {

		private final String reason;
		private final JsonElement info;
		public UnknownReject(final String reason, final JsonElement info) {
			this.reason = reason;
			this.info = info;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final UnknownReject that = (UnknownReject) other;
			return info.equals(that.info) && reason.equals(that.reason);
		}
		@Override
		public final int hashCode() {
			int result = reason.hashCode();
			result = 31 * result + info.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "UnknownReject{" +
					"reason='" + reason + '\'' +
					", info=" + info +
					'}';
		}
	}

	/**
	 * ModuleInfo that carries the CdnConfig tree: config, then providers, locations and servers.
	 */
	@NullSafeNullable
	final class CdnConfigModule implements ModuleInfo {
		public final CdnConfig cdnConfig;
		public CdnConfigModule(final CdnConfig cdnConfig) {
			this.cdnConfig = cdnConfig;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return cdnConfig.equals(((CdnConfigModule) other).cdnConfig);
		}
		@Override
		public final int hashCode() {
			return cdnConfig.hashCode();
		}
		@Override
		public final String toString() {
			return "CdnConfigModule{" +
					"cdnConfig=" + cdnConfig +
					'}';
		}
	}

	/**
	 * Root of the CDN configuration: a protocol string and the providers in list order, which
	 * counts for equality.
	 */
	@NullSafeNullable
	final class CdnConfig {
		public final String protocol;
		public final List<CdnProvider> cdnProviders;
		public CdnConfig(final String protocol, final List<CdnProvider> cdnProviders) {
			this.protocol = protocol;
			this.cdnProviders = cdnProviders;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final CdnConfig cdnConfig = (CdnConfig) other;
			return protocol.equals(cdnConfig.protocol) && cdnProviders.equals(cdnConfig.cdnProviders);
		}
		@Override
		public final int hashCode() {
			int result = protocol.hashCode();
			result = 31 * result + cdnProviders.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "CdnConfig{" +
					"protocol='" + protocol + '\'' +
					", cdnProviders=" + cdnProviders +
					'}';
		}
	}

	/**
	 * The one InternalReject implementation here; it holds a name and a host.
	 */
	@NullSafeNullable
	final class ClusterReject implements InternalReject {

		public final String name;
		public final String host;
		public ClusterReject(final String name, final String host) {
			this.name = name;
			this.host = host;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final ClusterReject that = (ClusterReject) other;
			return host.equals(that.host) && name.equals(that.name);
		}
		@Override
		public final int hashCode() {
			int result = name.hashCode();
			result = 31 * result + host.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "ClusterReject{" +
					"name='" + name + '\'' +
					", host='" + host + '\'' +
					'}';
		}
	}

	/**
	 * Reject that carries only an error message string.
	 */
	@NullSafeNullable
	final class MulticastProxyReject implements Reject {
		public final String errorMessage;
		public MulticastProxyReject(final String errorMessage) {
			this.errorMessage = errorMessage;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return errorMessage.equals(((MulticastProxyReject) other).errorMessage);
		}
		@Override
		public final int hashCode() {
			return errorMessage.hashCode();
		}
		@Override
		public final String toString() {
			return "MulticastProxyReject{" +
					"errorMessage='" + errorMessage + '\'' +
					'}';
		}
	}

	/**
	 * Reject that carries only an error message string. It has the same shape as
	 * MulticastProxyReject, but the two are never equal because their classes differ.
	 */
	@NullSafeNullable
	final class InvalidApplicationReject implements Reject {

		public final String errorMessage;
		public InvalidApplicationReject(final String errorMessage) {
			this.errorMessage = errorMessage;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return errorMessage.equals(((InvalidApplicationReject) other).errorMessage);
		}
		@Override
		public final int hashCode() {
			return errorMessage.hashCode();
		}
		@Override
		public final String toString() {
			return "InvalidApplicationReject{" +
					"errorMessage='" + errorMessage + '\'' +
					'}';
		}
	}

	/**
	 * Reject that holds a message token together with a message text; both take part in equality.
	 */
	@NullSafeNullable
	final class ViewerHourLimitLock implements Reject {
		public final String messageToken;
		public final String message;
		public ViewerHourLimitLock(final String messageToken, final String message) {
			this.messageToken = messageToken;
			this.message = message;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final ViewerHourLimitLock that = (ViewerHourLimitLock) other;
			return messageToken.equals(that.messageToken) && message.equals(that.message);
		}
		@Override
		public final int hashCode() {
			int result = messageToken.hashCode();
			result = 31 * result + message.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "ViewerHourLimitLock{" +
					"messageToken='" + messageToken + '\'' +
					", message='" + message + '\'' +
					'}';
		}
	}

	/**
	 * Reject that carries only an error message string.
	 */
	@NullSafeNullable
	final class PlayerSdkLock implements Reject {

		public final String errorMessage;
		public PlayerSdkLock(final String errorMessage) {
			this.errorMessage = errorMessage;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return errorMessage.equals(((PlayerSdkLock) other).errorMessage);
		}
		@Override
		public final int hashCode() {
			return errorMessage.hashCode();
		}
		@Override
		public final String toString() {
			return "PlayerSdkLock{" +
					"errorMessage='" + errorMessage + '\'' +
					'}';
		}
	}

	/**
	 * Reject that gates access by age in one of two ways: a latest allowed birth date, or a
	 * minimum age in whole years. Each single-argument constructor sets exactly one of them. The
	 * two-argument constructor can set both or neither, and validate then fails at checkState.
	 */
	@NullSafeOptional
	final class AgeLock implements Reject {
		private final Optional<LocalDate> maximumBirthDate;
		private final Optional<Years> minimumAge;

		public AgeLock(final LocalDate maximumBirthDate) {
			// Sets only the birth-date limit and leaves minimumAge absent, which satisfies
			// checkState.
			this(Optional.of(maximumBirthDate), Optional.<Years>absent());
		}

		public AgeLock(final Years minimumAge) {
			// Sets only the minimum age and leaves maximumBirthDate absent, which satisfies
			// checkState.
			this(Optional.<LocalDate>absent(), Optional.of(minimumAge));
		}

		/**
		 * Stores both Optionals as given; validate requires exactly one of them to be present.
		 */
		public AgeLock(final Optional<LocalDate> maximumBirthDate, final Optional<Years> minimumAge) {
			this.maximumBirthDate = maximumBirthDate;
			this.minimumAge = minimumAge;
		}

		/**
		 * Applies whichever limit is present. With a maximum birth date, a birth date on that day
		 * or earlier passes, one a day later fails, and today is not used. With a minimum age of
		 * 18, the day of the eighteenth birthday gives 18 whole years and passes, while the day
		 * before gives 17 and fails.
		 */
		public boolean validate(final LocalDate birthDate, final LocalDate today) {
			// Runs first so the branches below can rely on exactly one limit being present.
			// Without it, minimumAge.get() in the else branch could be reached when neither limit
			// is set.
			checkState();

			if (this.maximumBirthDate.isPresent()) {
				final LocalDate maximumBirthDate = this.maximumBirthDate.get();
				if (maximumBirthDate == null) {
					throw new IllegalArgumentException("Partial cannot be null");
				}
				return birthDate.compareTo(maximumBirthDate) <= 0;
			} else {
				if (today == null) {
					throw new IllegalArgumentException("Partial cannot be null");
				}
				// The compareTo check rejects a birth date of today or later before the years are
				// counted. Years.yearsBetween counts only completed years.
				return birthDate.compareTo(today) < 0 &&
						!(Years.yearsBetween(birthDate, today).isLessThan(minimumAge.get()));
			}
		}

		private void checkState() {
			// XOR is true only when exactly one Optional is present. The lock itself is passed as
			// the message, so its toString shows which limits were set.
			Preconditions.checkState(this.maximumBirthDate.isPresent() ^ this.minimumAge.isPresent(), this);
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final AgeLock ageLock = (AgeLock) o;

			if (!maximumBirthDate.equals(ageLock.maximumBirthDate)) return false;
			if (!minimumAge.equals(ageLock.minimumAge)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = maximumBirthDate.hashCode();
			result = 31 * result + minimumAge.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "AgeLock{" +
					"maximumBirthDate=" + maximumBirthDate +
					", minimumAge=" + minimumAge +
					'}';
		}
	}

	/**
	 * Delivers an AgeLock as a module payload. Through RejectModule, the same lock can also be
	 * handled as a reject.
	 */
	@NullSafeNullable
	final class AgeLockModule implements ModuleInfo, RejectModule<AgeLock> {
		public final AgeLock ageLock;
		public AgeLockModule(final AgeLock ageLock) {
			this.ageLock = ageLock;
		}

		/**
		 * Returns the stored lock itself, not a copy.
		 */
		@Override
		public AgeLock getReject() {
			return this.ageLock;
		}

		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return ageLock.equals(((AgeLockModule) other).ageLock);
		}
		@Override
		public final int hashCode() {
			return ageLock.hashCode();
		}
		@Override
		public final String toString() {
			return "AgeLockModule{" +
					"ageLock=" + ageLock +
					'}';
		}
	}

	/**
	 * Reject that carries only a message token.
	 */
	@NullSafeNullable
	final class Nonexistent implements Reject {

		public final String messageToken;
		public Nonexistent(final String messageToken) {
			this.messageToken = messageToken;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return messageToken.equals(((Nonexistent) other).messageToken);
		}
		@Override
		public final int hashCode() {
			return messageToken.hashCode();
		}
		@Override
		public final String toString() {
			return "Nonexistent{" +
					"messageToken='" + messageToken + '\'' +
					'}';
		}
	}

	/**
	 * Implemented by modules that wrap a reject. The bound T extends Reject admits only Reject
	 * types and keeps InternalReject types out.
	 */
	interface RejectModule<T extends Reject> {
		T getReject();
	}

	/**
	 * Reject that holds a message token, a country code and an Integer limit. The constructor
	 * takes a boxed Integer, so limit must be passed non-null for equals and hashCode.
	 */
	@NullSafeNullable
	final class GeoLock implements Reject {

		public final String messageToken;
		public final String countryCode;
		public final Integer limit;
		public GeoLock(final String messageToken, final String countryCode, final Integer limit) {
			this.messageToken = messageToken;
			this.countryCode = countryCode;
			this.limit = limit;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final GeoLock geoLock = (GeoLock) other;
			return messageToken.equals(geoLock.messageToken) && countryCode.equals(geoLock.countryCode) && limit.equals(geoLock.limit);
		}
		@Override
		public final int hashCode() {
			int result = messageToken.hashCode();
			result = 31 * result + countryCode.hashCode();
			result = 31 * result + limit.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "GeoLock{" +
					"messageToken='" + messageToken + '\'' +
					", countryCode='" + countryCode + '\'' +
					", limit=" + limit +
					'}';
		}
	}

	/**
	 * Reject that carries only a message token. It has the same shape as Nonexistent, but the two
	 * are never equal because their classes differ.
	 */
	@NullSafeNullable
	final class ReferrerLock implements Reject {

		public final String messageToken;
		public ReferrerLock(final String messageToken) {
			this.messageToken = messageToken;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return messageToken.equals(((ReferrerLock) other).messageToken);
		}
		@Override
		public final int hashCode() {
			return messageToken.hashCode();
		}
		@Override
		public final String toString() {
			return "ReferrerLock{" +
					"messageToken='" + messageToken + '\'' +
					'}';
		}
	}

	/**
	 * Reject that holds a message token and a url; both strings take part in equality.
	 */
	@NullSafeNullable
	final class HashLock implements Reject {

		public final String messageToken;
		public final String url;
		public HashLock(final String messageToken, final String url) {
			this.messageToken = messageToken;
			this.url = url;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			final HashLock hashLock = (HashLock) other;
			return messageToken.equals(hashLock.messageToken) && url.equals(hashLock.url);
		}
		@Override
		public final int hashCode() {
			int result = messageToken.hashCode();
			result = 31 * result + url.hashCode();
			return result;
		}
		@Override
		public final String toString() {
			return "HashLock{" +
					"messageToken='" + messageToken + '\'' +
					", url='" + url + '\'' +
					'}';
		}
	}

	/**
	 * Reject that carries a single flag. The constructor takes a boxed Boolean, so it must be
	 * passed non-null for equals and hashCode.
	 */
	@NullSafeNullable
	final class PasswordLock implements Reject {
		public final Boolean generatedPassword;
		public PasswordLock(final Boolean generatedPassword) {
			this.generatedPassword = generatedPassword;
		}
		@Override
		public final boolean equals(@Nullable final Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			return generatedPassword.equals(((PasswordLock) other).generatedPassword);
		}
		@Override
		public final int hashCode() {
			return generatedPassword.hashCode();
		}
		@Override
		public final String toString() {
			return "PasswordLock{" +
					"generatedPassword=" + generatedPassword +
					'}';
		}
	}

}
