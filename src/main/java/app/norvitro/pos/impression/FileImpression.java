/*
 * The print queue behind /print, /print-raw and /open-drawer. Each job resolves its printer with
 * Imprimantes.trouver and sends its bytes, copies times, over USB, Bluetooth (RFCOMM, serial-port
 * profile) or TCP. One job reaches the printers at a time; each caller waits for its own job and
 * gets its own failure as an Exception whose message is meant for the cashier.
 */
package app.norvitro.pos.impression;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * La file d'impression : une tâche à la fois vers les imprimantes, chacun
 * attend la sienne et reçoit son propre échec, avec un message pour le caissier.
 */
public final class FileImpression {

    // le profil « port série » des imprimantes Bluetooth.
    private static final UUID SERIE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // délai de connexion (réseau) et de téléchargement d'une image.
    private static final int DELAI = 5000;
    // 48 colonnes de 12 points.
    private static final int LARGEUR = 576;

    private static final ExecutorService FILE = Executors.newSingleThreadExecutor();

    private FileImpression() {}

    /** Un ticket HTML, converti en ESC/POS, envoyé {@code copies} fois. */
    public static void ticket(Context ctx, String imprimante, String html, int copies, boolean tiroir,
                              String ip, int port, String baseUrl) throws Exception {
        attendre(() -> {
            Imprimantes.Cible cible = Imprimantes.trouver(ctx, imprimante, ip, port);
            envoyer(ctx, cible, TicketEscPos.toBytes(
                    TicketEscPos.build(html, baseUrl, tiroir, new Telechargement())), copies);
            return null;
        });
    }

    /** Des octets tels quels, envoyés {@code copies} fois. */
    public static void brut(Context ctx, String imprimante, byte[] octets, int copies) throws Exception {
        attendre(() -> {
            envoyer(ctx, Imprimantes.trouver(ctx, imprimante, null, 0), octets, copies);
            return null;
        });
    }

    private static void attendre(Callable<Void> tache) throws Exception {
        try {
            FILE.submit(tache).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw (cause instanceof Exception) ? (Exception) cause : new Exception(cause);
        }
    }

    private static void envoyer(Context ctx, Imprimantes.Cible cible, byte[] octets, int copies) throws Exception {
        ByteArrayOutputStream tout = new ByteArrayOutputStream();
        for (int i = 0; i < copies; i++) tout.write(octets);
        byte[] donnees = tout.toByteArray();
        if (cible.usb) Usb.envoyer(ctx, cible.fabricant, cible.produit, donnees);
        else if (cible.bluetooth) bluetooth(ctx, cible.mac, donnees);
        else reseau(cible.hote, cible.port, donnees);
    }

    @SuppressLint("MissingPermission")
    private static void bluetooth(Context ctx, String mac, byte[] donnees) throws Exception {
        if (!Imprimantes.bluetoothAutorise(ctx)) {
            throw new Exception(Imprimantes.BLUETOOTH_NON_AUTORISE);
        }
        BluetoothAdapter ba = Imprimantes.adaptateur(ctx);
        if (ba == null) throw new Exception("Cet appareil n'a pas de Bluetooth");
        BluetoothSocket prise = null;
        try {
            prise = ba.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIE);
            prise.connect();
            OutputStream sortie = prise.getOutputStream();
            sortie.write(donnees);
            sortie.flush();
        } catch (Exception e) {
            throw new Exception("Imprimante Bluetooth [" + mac + "] injoignable : vérifiez qu'elle est "
                    + "allumée et appairée, puis réessayez.");
        } finally {
            if (prise != null) try { prise.close(); } catch (Exception ignorée) {}
        }
    }

    private static void reseau(String hote, int port, byte[] donnees) throws Exception {
        try (Socket prise = new Socket()) {
            prise.connect(new InetSocketAddress(hote, port), DELAI);
            OutputStream sortie = prise.getOutputStream();
            sortie.write(donnees);
            sortie.flush();
        } catch (Exception e) {
            throw new Exception("Imprimante réseau [" + hote + ":" + port + "] injoignable : vérifiez "
                    + "qu'elle est allumée et sur le même Wi-Fi, puis réessayez.");
        }
    }

    /** Le port Images du ticket : l'image téléchargée, décodée, puis rasterisée. */
    private static final class Telechargement implements TicketEscPos.Images {
        @Override
        public String rasterFor(String src) throws Exception {
            HttpURLConnection lien = (HttpURLConnection) new URL(src).openConnection();
            lien.setConnectTimeout(DELAI);
            lien.setReadTimeout(DELAI);
            try (InputStream in = lien.getInputStream()) {
                Bitmap image = BitmapFactory.decodeStream(in);
                if (image == null) throw new Exception("image illisible : " + src);
                int l = image.getWidth(), h = image.getHeight();
                int[] pixels = new int[l * h];
                image.getPixels(pixels, 0, l, 0, 0, l, h);
                return TicketEscPos.rasterFromArgb(pixels, l, h, LARGEUR);
            } finally {
                lien.disconnect();
            }
        }
    }
}
