/*
 * Connects the till's web page to the native print service. installer registers a web message
 * listener for the allowed origins and injects a bridge script, read from the assets, at the start
 * of every document. Each message is parsed on a background pool and handed to
 * ServiceImpression.traiter, and the JSON reply is posted back from the main thread. Volatile
 * static fields record whether installation succeeded, why not, how many requests arrived and the
 * last one, so any thread can read them.
 */
package app.norvitro.pos.impression;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Le pont JS→natif de la caisse : un WebMessageListener, avec un script
 * injecté au début de chaque document. Les demandes sont traitées par
 * {@link ServiceImpression} sur une file, et la réponse repart sur le fil
 * principal. Sans support de la WebView, rien n'est installé.
 */
public final class PontCaisse {

    /**
     * The name of the JavaScript object the listener exposes in the page, which the injected
     * script must use.
     */
    public static final String OBJET = "norvitroImpression";
    // le script du pont, dans les assets.
    private static final String SCRIPT = "public/natif/pont-impression.js";
    /**
     * A message longer than this many characters is dropped without any reply.
     */
    private static final int TAILLE_MAX = 5_000_000;

    // le traitement va ici : jamais sur le fil de la vue.
    private static final ExecutorService TRAVAIL = Executors.newCachedThreadPool();
    /**
     * Replies go through this main-looper handler, so the reply proxy is never used from the
     * TRAVAIL threads.
     */
    private static final Handler ECRAN = new Handler(Looper.getMainLooper());

    /**
     * Written by installer and read by the getters from other threads, hence volatile.
     */
    private static volatile boolean installe = false;
    // pourquoi le pont n'est pas installé, lisible depuis le panneau du service.
    private static volatile String raison = null;

    // ce que la caisse nous a demandé — compteur d'activité et dernière
    // demande en clair, pour le panneau du service.
    private static final AtomicInteger demandes = new AtomicInteger();
    private static volatile String derniere = null;

    private PontCaisse() {}

    public static boolean installe() { return installe; }

    public static String raison() { return raison; }

    public static int demandes() { return demandes.get(); }

    public static String derniere() { return derniere; }

    /** À appeler avant le premier chargement. Renvoie false si la WebView ne permet pas le pont. */
    public static boolean installer(final WebView vue, final Set<String> originesAutorisees, final String version) {
        // Only the application context reaches the background work, so no task holds the view's
        // own context.
        final Context ctx = vue.getContext().getApplicationContext();
        // Both features are required; if either is missing, nothing is registered and raison
        // becomes "webview".
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            installe = false;
            raison = "webview";
            return false;
        }
        // l'écouteur et le script : un échec de l'un ou l'autre laisse le pont non installé.
        try {
            WebViewCompat.addWebMessageListener(vue, OBJET, originesAutorisees,
                new WebViewCompat.WebMessageListener() {
                    @Override
                    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                                              boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
                        final String data = message.getData();
                        // A null or oversized payload is dropped without a reply.
                        if (data == null || data.length() > TAILLE_MAX) return;
                        TRAVAIL.execute(new Runnable() {
                            @Override public void run() {
                                String retour = traiter(ctx, version, data);
                                // traiter gives null only when even the error reply can't be
                                // built, and then nothing is sent back.
                                if (retour != null) {
                                    ECRAN.post(new Runnable() {
                                        @Override public void run() { repondre(replyProxy, retour); }
                                    });
                                }
                            }
                        });
                    }
                });
            // The listener is already registered at this point; if reading the asset or adding the
            // script throws, it stays registered while installe is false.
            WebViewCompat.addDocumentStartJavaScript(vue, lire(ctx, SCRIPT), originesAutorisees);
            installe = true;
            raison = null;
            return true;
        } catch (Exception e) {
            installe = false;
            // raison holds the exception's simple class name, plus " : " and its message when
            // there is one.
            raison = e.getClass().getSimpleName()
                    + ((e.getMessage() != null) ? " : " + e.getMessage() : "");
            return false;
        }
    }

    private static void repondre(JavaScriptReplyProxy reply, String retour) {
        // Support is checked again at reply time, and an exception from postMessage is swallowed.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try { reply.postMessage(retour); } catch (Exception ignore) {}
        }
    }

    /**
     * Une demande du pont {id, methode, chemin, corps} → {id, statut, corps}.
     * Une demande illisible reçoit un statut 500 ; null seulement si même
     * cette réponse ne peut pas être construite.
     */
    private static String traiter(Context contexte, String version, String data) {
        // id starts as JSON null so that a payload which fails to parse still gets a reply; once
        // read, the page's own id is echoed back.
        Object id = JSONObject.NULL;
        try {
            JSONObject m = new JSONObject(data);
            id = m.opt("id");
            // Missing fields default to GET, "/" and an empty body; the method is uppercased
            // because ServiceImpression.traiter expects it that way.
            String methode = m.optString("methode", "GET").toUpperCase(Locale.ROOT);
            String chemin = m.optString("chemin", "/");
            String corps = m.optString("corps", "");
            ServiceImpression.Reponse r = ServiceImpression.traiter(contexte, version, methode, chemin, corps);
            // Only requests that reach ServiceImpression are counted; unreadable ones are not.
            noter(methode, chemin, r.statut);
            return new JSONObject().put("id", id).put("statut", r.statut).put("corps", r.corps).toString();
        } catch (Exception e) {
            try {
                return new JSONObject().put("id", id).put("statut", 500)
                        .put("corps", "{\"success\":false,\"error\":\"demande illisible\"}").toString();
            } catch (Exception ignore) {}
        }
        return null;
    }

    /** L'activité pour le panneau du service. */
    private static void noter(String methode, String chemin, int statut) {
        demandes.incrementAndGet();
        // le poll (/status) revient sans fin : il effacerait la dernière demande
        // réelle. On le compte, mais on ne l'affiche pas à sa place.
        if ("/status".equals(chemin) && derniere != null && !derniere.contains("/status")) return;
        // A /status poll replaces derniere only when derniere is null or already a /status line;
        // for example "14:03:27  POST /print  →  200".
        derniere = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(new Date())
                + "  " + methode + " " + chemin + "  →  " + statut;
    }

    private static String lire(Context ctx, String fichier) throws Exception {
        try (InputStream in = ctx.getAssets().open(fichier)) {
            // Reads the whole asset in 4 KB chunks and decodes it as UTF-8; a missing asset
            // throws, which installer turns into raison.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
