/*
 * The start (stubs/): Robolectric hosts the app. main reads the options, then runs this class under
 * Robolectric's runner: the stand-in devices are plugged in (a USB printer also starts
 * UsbBrancheActivity, as Android does), the launcher activity starts, and the stand-in till page
 * sends each request of the file, printing each reply as it comes, then the bridge's state, the
 * permissions the app asked for, the toast shown and the activity launched.
 *
 *   --requetes FICHIER          one JSON request {id, methode, chemin, corps} a line
 *   --usb VVVV:PPPP,FICHIER     a USB printer (hex ids), its bytes saved to FICHIER
 *   --bluetooth MAC,NOM,FICHIER a paired Bluetooth printer, its bytes saved to FICHIER
 *   --autoriser-bluetooth       grants BLUETOOTH_CONNECT (withheld by default)
 *   --wifi IPV4                 the device's Wi-Fi address, for discovery
 */
package app.norvitro.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.norvitro.pos.impression.PontCaisse;
import app.norvitro.pos.impression.UsbBrancheActivity;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (!option.startsWith("--")) throw new IllegalArgumentException("option attendue : " + option);
            boolean seule = option.equals("--autoriser-bluetooth");
            System.setProperty("demarrage." + option.substring(2), seule ? "oui" : args[++i]);
        }
        Result r = new JUnitCore().run(Demarrage.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static String option(String nom) { return System.getProperty("demarrage." + nom); }

    @Test
    public void demarrer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        if (option("autoriser-bluetooth") != null) Appareils.autoriserBluetooth(ctx);
        if (option("wifi") != null) Appareils.wifi(ctx, option("wifi"));
        if (option("bluetooth") != null) {
            String[] b = option("bluetooth").split(",", 3);
            Appareils.appairerBluetooth(ctx, b[0], b[1], new File(b[2]));
        }

        Intent lancement = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity branche = null;
        if (option("usb") != null) {
            String[] u = option("usb").split("[:,]", 3);
            UsbDevice imprimante = Appareils.brancherUsb(ctx, Integer.parseInt(u[0], 16),
                    Integer.parseInt(u[1], 16), "Imprimante de reçus", new File(u[2]));
            Intent branchement = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, imprimante);
            branche = Robolectric.buildActivity(UsbBrancheActivity.class, branchement).setup().get();
            lancement = shadowOf(branche).getNextStartedActivity();
        }
        Activity caisse = null;
        if (lancement != null) {
            caisse = Robolectric.buildActivity(
                    Class.forName(lancement.getComponent().getClassName()).asSubclass(Activity.class),
                    lancement).setup().get();
        }

        String requetes = option("requetes");
        if (requetes != null) {
            for (String ligne : Files.readAllLines(new File(requetes).toPath(), StandardCharsets.UTF_8)) {
                if (ligne.trim().isEmpty()) continue;
                System.out.println("> " + ligne);
                System.out.println("< " + PageCaisse.demander(ligne, 60_000));
            }
        }

        System.out.println("installe : " + PontCaisse.installe());
        System.out.println("raison : " + PontCaisse.raison());
        System.out.println("demandes : " + PontCaisse.demandes());
        System.out.println("derniere : " + PontCaisse.derniere());
        ShadowActivity.PermissionsRequest demande =
                (caisse != null) ? shadowOf(caisse).getLastRequestedPermission() : null;
        System.out.println("autorisations demandees : "
                + ((demande != null) ? Arrays.toString(demande.requestedPermissions) : "aucune"));
        System.out.println("toast : " + ShadowToast.getTextOfLatestToast());
        System.out.println("activite lancee : " + ((lancement != null && branche != null)
                ? lancement.getComponent().getClassName() : "aucune"));
        System.out.println("caisse ouverte : " + ((caisse != null) ? caisse.getClass().getName() : "non"));
    }
}
