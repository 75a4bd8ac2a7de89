// Stand-in for the platform's kd.bos.threads.ThreadPools: runs a named one-off job on a pool thread with the caller's request context (kd.bos.standin.Background; the host can wait for it).
package kd.bos.threads;

import kd.bos.standin.Background;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        Background.run(name, runnable);
    }
}
