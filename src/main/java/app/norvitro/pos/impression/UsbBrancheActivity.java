/*
 * Handles the system's USB-attach intent: it checks the device with the same printer rule as Usb,
 * shows the printer's label in a toast when it qualifies, then closes at once. When it was started
 * alone rather than inside a running app task, it launches the app's main entry so the user does
 * not land on an empty screen.
 */
package app.norvitro.pos.impression;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.IntentCompat;

/**
 * Câble USB branché : annonce l'imprimante reconnue et, si l'activité a été
 * lancée seule, ouvre la caisse.
 */
public class UsbBrancheActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent demande = getIntent();
            if (demande != null
                    && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(demande.getAction())) {
                // The device extra may be missing; Usb.imprimante returns null for a null device,
                // so no toast appears then.
                UsbDevice appareil = IntentCompat.getParcelableExtra(demande,
                        UsbManager.EXTRA_DEVICE, UsbDevice.class);
                Usb.Imprimante imprimante = Usb.imprimante(appareil);
                if (imprimante != null) {
                    Toast.makeText(getApplicationContext(),
                            Langue.t("Imprimante USB reconnue : ",
                                    "USB printer recognised: ",
                                    "Impresora USB reconocida: ")
                                    + imprimante.libelle,
                            Toast.LENGTH_LONG).show();
                }
                // L'activité est l'unique racine de la tâche quand le système l'a lancée
                // toute seule (câble branché appli fermée) : on ouvre la caisse à sa place.
                if (isTaskRoot()) {
                    // getLaunchIntentForPackage may return null, in which case nothing is
                    // launched.
                    Intent caisse = getPackageManager()
                            .getLaunchIntentForPackage(getPackageName());
                    if (caisse != null) startActivity(caisse);
                }
            }
        } catch (Exception ignorée) {
        }
        // Runs on every path, errors included, so this activity never stays on screen.
        finish();
    }
}
