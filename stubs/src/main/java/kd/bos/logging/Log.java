// Stand-in for the platform's kd.bos.logging.Log: the logger the code writes info and error lines to.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(String message, Object... args);
}
