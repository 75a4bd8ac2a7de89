// Stand-in for the platform's kd.bos.dlock.DLock: a distributed lock on a key.
package kd.bos.dlock;

public class DLock {
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return false;
    }

    public void unlock() {
    }
}
