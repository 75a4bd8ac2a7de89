/*
 * Save operation plugin that registers an AppointDateValidator, so the appointed-date checks run
 * as part of the save.
 */
package kd.bd.assistant.plugin.calendar;

import kd.bd.assistant.plugin.calendar.validator.AppointDateValidator;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <p/>
 * - 【指定日期】保存操作插件类
 */
public class AppointDateSaveServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 处理【指定日期】校验
        AppointDateValidator appointDateValidator = new AppointDateValidator();
        appointDateValidator.setDataEntities(new ExtendedDataEntity[0]);
        e.addValidator(appointDateValidator);
    }

}
