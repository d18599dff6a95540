/*
 * Finds USB printers attached to the device, labels each with a vendor:product tag, and sends raw
 * bytes to one on demand. A saved label is turned back into IDs by lire, and trouver rescans the
 * attached devices for a match. envoyer then gets permission through demanderAccord, opens and
 * claims the interface, and pushes the data in bulk chunks. No connection outlives one envoyer
 * call, so every print starts from a fresh scan. Lookups swallow errors and return false, empty or
 * null, while envoyer throws an Exception carrying a cashier-facing message for each failing
 * stage.
 */
package app.norvitro.pos.impression;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imprimantes USB branchées via le câble OTG : appareils de classe 7
 * « printer » disposant d'une sortie en masse.
 *
 * Le lien du câble n'est jamais ouvert en permanence : on mémorise l'appareil
 * (identifiant fabricant:produit porté par le nom d'imprimante) et on le
 * recherche à chaque impression.
 */
public final class Usb {

    // Classe USB « printer » : les imprimantes de reçus s'y déclarent d'elles-mêmes.
    private static final int CLASSE_IMPRIMANTE = 7;

    // Marque fabricant:produit portée par le libellé ("[USB 04b8:010e]") :
    // seul lien durable entre une imprimante enregistrée et le câble branché.
    static final Pattern MOTIF = Pattern.compile("\\[USB ([0-9A-Fa-f]{4}):([0-9A-Fa-f]{4})\\]");

    private Usb() {}

    /**
     * May return null on devices without USB support; every caller checks for that.
     */
    private static UsbManager gestionnaire(Context ctx) {
        return (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    /** L'appareil sait-il héberger des imprimantes USB (câble OTG) ? */
    public static boolean possible(Context ctx) {
        // Any exception from the feature check or the service lookup counts as "not supported"
        // instead of propagating.
        try {
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                    && gestionnaire(ctx) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Imprimantes actuellement branchées. Jamais d'exception. */
    public static List<Imprimante> branchees(Context ctx) {
        // The list is created before the try, so a scan that fails partway still returns the
        // printers found so far, and the result is never null.
        List<Imprimante> liste = new ArrayList<>();
        try {
            UsbManager usb = gestionnaire(ctx);
            if (usb == null) return liste;
            HashMap<String, UsbDevice> appareils = usb.getDeviceList();
            if (appareils == null) return liste;
            for (UsbDevice d : appareils.values()) {
                Imprimante i = imprimante(d);
                if (i != null) liste.add(i);
            }
        } catch (Exception ignorée) {
        }
        return liste;
    }

    /** L'appareil est-il une imprimante exploitable (classe 7 et a une sortie) ? */
    static Imprimante imprimante(UsbDevice d) {
        if (d == null) return null;
        // Interfaces are tried in order and the first that qualifies wins, so a device with
        // several printer interfaces is represented by its first one only.
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface liaison = d.getInterface(i);
            UsbEndpoint sortie = null;
            // Only the first bulk OUT endpoint is kept; IN and non-bulk endpoints are ignored.
            for (int j = 0; j < liaison.getEndpointCount(); j++) {
                UsbEndpoint e = liaison.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    sortie = e;
                    break;
                }
            }
            if (estImprimante(liaison.getInterfaceClass(), sortie != null)) {
                String produit = null;
                // A failure reading the product name leaves it null, so libelle falls back to the
                // generic label.
                try { produit = d.getProductName(); } catch (Exception ignorée) { }
                return new Imprimante(d, liaison, sortie,
                        libelle(produit, d.getVendorId(), d.getProductId()));
            }
        }
        return null;
    }

    /** Règle de reconnaissance : classe 7 avec une sortie. */
    static boolean estImprimante(int classe, boolean aUneSortie) {
        return classe == CLASSE_IMPRIMANTE && aUneSortie;
    }

    /** Libellé lisible + marque fabricant:produit. */
    static String libelle(String produit, int fabricant, int produitId) {
        // Brackets are blanked so the readable part can never hold text that MOTIF would match
        // before the real tag, and control characters are dropped; whitespace runs then collapse
        // to one space.
        String nom = produit == null ? "" : produit.replaceAll("[\\[\\]\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ").trim();
        // Names are capped at 40 characters: a 55-character product name keeps its first 40, which
        // are trimmed again in case the cut falls just after a space.
        if (nom.length() > 40) nom = nom.substring(0, 40).trim();
        // An empty result, from a null product or one made only of brackets and spaces, gets the
        // translated default.
        if (nom.isEmpty()) nom = Langue.t("Imprimante USB", "USB printer", "Impresora USB");
        // Masking with 0xffff and %04x gives exactly four lowercase hex digits each: vendor 4660
        // and product 43981 become "[USB 1234:abcd]", the form lire reads back.
        return nom + " " + String.format(Locale.ROOT, "[USB %04x:%04x]",
                fabricant & 0xffff, produitId & 0xffff);
    }

    /** Extrait {fabricant, produit} d'un libellé enregistré ("[USB 04b8:010e]"). */
    static int[] lire(String nom) {
        // Returns null for a null name or one without the tag, so callers must check before using
        // the result.
        if (nom == null) return null;
        Matcher m = MOTIF.matcher(nom);
        if (!m.find()) return null;
        // find() takes the first tag in the string, and both groups are parsed in base 16: "[USB
        // 1234:abcd]" gives {4660, 43981}. The pattern guarantees four hex digits, so parseInt
        // cannot fail here.
        return new int[]{Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2), 16)};
    }

    /** L'appareil enregistré est-il branché en ce moment ? Renvoie le branché. */
    static Imprimante trouver(Context ctx, int fabricant, int produit) {
        // Each call rescans the bus, so a printer unplugged since the last scan is not returned;
        // with two identical printers attached, the first one in the device map is used.
        for (Imprimante i : branchees(ctx)) {
            if (i.fabricant() == fabricant && i.produit() == produit) return i;
        }
        return null;
    }

    /** Autorisation USB déjà accordée pour cet appareil (sans question à l'écran) ? */
    public static boolean autorisee(Context ctx, Imprimante i) {
        try {
            UsbManager usb = gestionnaire(ctx);
            // Only checks the current state and never shows the system dialog, unlike
            // demanderAccord.
            return usb != null && usb.hasPermission(i.appareil);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Action shared by the PendingIntent and the receiver filter; the explicit package and the
     * non-exported registration confine the broadcast to this app.
     */
    private static final String AUTORISATION = "app.norvitro.pos.AUTORISATION_USB";

    /**
     * Autorisation USB de l'appareil.
     * Déjà accordée : immédiat. Sinon : la question d'Android apparaît
     * et l'on attend la réponse (ou l'accord constaté) un temps limité.
     */
    private static boolean demanderAccord(Context contexte, UsbManager usb, UsbDevice appareil) {
        // Returning early skips registering a receiver and showing the dialog when access is
        // already granted.
        if (usb.hasPermission(appareil)) return true;
        Context ctx = contexte.getApplicationContext();
        CountDownLatch reponse = new CountDownLatch(1);
        // Any broadcast on this action, whether granted or denied, just releases the wait; the
        // answer itself is read afterwards from hasPermission.
        BroadcastReceiver ecoute = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                reponse.countDown();
            }
        };
        // Registered before the request so that a very quick answer cannot be missed.
        ContextCompat.registerReceiver(ctx, ecoute,
                new IntentFilter(AUTORISATION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 a PendingIntent must declare its mutability; it is mutable so the USB
            // service can add its extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) drapeaux |= PendingIntent.FLAG_MUTABLE;
            Intent message = new Intent(AUTORISATION).setPackage(ctx.getPackageName());
            usb.requestPermission(appareil, PendingIntent.getBroadcast(ctx, 0, message, drapeaux));
            // On attend la réponse (au plus 20 s) : le caissier peut mettre
            // le temps de cliquer.
            for (int i = 0; i < 80 && !reponse.await(250, TimeUnit.MILLISECONDS); i++) {
                if (usb.hasPermission(appareil)) break;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then falls through to the final
            // permission check.
            Thread.currentThread().interrupt();
        } catch (Exception ignorée) {
        } finally {
            // Always unregistered, whether the request succeeds, times out or fails, so repeated
            // prints do not pile up receivers.
            try { ctx.unregisterReceiver(ecoute); } catch (Exception ignorée) {}
        }
        // Timeout, denial and interruption all give false here unless access was really granted.
        return usb.hasPermission(appareil);
    }

    /** Envoie des octets à l'imprimante identifiée par fabricant:produit. */
    static void envoyer(Context ctx, int fabricant, int produit, byte[] donnees) throws Exception {
        // The steps must run in this order: locate, get permission, open, claim, transfer.
        UsbManager usb = gestionnaire(ctx);
        if (usb == null) {
            throw new Exception("Cet appareil ne permet pas de brancher une imprimante USB");
        }
        Imprimante cible = trouver(ctx, fabricant, produit);
        if (cible == null) {
            throw new Exception(
                    "Imprimante USB débranchée : rebranchez son câble sur cet appareil, puis réessayez.");
        }
        if (!demanderAccord(ctx, usb, cible.appareil)) {
            throw new Exception(
                    "Autorisation USB non accordée : acceptez la question d'Android « Autoriser NorviTro à accéder à l'imprimante », puis réessayez.");
        }
        // openDevice gives null when the device cannot be opened, for instance if it was unplugged
        // after the scan.
        UsbDeviceConnection liaison = usb.openDevice(cible.appareil);
        if (liaison == null) {
            throw new Exception(
                    "Imprimante USB inaccessible : débranchez et rebranchez son câble.");
        }
        boolean prise = false;
        try {
            // Claiming with force set takes the interface from any kernel driver; prise records
            // success so finally releases only what was claimed.
            if (!(prise = liaison.claimInterface(cible.liaison, true))) {
                throw new Exception(
                        "Imprimante USB occupée par une autre appli : fermez-la, puis réessayez.");
            }
            int envoyés = 0;
            int échecsConsécutifs = 0;
            while (envoyés < donnees.length) {
                // Chunks are at most MORCEAU bytes: 10000 bytes go out as 4096, 4096, then 1808
                // when each write is complete. envoyés advances by the count actually written, so
                // a short write resends the rest.
                int taille = Math.min(MORCEAU, donnees.length - envoyés);
                int reçu = liaison.bulkTransfer(cible.sortie, donnees, envoyés, taille, 5000);
                // A result of zero or less means nothing was written; three in a row abort, with
                // 300 ms between tries, and any success resets the count. Empty data skips the
                // loop but still opens and claims the device.
                if (reçu <= 0) {
                    if (++échecsConsécutifs >= 3) {
                        throw new Exception(
                                "L'imprimante USB ne répond pas : vérifiez le papier, le capot et qu'elle est allumée.");
                    }
                    Thread.sleep(300); // bourrage, capot ouvert : on laisse l'imprimante souffler
                } else {
                    échecsConsécutifs = 0;
                    envoyés += reçu;
                }
            }
        } finally {
            if (prise) {
                try { liaison.releaseInterface(cible.liaison); } catch (Exception ignorée) {}
            }
            // Closed on every path, so no connection stays open between prints.
            liaison.close();
        }
    }

    /**
     * Maximum bytes handed to one bulkTransfer call, each with a 5000 ms timeout.
     */
    private static final int MORCEAU = 4096;

    /** Une imprimante USB prête à servir. */
    public static final class Imprimante {
        final UsbDevice appareil;
        final UsbInterface liaison;
        final UsbEndpoint sortie;
        /** Libellé lisible portant la marque fabricant:produit (« … [USB 04b8:010e] »). */
        public final String libelle;

        Imprimante(UsbDevice appareil, UsbInterface liaison, UsbEndpoint sortie, String libelle) {
            this.appareil = appareil;
            this.liaison = liaison;
            this.sortie = sortie;
            this.libelle = libelle;
        }

        /**
         * Read live from the device; trouver compares them to the IDs parsed from the saved label.
         */
        public int fabricant() { return appareil.getVendorId(); }
        public int produit() { return appareil.getProductId(); }
    }
}
