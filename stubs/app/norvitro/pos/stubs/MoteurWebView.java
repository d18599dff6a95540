/*
 * Stand-in for the WebView's engine (stubs/): Robolectric's WebView runs no page, and androidx.webkit
 * reports the bridge's features unsupported there. These Robolectric shadows report
 * WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT as supported, and keep the listener and the
 * script that the app hands in, so that PageCaisse can play the till page through them.
 */
package app.norvitro.pos.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Le moteur de la WebView, tel que le pont le voit. */
public final class MoteurWebView {

    static volatile WebView vue;
    static volatile String objet;
    static volatile Set<String> origines;
    static volatile WebViewCompat.WebMessageListener ecouteur;
    static volatile String script;

    private MoteurWebView() {}

    /** Oublie l'écouteur et le script : Robolectric ne remet pas à zéro l'état de ces ombres. */
    public static void oublier() {
        vue = null; objet = null; origines = null; ecouteur = null; script = null;
    }

    /** Le script injecté au début de chaque document, ou null. */
    public static String script() { return script; }

    @Implements(WebViewFeature.class)
    public static class Fonctions {
        @Implementation
        public static boolean isFeatureSupported(String fonction) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(fonction)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(fonction);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView v, String nom, Set<String> regles,
                                                 WebViewCompat.WebMessageListener l) {
            vue = v; objet = nom; origines = regles; ecouteur = l;
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView v, String s, Set<String> regles) {
            script = s;
            return () -> script = null;
        }
    }
}
