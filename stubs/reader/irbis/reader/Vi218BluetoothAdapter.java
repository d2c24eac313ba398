/*
 * Part of the VI218 reader stand-in: Robolectric's Bluetooth adapter shadow, whose discovery finds
 * the readers in reach as the platform reports found devices. Registered in robolectric.properties.
 */
package irbis.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class Vi218BluetoothAdapter extends ShadowBluetoothAdapter {

    @RealObject
    private BluetoothAdapter m_adapter;

    @Override
    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        // Every reader in reach is reported found and discovery finished within this one call,
        // where Android reports devices over the scan that follows.
        for (Vi218StandIn reader : Vi218StandIn.inReach()) {
            BluetoothDevice device = m_adapter.getRemoteDevice(reader.address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(reader.btName);
            shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return started;
    }
}
