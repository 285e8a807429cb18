package app.util;

/**
 * Seznam podporovaných jazyků.
 */
public enum Language {
    /**
     * Angličtina.
     */
    ENGLISH,

    /**
     * Němčina.
     */
    DEUTSCH,

    /**
     * Slovenčina.
     */
    SLOVAK
}
