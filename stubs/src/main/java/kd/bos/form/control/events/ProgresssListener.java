// Stand-in for the platform's kd.bos.form.control.events.ProgresssListener: polled while a progress bar runs.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
