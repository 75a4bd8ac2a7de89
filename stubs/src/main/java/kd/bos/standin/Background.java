// Stand-in helper (no platform class): work the client waits on — the thread pool's one-off jobs (each runs on its own thread with the caller's request context; the host waits for them and gets their failures) and the polling of a page's running progress bars.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class Background {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "background");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> JOBS = new ArrayList<>();
    private static final List<Throwable> FAILURES = new ArrayList<>();

    private Background() {
    }

    /** Runs a job on a pool thread with the caller's request context; a job's uncaught failure is kept for the host. */
    public static void run(String name, Runnable job) {
        RequestContext context = RequestContext.get();
        Future<?> future = POOL.submit(() -> {
            RequestContext.set(context);
            try {
                job.run();
            } catch (Throwable e) {
                synchronized (FAILURES) {
                    FAILURES.add(new IllegalStateException("background job " + name + " failed", e));
                }
            } finally {
                RequestContext.set(null);
            }
        });
        synchronized (JOBS) {
            JOBS.add(future);
        }
    }

    /** Waits until every job started so far (and the jobs they start) has ended; gives the failures since the last wait. */
    public static List<Throwable> await() {
        while (true) {
            List<Future<?>> jobs;
            synchronized (JOBS) {
                jobs = new ArrayList<>(JOBS);
                JOBS.clear();
            }
            if (jobs.isEmpty()) {
                break;
            }
            for (Future<?> job : jobs) {
                try {
                    job.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        synchronized (FAILURES) {
            List<Throwable> failures = new ArrayList<>(FAILURES);
            FAILURES.clear();
            return failures;
        }
    }

    /** A fresh platform: no job left running, the distributed cache empty. */
    static void reset() {
        await();
        SessionlessCache.clearAll();
    }

    /** One poll of the client: each running progress bar of the page (metadata controls) asks its listeners for the progress. */
    static void pollProgress(FormView view) {
        String formId = view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : view.getFormShowParameter().getFormId();
        JSONObject form = EntityMetadataCache.getMetadata(formId).getJSONObject("form");
        JSONObject controls = form == null ? null : form.getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : new ArrayList<>(controls.keySet())) {
            Control control = view.getControl(key);
            if (control instanceof ProgressBar && ((ProgressBar) control).isRunning()) {
                ((ProgressBar) control).poll();
            }
        }
    }
}
