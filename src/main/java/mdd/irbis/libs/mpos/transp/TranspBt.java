/*
 * Carries bytes to a Bluetooth device over an RFCOMM socket chosen by the configured name and
 * address. initializeBluetooth must supply a context before startSession, which takes the default
 * adapter and registers a BluetoothReceiver for the target. connect reuses a live socket, or looks
 * the device up by address, then in the paired list, then by discovery, and tries a secured and
 * then an insecure socket each time. Reads return only bytes already buffered, and configuration
 * changes take effect on the next startSession or connect.
 */
package mdd.irbis.libs.mpos.transp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import mdd.irbis.libs.droid.bt.BluetoothDeviceFinder;
import mdd.irbis.libs.droid.bt.BluetoothUtils;
import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.utils.LogConsts;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class TranspBt extends TranspBasic {
  public static final String CONFIG_BT_ALLOW_ON = "btAllowOn";
  public static final String CONFIG_BT_DEVICE_ADDRESS = "btDeviceAddress";
  public static final String CONFIG_BT_DEVICE_NAME = "btDeviceName";
 
  private static final String DEFAULT_DEVICE_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  // Used when no name is configured; there is no default address, so lookups then rely on this
  // name alone.
  private static final String DEFAULT_DEVICE_NAME = "SUNYARD218";
  
  private String m_deviceName = "";
  private String m_deviceAddress = "";
  private BluetoothSocket m_socket = null;
  private BluetoothAdapter m_adapter = null;
  private BluetoothReceiver m_receiver = null;
  private Context m_ctx = null;
  // Set after each successful connect and cleared by the first flushInputChannel call that
  // follows.
  private boolean m_isJustConnect = false;

  public void initializeBluetooth(final Context ctx) {
    m_ctx = ctx;
  }
  
  @Override
  public void startSession() throws Exception { 
    // m_adapter is assigned only here, so startSession must run before connect.
    m_adapter = BluetoothAdapter.getDefaultAdapter();
    updateSession();
  }

  // Compares the configured target with the stored one, ignoring case. On the first call the
  // stored name is "" and differs from the default name, so isDeviceChanged is true, disconnect
  // finds no socket, and a receiver is created. On any later change the receiver is rebuilt so
  // that it filters events for the new device.
  private void updateSession() {
    final String deviceName = (m_config.containsKey(CONFIG_BT_DEVICE_NAME)) ? m_config.get(CONFIG_BT_DEVICE_NAME) : DEFAULT_DEVICE_NAME;
    final String deviceAddress = (m_config.containsKey(CONFIG_BT_DEVICE_ADDRESS)) ? m_config.get(CONFIG_BT_DEVICE_ADDRESS) : "";
    final boolean isDeviceChanged = m_deviceName.equalsIgnoreCase(deviceName) && m_deviceAddress.equalsIgnoreCase(deviceAddress) ? false : true;

    if (isDeviceChanged) {
      disconnect();
    }
    
    if (m_receiver == null || isDeviceChanged ) {
      if (m_receiver != null) m_receiver.unregister(m_ctx);
      m_receiver = new BluetoothReceiver(deviceName, deviceAddress);
      m_receiver.register(m_ctx);
    }
    
    m_deviceName = deviceName;
    m_deviceAddress = deviceAddress;
  }
  
  @Override
  public void stopSession() { 
    // With the receiver nulled, the next connect registers a fresh one through updateSession.
    if (m_receiver != null)
      m_receiver.unregister(m_ctx);
    
    m_receiver = null;
    
    disconnect();
  }
  
  @Override
  public void writeToChannel(short[] buf, int offset, int count)
      throws Exception {

  }

  
  @Override
  public void readPrepare() throws Exception {

  }

  @Override
  public void readCompletion() {

  }
  
  @Override
  public int readFromChannel(short[] buf, int offset, int count)
      throws Exception {
    return 0;
  }

  @Override
  public boolean isMuxing() {
    return false;
  }

  @Override
  public void writeToChannel(byte[] buf, int offset, int count)
      throws Exception {
    // Needs a socket from a successful connect; m_socket is null before connect and after
    // disconnect.
    OutputStream os = m_socket.getOutputStream();
    os.write(buf, offset, count);
    // The hex dump takes an end index, offset + count, not a length.
    LogWriter.writeHexDump(LogConsts.TRACE_LEVEL_TRC, String.format("writeToChannel (off: %d; len: %d)", offset, count), buf, offset, offset + count);
  }

  @Override
  public int readFromChannel(byte[] buf, int offset, int count) throws Exception {
    int nreadl = 0, nread = 0;
    InputStream is = m_socket.getInputStream();
    // Never waits for data: at most what available reports is read. For example, 3 bytes buffered
    // and count 10 give nreadl 3, and an empty buffer returns 0 without calling read.
    nreadl = (is.available() < count) ? is.available() : count;
    
    if (nreadl > 0) {
      nread = is.read(buf, offset, nreadl);

      LogWriter.writeHexDump(LogConsts.TRACE_LEVEL_TRC, String.format("readFromChannel (rl: %d; rq: %d; rs: %d)", nreadl, count, nread), buf, offset, offset + nreadl);
    }
   
    return nread;
  }
  
  // Replaces the receiver that connect consults without registering it; the next device change in
  // updateSession unregisters and replaces it.
  public void setReceiver(BluetoothReceiver receiver) { m_receiver = receiver; }

  
  public void flushInputChannel() throws Exception {
    // The first flush after a connect is skipped, so bytes the device sends right after connecting
    // stay readable. Later calls discard whatever is buffered.
    if (m_isJustConnect) {
      m_isJustConnect = false;
      return;
    }
    InputStream is = m_socket.getInputStream();
    // skip is given the count available reports at this moment, so bytes arriving afterwards
    // remain.
    is.skip(is.available());
  }
  
  public void connect() throws Exception {
    // Applies any configuration change first, which may already have closed the socket before the
    // check below.
    updateSession();

    // A socket is reused only while the receiver reports the link connected; an unknown or
    // disconnected state closes it and reconnects.
    if (m_socket != null) {
      if (m_receiver == null) {
        throw new Exception("Bluetooth receiver nulled");
      } else if (m_receiver.getState() == BluetoothReceiver.STATE_CONNECTED) {
        return;
      } else {
        disconnect();
      }
    }
    
    if (!BluetoothUtils.isBluetoothEnabled(m_adapter, 5000)) {
      // Turning the adapter on is allowed only when btAllowOn is "1" or "true" in any case. The
      // default "0" makes a disabled adapter an error.
      final String isAllowOn = (m_config.containsKey(CONFIG_BT_ALLOW_ON)) ? m_config.get(CONFIG_BT_ALLOW_ON) : "0";
      
      if (isAllowOn.equalsIgnoreCase("1") || isAllowOn.equalsIgnoreCase("true")) {
        if (!BluetoothUtils.enableBluetooth(m_adapter, 10000L)) { 
          throw new Exception("Bluetooth adapter turned on failed"); 
        }   
      } else {
        throw new Exception("Bluetooth adapter is turned off");
      }
    }
  
    BluetoothDevice btDevice = null;

    LogWriter.writeD("Get device by address: %s", m_deviceAddress);
    // An empty address, or one that fails the format check, skips this lookup.
    if (m_deviceAddress.length() > 0) {
      if (BluetoothAdapter.checkBluetoothAddress(m_deviceAddress)) {
        try {
          btDevice = m_adapter.getRemoteDevice(m_deviceAddress);
          LogWriter.writeI("Device by address get success");
        } catch (Exception e) {
          LogWriter.writeException(e);
        }
      }
    }
    
    if (btDevice == null) {
      // Falls back to the first paired device matched against the configured name.
      btDevice = getPairedBluetoothDevice();
    }
    
    if (btDevice != null) {
      writeDeviceDetailsToLog(btDevice);
      // Tries a secured socket at once, then an insecure one after a 1000 ms pause.
      boolean connectResult = connectBluetooth(btDevice, true, 0);
      if (!connectResult) {
        connectResult = connectBluetooth(btDevice, false, 1000);
      }

      LogWriter.writeD("1-st connect result %s", String.valueOf(connectResult));
      
      if (connectResult) { m_isJustConnect = true; return; } 
    }
    
    
    // A failed attempt above does not throw; control falls through to discovery, and only this
    // second path throws on failure.
    LogWriter.writeD("Get device by discovery");
    btDevice = findBluetoothDevice();
    if (btDevice == null) { throw new Exception("Bluetooth device not found"); }
    LogWriter.writeI("Get device by discovery ssuccess");
    
    writeDeviceDetailsToLog(btDevice);
    boolean connectResult = connectBluetooth(btDevice, true, 0);
    if (!connectResult) {
      connectResult = connectBluetooth(btDevice, false, 1000);
    }
    
    if (!connectResult) { throw new Exception("Bluetooth connect failed"); }
    m_isJustConnect = true;
  }
  
  
  private BluetoothDevice getPairedBluetoothDevice() throws Exception {
    BluetoothDevice btDevice = null;
    ArrayList<BluetoothDevice> devicesList = new ArrayList<BluetoothDevice>();
    BluetoothUtils.createPairedDeviceList(devicesList, "", "", m_deviceName, m_deviceName.length());
    
    if (devicesList != null && devicesList.size() > 0) {
      btDevice = devicesList.get(0);
      LogWriter.writeI("getPairedBluetoothDevice. Device found.");
    }

    return btDevice;
  }
  
  private BluetoothDevice findBluetoothDevice() throws Exception {
    BluetoothDevice btDevice = null;
    BluetoothDeviceFinder bdf = new BluetoothDeviceFinder(m_ctx);
    bdf.setDeviceFilter(m_deviceName, m_deviceAddress);
    
    try {
      // clearReceiver runs in finally, whether discovery returns or throws.
      bdf.discoverDevices(true, 10000L);
    } finally {
      bdf.clearReceiver();
    }
    
    ArrayList<BluetoothDevice> devicesList = bdf.getBluetoothDeviceList();
    if (devicesList != null && devicesList.size() > 0) {
      // Takes the first device discovery reported, or stays null when none was found.
      btDevice = devicesList.get(0);
    }
    
    return btDevice;
  }


  // Only writes to the log. getUuids needs API 15 and getType needs API 18, so those parts are
  // skipped on older systems.
  private void writeDeviceDetailsToLog(BluetoothDevice btDevice) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
      ParcelUuid pUuids[] = btDevice.getUuids();
      if (pUuids != null) {
        for (int i = 0; i < pUuids.length; i++) {
          if (pUuids[i] != null && pUuids[i].getUuid() != null && pUuids[i].getUuid().toString() != null)
          { LogWriter.writeI("UUID[%d]: %s", i, pUuids[i].getUuid().toString()); }
          else { LogWriter.writeW("UUID[%d]: null", i); }
        }
      }
    }
    
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
      final int btType = btDevice.getType();
      LogWriter.writeI("Bluetooth device type: %d", btType);
    }

    BluetoothClass btClass = btDevice.getBluetoothClass();
    if (btClass != null) {
      final int btClassValue = btClass.getDeviceClass();
      final int btClassMajorValue = btClass.getMajorDeviceClass();
      
      LogWriter.writeI("Bluetooth Device. class: %d [%08X]; majorClass: %d [%08X]", btClassValue, btClassValue, btClassMajorValue, btClassMajorValue);
      LogWriter.writeI("Bluetooth Device. %s", getSupportedServices(btClass));
    } else {
      LogWriter.writeW("Bluetooth Class null pointer");
    }
  }
  
  // Reports failure as false instead of throwing, and m_socket keeps the socket of the last
  // attempt. Insecure sockets need API 10, so below that level the insecure path returns false at
  // once.
  private boolean connectBluetooth(BluetoothDevice btDevice, Boolean isSecured, int sleepTimeout) {
    boolean retVal = false;
    try {
      final UUID connUUID = UUID.fromString(DEFAULT_DEVICE_UUID);
      
      if (isSecured) {
        m_socket = btDevice.createRfcommSocketToServiceRecord(connUUID);
      } else {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) { return false; }
        
        m_socket = btDevice.createInsecureRfcommSocketToServiceRecord(connUUID);
      }

      // Discovery is cancelled before connecting, because an active discovery slows or disrupts
      // RFCOMM connections.
      m_adapter.cancelDiscovery();
      
      if (sleepTimeout > 0) {
        Thread.sleep(sleepTimeout); 
      }
      
      LogWriter.writeI("TranspBt. Start socket connection (sec: %s; timeout: %d; discoveryState: %s)", isSecured.toString(), sleepTimeout, Boolean.toString(m_adapter.isDiscovering()));
      m_socket.connect();
      LogWriter.writeI("TranspBt. Socket connect success");
      retVal = true;
    } catch (Exception e) {
      LogWriter.writeE("TranspBt. Socket connect failed");
      LogWriter.writeException(e);
    }
    
    return retVal;
  }
  
  // Each name is followed by a bar. For example, a class with AUDIO and TELEPHONY yields
  // "Supported services: AUDIO|TELEPHONY|".
  private String getSupportedServices(BluetoothClass btClass) {
    String retVal = "Supported services: ";
    
    if (btClass.hasService(BluetoothClass.Service.AUDIO)) { retVal += "AUDIO|"; }
    if (btClass.hasService(BluetoothClass.Service.CAPTURE)) { retVal += "CAPTURE|"; }
    if (btClass.hasService(BluetoothClass.Service.INFORMATION)) { retVal += "INFORMATION|"; }
    if (btClass.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY)) { retVal += "LIMITED_DISCOVERABILITY|"; }
    if (btClass.hasService(BluetoothClass.Service.NETWORKING)) { retVal += "NETWORKING|"; }
    if (btClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) { retVal += "OBJECT_TRANSFER|"; }
    if (btClass.hasService(BluetoothClass.Service.POSITIONING)) { retVal += "POSITIONING|"; }
    if (btClass.hasService(BluetoothClass.Service.RENDER)) { retVal += "RENDER|"; }
    if (btClass.hasService(BluetoothClass.Service.TELEPHONY)) { retVal += "TELEPHONY|"; }
    
    return retVal;
  }
 
  private void disconnect() {
    try {
      if (m_socket != null) {
        // The field is cleared before close, so it is null even if close throws, and later calls
        // skip it.
        BluetoothSocket bs = m_socket; m_socket = null;
        bs.close();
        LogWriter.writeI("TranspBt. Socket disconnected");
      }
    } catch (Exception e) {
      LogWriter.writeE("Exception in TranspBt.stopSession");
      LogWriter.writeException(e);
    }
  }

}
