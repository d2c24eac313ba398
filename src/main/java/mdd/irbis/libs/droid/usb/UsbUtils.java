/*
 * Static helpers for the Android USB host API, used in a fixed sequence. discoverDevice finds an
 * attached device by vendor and product id, and verifyPermission waits for or requests access to
 * it. On a connection the caller opens, obtainInterface claims every interface and returns one,
 * obtainEndpoint picks an endpoint by type and direction, and releaseConnection undoes the claims
 * and closes the connection. No state is kept between calls. Failures come back as null or false
 * plus a log line rather than as exceptions, and the describe methods format devices for those
 * logs.
 */
package mdd.irbis.libs.droid.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * Lint warnings about constants from newer API levels are suppressed here; the code that needs
 * Lollipop-only getters checks SDK_INT at runtime before calling them.
 */
@SuppressLint("InlinedApi")
public class UsbUtils {

	/**
	 * Sentinel value; obtainInterface treats it as "use the last interface". Formatted by
	 * getUsbVPDesc, it would print as FFFFFFFF.
	 */
	public static final int USB_INVALID_VALUE = -1;

	//-----------------------------------------------------------------------------------------------

	public static UsbDevice discoverDevice(UsbManager aManager, int aVid, int aPid) {
		// The first attached device whose VID and PID both match is returned, or null when none
		// does. Map iteration order is unspecified, so with two identical devices attached either
		// one may come back.
		HashMap<String, UsbDevice> deviceList = aManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice device;
		
		LogUtils.LogStringD("UsbUtils.discoverDevice. Starting: "+deviceList.values().size());
		
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			
			LogUtils.LogStringD("UsbUtils.discoverDevice. Something found "+UsbUtils.getUsbShortDesc(device));
			
			// isRequiredDevice logs a warning for every device that does not match, so each other
			// device on the bus adds one warning here.
			if (UsbUtils.isRequiredDevice(device, aVid, aPid) == true) {
				LogUtils.LogStringI("UsbUtils.discoverDevice. Required found: "+getUsbVPDesc(aVid, aPid));
				return device;
			}
		}

		LogUtils.LogStringW("UsbUtils.discoverDevice. No required devices "+getUsbVPDesc(aVid, aPid));
		return null;
	}

	//-----------------------------------------------------------------------------------------------

	public static String getUsbDeviceFullDesc(UsbDevice aUsbDevice, String crlf) {
		String buff;
		
		// Null gives the text "null" rather than an exception, so the result can be logged
		// directly.
		if (aUsbDevice == null) return "null";
		
		// Each entry is a padded label and value ended by crlf. Fields added in API 21 are left
		// out on older releases, so the number of lines depends on the platform.
		buff = "devicename     : " + aUsbDevice.getDeviceName() + crlf;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			buff += "productname    : " + aUsbDevice.getProductName() + crlf;
		}
		buff += "vendor&product : " + getUsbVPDesc(aUsbDevice) + crlf;
		buff += "devid          : " + aUsbDevice.getDeviceId() + crlf;
		buff += "class/subclass : " + aUsbDevice.getDeviceClass() + "/" + aUsbDevice.getDeviceSubclass() + crlf;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			buff += "manufacter     : " + aUsbDevice.getManufacturerName() + crlf;
		}
		
		buff += "protocol       : " + aUsbDevice.getDeviceProtocol() + crlf;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			buff += "serialnumber   : " + aUsbDevice.getSerialNumber() + crlf;
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			buff += "confCount      : " + aUsbDevice.getConfigurationCount() + crlf;
			for (int i = 0; i < aUsbDevice.getConfigurationCount(); i++) {
				buff += "conf." + i + "         : " + aUsbDevice.getConfiguration(i).getName() + crlf;
			}
		}
		
		buff += "ifaceCount     : " + aUsbDevice.getInterfaceCount() + crlf;
		// Interfaces are listed by index, each followed by its endpoint count and one line per
		// endpoint with raw numeric type, direction, packet size, attributes and address.
		for (int i = 0; i < aUsbDevice.getInterfaceCount(); i++) {
			UsbInterface iface = aUsbDevice.getInterface(i);
			
			buff += "iface." + i + "        : "
					+ (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? "name-" + iface.getName() + "| " : "")
					+ "id-" + iface.getId() + "| "
					+ "cla-" + iface.getInterfaceClass() + "| "
					+ "prot-" + iface.getInterfaceProtocol()
					+ crlf;
			
			buff += "iface." + i + "epcount : " + "" + iface.getEndpointCount() + crlf;
			for (int j = 0; j < iface.getEndpointCount(); j++) {
				UsbEndpoint ep = iface.getEndpoint(j);
				buff += "iface." + i + "ep." + j + "     : "
				+ "type-" + ep.getType() + "| " 
				+ "dir-" + ep.getDirection() + "| "
				+ "maxsize-" + ep.getMaxPacketSize() + "| " 
				+ "attrs-" + ep.getAttributes() + "| " 
				+ "addr-" + ep.getAddress()
				+ crlf
				;		
			}
		
		}
				
		return buff;
	}

	//-----------------------------------------------------------------------------------------------

	public static String getUsbShortDesc(UsbDevice aUsbDevice) {
		// Null-safe one-line summary: a null device or name prints "null", and the product name
		// appears only on API 21 and later.
		return aUsbDevice == null ? "null" : "devname: "
				+ (aUsbDevice.getDeviceName() != null ? aUsbDevice.getDeviceName() : "null")
				+ (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
						 ", prodname: " + (aUsbDevice.getProductName() != null ? aUsbDevice.getProductName() : "null")
						: "") 
				+ ", id: " + getUsbVPDesc(aUsbDevice);
	}

	//-----------------------------------------------------------------------------------------------

	public static String getUsbVPDesc(int vendor, int product) {
		// Hex without padding, upper-cased: vendor 4660 and product 171 give "VID_1234&PID_AB".
		return "VID_" + Integer.toHexString(vendor).toUpperCase() + "&PID_"
				+ Integer.toHexString(product).toUpperCase();
	}


	//-----------------------------------------------------------------------------------------------

	public static String getUsbVPDesc(UsbDevice aUsbDevice) {
		// Unlike the other describe methods, a null device yields an empty string here.
		return aUsbDevice == null ? "" : getUsbVPDesc(aUsbDevice.getVendorId(), aUsbDevice.getProductId());
	}

	//-----------------------------------------------------------------------------------------------

	public static boolean isRequiredDevice(UsbDevice aUsbDevice, int aVid, int aPid) {
		boolean result = false;
		if (aUsbDevice == null) {
			LogUtils.LogStringE("UsbUtils. isRequiredDevice false. Null-instanced");
			return false;
		}
		
		// Both ids must match; a device with the right vendor but a different product is rejected.
		result = (aUsbDevice.getVendorId() == aVid && aUsbDevice.getProductId() == aPid);
		
		if (!result) {
			LogUtils.LogStringW("UsbUtils.isRequiredDevice false. Detected "+UsbUtils.getUsbShortDesc(aUsbDevice) + "; required " + UsbUtils.getUsbVPDesc(aVid, aPid));
		}
		
		return result;
	}
	//-----------------------------------------------------------------------------------------------
	
	public static boolean isUsbHostSupported(Context context) {

		// The USB host API arrived in API 12, so older releases report false without querying
		// PackageManager.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	//-----------------------------------------------------------------------------------------------

	public static UsbEndpoint obtainEndpoint(UsbInterface aInterface, int aType, int aDir) {
		UsbEndpoint endpoint = null;
		
		LogUtils.LogStringD("UsbUtils.obtainEndpoint ("+aDir+"). Endpoints count: "+aInterface.getEndpointCount());
		
		// The first endpoint matching both type and direction wins; the loop stops there.
		for (int i = 0; i < aInterface.getEndpointCount(); i++) {
			endpoint = aInterface.getEndpoint(i);

			if (endpoint.getType() == aType
					&& endpoint.getDirection() == aDir) {
				break;
			}
			// Resetting after each mismatch makes the result null when no endpoint matches,
			// instead of the last one examined.
			endpoint = null;
		}

		if (endpoint == null) {
			LogUtils.LogStringW("UsbUtils.obtainEndpoint. Failed, no suitable endpoints (type: "+aType+", dir: "+aDir+")");
		}
		return endpoint;
	}

	//-----------------------------------------------------------------------------------------------

	public static UsbInterface obtainInterface(UsbDevice aDevice, UsbDeviceConnection aConnection, int aNum) {
		// aConnection must be non-null whenever aDevice is. Every interface is claimed, not just
		// the one returned, and on success they stay claimed; the caller releases them with
		// releaseConnection.
		UsbInterface iface = null;

		if (aDevice != null) {
			int ifaceCount = aDevice.getInterfaceCount(); 
			LogUtils.LogStringD("UsbUtils.obtainInterface. Interfaces count: "+ifaceCount);
			
			// Claim every interface; on a failure release the ones already claimed
			for(int i = 0; i < ifaceCount; i++) {
				// Passing true for force lets Android detach a kernel driver that holds the
				// interface.
				if (aConnection.claimInterface(aDevice.getInterface(i), true)) {
					LogUtils.LogStringD("UsbUtils.obtainInterface. claimInterface("+i+") done");
				}
				else {
					LogUtils.LogStringE("UsbUtils.obtainInterface. claimInterface("+i+") failed");
					// Only interfaces 0 to i-1 were claimed; for example, a failure at index 2
					// releases 0 and 1 and then returns null.
					for(int j = 0; j < i; j++) {
						iface = aDevice.getInterface(j);
						if (iface != null) {
							if (aConnection.releaseInterface(iface) == true) {
							}
							else 
							{
								LogUtils.LogStringW("UsbUtils.obtainInterface. releaseInterface("+j+") failed");
							}
						}
					}
					return null;
				}
			}

			// USB_INVALID_VALUE selects the last interface; with 3 interfaces, index 2 is used.
			if (aNum == UsbUtils.USB_INVALID_VALUE) aNum = aDevice.getInterfaceCount() - 1;;
			
			iface = aDevice.getInterface(aNum);
			if (iface != null) {
				LogUtils.LogStringD("UsbUtils.obtainInterface. Done");
			}
			else {
				LogUtils.LogStringD("UsbUtils.obtainInterface. Failed, interface null-instance, id: "+aNum);
			}
		}
		else {
			LogUtils.LogStringE("UsbUtils.obtainInterface. Failed, device null-instanced");
		}
		return iface;
	}

	//-----------------------------------------------------------------------------------------------

	public static void releaseConnection(UsbDevice aDevice, UsbDeviceConnection aConnection) {
		if (aDevice != null && aConnection != null) {
			// Release failures are only logged, so the loop still reaches close.
			for(int i = 0; i < aDevice.getInterfaceCount(); i++) {
				if (aConnection.releaseInterface(aDevice.getInterface(i)) == true) {
				}
				else {
					LogUtils.LogStringW("UsbUtils.releaseConnection. releaseInterface("+i+") failed");
				}
			}			
			// Closing comes after the releases because the connection cannot release anything once
			// closed.
			aConnection.close();
		}
		else {
			LogUtils.LogStringW("UsbUtils.releaseConnection. Failed, device or connection null-instanced");
		}
	}

	//-----------------------------------------------------------------------------------------------

	public static boolean verifyPermission(UsbManager aManager, UsbDevice aDevice, PendingIntent aIntent, int waitMSec) {

		if (aDevice != null) {
			LogUtils.LogStringD("UsbUtils.verifyPermission. verifying");
			// uptimeMillis is not moved by wall-clock changes, so the deadline cannot jump.
			long maxtime = SystemClock.uptimeMillis() + waitMSec;
			
			while (aManager.hasPermission(aDevice) == false) {
				// With waitMSec of 0, a missing permission times out on the first check, while one
				// already granted still returns true.
				if ((maxtime - SystemClock.uptimeMillis()) <= 0) {
					LogUtils.LogStringE("UsbUtils.verifyPermission. Denied. Device: "+UsbUtils.getUsbShortDesc(aDevice));
					if (aIntent != null) {
						try {
							LogUtils.LogStringD("UsbUtils.verifyPermission. Requesting permission");
							// The request is asynchronous and the method still returns false, so
							// the caller must check again after the intent is delivered.
							aManager.requestPermission(aDevice, aIntent);
							LogUtils.LogStringD("UsbUtils.verifyPermission. Request permission in progress, wait user");
						} catch (Throwable e) {
							LogUtils.LogException(e);
							return false;
						}
					}

					return false;
				}
				else {
					// Checks are 10 ms apart, so a 500 ms wait makes about 50 checks.
					try {Thread.sleep(10);} catch(Exception e) {}
				}
			}
			LogUtils.LogStringD("UsbUtils.verifyPermission. Access granted");
			return true;
		}
		else {
			LogUtils.LogStringE("UsbUtils.verifyPermission. Null-instanced");
			return false;
		}
	}
}
