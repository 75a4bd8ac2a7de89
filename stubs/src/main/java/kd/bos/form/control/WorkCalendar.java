// Stand-in for the platform's kd.bos.form.control.WorkCalendar: yearly work calendar control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList;

    public List<String> getDateList() {
        return new ArrayList<>();
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    public void setData() {
    }
}
