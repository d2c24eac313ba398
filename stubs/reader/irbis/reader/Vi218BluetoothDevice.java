/*
 * Part of the VI218 reader stand-in: Robolectric's Bluetooth device shadow, whose RFCOMM sockets
 * know their remote device as the platform's do, so that the socket shadow finds the reader.
 * Registered in robolectric.properties.
 */
package irbis.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class Vi218BluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice m_device;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ReflectionHelpers.setField(socket, "mDevice", m_device);
        return socket;
    }
}
