/*
 * Manages the working plan list toolbar, the data sync flow and the enable and disable checks. Two
 * toolbar buttons open the working time and working hours lists in new main tabs. The sync button
 * chains two modal forms through close callbacks: first the agreement form, then the sync form.
 * The sync form returns a status map that drives a notification and a list refresh. Before enable
 * or disable runs, edit permission is checked for every selected row, and the whole operation is
 * cancelled if any row fails.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.WorkingPlanPermissionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作日计划列表插件
 */
public class WorkingPlanListPlugin extends AbstractListPlugin {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(WorkingPlanListPlugin.class);
    
    /** 启用权限标识 */
    private static final String ENABLE_PERM_ID = "4730fc5d000000ac";

    /** 禁用权限标识 */
    private static final String DISABLE_PERM_ID = "47160c2b000000ac";
    /**
     * Serves as both the agreement form id and its close-callback action id, so closedCallBack can
     * tell which modal has just closed.
     */
    private static final String WORKING_PLAN_AGREEMENT = "working_plan_agreement";
    /**
     * Serves as both the sync form id and its callback action id; the sync form's return map is
     * handled under this id.
     */
    public static final String WORKING_PLAN_SYNC = "working_plan_sync";


    /**
     * 工具栏按钮点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        // 打开参数
        ListShowParameter parameter = new ListShowParameter();
        // 监听点击事件
        switch (evt.getItemKey()) {

            // The ListShowParameter created above is used only by this case and the next; an item
            // key that matches no case does nothing.
            case "openformworkingtime":
                // 设置工作时间单据
                parameter.setBillFormId("working_time");
                // 展现类型
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 打开列表
                getView().showForm(parameter);
                break;

            case "openformworkinghours":
                // 设置工作时长单据
                parameter.setBillFormId("working_hours");
                // 展现类型
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 打开列表
                getView().showForm(parameter);
                break;

            // Sync does not start here: only the agreement modal opens, and the sync form follows
            // from closedCallBack.
            case "tblsync":


                // 打开表单
                FormShowParameter formShowParameter = new FormShowParameter();
                // 显示类型
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 表单ID
                formShowParameter.setFormId(WORKING_PLAN_AGREEMENT);

                // 设置回调事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, WORKING_PLAN_AGREEMENT));
                // 显示表单
                getView().showForm(formShowParameter);
                break;
        }
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent 关闭回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The two action-id checks below are independent, so each callback is matched by its own
        // id.
        super.closedCallBack(closedCallBackEvent);
        // 同步协议关闭
        if (WORKING_PLAN_AGREEMENT.equals(closedCallBackEvent.getActionId())) {
            // 获取返回值
            Boolean agree = (Boolean) closedCallBackEvent.getReturnData();
            // 判断返回值
            if (agree != null) {
                // 打开表单
                FormShowParameter formShowParameter = new FormShowParameter();
                // 显示类型
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 表单ID
                formShowParameter.setFormId(WORKING_PLAN_SYNC);

                // 设置回调事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, WORKING_PLAN_SYNC));
                // 显示表单
                getView().showForm(formShowParameter);
            }
        }
        // 同步表单关闭
        if (WORKING_PLAN_SYNC.equals(closedCallBackEvent.getActionId())) {
            // 获取返回值
            Map<String, Object>  hashMap = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // 判断返回值
            if (hashMap != null) {
                // The sync form's map carries "status" and "msg". Only "success" refreshes the
                // list so newly synced plans appear; any other status, including a missing one,
                // shows msg as an error.
                if ("success".equals(hashMap.get("status"))) {
                    getView().showSuccessNotification((String)hashMap.get("msg"));
                    // 更新视图
                    getView().updateView();
                } else {
                    getView().showErrorNotification((String)hashMap.get("msg"));
                }
            }
        }
    }

    /**
     * 启用、禁用前校验权限
     *
     * @param args the arguments
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The source is cast to AbstractOperate, so any operation reaching this plugin must have a
        // source of that type.
        super.beforeDoOperation(args);
        // 判断操作
        String operateKey = ((AbstractOperate) (args.getSource())).getOperateKey();
        // 启用 禁用
        if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            // Holds the numbers of plans that fail the check, so a single message can report all
            // of them.
            List<String> invalidNumberList = new ArrayList<String>();
            // 选中数据ID集合
            List<Long> workingPlanIdList =
                    args.getListSelectedData().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // 判断
            if (workingPlanIdList.size() > 0) {
                // Each selected id is checked separately. The permission item is chosen by
                // operation: the enable id for "enable", otherwise the disable id.
                for (Long workingPlanId : workingPlanIdList) {
                    if (!WorkingPlanPermissionUtil.checkEditPerm(workingPlanId,
                            "enable".equals(operateKey) ? ENABLE_PERM_ID : DISABLE_PERM_ID)) {
                        // Loads the plan's number from the working_plan cache only for failing
                        // rows, for use in the message.
                        invalidNumberList.add(BusinessDataServiceHelper.loadSingleFromCache(workingPlanId, "working_plan").getString("number"));
                    }
                }
            }
            // 判断
            if (invalidNumberList.size() > 0) {
                // One failing row cancels the operation for all selected rows. For example, if
                // three rows are selected and plans A and B lack permission, nothing runs and the
                // message lists "A,B".
                args.setCancel(true);
                if ("enable".equals(operateKey)) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("没有启用工作日计划%s的权限，请联系管理员。", "WorkingPlanListPlugin_0", "bos-i18nbd-formplugin",
                                    new Object[0]),
                            StringUtils.join(invalidNumberList, ",")));
                } else {
                    // Reached only for "disable", since the outer check admits just the two
                    // operation keys.
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("没有禁用工作日计划%s的权限，请联系管理员。", "WorkingPlanListPlugin_1", "bos-i18nbd-formplugin",
                                    new Object[0]),
                            StringUtils.join(invalidNumberList, ",")));
                }
            }
        }
    }
}
