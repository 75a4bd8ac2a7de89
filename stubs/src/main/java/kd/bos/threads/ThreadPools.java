// Stand-in for the platform's kd.bos.threads.ThreadPools: runs a named one-off background job.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
    }
}
