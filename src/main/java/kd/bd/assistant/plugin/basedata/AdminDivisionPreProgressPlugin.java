/*
 * Shows the progress of a preset administrative-division update and then its outcome. The progress
 * bar starts when the form's data is created. Each progress event reads a "done_total" string and
 * a JSON list of failed rows from a distributed sessionless cache shared with the code doing the
 * update. At 100 percent it hides the progress panel and shows either a failure panel with success
 * and failure counts or a success panel with update, insert and disable counts. It also copies the
 * failed rows into the page cache so the details button can export them to Excel.
 */
package kd.bd.assistant.plugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.helper.CacheHelper;
import kd.bd.assistant.plugin.util.ExcelUtil;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AdminDivisionPreProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 更新成功数
     */
    private static final String UPDATE_SUC = "successall";
    /**
     * 新增成功数
     */
    private static final String INSERT_SUC = "successall1";
    /**
     * 禁用成功数
     */
    private static final String DISABLE_SUC = "successall2";
    /**
     * 进度条面板
     */
    private static final String PROGRESS_PANEL = "importpanel";

    /**
     * 导入成功的面板
     */
    private static final String SUCCESS_PANEL = "successpanel";
    /**
     * 部分失败的面板
     */
    private static final String FAIL_PANEL = "failpanel";
    /**
     * sessionless-cache
     */
    private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();

    /**
     * 进度条
     */
    private static final String PROGRESS_BAR_AP = "progressbarap";
    /**
     * 已处理标签
     */
    private static final String HANDLE_COUNT= "handlecount";
    /**
     * 标签
     */
    private static final String TITLE = "title";

    /**
     * Distributed-cache key whose value is the done and total counts joined by an underscore. If
     * it is absent during a progress event, the update is reported as failed.
     */
    private static final String PROGRESS_CACHE_KEY = "adminPreSetProgress";
    /**
     * Holds the failed rows as JSON, first in the distributed cache and, after completion, in this
     * form's page cache.
     */
    private static final String NUMBER_CACHE_KEY = "adminPreSetRepeatNumbers";
    private static final String UNDERLINE = "_";

    /**
     * Distributed-cache keys for the numbers of updated, inserted and disabled records; this form
     * only reads them.
     */
    private static final String UPDATE = "update";
    private static final String INSERT = "insert";
    private static final String DISABLE = "disable";

    /**
     * 本项目名
     */
    private static final String PROJECT_NAME = "bos-i18nbd-formplugin";
    private static final String BTN_DETAILS = "btndetails";

    private static final String FAILED = "failed";

    private static final String SUCCESS = "success";

    /**
     * The failed rows of this form's run. They are also kept in the page cache, from which the
     * details button exports them.
     */
    private List<List<String>> failedRows = new ArrayList<>();

    private static final Log logger = LogFactory.getLog(AdminDivisionPreProgressPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        this.addClickListeners(new String []{BTN_DETAILS, "buttonap"});
        ProgressBar bar = getView().getControl(PROGRESS_BAR_AP);
        // The listener makes the bar call onProgress on each tick.
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progress = (ProgressBar)this.getControl(PROGRESS_BAR_AP);
        // Starting the bar here is what begins the onProgress calls.
        progress.start();
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control)evt.getSource()).getKey();
        if (BTN_DETAILS.equals(controlKey)) {
            // The rows come from the page-cache copy written by onProgress at completion, so this
            // has data only after a run that ended with failures.
            failedRows = SerializationUtils.fromJsonString(getPageCache().get(NUMBER_CACHE_KEY), List.class);
            getView().openUrl(ExcelUtil.createExcel(failedRows, ResManager.loadKDString("同步失败_行政区划预置数据",
                "AdminDivisionPreProgressPlugin_0", PROJECT_NAME)));
        }
    }

    public void onProgress(ProgressEvent evt) {
        ProgressBar progressbar = (ProgressBar)this.getControl(PROGRESS_BAR_AP);
        Label label = (Label)this.getControl(HANDLE_COUNT);
        Label title = (Label)this.getControl(TITLE);
        String progressValue = cache.get(PROGRESS_CACHE_KEY);
        String failedRowsJson = cache.get(NUMBER_CACHE_KEY);

        try {
            if (progressValue == null) {
                title.setText(ResManager.loadKDString("更新失败", "AdminDivisionPreProgressPlugin_1", PROJECT_NAME));
                label.setText(BigDecimal.ZERO.toString());
                progressbar.stop();
                return;
            }
            String[] progressValues = progressValue.split(UNDERLINE);
            // The division is done in float and truncated: 45_90 gives 50 and 89_90 gives 98, so
            // only done equal to total reaches 100. A value without an underscore, or with
            // non-numeric parts, throws and ends in the catch block.
            int percent = (int) ((Float.parseFloat(progressValues[0]) / Float.parseFloat(progressValues[1])) * 100);
            evt.setProgress(percent);
            label.setText(progressValues[0]);
            // 进度条完成后的处理
            if (percent == 100) {
                // Removing the progress key clears the finished value from the shared cache.
                cache.remove(PROGRESS_CACHE_KEY);
                this.getView().setVisible(Boolean.FALSE, new String[] {PROGRESS_PANEL});
                Map<String, Object> notHidden = new HashMap<>(4);
                notHidden.put("gr", 1);
                // Any failed-rows entry selects the failure panel, even an empty list. The entry
                // is moved from the shared cache into the page cache for the details button.
                if (failedRowsJson != null) {
                    cache.remove(NUMBER_CACHE_KEY);
                    // 删除缓存，进行赋值
                    failedRows = SerializationUtils.fromJsonString(failedRowsJson, List.class);
                    getPageCache().put(NUMBER_CACHE_KEY, failedRowsJson);

                    getView().setVisible(Boolean.TRUE, new String[] {FAIL_PANEL});
                    Label successLabel = this.getControl(SUCCESS);
                    // Success is the three cached counts minus the failed rows: 10 updated, 5
                    // inserted and 2 disabled with 3 failures shows 14. A missing count makes
                    // parseInt throw, which lands in the catch block and shows the failure title.
                    int successNum = Integer.parseInt(cache.get(UPDATE)) + Integer.parseInt(cache.get(INSERT))
                        + Integer.parseInt(cache.get(DISABLE)) - failedRows.size();
                    successLabel.setText(String.valueOf(successNum));
                    Label failedLabel = this.getControl(FAILED);
                    failedLabel.setText(String.valueOf(failedRows.size()));

                    this.getView().updateControlMetadata(FAIL_PANEL, notHidden);
                } else {
                    getView().setVisible(Boolean.TRUE, new String[] {SUCCESS_PANEL});
                    Label updateLabel = this.getControl(UPDATE_SUC);
                    // Without failures the three counts are shown as stored strings, without
                    // parsing.
                    updateLabel.setText(cache.get(UPDATE));
                    Label insertLabel = this.getControl(INSERT_SUC);
                    insertLabel.setText(cache.get(INSERT));
                    Label disableLabel = this.getControl(DISABLE_SUC);
                    disableLabel.setText(cache.get(DISABLE));
                    this.getView().updateControlMetadata(SUCCESS_PANEL, notHidden);
                }
                // The success title is set in both branches, including when some rows failed.
                title.setText(ResManager.loadKDString("更新成功", "AdminDivisionPreProgressPlugin_2", PROJECT_NAME));
                progressbar.stop();
            }
        } catch (Exception e) {
            // Any exception clears the progress key, stops the bar and shows the failure title
            // with a zero count, the same display as a missing progress value.
            cache.remove(PROGRESS_CACHE_KEY);
            progressbar.stop();
            label.setText(BigDecimal.ZERO.toString());
            title.setText(ResManager.loadKDString("更新失败", "AdminDivisionPreProgressPlugin_1", PROJECT_NAME));
        }
    }
}
