// Stand-in for the platform's kd.bos.id.ID: global id generation (a string form of the platform database's global ids).
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    public static String genStringId() {
        return Long.toString(DB.genGlobalLongId(), 36).toUpperCase();
    }
}
