/*
 * Part of the VI218 reader stand-in: Robolectric's Bluetooth socket shadow, whose streams reach a
 * plugged-in Vi218StandIn when the socket's remote device is that reader. The phone's writes go to
 * the reader, its replies wait in the socket's input; connecting and closing broadcast the link's
 * state as the platform does. Registered in robolectric.properties.
 */
package irbis.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class Vi218BluetoothSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket m_socket;

    private final ByteArrayOutputStream m_pending = new ByteArrayOutputStream();

    private Vi218StandIn reader() {
        BluetoothDevice device = m_socket.getRemoteDevice();
        return Vi218StandIn.at(device == null ? null : device.getAddress());
    }

    /** The link to the reader comes up; the platform tells its receivers, as Android does. */
    @Override
    @Implementation
    protected void connect() throws IOException {
        if (reader() == null)
            throw new IOException("No reader in reach");
        super.connect();
        link(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        if (reader() != null)
            link(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void link(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, m_socket.getRemoteDevice()));
    }

    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        final Vi218StandIn reader = reader();
        if (reader == null)
            return super.getOutputStream();
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                byte[] answer = reader.receiveBluetooth(Arrays.copyOfRange(b, off, off + len));
                synchronized (m_pending) {
                    m_pending.write(answer, 0, answer.length);
                }
            }
        };
    }

    @Override
    @Implementation
    protected InputStream getInputStream() {
        if (reader() == null)
            return super.getInputStream();
        return new InputStream() {
            @Override
            public int available() {
                synchronized (m_pending) {
                    return m_pending.size();
                }
            }

            @Override
            public int read() {
                byte[] one = new byte[1];
                // -1 here means only that no byte waits, not end of stream as on Android.
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // This returns 0 at once when no reply waits, where the platform socket's read
                // blocks until data comes.
                return Vi218StandIn.take(m_pending, b, off, len);
            }
        };
    }
}
