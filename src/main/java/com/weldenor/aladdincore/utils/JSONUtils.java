package com.weldenor.aladdincore.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

public class JSONUtils {

    private static final String FALLBACK_LANGUAGE = "en";

    /**
     * Picks the text for a locale from a JSON object of translations keyed by locale or language,
     * e.g. {"en": "Weather", "de_AT": "Wetter", "de": "Wetter"}. Tried in order: the full locale
     * ("de_AT"), its language ("de"), English, then the first entry. Text that is not a JSON
     * object is a single untranslated text and is returned as it is.
     */
    public static String getLocalizedStringFromJSON(Locale locale, String json) {
        JSONObject translations;
        try {
            translations = new JSONObject(json);
        } catch (JSONException e) {
            return json;
        }
        String[] keys = {locale.toString(), locale.getLanguage(), FALLBACK_LANGUAGE};
        for (String key : keys) {
            if (translations.has(key)) {
                return translations.optString(key);
            }
        }
        Iterator<String> it = translations.keys();
        return it.hasNext() ? translations.optString(it.next()) : "";
    }
}
