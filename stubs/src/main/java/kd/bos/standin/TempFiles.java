// Stand-in helper (no platform class): the temp-file cache behind CacheFactory.getTempFileCache — keeps each file in the machine's temp directory and gives a file: URL that reads it back.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.TempFileCache;

public final class TempFiles implements TempFileCache {
    @Override
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            File directory = Files.createTempDirectory("tempfile").toFile();
            File file = new File(directory, name);
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            directory.deleteOnExit();
            file.deleteOnExit();
            return file.toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
