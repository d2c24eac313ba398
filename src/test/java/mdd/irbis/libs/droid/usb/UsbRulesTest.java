/*
 * Tests the USB layer under Robolectric against a reader built by Vi218StandIn. UsbSerialDriver is
 * refused when it has no ids, when nothing is plugged in and when the interface has no bulk
 * endpoints. Once open, it carries one framed request and answer, and after a detach it throws
 * UsbDetachedException. UsbBroadcastReceiver passes attach, permission and detach broadcasts to
 * its callback in the order they were sent, and FactoryMPos registers a receiver again after being
 * freed and restarted. tearDown unplugs the USB reader so the next test starts with nothing
 * attached.
 */
package mdd.irbis.libs.droid.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import irbis.reader.Vi218StandIn;
import mdd.irbis.libs.droid.usb.exception.UsbDetachedException;
import mdd.irbis.libs.droid.usb.exception.UsbDeviceNotFoundException;
import mdd.irbis.libs.droid.usb.exception.UsbInvalidArgumentsException;
import mdd.irbis.libs.droid.usb.exception.UsbOperationFailedException;
import mdd.irbis.libs.mpos.controllers.FactoryMPos;

@RunWith(RobolectricTestRunner.class)
public class UsbRulesTest {

    /**
     * Taken from the Robolectric application, so shadowOf(m_manager) decides which devices and
     * permissions both the driver and UsbUtils see.
     */
    private final UsbManager m_manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    @After
    public void tearDown() {
        Vi218StandIn.unplugUsb();
    }

    @Test
    public void driverOpensOnlyAPermittedDeviceAndStopsWhenDetached() throws Exception {
        UsbSerialDriver driver = new UsbSerialDriver();
        try {
            // With no vendor or product id set, the failure is UsbInvalidArgumentsException, not a
            // not-found error, even though nothing is plugged in either.
            driver.open(m_manager, -1, null);
            fail("no ids");
        } catch (UsbInvalidArgumentsException expected) {
        }
        // With the ids set, the same call now fails with UsbDeviceNotFoundException because no
        // device is attached yet.
        driver.setDeviceVPid(Vi218StandIn.USB_VID, Vi218StandIn.USB_PID, false);
        try {
            driver.open(m_manager, -1, null);
            fail("nothing plugged in");
        } catch (UsbDeviceNotFoundException expected) {
        }
        try {
            // A driver that never opened reports not-found on read, unlike the detached case at
            // the end of the test.
            driver.read(new byte[4]);
            fail("not open");
        } catch (UsbDeviceNotFoundException expected) {
        }

        Vi218StandIn reader = new Vi218StandIn("usb");
        UsbDevice device = reader.plugInUsb();
        // The second argument grants permission for the device in the shadow manager.
        shadowOf(m_manager).addOrUpdateUsbDevice(device, true);
        // Discovery needs both ids to match: the same vendor with product id 1 gives null, and a
        // null device is never the required one.
        assertSame(device, UsbUtils.discoverDevice(m_manager, Vi218StandIn.USB_VID, Vi218StandIn.USB_PID));
        assertNull(UsbUtils.discoverDevice(m_manager, Vi218StandIn.USB_VID, 1));
        assertFalse(UsbUtils.isRequiredDevice(null, Vi218StandIn.USB_VID, Vi218StandIn.USB_PID));

        shadowOf(m_manager).addOrUpdateUsbDevice(device, true);
        // Interface 0 has no bulk endpoints: the open fails and says so.
        try {
            // This overload takes the device and interface index explicitly; a failed open must
            // leave isConnected false.
            driver.open(m_manager, device, 0, null);
            fail("no bulk endpoints");
        } catch (UsbOperationFailedException expected) {
        }
        assertFalse(driver.isConnected());
        // After the failed attempt the same driver instance can still open by discovery.
        driver.open(m_manager, -1, null);
        assertTrue(driver.isConnected());
        // The reader's firmware version asked over the line: [length][7E 44 05 00 00 00].
        driver.write(new byte[]{0, 6, 0x7E, 0x44, 0x05, 0x00, 0x00, 0x00}, 0, 8, 1000);
        // The expected answer is two length bytes, the firmware text and two more bytes; an
        // 11-character version gives a 15-byte buffer, and read must fill all of it.
        byte[] answer = new byte[2 + reader.firmware.length() + 2];
        assertEquals(answer.length, driver.read(answer, 0, answer.length, 1000));
        assertEquals(reader.firmware, new String(answer, 2, reader.firmware.length(), "US-ASCII"));

        // Called directly, as a detach would call it; afterwards reads throw UsbDetachedException
        // rather than a not-found error.
        driver.onDeviceDisconnected();
        try {
            driver.read(new byte[4], 0, 4, 100);
            fail("detached");
        } catch (UsbDetachedException expected) {
        }
        assertFalse(driver.isConnected());
    }

    @Test
    public void receiverHandsEventsToItsCallbacks() {
        UsbBroadcastReceiver receiver = UsbBroadcastReceiver.createReceiver(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        receiver.addCallback(new UsbBroadcastReceiver.UsbCallbackInterface() {
            public void onDeviceAttached(UsbDevice usbDev) { events.add("attached " + usbDev.getProductId()); }
            public void onDeviceDetached(UsbDevice usbDev) { events.add("detached"); }
            public void onDevicePermission(UsbDevice usbDev, boolean result) { events.add("permission " + result); }
        });
        // Registration also creates the pending intent checked next; unregister later drops it
        // back to null.
        receiver.register(true);
        assertTrue(receiver.isRegistered());
        // Mutable, so the system can add the device and the grant to it.
        assertFalse(shadowOf(receiver.getPendingIntent()).isImmutable());
        UsbDevice device = new Vi218StandIn("usb").plugInUsb();
        // Each intent carries the device as EXTRA_DEVICE. Delivery waits for the main looper, so
        // nothing reaches the callback until it is idled below.
        for (Intent intent : new Intent[]{new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED),
                new Intent("com.android.hardware.usb.action.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true),
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)})
            RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // The attach entry carries the product id read from the delivered device, and the order
        // matches the order the broadcasts were sent.
        assertEquals(List.of("attached " + Vi218StandIn.USB_PID, "permission true", "detached"), events);

        receiver.unregister();
        assertFalse(receiver.isRegistered());
        assertNull(receiver.getPendingIntent());

        // The reader library's receiver, once freed, is made anew by the next start of the library.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // The static receiver is cleared so that initResources builds its own receiver instead of
        // reusing one left over from another test.
        ReflectionHelpers.setStaticField(FactoryMPos.class, "m_ubr", null);
        FactoryMPos.initResources(RuntimeEnvironment.getApplication());
        FactoryMPos.freeResources();
        // Freeing and starting again must leave a registered receiver, not the unregistered one
        // from the first run.
        FactoryMPos.initResources(RuntimeEnvironment.getApplication());
        assertTrue(FactoryMPos.getUsbBroadcastReceiver().isRegistered());
        // Freed again so later tests do not inherit a registered receiver.
        FactoryMPos.freeResources();
    }
}
