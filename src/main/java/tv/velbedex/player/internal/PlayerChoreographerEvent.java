/*
 * Defines the event values used inside the player's internal package: playback commands,
 * credential and session setters, track and stream selection steps, progress reports, UMS notices
 * and media player state changes. Events without data extend AbstractPlayerChoreographerEvent and
 * are equal whenever their classes match, while events with data compare and hash by their fields.
 * StreamStatus is an enum whose constants are themselves events tied to HTTP status codes. The
 * UmsEvent marker tags the events that wrap or signal UMS messages. Every field in these types is
 * final.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

import quince.Optional;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;
import tv.velbedex.ums.InboundUmsMessage;

interface PlayerChoreographerEvent {
    /**
     * Base for events without data: any two instances of the same concrete class are
     * interchangeable, so new Play() equals another new Play() but never a Pause. A subclass that
     * adds fields must override equals and hashCode, as CdnConfigUpdate does.
     */
    abstract class AbstractPlayerChoreographerEvent implements PlayerChoreographerEvent {
        @Override
        public boolean equals(@Nullable Object other) {
            // Since && binds tighter than ||, this reads as identity or (non-null and same runtime
            // class); a null argument yields false.
            return this == other || other != null && getClass() == other.getClass();

        }

        @Override
        public int hashCode() {
            // Hashing the class name keeps hashCode consistent with equals, because equal objects
            // share a class and therefore a name; String hashes depend only on content, so the
            // value is also the same from run to run.
            return getClass().getName().hashCode();
        }

        @Override
        public String toString() {
            // Yields the binary class name, so a Play prints as
            // tv.velbedex.player.internal.PlayerChoreographerEvent$Play.
            return getClass().getName();
        }
    }

    final class Play extends AbstractPlayerChoreographerEvent {
    }

    final class Pause extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Carries the target playback position; two seeks to the same Duration are equal regardless of
     * identity.
     */
    final class Seek implements PlayerChoreographerEvent {
        final Duration position;

        Seek(Duration position) {
            this.position = position;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Seek seek = (Seek) other;
            // position must be non-null: the constructor does not check it, and both equals and
            // hashCode dereference it.
            return position.equals(seek.position);
        }

        @Override
        public final int hashCode() {
            return position.hashCode();
        }

        @Override
        public final String toString() {
            return "Seek{position=" + position + "}";
        }
    }

    final class Stop extends AbstractPlayerChoreographerEvent {
    }

    final class Connect extends AbstractPlayerChoreographerEvent {
    }

    final class Disconnect extends AbstractPlayerChoreographerEvent {
    }

    final class ClearError extends AbstractPlayerChoreographerEvent {
    }

    final class Shutdown extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Carries a password that may be null; equality and hashing treat null as a regular value.
     */
    final class SetPassword implements PlayerChoreographerEvent {
        @Nullable
        final String password;

        SetPassword(@Nullable String password) {
            this.password = password;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SetPassword setPassword = (SetPassword) other;
            // Null-aware comparison: two SetPassword(null) events are equal, while
            // SetPassword(null) and SetPassword("x") are not, in either order.
            return password != null ? password.equals(setPassword.password) : setPassword.password == null;
        }

        @Override
        public final int hashCode() {
            // A null password hashes to 0, which matches equals treating two nulls as equal.
            return password != null ? password.hashCode() : 0;
        }

        @Override
        public final String toString() {
            return "SetPassword{password='" + password + "'}";
        }
    }

    /**
     * Same nullable-value pattern as SetPassword, applied to a Joda LocalDate birth date.
     */
    final class SetBirthDate implements PlayerChoreographerEvent {
        @Nullable
        final LocalDate birthDate;

        SetBirthDate(@Nullable LocalDate birthDate) {
            this.birthDate = birthDate;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SetBirthDate setBirthDate = (SetBirthDate) other;
            return birthDate != null ? birthDate.equals(setBirthDate.birthDate) : setBirthDate.birthDate == null;
        }

        @Override
        public final int hashCode() {
            return birthDate != null ? birthDate.hashCode() : 0;
        }

        @Override
        public final String toString() {
            return "SetBirthDate{birthDate=" + birthDate + "}";
        }
    }

    /**
     * Same nullable-value pattern, carrying a hash string that may be null.
     */
    final class SetHash implements PlayerChoreographerEvent {
        @Nullable
        final String hash;

        SetHash(@Nullable String hash) {
            this.hash = hash;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SetHash setHash = (SetHash) other;
            return hash != null ? hash.equals(setHash.hash) : setHash.hash == null;
        }

        @Override
        public final int hashCode() {
            return hash != null ? hash.hashCode() : 0;
        }

        @Override
        public final String toString() {
            return "SetHash{hash='" + hash + "'}";
        }
    }

    /**
     * Same nullable-value pattern for a session id; unlike SetHash, its constructor is public.
     */
    final class SetSessionId implements PlayerChoreographerEvent {
        @Nullable
        final String sessionId;

        public SetSessionId(@Nullable String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SetSessionId setSessionId = (SetSessionId) other;
            return sessionId != null ? sessionId.equals(setSessionId.sessionId) : setSessionId.sessionId == null;
        }

        @Override
        public final int hashCode() {
            return sessionId != null ? sessionId.hashCode() : 0;
        }

        @Override
        public final String toString() {
            return "SetSessionId{sessionId='" + sessionId + "'}";
        }
    }

    final class Mute extends AbstractPlayerChoreographerEvent {
    }

    final class UnMute extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Equality and hashing delegate entirely to TrackSelectionHolder, so that class's equals
     * decides whether two selections are the same event.
     */
    final class SelectTrack implements PlayerChoreographerEvent {
        final TrackSelectionHolder trackSelection;

        public SelectTrack(TrackSelectionHolder trackSelection) {
            this.trackSelection = trackSelection;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SelectTrack selectTrack = (SelectTrack) other;
            return trackSelection.equals(selectTrack.trackSelection);
        }

        @Override
        public final int hashCode() {
            return trackSelection.hashCode();
        }

        @Override
        public final String toString() {
            return "SelectTrack{trackSelection=" + trackSelection + "}";
        }
    }

    /**
     * Compares trackType with ==, which is exact for enum constants; the enum's hashCode is
     * identity-based, so hash values can change between runs while staying consistent with equals
     * within one.
     */
    final class SelectDefaultTrack implements PlayerChoreographerEvent {
        final MediaTrack.TrackType trackType;

        public SelectDefaultTrack(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            SelectDefaultTrack selectDefaultTrack = (SelectDefaultTrack) other;
            return trackType == selectDefaultTrack.trackType;
        }

        @Override
        public final int hashCode() {
            return trackType.hashCode();
        }

        @Override
        public final String toString() {
            return "SelectDefaultTrack{trackType=" + trackType + "}";
        }
    }

    /**
     * Same structure as SelectDefaultTrack: the event is identified solely by its track type.
     */
    final class DisableRenderer implements PlayerChoreographerEvent {
        final MediaTrack.TrackType trackType;

        public DisableRenderer(MediaTrack.TrackType trackType) {
            this.trackType = trackType;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            DisableRenderer disableRenderer = (DisableRenderer) other;
            return trackType == disableRenderer.trackType;
        }

        @Override
        public final int hashCode() {
            return trackType.hashCode();
        }

        @Override
        public final String toString() {
            return "DisableRenderer{trackType=" + trackType + "}";
        }
    }

    final class CheckStream extends AbstractPlayerChoreographerEvent {
    }

    final class SelectStream extends AbstractPlayerChoreographerEvent {
    }

    final class SelectCdnServer extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Each constant is an event in its own right, so a status can be passed anywhere a
     * PlayerChoreographerEvent is expected.
     */
    enum StreamStatus implements PlayerChoreographerEvent {
        OK(200),
        Retry(202),
        NoContent(204);

        final int httpStatusCode;

        StreamStatus(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        /**
         * Scans the constants in declaration order and returns the first with a matching code, so
         * forCode(202) gives Retry and forCode(404) gives absent; codes are unique, so at most one
         * constant can match.
         */
        static Optional<StreamStatus> forCode(int code) {
            for (StreamStatus streamStatus : values()) {
                if (streamStatus.httpStatusCode == code) {
                    return Optional.of(streamStatus);
                }
            }
            return Optional.absent();
        }
    }

    /**
     * Reports a playback position together with an optional total length; both must match for two
     * reports to be equal.
     */
    final class Progress implements PlayerChoreographerEvent {
        final Duration position;
        final Optional<Duration> total;

        Progress(Duration position, Optional<Duration> total) {
            this.position = position;
            this.total = total;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Progress progress = (Progress) other;
            return position.equals(progress.position) && total.equals(progress.total);
        }

        @Override
        public final int hashCode() {
            // Combines the two hashes with the multiplier 31 so that swapping the roles of
            // position and total does not give the same result.
            return position.hashCode() * 31 + total.hashCode();
        }

        @Override
        public final String toString() {
            return "Progress{position=" + position + ", total=" + total + "}";
        }
    }

    final class WaitForContentTimedOut extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Although named after UMS, this event does not implement UmsEvent.
     */
    final class UmsReconnect extends AbstractPlayerChoreographerEvent {
    }

    /**
     * Marker with no methods, implemented by Online, CdnConfigUpdate, Offline, ContentNotPlayable,
     * UmsConnectionError and UmsRejected so they can be told apart with instanceof.
     */
    interface UmsEvent {}

    /**
     * Wraps the stream module received from UMS; equality and hashing come from that module.
     */
    final class Online implements PlayerChoreographerEvent, UmsEvent {
        final InboundUmsMessage.StreamModule module;

        Online(InboundUmsMessage.StreamModule module) {
            this.module = module;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            Online online = (Online) other;
            return module.equals(online.module);
        }

        @Override
        public final int hashCode() {
            return module.hashCode();
        }

        @Override
        public final String toString() {
            return "Online{module=" + module + "}";
        }
    }

    /**
     * Extends the base class yet adds a field, so it overrides equals and hashCode to include the
     * CDN config module.
     */
    final class CdnConfigUpdate extends AbstractPlayerChoreographerEvent implements UmsEvent {
        final InboundUmsMessage.CdnConfigModule cdnConfigModule;

        CdnConfigUpdate(InboundUmsMessage.CdnConfigModule cdnConfigModule) {
            this.cdnConfigModule = cdnConfigModule;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass() || !super.equals(other)) {
                return false;
            }
            CdnConfigUpdate cdnConfigUpdate = (CdnConfigUpdate) other;
            return cdnConfigModule.equals(cdnConfigUpdate.cdnConfigModule);
        }

        @Override
        public final int hashCode() {
            // Mixes the class-name hash from the base with the module hash as base * 31 + module.
            return super.hashCode() * 31 + cdnConfigModule.hashCode();
        }

        @Override
        public final String toString() {
            // Prints with the prefix CdnConfig rather than the class name, followed by the base
            // toString, which appends the full class name.
            return "CdnConfig{cdnConfigModule=" + cdnConfigModule + "} " + super.toString();
        }
    }

    final class Offline extends AbstractPlayerChoreographerEvent implements UmsEvent {
    }

    final class ContentNotPlayable extends AbstractPlayerChoreographerEvent implements UmsEvent {
    }

    final class UmsConnectionError extends AbstractPlayerChoreographerEvent implements UmsEvent {
    }

    /**
     * Wraps the UMS reject message; two rejections are equal when their Reject payloads are equal.
     */
    final class UmsRejected implements PlayerChoreographerEvent, UmsEvent {
        final InboundUmsMessage.Reject reject;

        UmsRejected(InboundUmsMessage.Reject reject) {
            this.reject = reject;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            UmsRejected umsRejected = (UmsRejected) other;
            return reject.equals(umsRejected.reject);
        }

        @Override
        public final int hashCode() {
            return reject.hashCode();
        }

        @Override
        public final String toString() {
            return "UmsRejected{reject=" + reject + "}";
        }
    }

    final class MediaPlayerStateChange implements PlayerChoreographerEvent {
        /**
         * The only public field among these events, so code outside the package can read the
         * state.
         */
        public final MediaPlayerModuleBase.MediaPlayerState state;

        MediaPlayerStateChange(MediaPlayerModuleBase.MediaPlayerState state) {
            this.state = state;
        }

        @Override
        public final boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            } else if (other == null || getClass() != other.getClass()) {
                return false;
            }
            MediaPlayerStateChange mediaPlayerStateChange = (MediaPlayerStateChange) other;
            // Compares states by reference with ==, so states count as equal only when they are
            // the same object.
            return state == mediaPlayerStateChange.state;
        }

        @Override
        public final int hashCode() {
            return state.hashCode();
        }

        @Override
        public final String toString() {
            return "MediaPlayerStateChange{state=" + state + "}";
        }
    }
}
