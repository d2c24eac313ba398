/*
 * Part of the VI218 reader stand-in: Robolectric's USB connection shadow, whose bulk transfers reach
 * the reader plugged into the USB port: OUT transfers go to the reader, IN transfers take its
 * answers. Registered in robolectric.properties.
 */
package irbis.reader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class Vi218UsbDeviceConnection extends ShadowUsbDeviceConnection {

    private final ByteArrayOutputStream m_pending = new ByteArrayOutputStream();

    /**
     * The timeout is ignored in this stub, unlike Android, where a bulk transfer may wait that
     * many milliseconds.
     */
    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Vi218StandIn reader = Vi218StandIn.onUsb();
        if (reader == null)
            return -1;
        synchronized (m_pending) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] answer = reader.receiveUsb(Arrays.copyOfRange(buffer, offset, offset + length));
                m_pending.write(answer, 0, answer.length);
                return length;
            }
            return Vi218StandIn.take(m_pending, buffer, offset, length);
        }
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
