// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sends a message through the message center, which keeps each message sent (getMessages) for reading; the host's start clears them.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> MESSAGES = new CopyOnWriteArrayList<>();

    public static void sendMessage(MessageInfo messageInfo) {
        MESSAGES.add(messageInfo);
    }

    /** The messages sent since the host started, in order. */
    public static List<MessageInfo> getMessages() {
        return MESSAGES;
    }
}
