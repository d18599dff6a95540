package app.norvitro.pos.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.norvitro.pos.stubs.Appareils;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {

    @Test
    public void possibleSuitLaFonctionHoteUsb() {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertTrue(Usb.possible(ctx));
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertFalse(Usb.possible(ctx));
    }

    @Test
    public void autoriseeSuitLAccordDAndroid() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clears the stub printers left by earlier tests, so index 0 below is this printer.
        Appareils.oublier();
        // The stub plugs it in already granted, and with a null name the label falls back to "USB
        // printer".
        UsbDevice appareil = Appareils.brancherUsb(ctx, 0x1234, 0xabcd, null, File.createTempFile("usb", ".bin"));
        Usb.Imprimante imprimante = Usb.branchees(ctx).get(0);
        assertEquals("USB printer [USB 1234:abcd]", imprimante.libelle);
        assertTrue(Usb.autorisee(ctx, imprimante));
        UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).revokePermission(appareil, ctx.getPackageName());
        assertFalse(Usb.autorisee(ctx, imprimante));
    }

    @Test
    public void lesLibellesSeRelisentEtSeBornent() {
        // Tabs and brackets in the name give single spaces, and ids print as four hex digits.
        assertEquals("Ticket 80 mm [USB 04b8:0e15]", Usb.libelle(" Ticket\t[80 mm] ", 0x04b8, 0x0e15));
        // A 55-character name is cut to 40 before the suffix.
        assertEquals(40 + " [USB 0001:0002]".length(), Usb.libelle("x".repeat(55), 1, 2).length());
        assertEquals(0x04b8, Usb.lire("A [USB 04b8:0e15] [USB 1111:2222]")[0]);
        // Ids with fewer than four hex digits are not read.
        assertNull(Usb.lire("A [USB 4b8:e15]"));
        // Neither class 7 without the flag nor the flag with class 3 counts as a printer.
        assertFalse(Usb.estImprimante(7, false));
        assertFalse(Usb.estImprimante(3, true));
    }
}
