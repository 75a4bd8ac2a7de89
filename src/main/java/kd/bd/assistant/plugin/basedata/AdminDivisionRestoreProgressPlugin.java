/*
 * Shows the live progress of an administrative-division restore by reading a progress string from
 * a distributed cache each time the progress bar polls. The bar is registered to this listener and
 * started when the form opens, and it is stopped when the work finishes or fails. The cached value
 * has the form "done_total", and is written by code outside this file. When done equals total, the
 * key is removed and the result panel replaces the progress panel. A missing or unparsable value
 * shows the failure text instead.
 */
package kd.bd.assistant.plugin.basedata;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bd.assistant.helper.CacheHelper;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AdminDivisionRestoreProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

  private static final String PROGRESS_BAR_AP = "progressbarap";

  private static final String HANDLE_COUNT = "labelap2";

  private static final String TOTAL_COUNT = "labelap5";

  /**
   * Shared with the writer of the restore progress; this form only reads the key, and removes it
   * once progress reaches 100 or parsing fails.
   */
  private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();

  private static final String PROGRESS_CACHE_KEY = "bdAdminRestoreProgress";

  private static final String PROGRESS_AP = "flexpanelap";

  private static final String LABEL_AP = "labelap";

  private static final String FLEX_PANEL_AP2 = "flexpanelap2";

  private static final String FLEX_PANEL_AP3 = "flexpanelap3";

  private static final String PROJECT_NAME = "bos-i18nbd-formplugin";

  private static final String UNDERLINE = "_";

  @Override public void afterCreateNewData(EventObject e) {
    // The result panel stays hidden until onProgress sees 100 percent.
    this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP3);
    ProgressBar progress = this.getControl(PROGRESS_BAR_AP);
    progress.start();
  }

  @Override public void registerListener(EventObject event) {
    ProgressBar bar = this.getView().getControl(PROGRESS_BAR_AP);
    bar.addProgressListener(this);
  }

  @Override public void onProgress(ProgressEvent evt) {

    ProgressBar progressbar = this.getControl(PROGRESS_BAR_AP);
    Label handle = this.getControl(HANDLE_COUNT);
    Label total = this.getControl(TOTAL_COUNT);
    Label label = this.getControl(LABEL_AP);

    // A null here is treated as a failed restore, not as "not started yet", so the writer must put
    // the key in the cache before the progress form polls.
    String progressValue = cache.get(PROGRESS_CACHE_KEY);
    try {
      if (progressValue == null) {
        label.setText(
            ResManager.loadKDString("恢复失败", "AdminDivisionRestoreProgressPlugin_0", PROJECT_NAME));
        handle.setText(BigDecimal.ZERO.toString());
        this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP2);
        progressbar.stop();
        return;
      }

      String[] parts = progressValue.split(UNDERLINE);
      // Division is done in float and truncated by the int cast, so "30_120" gives 0.25 * 100 =
      // 25, and "119_120" gives 99 rather than 100.
      int percent = (int)((Float.parseFloat(parts[0]) / Float.parseFloat(parts[1])) * 100);
      evt.setProgress(percent);
      handle.setText(parts[0]);
      // This is reached only when the int result is exactly 100. Removing the key here means the
      // next poll, if any, would take the null branch above.
      if (percent == 100) {
        cache.remove(PROGRESS_CACHE_KEY);
        this.getView().setVisible(Boolean.FALSE, PROGRESS_AP);
        this.getView().setVisible(Boolean.TRUE, FLEX_PANEL_AP3);
        total.setText(parts[0]);
        // 任务执行完毕
        progressbar.stop();
      }
    } catch (Exception e) {
      cache.remove(PROGRESS_CACHE_KEY);
      label.setText(
          ResManager.loadKDString("恢复失败", "AdminDivisionRestoreProgressPlugin_0", PROJECT_NAME));
      handle.setText(BigDecimal.ZERO.toString());
      this.getView().setVisible(Boolean.FALSE, FLEX_PANEL_AP2);
      progressbar.stop();
    }
  }
}
