/*
 * Compares a language code with the stored def_lang preference by exact string equality, so case
 * matters: "EN" never matches "en".
 */
package com.beldario.appid1716.helper;

/**
 * The app's default language: the one its content is written for, from the menu json
 * ("def_lang").
 */
public class LangHelper {
    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    /**
     * isLangDefLang("") is true while no default language is known.
     */
    public boolean isLangDefLang(String lang) {
        return preferences.loadStringPreferences("def_lang").equals(lang);
    }
}
