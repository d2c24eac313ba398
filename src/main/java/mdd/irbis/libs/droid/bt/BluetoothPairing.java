package mdd.irbis.libs.droid.bt;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * API for pairing interactions with Bluetooth devices.
 * 
 * Uses reflection for API levels below 19.
 * Pairing requests are answered automatically (PIN or passkey confirmation).
 */
public class BluetoothPairing  {
	// Intent action string for pairing requests
	private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	// Intent extra values.
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	private static final int PAIRING_VARIANT_PIN = 0;
	private static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;
	/**
	 * Таймаут на процесс спаривания
	 */
	private static final int MAX_PAIRING_TIMEOUT = 15000;
	
	/**
	 * Holds the last bond state from ACTION_BOND_STATE_CHANGED. It is reset to 0 before each
	 * attempt; 0 matches neither BOND_NONE nor BOND_BONDED, so an old state cannot end the wait
	 * early.
	 */
	private Integer		m_bondState = 0;				// for temporary bond state
	private Context		m_context = null;
	private Boolean			m_isReceiverRegistered = false;
	/** Устройство, с которым идет текущий процесс спаривания */
	private volatile BluetoothDevice	m_pairingDevice = null;
		
	private final BroadcastReceiver	m_pairReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.LogStringD("DBG. pairReceiver. %s", action);

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// The MIN_VALUE default never equals a real bond state.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
				synchronized (m_bondState) {
					m_bondState = state;
				}
			}
			
			if (ACTION_PAIRING_REQUEST.equalsIgnoreCase(action)) {
				try {
					int type = intent.getIntExtra(EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					boolean ret = false;
	
					if (device != null) {
						// Only the device set by processPairing is answered; requests from other
						// devices are left to the system.
						if (!isPairingDevice(device)) {
							LogUtils.LogStringD("DBG. ACTION_PAIRING_REQUEST. Request from another device ignored");
							return;
						}
						
						// Only handle pin and confirmations, ignore anything else
						if (type == PAIRING_VARIANT_PIN) {
							// The PIN variant is always answered with "0000"; variants other than
							// PIN and passkey confirmation get no answer.
							ret = setPin(device, "0000");
						}
						
						if (type == PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
							ret = setPairingConfirmation(device, true);
						}
						
						LogUtils.LogStringD("DBG. ACTION_PAIRING_REQUEST. Pairing [%d] result: %s", type, Boolean.toString(ret));
					} else {
						LogUtils.LogStringD("ERR. ACTION_PAIRING_REQUEST. BluetoothDevice.EXTRA_DEVICE return NULL");
					}
				} catch (Exception e) {
					LogUtils.LogException(e);
				}
			}
		}
	};

	/**
	 * @param context Контекст
	 */
	public BluetoothPairing(Context context) {
		m_context = context;
	}

	/**
	 * Check that the device is the one being paired by processPairing
	 */
	private boolean isPairingDevice(BluetoothDevice device) {
		// The volatile field is read once, so the null check and the comparison use the same
		// device.
		BluetoothDevice target = m_pairingDevice;
		return target != null && target.getAddress() != null
				&& target.getAddress().equalsIgnoreCase(device.getAddress());
	}

	
	/**
	 * Check if pairing is supported on the device.
	 * 
	 * @return - true if pair() is supported, false otherwise.
	 */
	public static boolean isPairingSupport(final BluetoothDevice device) {
		boolean ret = false;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ret = true;
			} else {
				// getMethod throws NoSuchMethodException when a method is missing; the catch then
				// leaves the result false.
				if (device.getClass().getMethod("createBond") != null &&
					device.getClass().getMethod("setPairingConfirmation", boolean.class) != null &&
					device.getClass().getMethod("setPin", new Class[] { byte[].class }) != null) {
					ret = true;
				}
			}
		} catch (Exception e) {
			LogUtils.LogException(e);
		}
		
		return ret;
	}
	
	/**
	 * Check if unpairing is supported on the device.
	 * 
	 * @return - true if unpair() is supported, false otherwise.
	 */
	public static boolean isUnpairingSupport(final BluetoothDevice device) {
		boolean ret = false;
		
		try {
			// removeBond is always looked up through reflection, whatever the API level.
			if (device.getClass().getMethod("removeBond") != null) {
				ret = true;
			}
		} catch (Exception e) {
			LogUtils.LogException(e);
		}
		
		return ret;
	}
	
	/**
	 * Set pairing confirmation for pairing to a specific device.
	 * 
	 * @param device Bluetooth device to confirm pairing
	 * @param confirm
	 * @return true if confirmation was sent out, false otherwise
	 * @throws Exception
	 */
	private boolean setPairingConfirmation(final BluetoothDevice device, boolean confirm) throws Exception {
		boolean ret = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ret = device.setPairingConfirmation(confirm);
		} else {	
			Method m = device.getClass().getMethod("setPairingConfirmation", boolean.class);
	
			if (m != null) {
				ret = (boolean)(Boolean)m.invoke(device, confirm);
			}
		}
		
		return ret;
	}

	/**
	 * Set PIN for device during pairing
	 * 
	 * @param pin PIN of remote device to be paired
	 */
	private boolean setPin(BluetoothDevice device, String pin) throws Exception	{
		boolean ret = false;
		// The PIN goes out as its UTF-8 bytes: "0000" becomes four bytes.
		byte[] bytesPin = pin.getBytes("UTF-8");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ret = device.setPin(bytesPin);
		} else {
			Method m = device.getClass().getMethod("setPin", byte[].class);
			
			if (m != null) {
				ret = (boolean)(Boolean)m.invoke(device, bytesPin);
			}
		}

		return ret;
	}
	
	/**
	 * Call pair method on the BluetoothDevice
	 *	
	 * @return just true if call was pair() called without errors.
	 * 	Not an indicator on whether pairing was confirmed and successful (that will get fired in custom broadcast listener later)
	 */
	private boolean pair(BluetoothDevice device) throws Exception {
		boolean ret = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// createBond only starts bonding; the result arrives later through
			// ACTION_BOND_STATE_CHANGED.
			ret = device.createBond();
			
		} else {
			Method m = device.getClass().getMethod("createBond");
			
			if (m == null) {
				// createBond not supported
				return false;
			}
			
			ret = (boolean)(Boolean)m.invoke(device);	
		}

		return ret;
	}
	
	/**
	 * Call registerReceiver.
	 * 
	 * Register the pairing receiver to receive the messages.
	 */
	private void registerPairReceiver() {
		if (!m_isReceiverRegistered) {
	    	IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(ACTION_PAIRING_REQUEST);
			m_context.registerReceiver(m_pairReceiver, filter);
	    	m_isReceiverRegistered = true;
		}		
	}
		
	/**
	 * Call unregisterReceiver 
	 */
	public void clearReceiver() {
		if (m_isReceiverRegistered) {
			m_context.unregisterReceiver(m_pairReceiver);
	    	m_isReceiverRegistered = false;
		}		
	}

	/**
	 * Pair / unpair the device.
	 * 
	 * Success is detected via the registered receiver which processes BluetoothDevice.ACTION_BOND_STATE_CHANGED intents
	 * 
	 * @return - true if the device reached the expected bond state within the timeout,
	 * 	false otherwise.
	 * @throws Exception 
	 */	
	public boolean processPairing(BluetoothDevice btDevice, boolean isPairing, long pairTimeout) throws Exception {
		int bondState;
		boolean ret = false;
		final int BLUETOOTH_TIMEOUT = 100;
		
		if (isPairing) {
			bondState = BluetoothDevice.BOND_BONDED;
		} else {
			bondState = BluetoothDevice.BOND_NONE;
		}
		
		// If the device is already in the target state, this returns true without registering the
		// receiver.
		if (btDevice.getBondState() == bondState) {
			LogUtils.LogStringW("Device just %s", (isPairing) ? "paired" : "unpaired");
			
			return true;
		}

		if (isPairing && !isPairingSupport(btDevice)) {
			throw new Exception("Pairing not supported");
		}
				
		if (!isPairing && !isUnpairingSupport(btDevice)) {
			throw new Exception("Unpairing not supported");
		}
		
		// The state is reset before the receiver is registered and bonding starts, so only
		// broadcasts from this attempt count.
		synchronized (m_bondState) {
			m_bondState = 0;
		}
		
		// The target device is set before registering, so its first pairing request is recognized.
		// Both it and the receiver stay in place after return; clearReceiver unregisters the
		// receiver.
		m_pairingDevice = btDevice;
		registerPairReceiver();
		
		if (isPairing) {		
			ret = pair(btDevice);
		} else {
			ret = unpair(btDevice);
		}
		
		if (ret) {
			// The timeout is capped at 15000 ms and polled every 100 ms: 2000 gives up to 21
			// checks. Broadcasts arrive on the main thread, so this method must be called from
			// another thread.
			pairTimeout = (pairTimeout > MAX_PAIRING_TIMEOUT) ? MAX_PAIRING_TIMEOUT : pairTimeout;
			
			while (pairTimeout >= 0) {
				synchronized (m_bondState) {
					if (m_bondState == bondState) {
						return true;
					}					
				}

				Thread.sleep(BLUETOOTH_TIMEOUT);
				pairTimeout -= BLUETOOTH_TIMEOUT;
			}			
		} else {
			LogUtils.LogStringE("Failed paired call. Returns false");
			return false;
		}
			
		return false;
	}
	
	/**
	 * Call unpair method on the BluetoothDevice
	 * 
	 * @return - true if call was unpair() called without errors.
	 * 	!! Not an indicator on whether unpairing was confirmed and successful (that will get fired in custom broadcast listener later)
	 */
	private boolean unpair(BluetoothDevice device) throws Exception {
		// The reflective result is unboxed; a missing method or a failed invoke throws to the
		// caller.
		return (Boolean)device.getClass().getMethod("removeBond").invoke(device); 
	}
}
