/*
 * Gives the language code the consent dialogs compare against, keeping Taiwan Chinese apart from
 * other Chinese.
 */
package com.zentetor.honglinapp.util;

import java.util.Locale;

/**
 * The phone's language as the consent dialogs compare it.
 */
public class LanguageUtil {

    /**
     * "tw" for Chinese in Taiwan, otherwise the language code, e.g. "zh", "ru", "ja", "en".
     */
    public static String getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        // Other Chinese regions, such as zh_HK or zh_CN, fall through and give "zh".
        if ("zh".equals(locale.getLanguage()) && "TW".equals(locale.getCountry())) {
            return "tw";
        }
        return locale.getLanguage();
    }
}
