// Stand-in for the platform's kd.bos.form.control.WorkCalendar: yearly work calendar control; keeps the year and day data a plug-in sends (setData) and the dates the user selected, for a caller to read and set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WorkCalendar extends Control {
    private int year;
    private List<Map<String, String>> workDataList;
    private int shownYear;
    private List<Map<String, String>> shownData = new ArrayList<>();
    private List<String> dateList = new ArrayList<>();

    /** The dates ("yyyy-MM-dd") the user selected in the calendar. */
    public List<String> getDateList() {
        return new ArrayList<>(dateList);
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setWorkDataList(List<Map<String, String>> workDataList) {
        this.workDataList = workDataList;
    }

    /** Sends the year and its day data to the client: the calendar shows them. */
    public void setData() {
        shownYear = year;
        shownData = workDataList == null ? new ArrayList<>() : new ArrayList<>(workDataList);
    }

    // ---- for a caller (the user's selection, what the calendar shows) ----

    public void selectDates(String... dates) {
        dateList = new ArrayList<>(Arrays.asList(dates));
    }

    public int getShownYear() {
        return shownYear;
    }

    /** The days shown: workDate "yyyy-MM-dd", dateType as the plug-in set it. */
    public List<Map<String, String>> getShownData() {
        return shownData;
    }
}
