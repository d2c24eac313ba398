package mdd.irbis.libs.droid.bt;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;

/**
 * Оформление списка найденых Bluetooth устройств в диалоговом окне, с дальнейшим возвратом результата через хендлер.
 */
@SuppressLint("NewApi")
public class BluetoothDeviceSelector {
	/** Идентификатор сообщения о выбранном устройстве. obj - содержит объект класса SelectedBtDevice. */
	public final static int MSGID_DEVICE_SELECTED = 256;
		
	/** Информация об интересующем устройстве */
	public class SelectedBtDevice {
		/** Имя самого устройства */
		private String	m_deviceName = "";
		/** Mac-адрес устройства */
		private String	m_deviceMac = "";

		/**
		 * Базовый конструктор
		 * @param name Имя устройства
		 * @param mac МАК-адрес устройства
		 */
		public SelectedBtDevice(String name, String mac) {
			m_deviceName = name;
			m_deviceMac = mac;
		}
		
		public SelectedBtDevice(BluetoothDevice btDevice) {
			// getName() may return null here; the list dialog shows such a name as "<NULL>".
			m_deviceName = btDevice.getName();
			m_deviceMac = btDevice.getAddress();
		}
		
		/** Вернуть имя устройства */
		public String getName() {
			return m_deviceName;
		}

		/** Установить Имя устройства */
		public void setName(String devName) {
			m_deviceName = devName;
		}
		
		/** Вернуть МАК-адрес устройства */
		public String getMac() {
			return m_deviceMac;
		}

	}
	
	/** Контекст приложения */
	private Context	 	m_context = null;
	/** Хэндлер прихода выбранного устройства */
	private Handler		m_selectHandler = null;

	/** Список найденных устройств */
	ArrayList<BluetoothDevice> m_btDevices = new ArrayList<BluetoothDevice>();

	private String m_baseDeviceName = "";
	private String m_prefixDeviceName = "";
	private int m_deviceNameLengthLimit = 0;	
	
	/**
	 * Основной конструктор
	 * @param context Контекст
	 * @param handler Хэндлер прихода информации о выбранном устройстве
	 * & параметры фильтра устройств
	 */
	public BluetoothDeviceSelector(Context context, Handler handler, String baseDevName, String prefixDevName, int devNameLengthLimit) {
		m_context = context;
		m_selectHandler = handler;
		m_baseDeviceName = baseDevName;
		m_prefixDeviceName = prefixDevName;
		m_deviceNameLengthLimit = devNameLengthLimit;
	}
	
	/**
	 * Получить детализированную информацию об устройстве
	 * @param dev Устройство
	 */
	private String getDetailDeviceInfo(BluetoothDevice dev) {
		String sUids = "";
		
		// Информация для детализированного списка
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Device type
			sUids += "DevType: " + String.valueOf(dev.getType()) + "\n";
		}
		
		// getUuids() exists from API 15 and returns null when no UUIDs are cached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Uuids list
			ParcelUuid[] uuids = dev.getUuids();
			
			if (uuids != null) {
				sUids += "----- UIDS -----\n";
				for (int i = 0; i < uuids.length; i++) {
					sUids += uuids[i].getUuid().toString() + "\n";
				}
			} else {
				sUids += "UIDS: null\n";
			}
		} else {
			// no uids
			sUids += "UIDS: n\\a\n";
		}        

		BluetoothClass cls = dev.getBluetoothClass();
		// Class values are printed as eight hex digits; for example 0x1F00 is shown as 00001F00.
		sUids += String.format("Cl:%08X;mjCl:%08X\nsuppSvc:%s\n", cls.getDeviceClass(), cls.getMajorDeviceClass(), BluetoothUtils.getSupportedServices(cls));
		
		return sUids;
	}
	
	/**
	 * Показать список доступных устройств
	 * @param title Заголовок диалогового окна
	 * @throws Exception Исключительные ситуации
	 */
	public void showDevListDialog(CharSequence title) throws Exception {
		showDevListDialog(title, false);
	}
	
	/**
	 * Показать список доступных устройств
	 * @param title Заголовок диалогового окна
	 * @param detailInfo Показывать ли детализированную информацию об устройствах
	 * @throws Exception Исключительные ситуации
	 */
	public void showDevListDialog(CharSequence title, boolean detailInfo) throws Exception {
		showDevListDialog(title, detailInfo, null);
	}
	
	/**
	 * Показать список доступных устройств
	 * @param title Заголовок диалогового окна
	 * @param detailInfo Показывать ли детализированную информацию об устройствах
	 * @param btDevices список устройств (null - список сопряженных устройств)
	 * @throws Exception Исключительные ситуации
	 */
	public void showDevListDialog(CharSequence title, boolean detailInfo, ArrayList<BluetoothDevice> btDevices) throws Exception {
		if (btDevices == null) {
			// With null, the internal list is passed to BluetoothUtils.createPairedDeviceList
			// together with the name filters given to the constructor.
			BluetoothUtils.createPairedDeviceList(m_btDevices, "", m_baseDeviceName, m_prefixDeviceName, m_deviceNameLengthLimit);	
		} else {
			// The caller's list is kept by reference. Clicks index into it, so it must not change
			// while the dialog is shown.
			m_btDevices = btDevices;
		}
		
		// An empty list throws before any dialog is built.
		if (m_btDevices.size() <= 0) {
			throw new Exception("Авторизованных устройств не найдено");
		}

		CharSequence[] devs = new CharSequence[m_btDevices.size()];
		for (int i = 0; i < devs.length; ++i) {
			BluetoothDevice device = m_btDevices.get(i);
			String sUids = "";
			
			if (detailInfo) {
				sUids = "\n" + getDetailDeviceInfo(device);
			}
			
			// Each item has the form "name\nMAC", plus the detail block when requested. Items are
			// built in list order, so the dialog index equals the list index.
			devs[i] = String.format("%s\n%s%s", (device.getName() != null) ? device.getName() : "<NULL>", device.getAddress(), sUids);
		}
	
		// The builder needs a context that can show windows, normally an Activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(title).setItems(devs, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// m_selectHandler must be non-null; obj carries the name and MAC of the chosen
					// device.
					m_selectHandler.obtainMessage(BluetoothDeviceSelector.MSGID_DEVICE_SELECTED, 
							new SelectedBtDevice(m_btDevices.get(which))).sendToTarget();
				}
		});
		
		builder.create().show();
	}
	
}
