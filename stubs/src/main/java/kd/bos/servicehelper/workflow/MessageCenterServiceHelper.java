// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sends a message through the message center.
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo messageInfo) {
    }
}
