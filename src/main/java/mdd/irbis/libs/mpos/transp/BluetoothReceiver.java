/*
 * Tracks whether one configured Bluetooth device is linked by listening for adapter state changes
 * and for ACL connect and disconnect broadcasts. The owner calls register with a context and then
 * polls getState. It may call resetState to clear an old result before waiting again, and
 * unregister drops every filter at once. onReceive writes the shared state field, and getState and
 * resetState read or reset it from the owner's side.
 */
package mdd.irbis.libs.mpos.transp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mdd.irbis.libs.mpos.utils.LogWriter;

public class BluetoothReceiver extends BroadcastReceiver {
  public static final int STATE_UNKNOWN = 0;
  public static final int STATE_CONNECTED = 1;
  public static final int STATE_DISCONNECTED = 2;
  
  /**
   * Holds one of the STATE_ constants. It stays STATE_UNKNOWN until a matching event arrives, and
   * resetState puts it back there.
   */
  private Integer m_state = STATE_UNKNOWN;
  private String m_deviceName = "";
  private String m_deviceAddress = "";
  
  /**
   * A device matches by address only when the configured address is non-empty; the name is
   * compared in every case, ignoring case.
   */
  public BluetoothReceiver(String deviceName, String deviceAddress) {
    super();
    m_deviceName = deviceName;
    m_deviceAddress = deviceAddress;
  }
  
  /**
   * Registers the same receiver once per action, so all four broadcasts reach onReceive.
   */
  public void register(final Context ownerContext) {
    ownerContext.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    ownerContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    ownerContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    ownerContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
  }

  /**
   * One unregisterReceiver call removes all four registrations. The exception Android raises when
   * the receiver is not registered, such as on a second call, is only logged.
   */
  public void unregister(final Context ownerContext) {
    try {
      ownerContext.unregisterReceiver(this);
    } catch (Exception e) {
      LogWriter.writeException(e);
    }
  }
  
  public int getState() {
    synchronized (m_state) { return m_state; }
  }
  
  public void resetState() {
    synchronized (m_state) { m_state = STATE_UNKNOWN; }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      final String action = intent.getAction(); 
      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        LogWriter.writeD("BluetoothReceiver.onReceive. ACTION_STATE_CHANGED. State: %d", state);
        // Any adapter state other than on marks the device disconnected, including turning off and
        // the ERROR default used when the extra is missing; turning on leaves the state as it is.
        if (state != BluetoothAdapter.STATE_ON) {
          synchronized (m_state) { m_state = STATE_DISCONNECTED; }
        }
        LogWriter.writeD("BluetoothReceiver.onReceive. State changed to: %d", state);
      } 

      else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)
          || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
          || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String deviceName = (btDevice.getName() != null) ? btDevice.getName() : "";
        final String deviceAddress = (btDevice.getAddress() != null) ? btDevice.getAddress() : "";
        LogWriter.writeI("BluetoothReceiver.onReceive. %s; deviceName: %s", action, deviceName);
        // Null names and addresses were mapped to "" above, so an empty configured name matches a
        // device that reports no name.
        if ((m_deviceAddress.length() > 0 && m_deviceAddress.equalsIgnoreCase(deviceAddress))
            || m_deviceName.equalsIgnoreCase(deviceName)
            ) {
          // A disconnect request matches but leaves the state unchanged; only the final ACL
          // disconnect marks the device disconnected.
          if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            synchronized (m_state) { m_state = STATE_CONNECTED; }
          } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            synchronized (m_state) { m_state = STATE_DISCONNECTED; }          
          } 
        } else {
          LogWriter.writeW("BluetoothReceiver.onReceive. Different scan name");
        }
      }
    } catch (Exception e) {
      // Any failure, such as a broadcast without an action or without a device extra, is logged
      // and dropped.
      LogWriter.writeException(e);
    }
  }
  
}
