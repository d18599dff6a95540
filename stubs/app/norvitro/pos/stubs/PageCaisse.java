/*
 * Stand-in for the till page (stubs/): it posts each request through the web message listener that
 * the app registered, as the page's bridge script would, from the origin of the address the
 * WebView loaded, then runs the main looper until the reply comes back through the reply proxy.
 */
package app.norvitro.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.concurrent.atomic.AtomicReference;

/** La page de la caisse : une demande {id, methode, chemin, corps} → la réponse du pont. */
public final class PageCaisse {

    private PageCaisse() {}

    /**
     * Envoie une demande au pont et attend sa réponse (au plus {@code attenteMs}). Null si le pont
     * n'est pas installé pour l'origine de la page, ou si rien ne revient.
     */
    public static String demander(String demande, long attenteMs) throws InterruptedException {
        if (MoteurWebView.ecouteur == null || MoteurWebView.vue == null) return null;
        Uri page = Uri.parse(shadowOf(MoteurWebView.vue).getLastLoadedUrl());
        Uri origine = Uri.parse(page.getScheme() + "://" + page.getAuthority());
        if (!MoteurWebView.origines.contains(origine.toString())) return null;

        AtomicReference<String> reponse = new AtomicReference<>();
        JavaScriptReplyProxy retour = new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { reponse.set(message); }
            @Override public void postMessage(byte[] message) { reponse.set(new String(message)); }
        };
        MoteurWebView.ecouteur.onPostMessage(MoteurWebView.vue, new WebMessageCompat(demande),
                origine, true, retour);
        long fin = System.currentTimeMillis() + attenteMs;
        while (reponse.get() == null && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return reponse.get();
    }
}
