/*
 * The app's launcher: the till page in a WebView, with the print bridge installed before the first
 * load. The till's address is the string resource adresse_caisse; only its origin may talk to the
 * bridge. When the till asks for the printer list without Bluetooth permission, the permission is
 * asked for on the UI thread.
 */
package app.norvitro.pos;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Collections;

import app.norvitro.pos.impression.Imprimantes;
import app.norvitro.pos.impression.PontCaisse;
import app.norvitro.pos.impression.ServiceImpression;

/** La caisse : sa page web, et le pont vers l'impression. */
public class CaisseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView vue = new WebView(this);
        vue.getSettings().setJavaScriptEnabled(true);
        vue.getSettings().setDomStorageEnabled(true);
        setContentView(vue);

        Uri adresse = Uri.parse(getString(R.string.adresse_caisse));
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignorée) {}
        PontCaisse.installer(vue,
                Collections.singleton(adresse.getScheme() + "://" + adresse.getAuthority()), version);

        // sans Bluetooth autorisé, la liste n'a pas les imprimantes appairées : on le demande.
        ServiceImpression.quandLaListeEstDemandee(() -> {
            if (!Imprimantes.bluetoothAutorise(getApplicationContext())) {
                runOnUiThread(() -> requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1));
            }
        });
        vue.loadUrl(adresse.toString());
    }
}
