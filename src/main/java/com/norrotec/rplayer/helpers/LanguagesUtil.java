/*
 * Two static tables drive subtitle language lookups. LANGUAGES maps the app's two-letter keys to
 * string resources, and ALIASES maps other spellings (three-letter codes, older codes, region
 * tags) onto those keys. Both are filled once in the static initializer and only read afterwards.
 * getAllSupportedLanguages walks LANGUAGES in insertion order, while getLanguageNameFromCode first
 * reduces its input to a key through normalize. Both turn a key into text through name, which
 * falls back to the JDK's English name when the resource lookup fails.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.norrotec.rplayer.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Subtitle languages the app offers, keyed by the two-letter codes the subtitle sources use
 * ("pb" is Brazilian Portuguese and "zt" traditional Chinese, as in OpenSubtitles).
 */
public class LanguagesUtil {

    /**
     * A LinkedHashMap keeps insertion order, and getAllSupportedLanguages hands that order
     * straight to callers, so a plain HashMap here would scramble the listed order.
     */
    private static final Map<String, Integer> LANGUAGES = new LinkedHashMap<>();
    /**
     * Every value must be a key of LANGUAGES, because normalize returns an alias's value without
     * checking it again.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        LANGUAGES.put("sq", R.string.lang_albanian);
        LANGUAGES.put("ar", R.string.lang_arabic);
        LANGUAGES.put("hy", R.string.lang_armenian);
        LANGUAGES.put("az", R.string.lang_azerbaijani);
        LANGUAGES.put("eu", R.string.lang_basque);
        LANGUAGES.put("be", R.string.lang_belarusian);
        LANGUAGES.put("bn", R.string.lang_bengali);
        LANGUAGES.put("bs", R.string.lang_bosnian);
        LANGUAGES.put("bg", R.string.lang_bulgarian);
        LANGUAGES.put("my", R.string.lang_burmese);
        LANGUAGES.put("ca", R.string.lang_catalan);
        LANGUAGES.put("zh", R.string.lang_chinese_simplified);
        LANGUAGES.put("zt", R.string.lang_chinese_traditional);
        LANGUAGES.put("hr", R.string.lang_croatian);
        LANGUAGES.put("cs", R.string.lang_czech);
        LANGUAGES.put("da", R.string.lang_danish);
        LANGUAGES.put("nl", R.string.lang_dutch);
        LANGUAGES.put("en", R.string.lang_english);
        LANGUAGES.put("eo", R.string.lang_esperanto);
        LANGUAGES.put("et", R.string.lang_estonian);
        LANGUAGES.put("tl", R.string.lang_filipino);
        LANGUAGES.put("fi", R.string.lang_finnish);
        LANGUAGES.put("fr", R.string.lang_french);
        LANGUAGES.put("gl", R.string.lang_galician);
        LANGUAGES.put("ka", R.string.lang_georgian);
        LANGUAGES.put("de", R.string.lang_german);
        LANGUAGES.put("el", R.string.lang_greek);
        LANGUAGES.put("he", R.string.lang_hebrew);
        LANGUAGES.put("hi", R.string.lang_hindi);
        LANGUAGES.put("hu", R.string.lang_hungarian);
        LANGUAGES.put("is", R.string.lang_icelandic);
        LANGUAGES.put("id", R.string.lang_indonesian);
        LANGUAGES.put("ga", R.string.lang_irish);
        LANGUAGES.put("it", R.string.lang_italian);
        LANGUAGES.put("ja", R.string.lang_japanese);
        LANGUAGES.put("kn", R.string.lang_kannada);
        LANGUAGES.put("kk", R.string.lang_kazakh);
        LANGUAGES.put("km", R.string.lang_khmer);
        LANGUAGES.put("ko", R.string.lang_korean);
        LANGUAGES.put("lv", R.string.lang_latvian);
        LANGUAGES.put("lt", R.string.lang_lithuanian);
        LANGUAGES.put("mk", R.string.lang_macedonian);
        LANGUAGES.put("ms", R.string.lang_malay);
        LANGUAGES.put("ml", R.string.lang_malayalam);
        LANGUAGES.put("mr", R.string.lang_marathi);
        LANGUAGES.put("mn", R.string.lang_mongolian);
        LANGUAGES.put("no", R.string.lang_norwegian);
        LANGUAGES.put("fa", R.string.lang_persian);
        LANGUAGES.put("pl", R.string.lang_polish);
        LANGUAGES.put("pt", R.string.lang_portuguese);
        LANGUAGES.put("pb", R.string.lang_portuguese_br);
        LANGUAGES.put("pa", R.string.lang_punjabi);
        LANGUAGES.put("ro", R.string.lang_romanian);
        LANGUAGES.put("ru", R.string.lang_russian);
        LANGUAGES.put("sr", R.string.lang_serbian);
        LANGUAGES.put("si", R.string.lang_sinhala);
        LANGUAGES.put("sk", R.string.lang_slovak);
        LANGUAGES.put("sl", R.string.lang_slovenian);
        LANGUAGES.put("es", R.string.lang_spanish);
        LANGUAGES.put("sw", R.string.lang_swahili);
        LANGUAGES.put("sv", R.string.lang_swedish);
        LANGUAGES.put("ta", R.string.lang_tamil);
        LANGUAGES.put("te", R.string.lang_telugu);
        LANGUAGES.put("th", R.string.lang_thai);
        LANGUAGES.put("tr", R.string.lang_turkish);
        LANGUAGES.put("uk", R.string.lang_ukrainian);
        LANGUAGES.put("ur", R.string.lang_urdu);
        LANGUAGES.put("vi", R.string.lang_vietnamese);
        LANGUAGES.put("cy", R.string.lang_welsh);

        // Three-letter codes (ISO 639-2), as players and some sources report them.
        for (String code : LANGUAGES.keySet()) {
            // getISO3Language throws MissingResourceException when the JDK knows no three-letter
            // code, and such a key then simply gets no alias; for example "de" yields "deu", so
            // "deu" resolves to "de".
            try {
                String iso3 = new Locale(code).getISO3Language();
                if (!iso3.isEmpty()) ALIASES.put(iso3, code);
            } catch (MissingResourceException ignored) {
            }
        }
        // These are put after the loop, so a hand entry overwrites any loop entry with the same
        // text; "nb" and "nn" both fold into the single "no" key.
        ALIASES.put("iw", "he");
        ALIASES.put("in", "id");
        ALIASES.put("nb", "no");
        ALIASES.put("nn", "no");
        ALIASES.put("fil", "tl");
        // Full region forms are checked before normalize splits at the dash, so "pt-br" reaches
        // "pb" instead of reducing to "pt" as a plain split would.
        ALIASES.put("pt-br", "pb");
        ALIASES.put("pob", "pb");
        // Likewise "zh-tw" needs its entry to reach "zt", since splitting alone would give "zh"; a
        // longer tag such as "zh-hant-tw" has no entry and does split to "zh".
        ALIASES.put("zh-cn", "zh");
        ALIASES.put("zh-hans", "zh");
        ALIASES.put("chi", "zh");
        ALIASES.put("zh-tw", "zt");
        ALIASES.put("zh-hk", "zt");
        ALIASES.put("zh-hant", "zt");
        ALIASES.put("zht", "zt");
        // The JDK loop yields ISO 639-2 terminology codes such as "deu", so the bibliographic
        // forms ("ger", "fre" and the rest) are listed by hand.
        ALIASES.put("gre", "el");
        ALIASES.put("ger", "de");
        ALIASES.put("fre", "fr");
        ALIASES.put("dut", "nl");
        ALIASES.put("cze", "cs");
        ALIASES.put("per", "fa");
        ALIASES.put("rum", "ro");
        ALIASES.put("slo", "sk");
        ALIASES.put("alb", "sq");
        ALIASES.put("arm", "hy");
        ALIASES.put("baq", "eu");
        ALIASES.put("bur", "my");
        ALIASES.put("geo", "ka");
        ALIASES.put("ice", "is");
        ALIASES.put("mac", "mk");
        ALIASES.put("may", "ms");
        ALIASES.put("wel", "cy");
    }

    /**
     * Only static members exist, so no instance can be made.
     */
    private LanguagesUtil() {}

    /**
     * Code to display name, in the order of the list above.
     */
    public static Map<String, String> getAllSupportedLanguages(Context context) {
        // A fresh map is built on each call and names are read from the given Context each time,
        // so a change of app language shows on the next call; callers get a read-only view.
        Map<String, String> languages = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : LANGUAGES.entrySet()) {
            languages.put(entry.getKey(), name(context, entry.getKey(), entry.getValue()));
        }
        return Collections.unmodifiableMap(languages);
    }

    /**
     * Accepts two- and three-letter codes and region forms such as "pt-BR" or "en_US"; returns
     * null for an empty or unknown code.
     */
    public static String getLanguageNameFromCode(Context context, String code) {
        // Trace: " en_US " becomes "en-us", which is in neither map, so the base "en" is used;
        // "pt_BR" becomes "pt-br" and hits the alias for "pb".
        String key = normalize(code);
        if (key == null) return null;
        Integer resId = LANGUAGES.get(key);
        return resId == null ? null : name(context, key, resId);
    }

    private static String normalize(String code) {
        if (code == null) return null;
        String c = code.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        // A blank or whitespace-only code ends here as null, the same result as an unknown code.
        if (c.isEmpty()) return null;
        if (LANGUAGES.containsKey(c)) return c;
        if (ALIASES.containsKey(c)) return ALIASES.get(c);
        // Requiring dash > 0 keeps a leading dash from producing an empty base, and only the text
        // before the first dash is tried.
        int dash = c.indexOf('-');
        if (dash > 0) {
            String base = c.substring(0, dash);
            if (LANGUAGES.containsKey(base)) return base;
            if (ALIASES.containsKey(base)) return ALIASES.get(base);
        }
        return null;
    }

    /**
     * The English name from the JDK stands in when the string resource is missing.
     */
    private static String name(Context context, String code, int resId) {
        try {
            // getString throws Resources.NotFoundException when the id has no string, which sends
            // control to the fallback.
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            // The fallback treats the key as a Locale language, so the name it gives is only as
            // good as the JDK's knowledge of that key.
            return new Locale(code).getDisplayLanguage(Locale.ENGLISH);
        }
    }
}
