// Stand-in for the platform's kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: tells whether a base-data record is referenced.
package kd.bos.servicehelper.basedata;

public class BaseDataRefrenceHelper {
    public static boolean isRefrenced(String entityNumber, Object pk) {
        return false;
    }
}
