package mdd.irbis.libs.droid.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * Обеспечение работы Bluetooth поиска устройств
 */
public class BluetoothDeviceFinder {
    /** Максимальное время на сканирование (на случай - если по какой-то причине ACTION_DISCOVERY_FINISHED не придет) */
    private static final int MAX_DISCOVER_DEVICE_TIMEOUT = 30000;
    /** Максимальный тайм-аут ожидания ACTION_DISCOVERY_FINISHED после принудительного cancelDiscovery */
    private static final int MAX_DISCOVER_WAIT_CANCEL_TIMEOUT = 1000;
	
	/**
	 * The same context must be used to register and unregister m_btFoundReceiver.
	 */
	private Context	m_context = null;
	private Handler m_callbackHandler = null;
	/**
	 * Tracks registration so the receiver is registered and unregistered only once; Android throws
	 * IllegalArgumentException when unregistering a receiver that is not registered.
	 */
	private Boolean m_isReceiverRegistered = false;

	// Поля для фильтра
	private String 	m_devName = "";
	/**
	 * An empty m_devAddress or m_devName turns that filter off; setDeviceFilter must not get null,
	 * since these fields are also used as locks.
	 */
	private String 	m_devAddress = "";
	
	/** Признак удачного поиска ожидаемого устройства */
	private Boolean	m_isDeviceFound = false;
	/** Признак активного поиска */
	private Boolean m_isDiscovering = false;
	
	/** Список найденных устройств */
	private ArrayList<BluetoothDevice> m_btDeviceList = new ArrayList<BluetoothDevice>();
	
	/** Главный объект для работы с Bluetooth */
	private BluetoothAdapter m_btAdapter = BluetoothAdapter.getDefaultAdapter(); 		

	/** Обработчик событий
	 * ACTION_FOUND - добавляет устройство в список (с учетом фильтра), при совпадении с фильтром
	 * отправляет в хендлер сообщение BT_MESSAGE_DEVICE_FOUND.
	 * ACTION_DISCOVERY_FINISHED или выключение Bluetooth - завершает поиск, снимает регистрацию
	 * и отправляет в хендлер сообщение BT_MESSAGE_DISCOVERY_FINISHED.
	 */
	private BroadcastReceiver m_btFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
        		String action = intent.getAction();    		
	        	if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
	        		Boolean pass = false;
		            // Get the BluetoothDevice object from the Intent
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);		            
		        	// Null name or address becomes "", so an unnamed device never passes a
		        	// non-empty name prefix.
		        	String devName = (device.getName() != null) ? device.getName() : "";
		        	String devAddress = (device.getAddress() != null) ? device.getAddress() : "";
		        	LogUtils.LogStringD("ACTION_FOUND. DeviceName: %s, DeviceAddress: %s", devName, devAddress);
		        	
		        	// A set address filter is compared case-insensitively; a device that does not
		        	// match is dropped and never reaches the list.
		        	synchronized (m_devAddress) {
		        		if (m_devAddress.length() > 0) {
		        			if (m_devAddress.equalsIgnoreCase(devAddress)) {
		        				pass = true;
		        			} else {
		        				return;
		        			}
		        		} 
					}
		        	
		        	// The name filter is a case-sensitive prefix match; when both filters are set,
		        	// both must pass. With both empty, every device is listed but pass stays
		        	// false, so no DEVICE_FOUND message is sent and m_isDeviceFound is not set.
		        	synchronized (m_devName) {
		        		if (m_devName.length() > 0) {
		        			if (devName.startsWith(m_devName)) {
		        				pass = true;
		        			} else {
		        				return;
		        			}
		        		}
		        	}
		        	
					synchronized (m_btDeviceList) {
						// ACTION_FOUND can repeat for the same device; BluetoothDevice equality is
						// by address, so each device is listed once.
						if (!m_btDeviceList.contains(device)) {
							m_btDeviceList.add(device);
						}
					}

					if (pass) {
						if (m_callbackHandler != null) {
							m_callbackHandler.obtainMessage(BluetoothUtils.BT_MESSAGE_DEVICE_FOUND).sendToTarget();
						}
						
						synchronized (m_isDeviceFound) {
							m_isDeviceFound = true;
						}
					}
	        	} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action) || 
	        			BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
	        		LogUtils.LogStringD("%s", action);
	        		// Only STATE_OFF or STATE_TURNING_OFF ends the search; other adapter state
	        		// changes are ignored.
	        		if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
	        			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	        			if ((state != BluetoothAdapter.STATE_OFF) && (state != BluetoothAdapter.STATE_TURNING_OFF)) {
	        				return;
	        			}	        			
	        		}
	        		
	        		// Clearing this flag releases the wait loops in the blocking discoverDevices.
	        		synchronized (m_isDiscovering) { m_isDiscovering = false; }
	        		
					// The receiver unregisters itself when discovery ends, so each search
					// registers it again.
					synchronized (m_isReceiverRegistered) {
						if (m_isReceiverRegistered) {
							m_context.unregisterReceiver(m_btFoundReceiver);
							m_isReceiverRegistered = false;
						}
					}

	        		if (m_callbackHandler != null) {
	        			m_callbackHandler.obtainMessage(BluetoothUtils.BT_MESSAGE_DISCOVERY_FINISHED).sendToTarget();
	        		}
	        	}
            } catch (Exception e) {
            	// Exceptions are logged and swallowed so a bad intent cannot escape onReceive.
            	LogUtils.LogStringE("Exception m_btFoundReceiver.onReceive. " + e.getMessage());
            }
        }
    };	


	/**
	 * Основной конструктор
	 * @param context Контекст
	 */
	public BluetoothDeviceFinder(Context context) {
		m_context = context;
	}
	
	/**
	 * Зарегистрировать обработчик событий
	 */
	private void registerReceiver() {
		if (!m_isReceiverRegistered) {
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(BluetoothDevice.ACTION_FOUND);
	    	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);	    	
	    	m_context.registerReceiver(m_btFoundReceiver, filter);			
	    	m_isReceiverRegistered = true;
		}		
	}
	
	/**
	 * Очистить ресивер и остановить активное сканирование
	 */
	public void clearReceiver() {
		if (m_isReceiverRegistered) {
	    	m_context.unregisterReceiver(m_btFoundReceiver);		
	    	m_isReceiverRegistered = false;
		}
		
		// The receiver is already unregistered here, so the finish broadcast caused by this cancel
		// produces no DISCOVERY_FINISHED message.
		if (m_btAdapter.isDiscovering()) {
			m_btAdapter.cancelDiscovery();
		}
	}
	
	/**
	 * Поиск устройств.
	 * Работает с помощью хендлеров (запускаем сканирование и выходим немедленно, сообщения при обнаружении, срабатывании сигнала о завершении или по превышении timeOut)
	 * @param callbackHandler Получает сообщения об обнаружении и завершении поиска
	 * @param timeoutMsec Таймаут поиска устройств, миллисекунды
	 * @throws Exception 
	 */
	public void discoverDevices(final Handler callbackHandler, long timeoutMsec) throws Exception {
		if (!BluetoothUtils.isBluetoothEnabled(m_btAdapter, 0)) {
			throw new Exception("Bluetooth is OFF");
		}
		
		synchronized (m_btDeviceList) {
			m_btDeviceList.clear();
		}

		synchronized (m_isDeviceFound) {
			m_isDeviceFound = false;
		}
		
		// The handler is set before the receiver is registered, so the first ACTION_FOUND can
		// reach it.
		m_callbackHandler = callbackHandler;
		registerReceiver();
		m_btAdapter.startDiscovery();
		
		// new Handler() needs a Looper on the calling thread. The timer only cancels discovery;
		// the finish message then comes from the receiver. The delay is capped: 60000 becomes
		// 30000.
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	if (m_btAdapter.isDiscovering()) {
	        		m_btAdapter.cancelDiscovery();
	        	}
	        }
	    }, (timeoutMsec > MAX_DISCOVER_DEVICE_TIMEOUT) ? MAX_DISCOVER_DEVICE_TIMEOUT : timeoutMsec);
	}

	/**
	 * Поиск одного или нескольких устройств сразу
	 * @param waitCompleteOrFound ожидание завершения сканирования или обнаружения хотя бы одного
	 * @param timeoutMsec таймаут работы процедуры
	 * @see #setDeviceFilter(String, String)
	 * @throws InterruptedException Если принудительно прервали поток из которого запускалось сканирование.
	 */
	public void discoverDevices(boolean waitCompleteOrFound, long timeoutMsec) throws InterruptedException {
		synchronized (m_btDeviceList) {
			m_btDeviceList.clear();
		}

		synchronized (m_isDeviceFound) {
			m_isDeviceFound = false;
		}
		
		// The blocking variant sends no messages, including to a handler left from an earlier
		// call.
		m_callbackHandler = null;

		registerReceiver();

		timeoutMsec = (timeoutMsec > MAX_DISCOVER_DEVICE_TIMEOUT) ? MAX_DISCOVER_DEVICE_TIMEOUT : timeoutMsec;
		
		// If startDiscovery returns false the flag stays false, so both wait loops end at once.
		synchronized (m_isDiscovering) { m_isDiscovering = m_btAdapter.startDiscovery(); }
		
		// Polls every 100 ms while timeoutMsec >= 0: 1000 gives up to 11 checks, about 1.1 s; a
		// negative timeout skips waiting.
		if (m_isDiscovering) {
			LogUtils.LogStringD("discoverDevices. startDiscovery start success");
			
			// Ждем до таймаута завершения сканирования или обнаружения устройства
			while (timeoutMsec >= 0) {
				synchronized (m_isDiscovering) {
					if (!m_isDiscovering) {
						break;
					}
				}
				
				if (waitCompleteOrFound) {
					synchronized (m_isDeviceFound) {
						if (m_isDeviceFound) {
							break;
						}
					}
				}

				// Receiver callbacks arrive on the main thread, so this method must run on another
				// thread or the flag can only change after the timeout.
				Thread.sleep(100);
				timeoutMsec -= 100;
			}
		} else {
			LogUtils.LogStringE("discoverDevices. startDiscovery failed");			
		}
		
		// If the search is still running, it is cancelled and the code then waits up to 1000 ms in
		// 50 ms steps for ACTION_DISCOVERY_FINISHED.
		synchronized (m_isDiscovering) {
			if (m_isDiscovering) {
				m_btAdapter.cancelDiscovery();
			}
			timeoutMsec = MAX_DISCOVER_WAIT_CANCEL_TIMEOUT;
		}
		
		// Ждем завершения процесса гарантирующего остановку сканирования
		while (timeoutMsec >= 0) {
			synchronized (m_isDiscovering) {
				if (!m_isDiscovering) {
					break;
				}
			}
			
			Thread.sleep(50);
			timeoutMsec -= 50;
		}
		
		// Forced to false so the next call starts clean even if the finish broadcast never came.
		synchronized (m_isDiscovering) { m_isDiscovering = false; }
	}
	
	/**
	 * Получить найденные устройства
	 * @see BluetoothDeviceFinder#discoverDevices(boolean, long)
	 */
	public ArrayList<BluetoothDevice> getBluetoothDeviceList() {
		synchronized (m_btDeviceList) {
			// A copy is returned, so the caller's iteration is not affected by devices the
			// receiver adds later.
			return new ArrayList<BluetoothDevice>(m_btDeviceList);
		}
	}

	/**
	 * Фильтр поиска по имени и\или МАК-адресу
	 */
	public void setDeviceFilter(String devName, String devMac) {
		synchronized (m_devName) { m_devName = devName; }
		synchronized (m_devAddress) { m_devAddress = devMac; }
	}
}
