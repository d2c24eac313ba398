/*
 * Listens for USB device attach and detach broadcasts and, if requested, for the result of a USB
 * permission request, and forwards each event to every added callback. An instance comes only from
 * createReceiver, which stores the context that register and unregister use. register builds the
 * intent filter and, for a permission-enabled registration, the PendingIntent that
 * getPendingIntent returns and UsbSerialDriver.open passes on to the permission check, so the
 * answer arrives back in onReceive. m_registered is set by register and cleared by unregister,
 * which stops a second registration from adding the receiver again.
 */
package mdd.irbis.libs.droid.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import mdd.irbis.libs.droid.utils.LogUtils;

/** Class. Receives USB-device attach/detach and permission events.
 *
 */
public class UsbBroadcastReceiver extends BroadcastReceiver {
	
	//
	// Constants
	//
	
    private static final String ACTION_USB_PERMISSION = "com.android.hardware.usb.action.USB_PERMISSION";
    
  //
  // Class for callbacks
  //
  
  /** Class for callback-interface implementation.
   *
   */
  public interface UsbCallbackInterface {

      /** Notification. USB device attached.
       *
       * @param usbDev
       */
      public void onDeviceAttached(UsbDevice usbDev);

      /** Notification. USB device detached.
       *
       * @param usbDev
       */
      public void onDeviceDetached(UsbDevice usbDev);

      /** Notification. USB device permission.
       * 
       * @param usbDev
       * @param result
       */
      public void onDevicePermission(UsbDevice usbDev, boolean result);
  }
      
	
	//
	// Members
	//
	
  /** Interfaces list. */
  private List<UsbCallbackInterface> m_uciList = new ArrayList<UsbCallbackInterface>();
	
	/** Context. */
	private Context m_ctx = null;
	
	/** PendingIntent for permission. */
	private PendingIntent	m_pi = null;

  /** Registration flag. */
  private boolean         m_registered = false;
	
  //
  // Constructors
  //

  /** Constructor.
   *
   */
  private UsbBroadcastReceiver() {
      // Do nothing;
  }
  
	//
	// Public methods
	//

  /** Create receiver (method).
   * 
   * @param ctx
   * @return
   */
  public static UsbBroadcastReceiver createReceiver(Context ctx) {
      // The constructor is private, so this factory is the only way to get an instance. register
      // and unregister call through the stored context, so it must not be null.
      UsbBroadcastReceiver _this = new UsbBroadcastReceiver();
      
      _this.m_ctx = ctx;
      
      return _this;
  }
  
  /** Callback add.
   * 
   * @param callback
   */
  public void addCallback(UsbCallbackInterface callback) {
      // Callbacks are kept and called in the order they are added, so adding one twice makes it
      // run twice per event. Nothing in this class removes them.
      m_uciList.add(callback);
  }
  
  /** Get assigned Pending Intent.
   *  
   * @return Result.
   */
  public PendingIntent getPendingIntent() {
      // Null until register(true) runs, and null again after register(false) or unregister.
      return m_pi;
  }
  
  /** Assigned registration flag.
   * 
   * @return true-flag.
   */
  public boolean isRegistered() {
      return m_registered;
  }
  
	/** {@inheritDoc} */
  @SuppressLint("InlinedApi")
  @Override
	public void onReceive(Context context, Intent intent) {
      // Any throwable, including one from a callback, is caught and logged, and callbacks after
      // the failing one do not receive that event.
      try {
        String action = intent.getAction();
        LogUtils.LogStringI("UsbBroadcastReceiver.onReceive. UsbReceiver action: " + action);
        
	        // Actions are compared ignoring case, and a null action matches none of the branches,
	        // so it is ignored.
	        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
	            LogUtils.LogStringD("UsbBroadcastReceiver.onReceive. Usb device attached");
	            synchronized (this) {
	                UsbDevice usbDev = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (usbDev != null) {
	                    LogUtils.LogStringI("UsbBroadcastReceiver.onReceive. Usb device attached: " +
	                            UsbUtils.getUsbShortDesc(usbDev));
	                }
	                else {
	                    LogUtils.LogStringW("UsbBroadcastReceiver.onReceive. Attached usb device null-instance");
	                }
	                // Callbacks are told of an attach even when the device extra is missing, so
	                // they may receive null.
	                if (m_uciList != null) {
	                    for (int i=0; i<m_uciList.size(); i++) {
	                        m_uciList.get(i).onDeviceAttached(usbDev);
	                    }
	                }
	            }
	        }
	        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equalsIgnoreCase(action)) {
	            LogUtils.LogStringD("UsbBroadcastReceiver.onReceive. Usb device detached");
	            synchronized (this) {
	                UsbDevice usbDev = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                if (usbDev != null) {
	                    LogUtils.LogStringI("UsbBroadcastReceiver.onReceive. Usb device detached: " +
	                            UsbUtils.getUsbShortDesc(usbDev));
	                }
	                else {
	                    LogUtils.LogStringW("UsbBroadcastReceiver.onReceive. Detached usb device null-instance");
	                }
	                // As with attach, a missing device still reaches the callbacks as null.
	                if (m_uciList != null) {
	                    for (int i=0; i<m_uciList.size(); i++) {
	                        m_uciList.get(i).onDeviceDetached(usbDev);
	                    }
	                }
	            }
	        }
	        else if (ACTION_USB_PERMISSION.equalsIgnoreCase(action)) {
	            LogUtils.LogStringD("UsbBroadcastReceiver.onReceive. Usb device permission action");
	            synchronized (this) {
	                UsbDevice usbDev = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                // A missing grant extra counts as denied.
	                boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
	                // Unlike attach and detach, a permission result without a device is only
	                // logged and no callback runs.
	                if (usbDev != null) {
	                    LogUtils.LogStringI("UsbBroadcastReceiver.onReceive. Usb device permission (" +
	                             Boolean.toString(result) + "): " + 
	                            UsbUtils.getUsbShortDesc(usbDev));
	                    
	                    if (m_uciList != null) {
	                        for (int i=0; i<m_uciList.size(); i++) {
	                            m_uciList.get(i).onDevicePermission(usbDev, result);
	                        }
	                    }
	                }
	                else {
	                    LogUtils.LogStringW("UsbBroadcastReceiver.onReceive. Device permission null-instance");
	                }
	            }
	        }
      }
      catch (Throwable th) {
          LogUtils.LogException(th);
      }
  }
  
  /** Receiver registration (method).
   * 
   * @param permissionAction
   */
  @SuppressLint("InlinedApi")
  public void register(boolean permissionAction) {
      // A second register without an unregister only logs a warning and keeps the first filter and
      // PendingIntent.
      if (m_registered) {
          LogUtils.LogStringW("UsbBroadcastReceiver.register. Just registered");
          return;
      }
      
      LogUtils.LogStringW("UsbBroadcastReceiver.register. Registering");
      
      IntentFilter usbFilter = new IntentFilter();
      // Attach and detach are always listened for, and the permission action is added only when
      // permissionAction is true.
      usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      
      if (permissionAction) {
          // From API 30 on, an explicit mutability flag is passed: mutable, so the system can add the
          // device and grant extras, and so for this package only; FLAG_UPDATE_CURRENT reuses one
          // PendingIntent for request code 0.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              m_pi = PendingIntent.getBroadcast(
                      m_ctx, 
                      0, 
                      new Intent(ACTION_USB_PERMISSION).setPackage(m_ctx.getPackageName()), 
                      (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
          }
          else {
              // Below API 30 the PendingIntent wraps the intent with no package and no flags.
              m_pi = PendingIntent.getBroadcast(m_ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
          }
          usbFilter.addAction(ACTION_USB_PERMISSION);
      }
      else {
          // Without the permission action no PendingIntent is kept, so getPendingIntent returns
          // null.
          m_pi = null;
      }
      // From API 34 on, a receiver of the app's own permission broadcast must say it is not exported
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          m_ctx.registerReceiver(this, usbFilter, Context.RECEIVER_NOT_EXPORTED);
      }
      else {
          m_ctx.registerReceiver(this, usbFilter);
      }
      // The flag is set only after registerReceiver returns, so a registration that throws leaves
      // it false.
      m_registered = true;
      
      LogUtils.LogStringW("UsbBroadcastReceiver.register. Done, permissionAction: " +
      		Boolean.toString(permissionAction));
  }

  /** Unregister broadcast receiver (method).
   * 
   */
  public void unregister() {
      // unregisterReceiver runs only while registered, so repeated calls skip it, but the flag and
      // PendingIntent are cleared every time.
      if (m_registered) {
          m_ctx.unregisterReceiver(this);
      }
      m_registered = false;
      m_pi = null;
      
      LogUtils.LogStringW("UsbBroadcastReceiver.unregister. Done");
  }
}
