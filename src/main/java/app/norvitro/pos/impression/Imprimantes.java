/*
 * Gathers the printers this device can reach and turns them into the JSON list that pourLaCaisse
 * returns. The sources are USB printers from Usb.branchees, paired Bluetooth devices filtered by
 * major class, network printers saved as JSON in SharedPreferences, and discovered addresses that
 * are not already saved. Each entry's name carries its address in brackets, so the name the till
 * sends back at print time can be resolved by trouver into a Cible. Resolution tries, in order: an
 * explicit ip, the bt: or net: prefixes, a USB identifier, a bracketed MAC or ip:port, then
 * bare-name matches. The static vus map is shared state: trouver fills it when an ip arrives with
 * a name, and reads it when only that name comes back later.
 */
package app.norvitro.pos.impression;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Les imprimantes de cette tablette, dans la forme qu'attend la liste des
 * imprimantes de la caisse : USB branchées, Bluetooth appairées, réseau
 * enregistrées à la main et réseau trouvées par {@link Decouverte}.
 *
 * Le nom affiché porte l'adresse entre crochets ("[mac]" ou "[ip:port]") :
 * c'est ainsi que {@link #trouver} retrouve l'imprimante à l'impression.
 */
public final class Imprimantes {

    /**
     * Name of the private SharedPreferences file; its key "reseau" holds a JSON array of {nom, ip,
     * port} objects, written by enregistrer and read by reseau.
     */
    private static final String PREFS = "imprimantes";
    // le [mac] et le [ip:port] portés par un libellé.
    private static final Pattern MAC =
            Pattern.compile("\\[([0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){5})\\]");
    private static final Pattern IP =
            Pattern.compile("\\[((?:\\d{1,3}\\.){3}\\d{1,3})(?::(\\d{1,5}))?\\]");

    // imprimantes déjà adressées par ip, retrouvées ensuite par leur seul nom.
    private static final Map<String, Cible> vus = new ConcurrentHashMap<>();

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Imprimantes() {}

    // -------- autorisations --------

    // ce que le caissier lit quand le Bluetooth n'est pas autorisé.
    static final String BLUETOOTH_NON_AUTORISE = "Autorisation Bluetooth non accordée : Manager → Imprimantes → "
            + "« Imprimantes de cet appareil »";

    public static boolean bluetoothAutorise(Context ctx) {
        // Before Android 12 (API level S), BLUETOOTH_CONNECT is not a runtime permission, so the
        // check passes; from S on, it must have been granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    static BluetoothAdapter adaptateur(Context ctx) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the Bluetooth service or the adapter is absent; callers treat null as having
        // no Bluetooth.
        return (bm != null) ? bm.getAdapter() : null;
    }

    // -------- Bluetooth appairé --------

    @SuppressLint("MissingPermission")
    public static List<BluetoothDevice> bluetoothAppaires(Context ctx) {
        List<BluetoothDevice> out = new ArrayList<>();
        // An empty list, never null, is returned when permission or the adapter is missing, so
        // callers can loop without checks.
        if (!bluetoothAutorise(ctx)) return out;
        BluetoothAdapter ba = adaptateur(ctx);
        if (ba == null) return out;
        try {
            for (BluetoothDevice d : ba.getBondedDevices()) {
                BluetoothClass c = d.getBluetoothClass();
                // A device without a class counts as UNCATEGORIZED and is kept, since only the
                // listed major classes are skipped.
                int majeure = (c != null) ? c.getMajorDeviceClass()
                                          : BluetoothClass.Device.Major.UNCATEGORIZED;
                // téléphones, PC, audio, montres, jouets et santé ne sont pas des imprimantes.
                if (majeure == BluetoothClass.Device.Major.PHONE
                        || majeure == BluetoothClass.Device.Major.COMPUTER
                        || majeure == BluetoothClass.Device.Major.AUDIO_VIDEO
                        || majeure == BluetoothClass.Device.Major.WEARABLE
                        || majeure == BluetoothClass.Device.Major.TOY
                        || majeure == BluetoothClass.Device.Major.HEALTH) continue;
                out.add(d);
            }
        } catch (SecurityException ignore) {}
        // A SecurityException while listing bonded devices ends the loop but keeps the devices
        // already added.
        return out;
    }

    /**
     * Le libellé de la carte : le nom suivi du MAC entre crochets — comme
     * l'ip:port pour le réseau, c'est ce que {@link #trouver} sait relire.
     */
    @SuppressLint("MissingPermission")
    public static String libelleBluetooth(BluetoothDevice d) {
        String nom = null;
        try { nom = d.getName(); } catch (SecurityException ignore) {}
        // A null name, a blank name or a refused read all give the fallback, so the label is never
        // blank before the MAC, e.g. "Imprimante Bluetooth [AA:BB:CC:DD:EE:FF]".
        if (nom == null || nom.trim().isEmpty()) nom = "Imprimante Bluetooth";
        return nom.trim() + " [" + d.getAddress() + "]";
    }

    // -------- réseau : enregistrées à la main + vues par la recherche --------

    /** Une imprimante réseau : l'ip:port est dans le libellé renvoyé à la caisse. */
    public static final class Reseau {
        /**
         * The fields are final, so a saved entry is replaced rather than edited, which is what
         * ajouterReseau does.
         */
        public final String nom;
        public final String ip;
        public final int port;

        /**
         * No check is made here; ip and port are taken as given by callers and by the saved JSON.
         */
        Reseau(String nom, String ip, int port) {
            this.nom = nom; this.ip = ip; this.port = port;
        }

        /** "Nom [ip:port]" — la forme que la caisse reçoit, et qu'on relit ici. */
        public String libelle() { return nom + " [" + ip + ":" + port + "]"; }
    }

    /** Les imprimantes réseau enregistrées à la main. */
    public static List<Reseau> reseau(Context ctx) {
        List<Reseau> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array. Malformed JSON, or an entry lacking nom or
            // ip, ends parsing in the catch and returns the entries read before it.
            JSONArray a = new JSONArray(
                    prefs(ctx).getString("reseau", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // An entry saved without a port gets 9100.
                out.add(new Reseau(o.getString("nom"), o.getString("ip"),
                        o.optInt("port", 9100)));
            }
        } catch (Exception ignore) {}
        return out;
    }

    public static void ajouterReseau(Context ctx, String nom, String ip, int port) {
        List<Reseau> liste = reseau(ctx);
        // Names are compared ignoring case, so adding "Bar" after "bar" leaves one entry, moved to
        // the end of the list with the new ip and port.
        liste.removeIf(r -> r.nom.equalsIgnoreCase(nom));
        liste.add(new Reseau(nom, ip, port));
        enregistrer(ctx, liste);
    }

    public static void supprimerReseau(Context ctx, String nom) {
        List<Reseau> liste = reseau(ctx);
        // Names are compared ignoring case, as in ajouterReseau, so supprimerReseau(ctx, "bar")
        // removes a saved "Bar".
        liste.removeIf(r -> r.nom.equalsIgnoreCase(nom));
        enregistrer(ctx, liste);
    }

    private static void enregistrer(Context ctx, List<Reseau> liste) {
        JSONArray a = new JSONArray();
        try {
            for (Reseau r : liste) {
                a.put(new JSONObject().put("nom", r.nom).put("ip", r.ip).put("port", r.port));
            }
        } catch (Exception ignore) {}
        // apply updates the in-memory preferences at once, so a following reseau call already sees
        // the new list. If building the JSON fails partway, the entries put so far are still
        // saved.
        prefs(ctx).edit().putString("reseau", a.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Une adresse IPv4 saisie à la main. */
    public static boolean ipValide(String ip) {
        Matcher m = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matcher(ip);
        if (!m.matches()) return false;
        for (int i = 1; i <= 4; i++) if (Integer.parseInt(m.group(i)) > 255) return false;
        return true;
    }

    /** Les imprimantes vues par la recherche, qui ne sont pas enregistrées à la main. */
    public static List<Reseau> trouvees(Context ctx, Decouverte.Resultat recherche) {
        List<Reseau> out = new ArrayList<>();
        if (recherche == null) return out;
        List<Reseau> enregistrees = reseau(ctx);
        // Every discovered printer gets the same localized generic name, so found entries differ
        // only by the [ip:port] in their label.
        String nom = Langue.t("Imprimante réseau",
                "Network printer", "Impresora de red");
        for (String ip : recherche.imprimantes) {
            boolean deja = false;
            for (Reseau r : enregistrees) {
                if (r.ip.equals(ip) && r.port == 9100) { deja = true; break; }
            }
            if (!deja) out.add(new Reseau(nom, ip, 9100));
        }
        return out;
    }

    // -------- ce que la caisse affiche --------

    /**
     * La liste renvoyée à la caisse : USB, Bluetooth appairé, réseau
     * enregistré, puis réseau trouvé par la recherche. La première est
     * l'imprimante par défaut.
     */
    public static JSONArray pourLaCaisse(Context ctx, Decouverte.Resultat recherche) {
        JSONArray a = new JSONArray();
        try {
            // defaut stays true only until the first entry is added, so only the first printer in
            // the order USB, Bluetooth, saved, found is marked isDefault; with no printers the
            // array is empty.
            boolean defaut = true;
            for (Usb.Imprimante u : Usb.branchees(ctx)) {
                a.put(new JSONObject().put("name", u.libelle).put("driver", "USB")
                        .put("port", "USB").put("isDefault", defaut)
                        .put("status", "ready"));
                defaut = false;
            }
            // The "port" field is "USB" for USB, the MAC for Bluetooth and "ip:port" for network
            // entries.
            for (BluetoothDevice d : bluetoothAppaires(ctx)) {
                a.put(new JSONObject().put("name", libelleBluetooth(d))
                        .put("driver", "Bluetooth").put("port", d.getAddress())
                        .put("isDefault", defaut).put("status", "ready"));
                defaut = false;
            }
            for (Reseau r : reseau(ctx)) {
                a.put(new JSONObject().put("name", r.libelle())
                        .put("driver", "Reseau").put("port", r.ip + ":" + r.port)
                        .put("isDefault", defaut).put("status", "ready"));
                defaut = false;
            }
            for (Reseau r : trouvees(ctx, recherche)) {
                a.put(new JSONObject().put("name", r.libelle())
                        .put("driver", "Reseau").put("port", r.ip + ":" + r.port)
                        .put("isDefault", defaut).put("status", "ready"));
                defaut = false;
            }
        } catch (Exception ignore) {}
        // A JSON error stops filling the list but returns what was added so far.
        return a;
    }

    // -------- le nom → la cible --------

    private static Cible seuleConnue(Context ctx) throws Exception {
        // Builds the same candidates, in the same order, as pourLaCaisse, but uses the last
        // discovery result instead of starting a new one.
        List<Cible> connues = new ArrayList<>();
        for (Usb.Imprimante u : Usb.branchees(ctx)) {
            connues.add(Cible.usb(u.fabricant(), u.produit(), u.libelle));
        }
        for (BluetoothDevice d : bluetoothAppaires(ctx)) {
            connues.add(Cible.bt(d.getAddress(), libelleBluetooth(d)));
        }
        for (Reseau r : reseau(ctx)) {
            connues.add(Cible.net(r.ip, r.port, r.libelle()));
        }
        // When Decouverte.dernier gives null, trouvees adds nothing.
        for (Reseau r : trouvees(ctx, Decouverte.dernier())) {
            connues.add(Cible.net(r.ip, r.port, r.libelle()));
        }
        // Succeeds only with exactly one candidate; zero and several each raise their own message
        // for the user.
        if (connues.size() == 1) return connues.get(0);
        if (connues.isEmpty()) {
            throw new Exception("Aucune imprimante trouvée sur cet appareil. "
                    + "Vérifiez que le téléphone est sur le même Wi-Fi que l'imprimante, "
                    + "puis ouvrez « Imprimantes de cet appareil ».");
        }
        throw new Exception("Plusieurs imprimantes sur cet appareil : dans la caisse, choisissez "
                + "le type de connexion « Local » puis l'imprimante dans la liste.");
    }

    /**
     * Retrouve l'imprimante que la caisse a choisie. Une ip explicite l'emporte ;
     * sans nom, la seule imprimante connue est prise. Sinon le nom est relu :
     * préfixes "bt:" et "net:", identifiant USB, [mac] ou [ip:port] entre
     * crochets, puis nom nu cherché parmi l'USB, le Bluetooth appairé, le
     * réseau enregistré et les adresses déjà vues.
     */
    public static Cible trouver(Context ctx, String cible, String ip, int port) throws Exception {
        // A null target is handled like an empty one.
        String nom = (cible == null) ? "" : cible.trim();

        // adresse explicite : retenue sous ce nom pour les demandes suivantes.
        if (ip != null && !ip.trim().isEmpty()) {
            // An explicit ip wins over any name. The label is the name, or the ip when no name is
            // given, and a port at or below zero becomes 9100 in Cible.net.
            Cible saisie = Cible.net(ip.trim(), port, nom.isEmpty() ? ip.trim() : nom);
            // Only named requests are remembered, so a later call with just "Comptoir" and no ip
            // resolves through vus.
            if (!nom.isEmpty()) vus.put(nom, saisie);
            return saisie;
        }
        // pas de nom : il faut qu'une seule imprimante soit connue.
        if (nom.isEmpty()) return seuleConnue(ctx);

        String bas = nom.toLowerCase(Locale.ROOT);
        // The prefix is tested on the lowercase copy, so "BT:" and "Net:" also match, while the
        // rest is cut from the original; Cible.bt uppercases the MAC anyway.
        if (bas.startsWith("bt:")) return Cible.bt(nom.substring("bt:".length()).trim(), nom);
        if (bas.startsWith("net:")) {
            String reste = nom.substring("net:".length()).trim();
            int x = reste.lastIndexOf(':');
            return (x > 0) ? Cible.net(reste.substring(0, x), parsePort(reste.substring(x + 1)), nom)
                           : Cible.net(reste, 9100, nom);
        }

        // l'identifiant USB que la liste portait.
        int[] usb = Usb.lire(nom);
        // Usb.lire gives null when the name holds no USB identifier; otherwise its first two
        // values are used as fabricant and produit.
        if (usb != null) return Cible.usb(usb[0], usb[1], nom);

        // le MAC Bluetooth porté par le nom, puis l'ip:port.
        Matcher mac = MAC.matcher(nom);
        // The MAC is tried before the ip, so a name holding both resolves to Bluetooth; find
        // searches the whole name, so "Ticket [AA:BB:CC:DD:EE:FF]" resolves.
        if (mac.find()) return Cible.bt(mac.group(1), nom);
        Matcher adr = IP.matcher(nom);
        if (adr.find()) {
            // The port is 9100 when the brackets carry none or parsePort rejects it.
            return Cible.net(adr.group(1), (adr.group(2) != null) ? parsePort(adr.group(2)) : 9100, nom);
        }

        // un nom nu : cherché parmi ce qui est connu ici.
        for (Usb.Imprimante u : Usb.branchees(ctx)) {
            // le libellé USB finit par "[USB ...]", retiré avant de comparer.
            String nomLisible = u.libelle.replaceAll("\\s*\\[USB [0-9A-Fa-f:]+\\]$", "");
            // The regex strips a trailing " [USB …]" tag of hex digits and colons, so "Ticket [USB
            // 1a2b:3c4d]" compares as "Ticket", ignoring case.
            if (nomLisible.equalsIgnoreCase(nom)) return Cible.usb(u.fabricant(), u.produit(), nom);
        }
        for (BluetoothDevice d : bluetoothAppaires(ctx)) {
            String dn = null;
            try { dn = d.getName(); } catch (SecurityException ignore) {}
            // A paired device whose name can't be read is skipped; the others are trimmed and
            // compared ignoring case.
            if (dn != null && dn.trim().equalsIgnoreCase(nom)) return Cible.bt(d.getAddress(), nom);
        }
        for (Reseau r : reseau(ctx)) {
            // Saved printers are checked before vus, so a saved printer with this name wins over
            // an address remembered earlier; vus itself is looked up with exact case.
            if (r.nom.equalsIgnoreCase(nom)) return Cible.net(r.ip, r.port, nom);
        }
        Cible deja = vus.get(nom);
        if (deja != null) return deja;

        // sans autorisation Bluetooth, c'est la cause la plus probable.
        if (!bluetoothAutorise(ctx)) {
            // Reached only when nothing matched: a missing Bluetooth permission empties the paired
            // list, so it is reported before the generic not-found error.
            throw new Exception(BLUETOOTH_NON_AUTORISE);
        }
        throw new Exception("Imprimante « " + nom + " » introuvable sur cette tablette");
    }

    /** Le port d'une adresse ip:port portée par un nom — 9100 si l'entier est absent ou mauvais. */
    private static int parsePort(String s) {
        // A negative result is left to Cible.net, which maps any port at or below zero to 9100.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 9100; }
    }

    /** Où envoyer le ticket. */
    public static final class Cible {
        /**
         * The factories set at most one kind: bluetooth for bt, usb for usb, and both false for
         * net. Fields a kind doesn't use stay null or 0.
         */
        public final boolean bluetooth;
        public final boolean usb;
        public final String mac;
        public final String hote;
        public final int port;
        public final int fabricant;
        public final int produit;
        /**
         * The name the request came with, not necessarily the printer's own label.
         */
        public final String libelle;

        private Cible(boolean bluetooth, boolean usb, String mac, String hote, int port,
                      int fabricant, int produit, String libelle) {
            this.bluetooth = bluetooth; this.usb = usb; this.mac = mac; this.hote = hote;
            this.port = port; this.fabricant = fabricant; this.produit = produit; this.libelle = libelle;
        }
        /**
         * Uppercasing the MAC makes lower- and upper-case input give the same target.
         */
        static Cible bt(String mac, String libelle) { return new Cible(true, false, mac.toUpperCase(Locale.ROOT), null, 0, 0, 0, libelle); }
        static Cible net(String hote, int port, String libelle) { return new Cible(false, false, null, hote, (port > 0) ? port : 9100, 0, 0, libelle); }
        static Cible usb(int fabricant, int produit, String libelle) { return new Cible(false, true, null, null, 0, fabricant, produit, libelle); }
    }
}
