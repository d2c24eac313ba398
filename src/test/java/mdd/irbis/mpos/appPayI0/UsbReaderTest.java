/*
 * Runs a payment through a Vi218StandIn attached by USB instead of Bluetooth, then checks what
 * happens once it is detached. The test turns on the USB host feature, activates the app against a
 * HostStandIn, and plugs the reader in. The attach and permission steps are simulated by updating
 * the shadow UsbManager and sending the matching broadcasts. broadcast is the helper that sends
 * each intent with the device and the granted flag. tearDown closes the host and unplugs the USB
 * reader.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import irbis.host.HostStandIn;
import irbis.reader.Vi218StandIn;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {

    private HostStandIn m_host;

    @After
    public void tearDown() throws Exception {
        m_host.close();
        Vi218StandIn.unplugUsb();
    }

    /**
     * Every broadcast carries the device and the permission flag, so the app's receivers can read
     * both from any of these intents.
     */
    private static void broadcast(String action, UsbDevice device, boolean granted) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void paymentThroughTheReaderOnUsb() throws Exception {
        // The USB host feature is switched on before the app starts, so the app can see USB
        // devices at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        m_host = new HostStandIn();
        AppDriver app = new AppDriver().activate(m_host);
        HostStandIn.Terminal terminal = m_host.getTerminal(app.main.m_config.getString(IrbisConfig.CFG_CLIENT_ID));

        // The reader is built for USB and gets a default stripe card.
        Vi218StandIn reader = new Vi218StandIn("usb");
        reader.card = new Vi218StandIn.TestCard();
        UsbDevice device = reader.plugInUsb();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Plugged in, asked for, and permitted by the user.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        broadcast("com.android.hardware.usb.action.USB_PERMISSION", device, true);

        app.tap(R.id.menu_pay).type(R.id.edit_pay_amount, "50").tap(R.id.next_btn);
        app.waitFor(() -> app.shows(R.id.lb_oper_rrn));
        assertEquals("Success", terminal.operations.get(0).state);
        // With the reader on USB, no Bluetooth address is saved, but the reader's serial still is.
        assertEquals("", app.main.m_config.getString(IrbisConfig.CFG_BT_ADDRESS));
        assertEquals("00000417", app.main.m_config.getString(IrbisConfig.CFG_DEVICE_SN));

        // Unplugged: the next payment looks for the reader over Bluetooth.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device, false);
        // The second payment starts after the detach broadcast, with no reader left on USB.
        app.tap(R.id.next_btn).tap(R.id.menu_pay).type(R.id.edit_pay_amount, "50").tap(R.id.next_btn);
        // Waits for either the Bluetooth reader picker or a message dialog, because either one
        // shows the app fell back from USB.
        app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || AppDriver.dialogText().length() > 0);
        // The host recorded no second operation, and the app stays on the amount entry or the main
        // menu.
        assertEquals(1, terminal.operations.size());
        assertTrue(app.shows(R.id.edit_pay_amount) || app.shows(R.id.menu_pay));
    }
}
