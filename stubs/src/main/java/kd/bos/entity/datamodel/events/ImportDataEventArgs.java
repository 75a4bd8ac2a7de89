// Stand-in for the platform's kd.bos.entity.datamodel.events.ImportDataEventArgs: one import row was loaded (cancellable, with messages).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final Map<Integer, Map<Integer, List<String>>> cancelMessages = new LinkedHashMap<>();

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(int index, int subIndex, String message) {
        cancelMessages.computeIfAbsent(index, k -> new LinkedHashMap<>())
                .computeIfAbsent(subIndex, k -> new ArrayList<>())
                .add(message);
    }

    public Map<Integer, Map<Integer, List<String>>> getCancelMessages() {
        return cancelMessages;
    }
}
