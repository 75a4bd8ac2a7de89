// Stand-in for the platform's kd.bos.cache.TempFileCache: stores a temporary file and gives back its download URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeout);
}
