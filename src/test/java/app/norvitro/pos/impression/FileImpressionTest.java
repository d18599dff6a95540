package app.norvitro.pos.impression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.norvitro.pos.Caisse;
import app.norvitro.pos.stubs.Appareils;

@RunWith(RobolectricTestRunner.class)
public class FileImpressionTest {

    static final String MAC = "00:11:22:33:AA:BB";
    private Context ctx;
    private File bluetooth;
    private File usb;

    @Before
    public void ouvrir() throws Exception {
        Caisse.ouvrir();
        ctx = Caisse.contexte();
        bluetooth = File.createTempFile("bluetooth", ".bin");
        usb = File.createTempFile("usb", ".bin");
        Appareils.autoriserBluetooth(ctx);
        Appareils.appairerBluetooth(ctx, MAC, "Cuisine", bluetooth);
        Appareils.brancherUsb(ctx, 0x04b8, 0x0e15, "TM-T20", usb);
    }

    /** Une imprimante réseau : ce qu'une connexion lui envoie. */
    static CompletableFuture<byte[]> ecouter(ServerSocket serveur) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = serveur.accept(); InputStream in = s.getInputStream()) {
                return in.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void unTicketPartAuReseauEnDeuxCopiesAvecSonImage() throws Exception {
        int[] pixels = new int[16 * 2];
        BufferedImage logo = new BufferedImage(16, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 16 < 8) ? 0xff000000 : 0xffffffff;
            logo.setRGB(i % 16, i / 16, pixels[i]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/logo.png", e -> {
            e.sendResponseHeaders(200, png.size());
            e.getResponseBody().write(png.toByteArray());
            e.close();
        });
        web.start();
        try (ServerSocket imprimante = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> recu = ecouter(imprimante);
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            String html = "<img src=\"/logo.png\"><div class=\"title\">Merci</div>";
            JSONObject r = Caisse.demander("POST", "/print", new JSONObject().put("html", html)
                    .put("ip", "127.0.0.1").put("port", imprimante.getLocalPort())
                    .put("copies", 2).put("openDrawer", true).put("baseUrl", base));
            assertEquals(r.toString(), 200, r.getInt("statut"));
            String ticket = TicketEscPos.build(html, base, true,
                    src -> TicketEscPos.rasterFromArgb(pixels, 16, 2, 576));
            assertTrue(ticket.contains("\u00ff\u0000\u00ff\u0000"));
            assertArrayEquals(TicketEscPos.toBytes(ticket + ticket), recu.get());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void printRawVaAuBluetoothAutantDeFoisQueDeCopies() throws Exception {
        JSONObject r = Caisse.demander("POST", "/print-raw", new JSONObject()
                .put("printer", "Cuisine [" + MAC + "]").put("raw", "\u001b@AB\n\u001dV\u0000").put("copies", 2));
        assertEquals(r.toString(), 200, r.getInt("statut"));
        assertArrayEquals(TicketEscPos.toBytes("\u001b@AB\n\u001dV\u0000\u001b@AB\n\u001dV\u0000"),
                Files.readAllBytes(bluetooth.toPath()));
    }

    @Test
    public void openDrawerVaALImprimanteUsb() throws Exception {
        JSONObject r = Caisse.demander("POST", "/open-drawer",
                new JSONObject().put("printer", "TM-T20 [USB 04b8:0e15]"));
        assertEquals(r.toString(), 200, r.getInt("statut"));
        assertArrayEquals(new byte[]{0x1b, 'p', 0, 0x19, (byte) 0xfa}, Files.readAllBytes(usb.toPath()));
    }

    @Test
    public void lesDemandesIncompletesOuSansImprimanteEchouent() throws Exception {
        assertEquals(400, Caisse.demander("POST", "/print", "{\"printer\":\"x\"}").getInt("statut"));
        assertEquals(400, Caisse.demander("POST", "/print-raw", "{\"raw\":\"x\"}").getInt("statut"));
        assertEquals(400, Caisse.demander("POST", "/open-drawer", "{}").getInt("statut"));
        JSONObject r = Caisse.demander("POST", "/print-raw", "{\"printer\":\"Bar\",\"raw\":\"x\"}");
        assertEquals(500, r.getInt("statut"));
        assertEquals("Imprimante « Bar » introuvable sur cette tablette",
                r.getJSONObject("corps").getString("error"));
    }

    @Test
    public void chaqueTransportDitSonEchec() throws Exception {
        int ferme;
        try (ServerSocket s = new ServerSocket(0)) { ferme = s.getLocalPort(); }
        assertTrue(erreur("[127.0.0.1:" + ferme + "]").startsWith("Imprimante réseau [127.0.0.1:" + ferme + "] injoignable"));
        assertTrue(erreur("[00:11:22:33:AA:CC]").startsWith("Imprimante Bluetooth [00:11:22:33:AA:CC] injoignable"));
        assertTrue(erreur("[USB 1234:5678]").startsWith("Imprimante USB débranchée"));
    }

    private static String erreur(String imprimante) throws Exception {
        JSONObject r = Caisse.demander("POST", "/print-raw",
                new JSONObject().put("printer", imprimante).put("raw", "x"));
        assertEquals(500, r.getInt("statut"));
        return r.getJSONObject("corps").getString("error");
    }
}
