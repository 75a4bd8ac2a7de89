// Stand-in for the platform's kd.bos.dlock.DLock: a lock on a key shared by every session; one holder per key at a time, released by its holder only.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DLock {
    private static final ConcurrentMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key when no one (else) holds it; does not wait. */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    /** Gives the key back if this lock holds it; harmless otherwise. */
    public void unlock() {
        HOLDERS.remove(key, this);
    }
}
