/*
 * Edits one card in the parent form's card entry, either an existing row or a new one. The parent
 * passes a row index as a custom parameter, where -1 means a new card. For an existing row, every
 * property whose name also exists in that row is copied into this form after new data is created.
 * On OK, each same-named property is written back to the row; when the index is -1, a new row is
 * created and selected first. Changes are then pushed to the parent view and the form closes.
 * Reference values cross in both directions as primary keys.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作时间卡片编辑
 */
public class WorkingTimeCardEditPlugin extends AbstractFormPlugin {

    /** 日志 */
    private static final Log log = LogFactory.getLog(WorkingTimeCardEditPlugin.class);

    /** 确定 */
    private static final String BTN_OK = "btnok";
    /**
     * Key of the card entry in the parent form; fields are matched between this form and that
     * entry purely by property name.
     */
    private static final String CARD_ENTRY_ENTITY = "cardentryentity";
    /**
     * The opener must set this parameter, because a missing value makes the Integer unboxing
     * throw.
     */
    private static final String CARD_ENTRY_ROW_INDEX = "cardentryentityrowindex";

    /**
     * 监听事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(final EventObject e) {
        // 父类监听器
        super.registerListener(e);
        // 监听按钮
        Button button = this.getControl(BTN_OK);
        // Registers this plugin on the OK button so that click receives its event.
        button.addClickListener(this);
    }

    /**
     * 新建数据后，编辑已有卡片时拷贝父级行数据
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取父视图
        IFormView parentView = this.getView().getParentView();
        // 判断父视图
        if (parentView == null) {
            // Without a parent, nothing is copied and the form keeps its default values.
            return;
        }
        // 父模型
        IDataModel parentModel = parentView.getModel();
        // 页面参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 行索引
        int rowIndex = (Integer) formShowParameter.getCustomParam(CARD_ENTRY_ROW_INDEX);
        // 方案修改，拷贝父级记录
        if (rowIndex != -1) {
            // 父级行实体
            DynamicObject cardEntry = parentModel.getEntryRowEntity(CARD_ENTRY_ENTITY, rowIndex);
            // 父级行属性集合
            DataEntityPropertyCollection cardEntryProps = cardEntry.getDataEntityType().getProperties();
            // 获取对象属性集合
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            // Iterates over this form's properties; only those also present on the parent row are
            // copied, and the rest keep their defaults.
            for (IDataEntityProperty property : properties) {
                // 属性名称
                String propertyName = property.getName();

                // 判断父级行
                if (cardEntryProps.get(propertyName) != null) {
                    // setValue receives the primary key instead of the DynamicObject for reference
                    // fields; plain values pass through unchanged.
                    this.getModel().setValue(propertyName, getObjectValue(cardEntry.get(propertyName)));
                }
            }
        }
    }

    /**
     * 点击确定按钮，将当前数据写回父页面的卡片分录
     */
    @Override
    public void click(EventObject evt) {
        // 父类点击功能
        super.click(evt);
        // 获取按钮
        Button button = (Button) evt.getSource();
        // 对比标识
        if (BTN_OK.equals(button.getKey())) {
            // 获取父页面视图
            IFormView parentView = this.getView().getParentView();
            // 判断父页面视图
            if (parentView == null) {
                // Without a parent, nothing is written back and the form stays open.
                return;
            }
            // 父级模型
            IDataModel parentModel = parentView.getModel();
            // 页面参数
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // 行索引
            int rowIndex = (Integer) formShowParameter.getCustomParam(CARD_ENTRY_ROW_INDEX);
            // 新建
            if (rowIndex == -1) {
                // 创建新的分录行
                rowIndex = parentModel.createNewEntryRow(CARD_ENTRY_ENTITY);
                // 获取卡片分录
                CardEntry cardEntry = (CardEntry)parentView.getControl(CARD_ENTRY_ENTITY);
                // 选中新建卡片
                cardEntry.selectCard(rowIndex);
            }
            // 获取对象属性集合
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            // 获取父级属性集合
            DataEntityPropertyCollection entryProps =
                    parentModel.getDataEntity(true).getDynamicObjectCollection(CARD_ENTRY_ENTITY).getDynamicObjectType().getProperties();

            // 遍历属性集合
            for (IDataEntityProperty property : properties) {
                // 属性名称
                String propertyName = property.getName();

                // 判断父级行
                if (entryProps.get(propertyName) != null) {
                    // 设置页面属性值
                    parentModel.setValue(propertyName, getObjectValue(this.getModel().getValue(propertyName)),
                            rowIndex);
                }
            }
            // 发送指令
            this.getView().sendFormAction(parentView);
            // 当前界面关闭
            this.getView().close();
        }
    }

    /**
     * 获取Id
     *
     * @param entity 实体对象
     * @return ID
     */
    private static Object getObjectValue(Object entity) {
        // A DynamicObject becomes its primary key cast to Long; any other value, null included, is
        // returned as is. For example, a referenced object becomes its id, while a date stays a
        // date.
        return entity instanceof DynamicObject ? (Long)((DynamicObject)entity).getPkValue() : entity;
    }
}
