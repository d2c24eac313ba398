/*
 * Carries bytes to a USB serial device identified by vendor and product ids held in the
 * configuration. initializeUsb supplies the UsbManager and the permission intent, and hooks detach
 * events so that removal of the matching device is reported to the driver. startSession discards
 * any earlier driver and builds one from usbVID and usbPID. connect reapplies those ids, opens the
 * device when it is not connected and sets the line coding. Reads and writes go through the driver
 * with fixed timeouts and throw when there is no driver or it is not connected.
 */
package mdd.irbis.libs.mpos.transp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import mdd.irbis.libs.droid.usb.UsbBroadcastReceiver;
import mdd.irbis.libs.droid.usb.UsbSerialDriver;
import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.utils.ConvertUtils;

@SuppressLint("InlinedApi")
public class TranspUsb extends TranspBasic {
  public static final String CONFIG_USB_VID = "usbVID";
  public static final String CONFIG_USB_PID = "usbPID";
  
  private static final int SET_LINE_REQUEST = 0x20;
  private static final int BAUDRATE_115200 = 115200;
  private static final int DATABITS_8 = 8;
  private static final int STOP_BITS_1 = 0;
  private static final int PARITY_NONE = 0;
   
  public static final int USB_READ_TIMEOUT = 1000;
  public static final int USB_WRITE_TIMEOUT = 1000;
  public static final int USB_INTERFACE_INDEX = 1;
  
  private Context m_context = null;
  private UsbManager m_um = null;
  private UsbSerialDriver m_usbSerialDriver = null;
  private PendingIntent m_pi = null; 
  
  public void initializeUsb(Context context, UsbBroadcastReceiver ubr) {
    m_context = context;
    // Must run before connect, which opens the driver through m_um. A null ubr leaves m_pi null
    // and installs no detach callback.
    m_um = (UsbManager)m_context.getSystemService(Context.USB_SERVICE);
    if (ubr != null) {
      m_pi = ubr.getPendingIntent();
      ubr.addCallback(new UsbBroadcastReceiver.UsbCallbackInterface() {
        @Override public void onDeviceAttached(UsbDevice ud) {}
        @Override public void onDevicePermission(UsbDevice ud, boolean isAllowed) {}
        
        @Override
        public void onDeviceDetached(UsbDevice ud) {
          if (m_usbSerialDriver != null) {
            // Only a detach whose vendor and product ids equal the current driver's is forwarded.
            if (ud.getVendorId() == m_usbSerialDriver.getVid() && ud.getProductId() == m_usbSerialDriver.getPid()) {
              m_usbSerialDriver.onDeviceDisconnected();
            }  
          }
        }
      });
    }
  }
  
  @Override
  public void startSession() throws Exception {
    // Closing first means a restarted session never keeps the previous driver instance.
    stopSession();
    updateSession();
  }

  
  private void updateSession() throws Exception {
    final String vid = (m_config.containsKey(CONFIG_USB_VID)) ? m_config.get(CONFIG_USB_VID) : "";
    final String pid = (m_config.containsKey(CONFIG_USB_PID)) ? m_config.get(CONFIG_USB_PID) : "";
    // Both ids must pass tryParseInt, and a missing key becomes "" and is checked the same way;
    // the values are then parsed as decimal integers.
    if (!ConvertUtils.tryParseInt(vid) || !ConvertUtils.tryParseInt(pid)) { throw new Exception("TranspUsb.updateSession. Invalid VID or PID parameters"); }
    
    if (m_usbSerialDriver == null) { 
      m_usbSerialDriver = new UsbSerialDriver(Integer.valueOf(vid), Integer.valueOf(pid)); 
    }
    else {
      // An existing driver keeps its instance and only receives the new ids.
      m_usbSerialDriver.setDeviceVPid(Integer.parseInt(vid), Integer.parseInt(pid), false);
    }
  }

  @Override
  public void stopSession() {
    if (m_usbSerialDriver != null) {
      m_usbSerialDriver.close();
      m_usbSerialDriver = null;
    }
  }

  @Override
  public void connect() throws Exception {
    updateSession();
    if (m_usbSerialDriver == null) { throw new Exception("TranspUsb.connect failed, driver null-instance"); }
    // The line coding is sent only when the device is newly opened, not when connect finds it
    // already connected.
    if (!m_usbSerialDriver.isConnected()) { 
      m_usbSerialDriver.open(m_um, -1, m_pi); 
      configUsbSerial();
    }
  }
  
  private void configUsbSerial() throws Exception {
    if (m_usbSerialDriver == null) { throw new Exception("TranspUsb.configUsbSerial failed, driver null-instanced"); }
    
    // line coding: 115200 baud (little-endian), 1 stop bit, no parity, 8 data bits
    byte[] buf = new byte[] {00,(byte)(BAUDRATE_115200 >> 8),(byte)(BAUDRATE_115200 >> 16),00,00,PARITY_NONE,DATABITS_8};
    // 115200 is 0x0001C200, so buf is 00 C2 01 00 00 00 08, and the stop-bit constant is passed
    // separately as the request value.
    m_usbSerialDriver.control(SET_LINE_REQUEST, STOP_BITS_1, buf);
    LogWriter.writeHexDump("TranspUsb.configUsbSerial, req: "+SET_LINE_REQUEST+", len: "+buf.length, buf, 0, buf.length);
  }

  @Override
  public void writeToChannel(short[] buf, int offset, int count)
      throws Exception {
   
  }

  @Override
  public void writeToChannel(byte[] buf, int offset, int count)
      throws Exception {
    if (m_usbSerialDriver == null) { throw new Exception("TranspUsb.writeToChannel failed, driver null-instanced"); }
    if (!m_usbSerialDriver.isConnected()) { throw new Exception("TranspUsb.writeToChannel failed, not \u0441onnected"); }
    
    m_usbSerialDriver.flushInput();
    m_usbSerialDriver.write(buf, offset, count, USB_WRITE_TIMEOUT);
    LogWriter.writeHexDump(String.format("TranspUsb.writeToChannel (off: %d; len: %d)", offset, count), buf, offset, offset + count);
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
  public int readFromChannel(byte[] buf, int offset, int count)
      throws Exception {
    if (m_usbSerialDriver == null) { throw new Exception("TranspUsb.readFromChannel failed. Failed initialization"); }
    if (!m_usbSerialDriver.isConnected()) { throw new Exception("TranspUsb.readFromChannel failed, not \u0441onnected"); }
    
    // The result is the byte count placed at offset; zero skips the hex dump.
    int retVal = m_usbSerialDriver.read(buf, offset, count, USB_READ_TIMEOUT);
    if (retVal != 0) {
      LogWriter.writeHexDump(String.format("TranspUsb.readFromChannel (rq: %d; rs: %d)", count, retVal), buf, offset, offset + retVal);
    }
     
    return retVal;
  }

  @Override
  public boolean isMuxing() {
    return false;
  }

}
