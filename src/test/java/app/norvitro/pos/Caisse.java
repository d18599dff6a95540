package app.norvitro.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.norvitro.pos.stubs.Appareils;
import app.norvitro.pos.stubs.MoteurWebView;
import app.norvitro.pos.stubs.PageCaisse;

/** Pour les tests : la caisse ouverte comme le lanceur l'ouvre, et ses demandes par le pont. */
public final class Caisse {

    private Caisse() {}

    public static Context contexte() { return RuntimeEnvironment.getApplication(); }

    /** Oublie les appareils et le moteur d'un test précédent, puis ouvre la caisse. */
    public static Activity ouvrir() {
        MoteurWebView.oublier();
        Appareils.oublier();
        Intent lancement = contexte().getPackageManager().getLaunchIntentForPackage(contexte().getPackageName());
        return Robolectric.buildActivity(CaisseActivity.class, lancement).setup().get();
    }

    /** La réponse du pont : {id, statut, corps}, le corps relu en JSON. */
    public static JSONObject demander(String methode, String chemin, Object corps) throws Exception {
        JSONObject demande = new JSONObject().put("id", 7).put("methode", methode).put("chemin", chemin);
        if (corps != null) demande.put("corps", corps.toString());
        JSONObject r = new JSONObject(PageCaisse.demander(demande.toString(), 30_000));
        return r.put("corps", new JSONObject(r.getString("corps")));
    }
}
