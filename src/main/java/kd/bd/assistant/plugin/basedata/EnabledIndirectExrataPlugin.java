/*
 * A deprecated form plugin that handles new-data creation and completed operations with empty
 * bodies, doing nothing in either.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 启用间接汇率（废弃）
 */
@Deprecated
public class EnabledIndirectExrataPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }
}
