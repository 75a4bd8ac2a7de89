/*
 * Checks that the preset-change task, run twice on a host started for user 1, sends exactly one
 * message about the newest bd_country version and marks that version as sent. It builds its
 * records through the same service helpers that the task reads and writes, and checks the results
 * through them as well.
 */
package kd.bd.assistant.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * PRE-6: the scheduled preset-change notice, run by the host as the scheduler runs it.
 */
class PresetDataChangeNotifyTaskTest {

    /**
     * Saves one bd_predata_version row with the given source, createtime text and isupdate flag.
     * It returns the saved object so the test can reload the same record by its primary key
     * afterwards.
     */
    private static DynamicObject version(String source, String createTime, boolean updated) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject("bd_predata_version");
        version.set("source", source);
        version.set("createtime", createTime);
        version.set("isupdate", updated);
        SaveServiceHelper.save(new DynamicObject[]{version});
        return version;
    }

    @Test
    void PRE_6_theAdministratorIsToldOnceOfANewCountryVersion() {
        Host.start(1L);
        version("bd_country", "2024-01-01 10:00:00", true);
        DynamicObject newest = version("bd_country", "2024-02-01 10:00:00", false);
        // This row shares the newest date but has another source. The single message expected
        // below shows that it produces no notice.
        version("bd_admindivision", "2024-02-01 10:00:00", true);
        // The message link is built from this property. It is set only around the two runs and
        // cleared in finally, so it does not leak into other tests in the same JVM.
        System.setProperty("domain.contextUrl", "http://erp.example/ierp");
        try {
            Host.runTask(PresetDataChangeNotifyTask.class.getName(), Collections.emptyMap());
            // A second run over the same data must add nothing. The count of one message below
            // covers both runs together.
            Host.runTask(PresetDataChangeNotifyTask.class.getName(), Collections.emptyMap());
        } finally {
            System.clearProperty("domain.contextUrl");
        }

        List<MessageInfo> messages = MessageCenterServiceHelper.getMessages();
        assertEquals(1, messages.size());
        MessageInfo message = messages.get(0);
        assertEquals("国家/地区预置数据有更新，请查看。", message.getTitle());
        // The only recipient is the user id given to Host.start.
        assertEquals(Collections.singletonList(1L), message.getUserIds());
        assertEquals("国家地区", message.getMessageTag().getLocaleValue());
        assertEquals("http://erp.example/ierp/index.html?formId=bd_country&list_formId=bos_country_list&type=list"
                + "&tenantId=tenant&accountId=account", message.getContentUrl());
        // The task records the notice on the newest country row itself, which is what stops the
        // second run from sending it again.
        assertTrue(BusinessDataServiceHelper.loadSingle(newest.getPkValue(), "bd_predata_version").getBoolean("is_send_to_admin"));
    }
}
