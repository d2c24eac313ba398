/*
 * Exchanges raw bytes with one USB device chosen by vendor and product ID, through one bulk IN and
 * one bulk OUT endpoint of a single interface. open finds the device, checks permission, opens a
 * connection and picks the endpoints, and read, write, control and flushInput all need that
 * connection. A detach reported through onDeviceDisconnected sets a flag that the next transfer
 * checks: it closes the connection and throws UsbDetachedException. Bytes received beyond what a
 * read asked for are kept in m_interBuf and served first by the next read, while close and
 * flushInput discard them.
 */
package mdd.irbis.libs.droid.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import mdd.irbis.libs.droid.usb.exception.UsbDetachedException;
import mdd.irbis.libs.droid.usb.exception.UsbDeviceNotFoundException;
import mdd.irbis.libs.droid.usb.exception.UsbInvalidArgumentsException;
import mdd.irbis.libs.droid.usb.exception.UsbOperationFailedException;
import mdd.irbis.libs.droid.usb.exception.UsbPermissionException;
import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * Class. USB-serial driver.
 *
 */
@SuppressLint("InlinedApi")
public class UsbSerialDriver {

	//
	// Constants
	//

    private static final int    USB_RECIP_INTERFACE = 0x01;

    /**
     * Size of the scratch buffer used for each bulk read and for a flush.
     */
    public static final int     DEFAULT_READ_SIZE = 4096;
    /**
     * Largest chunk per bulk write, so longer writes are split into pieces of this size.
     */
    public static final int     DEFAULT_WRITE_SIZE = 1024;
    
    /**
     * Milliseconds passed to UsbUtils.verifyPermission while opening.
     */
    private static final int    VERIFY_PERMISSION_TIMEOUT = 1000;
    
    //
  // Members
  //

  /** Vendor ID */
  private int             m_vid = -1;
  
  /** Product ID */
  private int             m_pid = -1;

  /** UsbDevice instance */
  private UsbDevice       m_ud = null;
  
  /** Connection instance */
  private UsbDeviceConnection m_connection = null;
  
  /** Write endpoint */
  private UsbEndpoint     m_writeEndpoint = null;
  
  /** Read endpoint */
  private UsbEndpoint     m_readEndpoint = null;
  
  /** Detach-flag */
  private Boolean         m_detached = false;
  
  /** Interbuffer for read. */
  private byte[]			m_interBuf = null;
  
  //
  // Constructors
  //

  /**
   * Constructor.
   */
  public UsbSerialDriver() {
  	// Do nothing.
  }
  
  /**
   * Constructor.
   * 
   * @param vid
   * @param pid
   */
  public UsbSerialDriver(int vid, int pid) {
  	// The ids start at -1, so any other pair is stored here, and the close it triggers has nothing
  	// to release yet.
  	setDeviceVPid(vid, pid, false);
  }

  //
  // Private methods
  //
  
  /** Process "detached"-state.
   *
   * @return "Detached"-state.
   */
  private boolean processDetach() {
      // When the flag is set, the connection is closed and close also clears the flag. A detach is
      // therefore reported once, and later transfers fail with UsbDeviceNotFoundException because
      // no connection remains.
      synchronized (m_detached) {
          if (!m_detached) {
              return false;
          }
      }
      close();
      return true;
  }
  
  //
  // Public methods
  //
  
  /** Close connection.
  * 
  */
  public void close() {
  	// Pending read bytes are dropped on every close, even when no connection is open.
  	m_interBuf = null;
  	
      if (null != m_connection) {
      	// A known device is released through UsbUtils. m_ud is set only at the end of a successful
      	// open, so a connection left half-open by a failed open is closed directly.
      	if (null != m_ud) {
              UsbUtils.releaseConnection(m_ud, m_connection);
      	}
      	else {
      	    m_connection.close();
      	}
          m_connection = null;
          m_ud = null;
          
          LogUtils.LogStringD("UsbSerialDriver.close");
      }
      
      synchronized (m_detached) {
      	// A detach reported while closed is forgotten, so the next open starts clean.
      	m_detached = false;
      }
  }

  /**
   * Control (method)
   * 
   * @param request
   * @param value
   * @param buffer
   * @throws UsbDeviceNotFoundException 
   * @throws UsbDetachedException 
   * @throws UsbOperationFailedException 
   */
  public void control(int request, int value, byte[] buffer) 
  				throws UsbDeviceNotFoundException, UsbDetachedException, UsbOperationFailedException {
  	if (null == m_connection) {
      throw new UsbDeviceNotFoundException("UsbSerialDriver.control. Broken connection");
  	}
  	
  	if (processDetach()) {
      throw new UsbDetachedException("UsbSerialDriver.control. Device detached");
  	}
  	
  	int bufLen = 0;
  	if (buffer == null) {
  		bufLen = 0;
  	}
  	else {
  		bufLen = buffer.length;
  	}
      // In the USB setup packet, 0x21 marks a host-to-device class request addressed to an
      // interface, here index 0. A null buffer is sent with length 0, and the transfer waits up to
      // 5000 ms.
      int controlResult = m_connection.controlTransfer(
              0x21, 
              request, 
              value, 
              0, 
              buffer, 
              bufLen, 
              5000);
      
      LogUtils.LogStringD("UsbSerialDriver.control. сontrolResult: " + controlResult + 
      				", req: " + request + 
      				", bufLen: " + bufLen);
      
      if (controlResult < 0) {
          throw new UsbOperationFailedException(
                  "UsbSerialDriver.control failed. controlTransfer result: " + controlResult);
      }
  }

  /**
   * Flush queue.
   * 
   * @throws UsbDetachedException 
   */
  public void flushInput() throws UsbDetachedException {
		// Buffered bytes are discarded even when there is no connection.
		m_interBuf = null;
  	
  	if (null != m_connection && null != m_readEndpoint) {
  	    if (processDetach()) {
  	        throw new UsbDetachedException("UsbSerialDriver.flushInput. Device detached");
  	    }
  	    
  		  final int flushTimeout = 20;
      	final byte[] flushBuf = new byte[DEFAULT_READ_SIZE];
      	// One bulk read with a 20 ms timeout discards up to 4096 bytes waiting on the device. Its
      	// result is not checked, so more data may remain.
      	m_connection.bulkTransfer(m_readEndpoint, flushBuf, flushBuf.length, flushTimeout);
  	}
  	else {
  		LogUtils.LogStringD("UsbSerialDriver.flushInput. No connection");
  	}
  }
  
  public int getPid() {
      return m_pid;
  }
  
  public int getVid() {
      return m_vid;
  }
  
  /**
   * True from a successful open until close, including after a detach that no transfer has checked
   * yet.
   */
  public boolean isConnected() {
      return (null != m_connection);
  }
  
  public void onDeviceDisconnected() {
      synchronized (m_detached) {
          // Only sets the flag, and the next read, write, control or flushInput closes the
          // connection when it sees it.
          m_detached = true;
      }
  }
  
  /**
   * 
   * @param usbManager
   * @param dNumber
   * @param pi
   * @throws UsbPermissionException 
   * @throws UsbOperationFailedException 
   * @throws UsbDeviceNotFoundException 
   * @throws UsbInvalidArgumentsException 
   * @throws UsbDetachedException 
   */
  public void open(UsbManager usbManager, int dNumber, PendingIntent pi) 
          throws UsbDeviceNotFoundException, UsbInvalidArgumentsException, 
          			UsbPermissionException, UsbOperationFailedException, UsbDetachedException {
      // The ids must be set first, either through the constructor or through setDeviceVPid.
      if (m_vid == -1 || m_pid == -1) {
          throw new UsbInvalidArgumentsException("UsbSerialDriver.open(1) failed. Invalid values vid or pid " + 
          		UsbUtils.getUsbVPDesc(m_vid, m_pid));
      }
      
      final UsbDevice usbDevice = UsbUtils.discoverDevice(usbManager, m_vid, m_pid);
      if (null == usbDevice) {
          throw new UsbDeviceNotFoundException("UsbSerialDriver.open(1) failed. " +
                  "Unable discover required device " + UsbUtils.getUsbVPDesc(m_vid, m_pid));
      }
      
      open(usbManager, usbDevice, dNumber, pi);
  }

  /**
   * On an error during opening the connection is closed and the error is thrown on.
   * 
   * @param usbManager
   * @param usbDevice
   * @param dNumber
   * @param pi
   * @throws UsbPermissionException 
   * @throws UsbOperationFailedException 
   * @throws UsbDetachedException 
   */
  public void open(UsbManager usbManager, UsbDevice usbDevice, int dNumber, PendingIntent pi) 
  					throws UsbPermissionException, UsbOperationFailedException, UsbDetachedException {
      // Any previous connection, pending bytes and detach flag are cleared before opening.
      close();
      
      try {
          // USB device processing
          LogUtils.LogStringT(UsbUtils.getUsbDeviceFullDesc(usbDevice, "\n"));
          // Permission is checked with pi and VERIFY_PERMISSION_TIMEOUT before openDevice is
          // tried.
          if (!UsbUtils.verifyPermission(usbManager, usbDevice, pi, VERIFY_PERMISSION_TIMEOUT)) {
              throw new UsbPermissionException("UsbSerialDriver.open(2) failed. Permission not granted");
          }
          
          // Create connection
          m_connection = usbManager.openDevice(usbDevice);
          if (null == m_connection) {
              throw new UsbOperationFailedException("UsbSerialDriver.open(2) failed. Unable create connection");
          }
          
          // Obtain interface
          UsbInterface usbInterface = UsbUtils.obtainInterface(usbDevice, m_connection, dNumber);
          if (null == usbInterface) {
              throw new UsbOperationFailedException("UsbSerialDriver.open(2) failed. Unable obtain interface");
          }
          
          // Obtain read endpoint
          m_readEndpoint = UsbUtils.obtainEndpoint(usbInterface,
          				UsbConstants.USB_ENDPOINT_XFER_BULK, 
          				UsbConstants.USB_DIR_IN);
          if (null == m_readEndpoint) {
              throw new UsbOperationFailedException("UsbSerialDriver.open(2) failed. Unable obtain read endpoint");
          }
          
          // Obtain write endpoint
          m_writeEndpoint = UsbUtils.obtainEndpoint(usbInterface,
          				UsbConstants.USB_ENDPOINT_XFER_BULK, 
          				UsbConstants.USB_DIR_OUT);
          if (null == m_writeEndpoint) {
              throw new UsbOperationFailedException("UsbSerialDriver.open(2) failed. Unable obtain write endpoint");
          } 

          // A detach flagged during setup aborts the open after processDetach has already closed
          // the connection.
          if (processDetach()) {
              throw new UsbDetachedException("UsbSerialDriver.open(2). Device detached");
          }
          
          // Assign UsbDevice
          m_ud = usbDevice;
      }
      catch (Throwable th) {
      	// Every failure, checked or not, closes whatever was opened before it is rethrown, so the
      	// driver ends up closed rather than half open.
      	close();
      	
          th.printStackTrace();
          throw th;
      }
  }

  /**
   * Read (single method).
   * Read default-size of buffer
   * 
   * @param outBuffer
   * @return
   * @throws UsbDeviceNotFoundException 
   * @throws UsbInvalidArgumentsException 
   * @throws UsbDetachedException 
   */
  public int read(byte[] outBuffer) 
  				throws UsbDeviceNotFoundException, UsbInvalidArgumentsException, UsbDetachedException {
      // Asks for the whole buffer with a 1000 ms overall deadline, and fewer bytes may come back.
      return read(outBuffer, 0, outBuffer.length, 1000);
  }

  /**
   * 
   * @param outBuffer
   * @param positionOffset
   * @param lengthToRead
   * @param timeOut
   * @return
   * @throws UsbDeviceNotFoundException 
   * @throws UsbInvalidArgumentsException 
   * @throws UsbDetachedException 
   */
  public int read(byte[] outBuffer, int positionOffset, int lengthToRead, int timeOut) 
  					throws UsbDeviceNotFoundException, UsbInvalidArgumentsException, UsbDetachedException {
  	if (null == m_connection || null == m_readEndpoint) {
      throw new UsbDeviceNotFoundException("UsbSerialDriver.read. Broken connection");
  	}
  	
    // The requested range, from positionOffset for lengthToRead bytes, must fit inside outBuffer.
    if (outBuffer.length < (positionOffset+lengthToRead) || positionOffset < 0) {
        throw new UsbInvalidArgumentsException("UsbSerialDriver.read. Invalid buffer positions (" + 
        											"size: " + outBuffer.length + 
        											", offset: " + positionOffset +
        											", length: " + lengthToRead + ")");
    }
    
		// The deadline covers all transfers in this call, but each bulk read can wait up to 500
		// ms, so a call may run up to that long past the timeout.
		long curTime = SystemClock.uptimeMillis();
      long endTime = curTime + timeOut;
      byte[] curBuffer = new byte[DEFAULT_READ_SIZE];
      int readSize = 0; 
      
      // Copy inter-buffer.
      if (null != m_interBuf && m_interBuf.length > 0) {
      	// Leftover bytes are served first. With 10 buffered and lengthToRead 4, four are copied
      	// and the other 6 shift into a new m_interBuf. With lengthToRead 16, all 10 are copied and
      	// the loop reads the remaining 6.
      	if (lengthToRead > m_interBuf.length) {
          	readSize = m_interBuf.length;
      	}
      	else {
              readSize = lengthToRead;
      	}
      	System.arraycopy(m_interBuf, 0, outBuffer, positionOffset, readSize);
      	
      	if (lengthToRead >= m_interBuf.length) {
              m_interBuf = null;
          }
          else {
          	// Shift inter-buffer.
              byte[] curShiftBuffer = m_interBuf;
              m_interBuf = new byte[curShiftBuffer.length - lengthToRead];
              System.arraycopy(curShiftBuffer, lengthToRead, m_interBuf, 0, m_interBuf.length);
          }

      	LogUtils.LogStringD("UsbSerialDriver.read. intermediate buffer: " + readSize);
      }
      
      // The loop ends when the request is filled or the deadline passes, and a zero or negative
      // transfer result just retries until the deadline.
      while (readSize < lengthToRead) {
          if (processDetach()) {
              throw new UsbDetachedException("UsbSerialDriver.read. Device detached");
          }
      
          int bulkTransferResult = m_connection.bulkTransfer(m_readEndpoint, curBuffer, 0, curBuffer.length, 500);
          if (bulkTransferResult > 0) {
              LogUtils.LogStringD("UsbSerialDriver.read. bulkTransfer: " + bulkTransferResult, ", readSize: " + readSize);
              
              // Overflow case: with readSize 6, lengthToRead 10 and 8 bytes received, 4 go to the
              // caller and the other 4 become m_interBuf for the next read.
              if ((bulkTransferResult+readSize) > lengthToRead) {
              	// Copy current buffer to out-buffer.
              	System.arraycopy(curBuffer, 0, outBuffer, positionOffset+readSize, lengthToRead-readSize);
              	
              	// Copy modified current buffer to inter-buffer.
              	m_interBuf = new byte[bulkTransferResult - (lengthToRead - readSize)];
              	System.arraycopy(curBuffer, lengthToRead-readSize, m_interBuf, 0, m_interBuf.length);
              	readSize = lengthToRead;
              	break;
              }
              else {
              	// Copy current buffer to out-buffer.
              	System.arraycopy(curBuffer, 0, outBuffer, positionOffset+readSize, bulkTransferResult);
                  readSize += bulkTransferResult;
                  
                  if (readSize == lengthToRead) {
                      break;
                  }
              }
          }
          
          curTime = SystemClock.uptimeMillis();
          if (curTime > endTime) {
              break;
          }
      }
      
      LogUtils.LogStringD("UsbSerialDriver.read. Read size: " + readSize);
      
      // The result can be less than lengthToRead, including 0, when the deadline passes first.
      return readSize;
  }

  /**
   * 
   * @param vid
   * @param pid
   * @param force
   */
  public void setDeviceVPid(int vid, int pid, boolean force) {
      // Changing either id, or passing force, closes any open connection, while the same ids
      // without force keep it.
      if (m_vid != vid || m_pid != pid ||
          true == force) {
      	close();
      	
          m_vid = vid;
          m_pid = pid;
      }
  }
  
  /**
   * write (single method). Write default size of buffer.
   * 
   * @param inBuffer
   * @return
   * @throws UsbOperationFailedException 
   * @throws UsbDetachedException 
   * @throws UsbInvalidArgumentsException 
   * @throws UsbDeviceNotFoundException 
   */
  public int write(byte[] inBuffer) throws UsbOperationFailedException, 
  						UsbDetachedException, UsbInvalidArgumentsException, UsbDeviceNotFoundException {
      // Writes the whole buffer, allowing 3000 ms per chunk.
      return write(inBuffer, 0, inBuffer.length, 3000);
  }

  /**
   * 
   * @param inBuffer
   * @param positionOffset
   * @param writeSize
   * @param timeOut
   * @return
   * @throws UsbOperationFailedException 
   * @throws UsbDetachedException 
   * @throws UsbInvalidArgumentsException 
   * @throws UsbDeviceNotFoundException 
   */
  public int write(byte[] inBuffer, int positionOffset, int writeSize, int timeOut) 
          throws UsbOperationFailedException, UsbDetachedException, 
          	UsbInvalidArgumentsException, UsbDeviceNotFoundException {
  	if (null == m_connection || null == m_writeEndpoint) {
      throw new UsbDeviceNotFoundException("UsbSerialDriver.write. Broken connection");
  	}
  	
    // The range from positionOffset for writeSize bytes must fit inside inBuffer.
    if (inBuffer.length < (positionOffset+writeSize)) {
        throw new UsbInvalidArgumentsException("UsbSerialDriver.write. Invalid buffer positions (" + 
        											"size: " + inBuffer.length + 
        											", offset: " + positionOffset +
        											", length: " + writeSize + ")");
    }
    
      int transferOffset = positionOffset;
      // Sends the data in chunks of at most DEFAULT_WRITE_SIZE, advancing by the count each
      // transfer reports. For example, 2500 bytes go out as 1024, 1024 and 452.
      while (transferOffset < (positionOffset+writeSize)) {
          int transferSize;
          if (((positionOffset+writeSize)-transferOffset) > DEFAULT_WRITE_SIZE) {
              transferSize = DEFAULT_WRITE_SIZE;
          }
          else {
              transferSize = ((positionOffset+writeSize)-transferOffset);
          }
          // The detach check runs before each chunk, so a detach in the middle of a write throws
          // after the earlier chunks were already sent.
          if (processDetach()) {
              throw new UsbDetachedException("UsbSerialDriver.write. Device detached");
          }
          final int bulkTransferResult = m_connection.bulkTransfer(m_writeEndpoint, 
                                                                   inBuffer, 
                                                                   transferOffset, 
                                                                   transferSize, 
                                                                   timeOut);
          
          LogUtils.LogStringD("UsbSerialDriver.write. Write bytes: " + bulkTransferResult);
          
          if (bulkTransferResult > 0) {
              transferOffset += bulkTransferResult;
          }
          else {
              // A zero or negative result ends the write with an exception, and the bytes already
              // sent are not returned to the caller.
              throw new UsbOperationFailedException("UsbSerialDriver.write failed: " + bulkTransferResult + 
                                                    ", transferSize:" + transferSize + 
                                                    ", transferOffset: " + transferOffset +
                                                    ", buffer.length: " + inBuffer.length);
          }
      }

      // After a completed loop this equals writeSize.
      return (transferOffset-positionOffset);
  }
  
}
