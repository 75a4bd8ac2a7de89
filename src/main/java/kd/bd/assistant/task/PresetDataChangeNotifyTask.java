/*
 * Scheduled job that tells user 1 when the preset data of countries/regions or of administrative
 * divisions has an unsent update notice. execute builds a list-page link for each of the two forms
 * with the current tenant and account, then calls handleDataChangeNotify once per source,
 * countries first. That method reads the newest bd_predata_version record of the source and sends
 * a message unless the record is flagged as updated or already notified. It then marks the record
 * as notified so that later runs stay quiet. getTitle, getContent and getTag choose the localized
 * texts by source.
 */
package kd.bd.assistant.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class PresetDataChangeNotifyTask extends AbstractTask {
    private static Log log = LogFactory.getLog(PresetDataChangeNotifyTask.class);
    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private static final String IS_SEND_TO_ADMIN = "is_send_to_admin";

    private static final String IS_UPDATE = "isupdate";

    private static final String SOURCE = "source";

    private static final String BD_PREDATA_VERSION = "bd_predata_version";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any Throwable is logged and swallowed, so a failure on the country step also skips the
        // division step. Only the exception's string form is logged, not its stack.
        try {
            String tenantId = requestContext.getTenantId();
            String accountId = requestContext.getAccountId();

            String clientUrl = UrlService.getDomainContextUrl();
            String countryUrl = UrlService.getAccountCookieUrl(clientUrl + "/index.html?formId=bd_country&list_formId=bos_country_list&type=list", tenantId, accountId);
            String adminDivisionUrl = UrlService.getAccountCookieUrl(clientUrl + "/index.html?formId=bd_admindivision&list_formId=bd_admindivisionlist&type=list", tenantId, accountId);
            // 国家/地区预置数据更新提醒
            handleDataChangeNotify(BD_COUNTRY, countryUrl);
            // 行政区划预置数据更新提醒
            handleDataChangeNotify(BD_ADMINDIVISION, adminDivisionUrl);
        } catch (Throwable e) {
            log.error("preset data change notify task failed:" + e);
        }
    }

    private static void handleDataChangeNotify(String source, String url) {
        QFilter sourceFilter = new QFilter(SOURCE, "=", source);
        // Only the newest record of the source counts, by createtime descending with a limit of
        // one; when there is no record, nothing is sent.
        DynamicObject[] dyListArray = BusinessDataServiceHelper.load(BD_PREDATA_VERSION, "id,isupdate,is_send_to_admin", new QFilter[]{sourceFilter}, "createtime desc", 1);
        if (dyListArray != null && dyListArray.length > 0) {
            Boolean isUpdate = dyListArray[0].getBoolean(IS_UPDATE);
            Boolean isSendToAdmin = dyListArray[0].getBoolean(IS_SEND_TO_ADMIN);
            // Either flag set stops the notice, so a record that was already notified is not
            // notified again.
            if (isUpdate || isSendToAdmin) {
                return;
            }
            MessageInfo info = new MessageInfo();
            info.setTitle(getTitle(source));
            info.setContent(getContent(source));
            // The receiver is always user id 1, and the message links to the list page built in
            // execute.
            info.setUserIds(Collections.singletonList(1L));
            info.setType("message");
            info.setMessageTag(getTag(source));
            info.setEntityNumber(source);
            info.setContentUrl(url);
            MessageCenterServiceHelper.sendMessage(info);
            // The flag is written only after sendMessage returns, so a failed send leaves it unset
            // and the next run tries again. The loop covers the single loaded record.
            for (DynamicObject dy : dyListArray) {
                dy.set(IS_SEND_TO_ADMIN, "1");
            }
            BusinessDataServiceHelper.save(dyListArray[0].getDataEntityType(), dyListArray);
        }
    }

    private static String getTitle(String source) {
        // An unknown source leaves the title empty. getContent does the same, and getTag returns a
        // LocaleString with no value set.
        String title = "";
        switch (source) {
            case BD_COUNTRY:
                title = ResManager.loadKDString("国家/地区预置数据有更新，请查看。","PresetDataChangeNotifyTask_0","bos-i18nbd-formplugin");
                break;
            case BD_ADMINDIVISION:
                title = ResManager.loadKDString("行政区划预置数据有更新，请查看。","PresetDataChangeNotifyTask_1","bos-i18nbd-formplugin");
                break;
            default:
        }
        return title;
    }

    private static String getContent(String source) {
        String content = "";
        switch (source) {
            case BD_COUNTRY:
                content = ResManager.loadKDString("国家/地区预置数据有更新，请查看。","PresetDataChangeNotifyTask_2","bos-i18nbd-formplugin");
                break;
            case BD_ADMINDIVISION:
                content = ResManager.loadKDString("行政区划预置数据有更新，请查看。","PresetDataChangeNotifyTask_3","bos-i18nbd-formplugin");
                break;
            default:
        }
        return content;
    }

    private static ILocaleString getTag(String source) {
        ILocaleString string = new LocaleString();
        switch (source) {
            case BD_COUNTRY:
                string.setLocaleValue(ResManager.loadKDString("国家地区","PresetDataChangeNotifyTask_4","bos-i18nbd-formplugin"));
                break;
            case BD_ADMINDIVISION:
                string.setLocaleValue(ResManager.loadKDString("行政区划","PresetDataChangeNotifyTask_5","bos-i18nbd-formplugin"));
                break;
            default:
        }
        return string;
    }
}
