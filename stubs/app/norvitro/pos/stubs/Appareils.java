/*
 * Stand-ins for the printers and the device's radios (stubs/): a USB printer (class 7, one bulk OUT
 * endpoint) and paired Bluetooth printers, each saving the bytes it receives to a file; the
 * Bluetooth permission and the Wi-Fi IPv4 address. Two Robolectric shadows carry the bytes: the
 * USB one writes what a connection sends to a printer plugged in here to its file, and the Bluetooth
 * one gives each connection its own socket (Robolectric shares one), and none where no printer is
 * paired at that address. Network printers need no stand-in: any TCP listener on this machine.
 */
package app.norvitro.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** Les imprimantes branchées ou appairées, et ce que l'appareil autorise. */
public final class Appareils {

    // le fichier de chaque imprimante : par nom d'appareil USB, par MAC Bluetooth.
    private static final Map<String, File> USB = new ConcurrentHashMap<>();
    private static final Map<String, File> BLUETOOTH = new ConcurrentHashMap<>();

    private Appareils() {}

    /** Débranche et oublie tout : Robolectric ne remet pas à zéro l'état de ces ombres. */
    public static void oublier() {
        USB.clear();
        BLUETOOTH.clear();
    }

    /** Branche une imprimante USB (classe 7, une sortie en masse), autorisée ; ses octets vont dans {@code fichier}. */
    public static UsbDevice brancherUsb(Context ctx, int fabricant, int produit, String nom, File fichier) {
        UsbInterface liaison = new UsbInterface(0, 0, "imprimante", 7, 1, 2);
        liaison.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "imprimante", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{liaison});
        String chemin = "/dev/bus/usb/001/" + (USB.size() + 2);
        UsbDevice appareil = new UsbDevice.Builder(chemin, fabricant, produit, 0, 0, 0, "stand-in", nom,
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String paquet) { return "0001"; }
                });
        USB.put(chemin, fichier);
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(appareil, true);
        return appareil;
    }

    /** Appaire une imprimante Bluetooth ; ses octets vont dans {@code fichier}. */
    public static BluetoothDevice appairerBluetooth(Context ctx, String mac, String nom, File fichier) {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice appareil = bm.getAdapter().getRemoteDevice(mac);
        shadowOf(appareil).setName(nom);
        BLUETOOTH.put(appareil.getAddress(), fichier);
        Set<BluetoothDevice> appaires = new HashSet<>();
        for (String adresse : BLUETOOTH.keySet()) {
            appaires.add(adresse.equals(appareil.getAddress()) ? appareil : bm.getAdapter().getRemoteDevice(adresse));
        }
        shadowOf(bm.getAdapter()).setBondedDevices(appaires);
        return appareil;
    }

    /** Accorde BLUETOOTH_CONNECT, refusée par défaut. */
    public static void autoriserBluetooth(Context ctx) {
        shadowOf((Application) ctx.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** L'adresse IPv4 du Wi-Fi de l'appareil (une adresse 127.x garde les sondes sur cette machine). */
    public static void wifi(Context ctx, String ip) throws IOException {
        WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Ce qui est écrit à une imprimante finit au bout de son fichier. */
    private static final class Sortie extends PipedOutputStream {
        private final File fichier;

        Sortie(File fichier) { this.fichier = fichier; }

        @Override public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }

        @Override
        public synchronized void write(byte[] b, int debut, int longueur) throws IOException {
            try (FileOutputStream out = new FileOutputStream(fichier, true)) {
                out.write(b, debut, longueur);
            }
        }

        @Override public void flush() {}

        @Override public void close() {}
    }

    /** L'USB : ce qu'une connexion envoie à une imprimante branchée ici finit dans son fichier. */
    @Implements(UsbDeviceConnection.class)
    public static class ConnexionUsb extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection reel;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint sortie, byte[] donnees, int debut, int longueur, int delai) {
            UsbDevice appareil = ReflectionHelpers.getField(reel, "mDevice");
            File fichier = USB.get(appareil.getDeviceName());
            if (fichier == null) return super.bulkTransfer(sortie, donnees, debut, longueur, delai);
            try {
                new Sortie(fichier).write(donnees, debut, longueur);
                return longueur;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /** Le Bluetooth : une prise par connexion, qui n'aboutit que vers une imprimante appairée ici. */
    @Implements(BluetoothDevice.class)
    public static class AppareilBluetooth extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice reel;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID service) throws IOException {
            File fichier = BLUETOOTH.get(reel.getAddress());
            if (fichier == null) throw new IOException("aucune imprimante à " + reel.getAddress());
            BluetoothSocket prise = Shadow.newInstanceOf(BluetoothSocket.class);
            shadowOf(prise).setOutputStream(new Sortie(fichier));
            return prise;
        }
    }
}
