/*
 * Lists the supported languages as a locale language and region, plus a font path set at run time.
 * The ordinal doubles as the stored index, so getInstance maps a stored number back and falls back
 * to EN for any number out of range, such as -1 or 17.
 */
package com.netease.mpay.oversea;

/**
 * The account screens' languages: a locale's language and region, and the font the game hands
 * in. index() is the number that settings store.
 */
public enum GameLanguage {
    /**
     * Order matters: index() is the ordinal, so inserting or moving a constant changes which
     * language a stored number loads.
     */
    EN("en", "US"), ZH_CN("zh", "CN"), ZH_HK("zh", "HK"), ZH_TW("zh", "TW"), JA("ja", "JP"),
    KO("ko", "KR"), TH("th", "TH"), VI("vi", "VN"), IN("in", "ID"), PT("pt", "PT"), ES("es", "ES"),
    FR("fr", "FR"), DE("de", "DE"), RU("ru", "RU"), TR("tr", "TR"), HI("hi", "IN"), AR("ar", "");

    private final String language;
    private final String region;
    /**
     * The font is mutable state on a shared enum constant, so a path set once holds for every use
     * of that language in the process.
     */
    private String font;

    GameLanguage(String language, String region) {
        this.language = language;
        this.region = region;
    }

    public static GameLanguage getInstance(int index) {
        GameLanguage[] all = values();
        return index >= 0 && index < all.length ? all[index] : EN;
    }

    public int index() {
        return ordinal();
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    /** The server's "lang": language and region as a Locale writes them (zh_CN), the language alone without a region. */
    public String getLanguageRegion() {
        return region.isEmpty() ? language : language + "_" + region;
    }

    public String getFont() {
        return font;
    }

    public void setFontPath(String path) {
        font = path;
    }
}
