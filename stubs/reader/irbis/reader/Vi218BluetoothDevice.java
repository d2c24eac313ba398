/*
 * Part of the VI218 reader stand-in: Robolectric's Bluetooth device shadow, whose RFCOMM sockets
 * know their remote device as the platform's do, so that the socket shadow finds the reader, and
 * which bonds and unbonds with a reader in reach as the platform reports it. Registered in
 * robolectric.properties.
 */
package irbis.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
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

    @Override
    @Implementation
    protected boolean createBond() {
        return bond(BluetoothDevice.BOND_BONDED);
    }

    @Override
    @Implementation
    protected boolean removeBond() {
        return bond(BluetoothDevice.BOND_NONE);
    }

    private boolean bond(int state) {
        if (Vi218StandIn.at(m_device.getAddress()) == null)
            return false;
        // Bonding happens at once, with no BOND_BONDING step and no EXTRA_PREVIOUS_BOND_STATE
        // extra. Android bonds asynchronously and reports both.
        setBondState(state);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED)
            bonded.add(m_device);
        else
            bonded.remove(m_device);
        adapter.setBondedDevices(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, m_device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        return true;
    }
}
