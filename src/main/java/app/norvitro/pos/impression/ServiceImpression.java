package app.norvitro.pos.impression;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * L'API d'impression de la caisse : /status, /printers, /com-ports,
 * /configure, /print, /print-raw, /open-drawer et /display. Les réponses
 * reviennent telles quelles à la caisse.
 */
public final class ServiceImpression {

    /** La réponse d'une demande : statut HTTP et corps JSON. */
    public static final class Reponse {
        public final int statut;
        public final String corps;
        Reponse(int statut, String corps) { this.statut = statut; this.corps = corps; }
    }

    // tenantId reçu par /configure, renvoyé par /status.
    private static volatile Object tenantId = null;

    // prévenu quand la caisse demande la liste des imprimantes.
    public interface DemandeListe { void listeDemandee(); }
    private static volatile DemandeListe surListe = null;

    /** Enregistre qui doit être prévenu quand la liste est demandée. */
    public static void quandLaListeEstDemandee(DemandeListe l) { surListe = l; }

    // une recherche prend quelques secondes : elle tourne en fond,
    // jamais sur le fil de la demande de la caisse.
    private static final ExecutorService RECHERCHE = Executors.newCachedThreadPool();

    private ServiceImpression() {}

    private static Reponse ok(JSONObject o) { return new Reponse(200, o.toString()); }

    private static String texte(JSONObject d, String champ) {
        return (!d.isNull(champ)) ? d.optString(champ, "").trim() : "";
    }

    private static Reponse erreur(int statut, String message) {
        try {
            return new Reponse(statut,
                    new JSONObject().put("success", false).put("error", (message != null) ? message : "erreur")
                            .toString());
        } catch (Exception e) {
            return new Reponse(statut, "{\"success\":false}");
        }
    }

    /**
     * Traite une requête. {@code methode} est attendue en majuscules.
     * {@code version} est renvoyée par /status. Retourne toujours une
     * réponse : erreur 500 si le traitement échoue, jamais d'exception remontée.
     */
    public static Reponse traiter(Context contexte, String version, String methode, String chemin, String corps) {
        final Context ctx = contexte.getApplicationContext();
        try {
            if ("GET".equals(methode) && "/status".equals(chemin)) {
                return ok(new JSONObject().put("success", true)
                        .put("version", version).put("platform", "android")
                        .put("tenantId", (tenantId != null) ? tenantId : JSONObject.NULL));
            }
            if ("GET".equals(methode) && "/printers".equals(chemin)) {
                // une recherche réseau, attendue jusqu'à 13,5 s ; à défaut,
                // le dernier résultat connu.
                long finTotale = System.currentTimeMillis() + 13_500L;
                Future<Decouverte.Resultat> sonde =
                        RECHERCHE.submit(() -> Decouverte.chercher(ctx, false));

                DemandeListe d = surListe;
                if (d != null) d.listeDemandee();

                JSONArray imprimantes;
                Decouverte.Resultat rendu;
                try {
                    long reste = Math.max(0, finTotale - System.currentTimeMillis());
                    rendu = sonde.get(reste, TimeUnit.MILLISECONDS);
                } catch (Exception e) {   // délai dépassé ou échec : le dernier résultat
                    rendu = Decouverte.dernier();
                }
                imprimantes = Imprimantes.pourLaCaisse(ctx, rendu);
                return ok(new JSONObject().put("success", true).put("printers", imprimantes));
            }
            if ("GET".equals(methode) && "/com-ports".equals(chemin)) {
                return ok(new JSONObject().put("success", true)
                        .put("ports", new JSONArray()).put("devices", new JSONArray()).put("hidDevices", new JSONArray()));
            }
            if (!"POST".equals(methode)) return erreur(404, "Not found");

            JSONObject d;
            try { d = (corps != null && !corps.isEmpty()) ? new JSONObject(corps) : new JSONObject(); }
            catch (Exception e) { return erreur(400, "JSON invalide"); }

            switch (chemin) {
                case "/configure":
                    if (d.has("tenantId") && !d.isNull("tenantId")) tenantId = d.get("tenantId");
                    return ok(new JSONObject().put("success", true)
                            .put("tenantId", (tenantId != null) ? tenantId : JSONObject.NULL));

                case "/print":
                {
                    String imprimante = texte(d, "printer");
                    String html = texte(d, "html");
                    if (html.isEmpty()) return erreur(400, "html est requis");
                    try {
                        FileImpression.ticket(ctx, imprimante, html,
                                d.optInt("copies", 1), d.optBoolean("openDrawer", false),
                                d.isNull("ip") ? null : d.optString("ip", null),
                                d.optInt("port", 9100),
                                d.isNull("baseUrl") ? null : d.optString("baseUrl", null));
                        return ok(new JSONObject().put("success", true).put("message", "Impression envoyee"));
                    } catch (Exception e) {
                        return erreur(500, e.getMessage());
                    }
                }
                case "/print-raw":
                {
                    String imprimante = texte(d, "printer");
                    String brut = d.isNull("raw") ? "" : d.optString("raw", "");
                    if (imprimante.isEmpty() || brut.isEmpty())
                        return erreur(400, "printer et raw sont requis");
                    try {
                        FileImpression.brut(ctx, imprimante, TicketEscPos.toBytes(brut), d.optInt("copies", 1));
                        return ok(new JSONObject().put("success", true).put("message", "Impression brute envoyee"));
                    } catch (Exception e) {
                        return erreur(500, e.getMessage());
                    }
                }
                case "/open-drawer":
                {
                    String imprimante = texte(d, "printer");
                    if (imprimante.isEmpty()) return erreur(400, "printer est requis");
                    try {
                        FileImpression.brut(ctx, imprimante,
                                TicketEscPos.toBytes(TicketEscPos.OPEN_DRAWER), 1);
                        return ok(new JSONObject().put("success", true).put("message", "Tiroir ouvert"));
                    } catch (Exception e) {
                        return erreur(500, e.getMessage());
                    }
                }
                case "/display":
                    // pas d'afficheur client sur Android.
                    return ok(new JSONObject().put("success", false)
                            .put("error", "Afficheur client non disponible sur Android"));
                default:
                    return erreur(404, "Not found");
            }
        } catch (Exception e) {
            return erreur(500, e.getMessage());
        }
    }
}
