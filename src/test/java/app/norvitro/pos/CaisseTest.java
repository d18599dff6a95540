/*
 * Runs the launcher and its bridge under Robolectric, the way the till page would use them. Each
 * test opens the till through Caisse.ouvrir, which clears the stubbed devices and web engine, then
 * sends requests through the page stub and checks the status and JSON body of each reply. The last
 * test instead starts the USB-attached activity with a stubbed printer and checks what it shows,
 * what it starts and that it closes.
 */
package app.norvitro.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.norvitro.pos.impression.PontCaisse;
import app.norvitro.pos.impression.UsbBrancheActivity;
import app.norvitro.pos.stubs.Appareils;
import app.norvitro.pos.stubs.MoteurWebView;
import app.norvitro.pos.stubs.PageCaisse;

@RunWith(RobolectricTestRunner.class)
public class CaisseTest {

    @Test
    public void leLanceurInstalleLePont() throws Exception {
        Caisse.ouvrir();
        // Opening the till must leave the bridge installed and its object name in the script given
        // to the web engine, before any request is answered.
        assertTrue(PontCaisse.installe());
        assertTrue(MoteurWebView.script().contains(PontCaisse.OBJET));
        assertEquals(200, Caisse.demander("GET", "/status", null).getInt("statut"));
    }

    @Test
    public void statusRenvoieLaVersionEtLeTenantConfigure() throws Exception {
        Caisse.ouvrir();
        // The reply to /configure echoes the tenantId now kept.
        JSONObject configure = Caisse.demander("POST", "/configure", new JSONObject().put("tenantId", "resto-42"));
        assertEquals("resto-42", configure.getJSONObject("corps").getString("tenantId"));
        // un tenantId null ne remplace pas celui qui est gardé.
        Caisse.demander("POST", "/configure", "{\"tenantId\":null}");
        JSONObject status = Caisse.demander("GET", "/status", null).getJSONObject("corps");
        // The launcher hands the package's versionName to the bridge; this test expects it to read
        // 1.0.0.
        assertEquals("1.0.0", status.getString("version"));
        assertEquals("android", status.getString("platform"));
        assertEquals("resto-42", status.getString("tenantId"));
    }

    @Test
    public void lEtatDuPontGardeLaDerniereVraieDemande() throws Exception {
        Caisse.ouvrir();
        // Counted relative to the start, so requests made while opening the till do not change the
        // result.
        int avant = PontCaisse.demandes();
        Caisse.demander("POST", "/display", "{}");
        Caisse.demander("GET", "/status", null);
        assertEquals(avant + 2, PontCaisse.demandes());
        // The last request is kept as "METHOD path  →  status"; the actual text is the failure
        // message.
        assertTrue(PontCaisse.derniere(), PontCaisse.derniere().endsWith("POST /display  →  200"));
        // une demande illisible n'est pas comptée.
        PageCaisse.demander("pas du json", 30_000);
        // Still two: the unreadable text was answered but did not move the counter.
        assertEquals(avant + 2, PontCaisse.demandes());
    }

    @Test
    public void comPortsEtDisplayRepondentSansMateriel() throws Exception {
        Caisse.ouvrir();
        // With no stubbed serial or HID hardware, both lists come back empty rather than failing.
        JSONObject ports = Caisse.demander("GET", "/com-ports", null).getJSONObject("corps");
        assertEquals(0, ports.getJSONArray("ports").length());
        assertEquals(0, ports.getJSONArray("hidDevices").length());
        JSONObject afficheur = Caisse.demander("POST", "/display", "{}").getJSONObject("corps");
        // The customer display always answers success false with this fixed message on Android.
        assertFalse(afficheur.getBoolean("success"));
        assertEquals("Afficheur client non disponible sur Android", afficheur.getString("error"));
    }

    @Test
    public void lesErreursDeDemandeOntLeurStatut() throws Exception {
        Caisse.ouvrir();
        assertEquals(404, Caisse.demander("GET", "/inconnu", null).getInt("statut"));
        assertEquals(404, Caisse.demander("POST", "/inconnu", "{}").getInt("statut"));
        // A known path with an unparseable body gives 400, unlike an unknown path (404) or an
        // unparseable request envelope (500).
        assertEquals(400, Caisse.demander("POST", "/configure", "{pas du json").getInt("statut"));
        JSONObject illisible = new JSONObject(PageCaisse.demander("pas du json", 30_000));
        assertEquals(500, illisible.getInt("statut"));
        // The id is null in the 500 reply, as none can be read from text that is not JSON.
        assertTrue(illisible.isNull("id"));
    }

    @Test
    public void uneImprimanteUsbBrancheeEstAnnonceeEtOuvreLaCaisse() throws Exception {
        // Cleared here by hand, since this test does not go through Caisse.ouvrir.
        Appareils.oublier();
        UsbDevice imprimante = Appareils.brancherUsb(Caisse.contexte(), 0x04b8, 0x0e15, "TM-T20",
                File.createTempFile("usb", ".bin"));
        Activity branche = Robolectric.buildActivity(UsbBrancheActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, imprimante))
                .setup().get();
        // The label writes vendor 0x04b8 and product 0x0e15 as four lowercase hex digits: "TM-T20
        // [USB 04b8:0e15]".
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("TM-T20 [USB 04b8:0e15]"));
        // The attach activity must start the till and then finish itself.
        Intent lance = shadowOf(branche).getNextStartedActivity();
        assertNotNull(lance);
        assertEquals(CaisseActivity.class.getName(), lance.getComponent().getClassName());
        assertTrue(branche.isFinishing());
    }
}
