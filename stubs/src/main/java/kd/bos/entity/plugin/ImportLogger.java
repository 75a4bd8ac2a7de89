// Stand-in for the platform's kd.bos.entity.plugin.ImportLogger: collects import messages per row and counts failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private int failCount;

    public ImportLogger log(int rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failCount++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailCount() {
        return failCount;
    }
}
