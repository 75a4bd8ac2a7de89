// Stand-in for the platform's kd.bos.lang.Lang: the current language; name() is the locale id such as zh_CN.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    en_US(Locale.US);

    private static volatile Lang current = zh_CN;

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return current;
    }

    public Locale getLocale() {
        return locale;
    }
}
