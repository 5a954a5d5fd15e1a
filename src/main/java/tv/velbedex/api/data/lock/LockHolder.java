/*
 * Serializable wrapper around a map from LockName to Lock, whose equality and hash delegate wholly
 * to that map.
 */
package tv.velbedex.api.data.lock;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nullable;

public class LockHolder implements Serializable {

    public final Map<LockName, Lock> locks;

    public LockHolder(final Map<LockName, Lock> locks) {
        this.locks = locks;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LockHolder that = (LockHolder) o;

        // locks must be non-null. Two holders are equal when their maps hold the same keys mapped
        // to equal locks, and since the nested Lock classes do not override equals, those locks
        // compare by identity.
        return locks.equals(that.locks);

    }

    @Override
    public int hashCode() {
        return locks.hashCode();
    }

    @Override
    public String toString() {
        return "LockHolder{" +
                "locks=" + locks +
                '}';
    }
}
