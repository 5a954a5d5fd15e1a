package tv.velbedex.api.data;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * The "hash_lock" string of the hashlock response; it unlocks a locked channel for the given rpin and session.
 */
public class HashHolder implements Serializable {
    public final String hashLock;

    public HashHolder(String hashLock) {
        this.hashLock = hashLock;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HashHolder that = (HashHolder) o;

        return hashLock != null ? hashLock.equals(that.hashLock) : that.hashLock == null;
    }

    @Override
    public int hashCode() {
        return hashLock != null ? hashLock.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "HashHolder{" +
                "hashLock=" + hashLock +
                '}';
    }
}
