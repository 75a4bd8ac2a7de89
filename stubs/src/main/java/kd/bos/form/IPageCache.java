// Stand-in for the platform's kd.bos.form.IPageCache: string key/value cache bound to one open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
