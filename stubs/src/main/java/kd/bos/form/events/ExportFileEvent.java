// Stand-in for the platform's kd.bos.form.events.ExportFileEvent: raised after a list export wrote its file.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
