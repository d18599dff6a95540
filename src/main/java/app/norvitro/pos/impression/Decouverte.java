/*
 * Looks for raw-print printers (TCP port 9100) on the device's own Wi-Fi network. The device's
 * IPv4 address is taken as Android reports it (WifiManager), never from java.net.NetworkInterface;
 * the other hosts of that /24 are probed in parallel with short connect timeouts, so a whole
 * search ends well inside the 13.5 s that /printers waits. Each result is kept for dernier.
 */
package app.norvitro.pos.impression;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * La recherche des imprimantes réseau (port 9100) sur le Wi-Fi de l'appareil :
 * les autres adresses de son /24, sondées en parallèle.
 */
public final class Decouverte {

    // le port de l'impression brute.
    private static final int PORT = 9100;
    // une sonde : au plus ce délai de connexion, et tant de sondes à la fois.
    private static final int DELAI = 400;
    private static final int EN_PARALLELE = 64;
    // une recherche entière s'arrête là, bien avant les 13,5 s de /printers.
    private static final long LIMITE = 5_000L;
    // un résultat plus jeune que ceci peut resservir, si l'appelant l'accepte.
    private static final long RECENT = 10_000L;

    /** Ce qu'une recherche a trouvé : les adresses ip qui ont répondu, dans l'ordre. */
    public static final class Resultat {
        public final List<String> imprimantes;
        final long quand;

        Resultat(List<String> imprimantes, long quand) {
            this.imprimantes = Collections.unmodifiableList(imprimantes);
            this.quand = quand;
        }
    }

    private static volatile Resultat dernier = null;

    private Decouverte() {}

    /** Le résultat de la dernière recherche, ou null s'il n'y en a pas eu. */
    public static Resultat dernier() { return dernier; }

    /**
     * Cherche les imprimantes du réseau Wi-Fi. Avec {@code recentAccepte}, un
     * résultat de moins de quelques secondes resert sans nouvelle recherche.
     * Sans adresse Wi-Fi, le résultat est vide, tout de suite.
     */
    public static Resultat chercher(Context ctx, boolean recentAccepte) {
        Resultat avant = dernier;
        if (recentAccepte && avant != null && System.currentTimeMillis() - avant.quand < RECENT) return avant;

        List<String> trouvees = new ArrayList<>();
        int ip = adresse(ctx);
        if (ip != 0) {
            // WifiManager gives the address with its first byte lowest.
            String reseau = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
            int moi = (ip >>> 24) & 0xff;
            List<Callable<String>> sondes = new ArrayList<>();
            for (int hote = 1; hote <= 254; hote++) {
                if (hote == moi) continue;
                final String cible = reseau + hote;
                sondes.add(() -> repond(cible) ? cible : null);
            }
            ExecutorService pool = Executors.newFixedThreadPool(EN_PARALLELE);
            try {
                for (Future<String> f : pool.invokeAll(sondes, LIMITE, TimeUnit.MILLISECONDS)) {
                    try {
                        String r = f.get();
                        if (r != null) trouvees.add(r);
                    } catch (Exception pasRepondu) {}
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pool.shutdownNow();
            }
        }
        Resultat r = new Resultat(trouvees, System.currentTimeMillis());
        dernier = r;
        return r;
    }

    // l'adresse IPv4 du Wi-Fi, 0 sans Wi-Fi.
    @SuppressWarnings("deprecation")
    private static int adresse(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return (wifi != null && wifi.getConnectionInfo() != null) ? wifi.getConnectionInfo().getIpAddress() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean repond(String ip) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, PORT), DELAI);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
