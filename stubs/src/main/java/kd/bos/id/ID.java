// Stand-in for the platform's kd.bos.id.ID: global id generation.
package kd.bos.id;

public class ID {
    public static String genStringId() {
        return null;
    }
}
