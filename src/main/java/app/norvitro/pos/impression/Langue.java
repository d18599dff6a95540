/*
 * Picks French, Spanish or English text from the default locale's language, with Arabic mapped to
 * French. The two-argument t falls back to English on Spanish devices, since it tests only for
 * French.
 */
package app.norvitro.pos.impression;

import java.util.Locale;

/**
 * La langue des textes que l'appareil montre, d'après la langue du système :
 * français (aussi pour l'arabe), espagnol, sinon anglais.
 */
final class Langue {
    private Langue() {}

    private static String code() {
        String l = Locale.getDefault().getLanguage();
        if ("fr".equals(l) || "ar".equals(l)) return "fr";
        if ("es".equals(l)) return "es";
        return "en";
    }

    static boolean francais() { return "fr".equals(code()); }

    /** Choisit le texte selon la langue de l'appareil : français, sinon anglais. */
    static String t(String francais, String anglais) {
        return francais() ? francais : anglais;
    }

    static String t(String francais, String anglais, String espanol) {
        switch (code()) {
            case "fr": return francais;
            case "es": return espanol;
            default:   return anglais;
        }
    }
}
