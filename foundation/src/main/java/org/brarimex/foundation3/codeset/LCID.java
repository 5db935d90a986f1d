/*
 * Maps locale codes to Windows LCIDs through two tables filled once by the static block: one keyed
 * by the full code and one that falls back by language. getLocaleId tries the full code, then a
 * Chinese simplified/traditional choice, then the language table, and returns null when none
 * matches. isChinese only tests the primary-language bits of a number.
 */
package org.brarimex.foundation3.codeset;

import java.util.HashMap;
import java.util.Map;

import org.brarimex.foundation.locale.Locale;

/**
 * Windows locale identifiers (LCIDs) for the common locales.
 */
public final class LCID {
    /**
     * Keyed by the full code, for example "en-GB"; the script tags zh-Hans and zh-Hant are also
     * stored here.
     */
    private static final Map<String, Integer> BY_CODE = new HashMap<>();
    /**
     * Keyed by the part before the hyphen and holding the first LCID added for that language, so
     * "en" gives 0x0409.
     */
    private static final Map<String, Integer> BY_LANGUAGE = new HashMap<>();

    static {
        // The first entry of a language is its default.
        add("en-US", 0x0409); add("en-GB", 0x0809); add("en-AU", 0x0C09); add("en-CA", 0x1009);
        add("en-IE", 0x1809); add("en-NZ", 0x1409); add("en-IN", 0x4009);
        add("de-DE", 0x0407); add("de-CH", 0x0807); add("de-AT", 0x0C07);
        add("fr-FR", 0x040C); add("fr-BE", 0x080C); add("fr-CA", 0x0C0C); add("fr-CH", 0x100C);
        add("es-ES", 0x0C0A); add("es-MX", 0x080A); add("es-AR", 0x2C0A); add("es-US", 0x540A);
        add("it-IT", 0x0410); add("it-CH", 0x0810);
        add("pt-BR", 0x0416); add("pt-PT", 0x0816);
        add("nl-NL", 0x0413); add("nl-BE", 0x0813);
        // "nb" and "no" each get their own language entry with the same value, as do "he" and "iw"
        // below.
        add("sv-SE", 0x041D); add("da-DK", 0x0406); add("nb-NO", 0x0414); add("no-NO", 0x0414);
        add("nn-NO", 0x0814); add("fi-FI", 0x040B); add("is-IS", 0x040F);
        add("pl-PL", 0x0415); add("cs-CZ", 0x0405); add("sk-SK", 0x041B); add("hu-HU", 0x040E);
        add("ro-RO", 0x0418); add("bg-BG", 0x0402); add("hr-HR", 0x041A); add("sl-SI", 0x0424);
        add("sr-RS", 0x241A); add("et-EE", 0x0425); add("lv-LV", 0x0426); add("lt-LT", 0x0427);
        add("ru-RU", 0x0419); add("uk-UA", 0x0422); add("el-GR", 0x0408); add("tr-TR", 0x041F);
        add("he-IL", 0x040D); add("iw-IL", 0x040D); add("ar-SA", 0x0401); add("ar-EG", 0x0C01);
        add("ar-AE", 0x3801); add("fa-IR", 0x0429); add("ur-PK", 0x0420);
        add("hi-IN", 0x0439); add("th-TH", 0x041E); add("vi-VN", 0x042A); add("id-ID", 0x0421);
        add("ms-MY", 0x043E); add("ca-ES", 0x0403); add("eu-ES", 0x042D); add("gl-ES", 0x0456);
        add("ja-JP", 0x0411); add("ko-KR", 0x0412);
        add("zh-CN", 0x0804); add("zh-TW", 0x0404); add("zh-HK", 0x0C04); add("zh-SG", 0x1004);
        add("zh-MO", 0x1404);
        // These two entries go straight into BY_CODE, so BY_LANGUAGE keeps "zh" at 0x0804 from
        // zh-CN.
        BY_CODE.put("zh-Hans", 0x0804);
        BY_CODE.put("zh-Hant", 0x0404);
    }

    private LCID() {
    }

    /**
     * The code must contain a hyphen; without one indexOf gives -1 and substring throws while the
     * class is being initialised.
     */
    private static void add(String code, int lcid) {
        BY_CODE.put(code, lcid);
        // putIfAbsent keeps the earliest entry, so the order of the calls above decides each
        // language's default; de-CH never replaces de-DE.
        BY_LANGUAGE.putIfAbsent(code.substring(0, code.indexOf('-')), lcid);
    }

    /**
     * @return the LCID of the locale, of its language when the country is not listed, or null
     */
    public static Integer getLocaleId(Locale locale) {
        Integer result = BY_CODE.get(locale.getCode());
        // This runs only when the full code is not listed. It sends an unlisted Chinese locale to
        // 0x0404 or 0x0804 by script rather than to the language default.
        if (result == null && locale.isChinese()) {
            result = locale.isChineseTraditional() ? Integer.valueOf(0x0404) : Integer.valueOf(0x0804);
        }
        // For example, an unlisted "en-ZA" with language "en" falls back to 0x0409.
        return result != null ? result : BY_LANGUAGE.get(locale.getLanguage());
    }

    /**
     * @return true if the LCID belongs to Chinese (primary language 0x04)
     */
    public static boolean isChinese(int lcid) {
        // The low 10 bits hold the primary language, so 0x0C04 & 0x3FF = 0x004 gives true, and
        // 0x0409 & 0x3FF = 0x009 gives false.
        return (lcid & 0x3FF) == 0x04;
    }
}
