/*
 * Checks how the printer list is built and how a printer name sent by the till resolves to a
 * target. Setup opens the till and stubs one USB printer and one paired Bluetooth printer named
 * Cuisine; Bluetooth stays unauthorised unless a test calls autoriserBluetooth. Tests either go
 * through /printers and /print-raw on the bridge or call Imprimantes directly, and message() turns
 * an expected exception into its text.
 */
package app.norvitro.pos.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.norvitro.pos.Caisse;
import app.norvitro.pos.stubs.Appareils;

@RunWith(RobolectricTestRunner.class)
public class ImprimantesTest {

    /**
     * Kept to read the permission the launcher asked for.
     */
    private Activity caisse;
    private Context ctx;
    /**
     * Kept so a test can unplug it.
     */
    private UsbDevice usb;

    @Before
    public void ouvrir() throws Exception {
        // Caisse.ouvrir forgets earlier devices, so each test starts from exactly these two
        // printers.
        caisse = Caisse.ouvrir();
        ctx = Caisse.contexte();
        usb = Appareils.brancherUsb(ctx, 0x04b8, 0x0e15, "TM-T20", File.createTempFile("usb", ".bin"));
        Appareils.appairerBluetooth(ctx, "00:11:22:33:AA:BB", "Cuisine", File.createTempFile("bluetooth", ".bin"));
    }

    private JSONArray liste() throws Exception {
        return Caisse.demander("GET", "/printers", null).getJSONObject("corps").getJSONArray("printers");
    }

    @Test
    public void laListeDonneUsbBluetoothPuisLesImprimantesTrouvees() throws Exception {
        Appareils.autoriserBluetooth(ctx);
        Appareils.wifi(ctx, "127.0.93.1");
        try (ServerSocket a = new ServerSocket(); ServerSocket b = new ServerSocket()) {
            // Two listeners act as raw printers at .20 and .21; every other probed host refuses at
            // once.
            a.bind(new InetSocketAddress(InetAddress.getByName("127.0.93.20"), 9100));
            b.bind(new InetSocketAddress(InetAddress.getByName("127.0.93.21"), 9100));
            // les sondes se connectent puis ferment : on les accepte en fond.
            CompletableFuture.runAsync(() -> { try { while (true) b.accept().close(); } catch (Exception fin) {} });
            JSONArray liste = liste();
            // Expected order: USB first, then the paired Bluetooth printer, then the found network
            // printers by address.
            assertEquals(liste.toString(), 4, liste.length());
            assertEquals("TM-T20 [USB 04b8:0e15]", liste.getJSONObject(0).getString("name"));
            assertTrue(liste.getJSONObject(0).getBoolean("isDefault"));
            assertEquals("Cuisine [00:11:22:33:AA:BB]", liste.getJSONObject(1).getString("name"));
            // A found printer is named "Network printer [ip:9100]" and its port field reads
            // "ip:port".
            assertEquals("Network printer [127.0.93.20:9100]", liste.getJSONObject(2).getString("name"));
            assertEquals("127.0.93.21:9100", liste.getJSONObject(3).getString("port"));
            // Only the first entry, the USB printer, is the default.
            for (int i = 1; i < 4; i++) assertFalse(liste.getJSONObject(i).getBoolean("isDefault"));

            CompletableFuture<byte[]> recu = CompletableFuture.supplyAsync(() -> {
                try {
                    // Listener a was never accepted during the search, so the probe's connection
                    // waits in its backlog and must be taken first; the second connection is the
                    // print job.
                    a.accept().close(); // la sonde de la recherche
                    return a.accept().getInputStream().readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The name is taken from the list as the till would, so a listed network name must
            // resolve back to its host and port.
            JSONObject r = Caisse.demander("POST", "/print-raw",
                    new JSONObject().put("printer", liste.getJSONObject(2).getString("name")).put("raw", "OK"));
            assertEquals(r.toString(), 200, r.getInt("statut"));
            assertEquals("OK", new String(recu.get()));
        }
    }

    @Test
    public void sansAutorisationNiWifiLaListeVientVitePourLUsbEtDemandeLeBluetooth() throws Exception {
        long debut = System.currentTimeMillis();
        // No Wi-Fi address is set here, so the search returns empty at once and the list must come
        // within 3 s.
        JSONArray liste = liste();
        assertTrue(System.currentTimeMillis() - debut < 3000);
        // Unauthorised Bluetooth hides the paired printer, leaving only USB.
        assertEquals(liste.toString(), 1, liste.length());
        assertEquals("USB", liste.getJSONObject(0).getString("driver"));
        // Asking for the list made the launcher request BLUETOOTH_CONNECT from the activity.
        assertNotNull(shadowOf(caisse).getLastRequestedPermission());
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(shadowOf(caisse).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void lesImprimantesEnregistreesALaMain() {
        Imprimantes.ajouterReseau(ctx, "Bar", "10.0.0.5", 9100);
        Imprimantes.ajouterReseau(ctx, "Salle", "10.0.0.6", 9101);
        // Names compare without case: "bar" replaces "Bar", so two printers remain, Salle then
        // bar.
        Imprimantes.ajouterReseau(ctx, "bar", "10.0.0.7", 9100);
        List<Imprimantes.Reseau> reseau = Imprimantes.reseau(ctx);
        assertEquals(2, reseau.size());
        assertEquals("Salle [10.0.0.6:9101]", reseau.get(0).libelle());
        assertEquals("bar [10.0.0.7:9100]", reseau.get(1).libelle());
        // Removal also ignores case.
        Imprimantes.supprimerReseau(ctx, "BAR");
        assertEquals(1, Imprimantes.reseau(ctx).size());

        // une imprimante trouvée et déjà enregistrée n'est pas listée deux fois.
        Imprimantes.ajouterReseau(ctx, "Bar", "10.0.0.8", 9100);
        Decouverte.Resultat trouvees = new Decouverte.Resultat(Arrays.asList("10.0.0.8", "10.0.0.9"), 0);
        List<Imprimantes.Reseau> nouvelles = Imprimantes.trouvees(ctx, trouvees);
        assertEquals(1, nouvelles.size());
        assertEquals("10.0.0.9", nouvelles.get(0).ip);

        // A valid address needs four dotted numbers, each from 0 to 255.
        assertTrue(Imprimantes.ipValide("192.168.1.254"));
        assertFalse(Imprimantes.ipValide("192.168.1.256"));
        assertFalse(Imprimantes.ipValide("192.168.1"));
        assertFalse(Imprimantes.ipValide("a.b.c.d"));
    }

    @Test
    public void trouverLitLeNomDeLaCaisse() throws Exception {
        // Port 0 means the default raw-print port, 9100.
        Imprimantes.Cible c = Imprimantes.trouver(ctx, "Comptoir", "10.0.0.2", 0);
        assertEquals("10.0.0.2", c.hote);
        assertEquals(9100, c.port);
        // The same name without an ip is expected to give back the host from the call before.
        assertEquals("10.0.0.2", Imprimantes.trouver(ctx, "Comptoir", null, 0).hote);
        // A "BT:" prefix takes the MAC that follows and returns it in upper case.
        assertEquals("AA:BB:CC:DD:EE:FF", Imprimantes.trouver(ctx, "BT:aa:bb:cc:dd:ee:ff", null, 0).mac);
        // "net:host:port" gives both parts.
        c = Imprimantes.trouver(ctx, "net:10.0.0.3:9101", null, 0);
        assertEquals("10.0.0.3", c.hote);
        assertEquals(9101, c.port);
        // A "[USB vvvv:pppp]" suffix gives a USB target; the product 0e15 is read as hex.
        c = Imprimantes.trouver(ctx, "Caisse [USB 04b8:0e15]", null, 0);
        assertTrue(c.usb);
        assertEquals(0x0e15, c.produit);
        // With both a MAC and an address in brackets, the target is expected to be Bluetooth.
        assertTrue(Imprimantes.trouver(ctx, "X [00:11:22:33:44:55] [10.0.0.4:9100]", null, 0).bluetooth);
        // An address in brackets without a port gets 9100.
        assertEquals(9100, Imprimantes.trouver(ctx, "X [10.0.0.4]", null, 0).port);
        // A bare name matches the USB product name without case.
        assertTrue(Imprimantes.trouver(ctx, "tm-t20", null, 0).usb);
        Imprimantes.ajouterReseau(ctx, "Salle", "10.0.0.6", 9101);
        // A saved network printer is found by its name without case.
        assertEquals(9101, Imprimantes.trouver(ctx, "salle", null, 0).port);

        // sans nom : il faut une seule imprimante connue (ici l'USB et la salle).
        assertTrue(message(() -> Imprimantes.trouver(ctx, "", null, 0)).startsWith("Plusieurs imprimantes"));
        // With Salle gone and Bluetooth unauthorised, USB is the only known printer, so a null
        // name picks it.
        Imprimantes.supprimerReseau(ctx, "Salle");
        assertTrue(Imprimantes.trouver(ctx, null, null, 0).usb);
        // le Bluetooth appairé n'est pas lu sans autorisation : c'est ce qui est dit.
        assertTrue(message(() -> Imprimantes.trouver(ctx, "Cuisine", null, 0)).startsWith("Autorisation Bluetooth"));
        Appareils.autoriserBluetooth(ctx);
        // Once authorised, the paired printer is found by its name without case.
        assertEquals("00:11:22:33:AA:BB", Imprimantes.trouver(ctx, "cuisine", null, 0).mac);
    }

    @Test
    public void sansAucuneImprimanteLeNomVideLeDit() throws Exception {
        // With the USB printer unplugged and Bluetooth unauthorised, nothing is listed.
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usb);
        assertEquals(0, liste().length());
        // A blank name counts as no name.
        assertTrue(message(() -> Imprimantes.trouver(ctx, " ", null, 0)).startsWith("Aucune imprimante"));
    }

    /**
     * Lets message take lambdas that throw checked exceptions.
     */
    interface Appel { Object faire() throws Exception; }

    private static String message(Appel appel) {
        try {
            appel.faire();
        } catch (Exception e) {
            return e.getMessage();
        }
        // Reached only when no exception was thrown; the return after it only satisfies the
        // compiler.
        fail("une exception était attendue");
        return null;
    }
}
