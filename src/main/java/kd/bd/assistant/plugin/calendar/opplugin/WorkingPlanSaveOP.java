/*
 * Registers WorkingPlanSaveValidator on the save operation, after whatever validators the base
 * class adds, so every saved working plan goes through that validator's checks.
 */
package kd.bd.assistant.plugin.calendar.opplugin;

import kd.bd.assistant.plugin.calendar.validator.WorkingPlanSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 工作日计划保存插件 <br />
 * 
 *
 */
public class WorkingPlanSaveOP extends AbstractOperationServicePlugIn {

    /**
     * 操作添加校验器 <br />
     * @param e 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WorkingPlanSaveValidator());
    }

}
