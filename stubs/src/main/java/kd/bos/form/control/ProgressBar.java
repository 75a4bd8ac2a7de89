// Stand-in for the platform's kd.bos.form.control.ProgressBar: progress bar control; while started, each poll of the client (kd.bos.standin.Background, through the host) asks its progress listeners for the percent it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    /** Whether the client still polls the bar (started, not stopped). */
    public boolean isRunning() {
        return running;
    }

    /** The percent the bar shows (set by the listeners at the last poll). */
    public int getProgress() {
        return progress;
    }

    /** One poll of the client: onProgress to each listener, the percent they set is shown. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(progress);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(event);
        }
        progress = event.getProgress();
    }
}
