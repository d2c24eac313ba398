package mdd.irbis.libs.mpos.controllers;

import android.content.Context;

import mdd.irbis.libs.droid.usb.UsbBroadcastReceiver;
import mdd.irbis.libs.droid.usb.UsbUtils;
import mdd.irbis.libs.mpos.comms.CommBasic;
import mdd.irbis.libs.mpos.comms.CommNative;
import mdd.irbis.libs.mpos.transp.TranspBasic;
import mdd.irbis.libs.mpos.transp.TranspBt;
import mdd.irbis.libs.mpos.transp.TranspUsb;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderBasic;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderViPosBt;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderViPosUsb;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderBasic;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderViPosBt;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderViPosUsb;

/**
 * Builds a controller together with its transport, communicator and coders from a reader type and
 * a link type, both compared without case.
 */
public class FactoryMPos {

	/** Коммуникаторы */
	public static final String COMM_TYPE_BLUETOOTH = "BLUETOOTH";
	public static final String COMM_TYPE_USB = "USB";
	public static final String COMM_TYPE_VENDORLIB = "VENDORLIB";	
	/** МПОСы */
	public static final String MPOS_TYPE_VI218 = "VI218";

    private static Context m_ctx = null;
    private static UsbBroadcastReceiver m_ubr = null;

	/**
	 * Фабричный метод создания MPos.
	 *
	 * @param mposType
	 *            тип МПоса
	 * @param commType
	 *            коммуникатор
	 * @return контроллер MPos
	 * @throws Exception 
	 */
	public static ControlMPos createControl(String mposType, String commType)
			throws Exception {
	    // initResources must be called first, because the transports need the Context.
	    if(m_ctx == null)
        {
            throw new Exception("FactoryMPos.createControl. Resources uninitialized");
        }

        TranspBasic transp = null;
		if (commType.equalsIgnoreCase(COMM_TYPE_BLUETOOTH))
		{
			transp = new TranspBt();
			((TranspBt)transp).initializeBluetooth(m_ctx);		
		}
        else if (commType.equalsIgnoreCase(COMM_TYPE_USB))
        {
            // The USB receiver is made once and shared by all USB controllers; it is also made
            // here when initResources skipped it.
            if(m_ubr == null) {
                // 1. Создание ресивера для USB устройств
                m_ubr = UsbBroadcastReceiver.createReceiver(m_ctx);
                // 2. Регистрация ресивера в приложении
                m_ubr.register(true);
            }

            transp = new TranspUsb();
            ((TranspUsb)transp).initializeUsb(m_ctx, m_ubr);
        }

		ControlMPos control = null;
		// An unknown link type gives no transport, and the result is null; an unknown reader type
		// throws a NullPointerException on the setCommunicator call.
		if (commType.equalsIgnoreCase(COMM_TYPE_VENDORLIB) || transp != null) {
            // Инициализируем управляющий объект для МПоса
			control = createControl(mposType);

            CommBasic comm = null;
            // With VENDORLIB the controller gets a null communicator.
            if(!commType.equalsIgnoreCase(COMM_TYPE_VENDORLIB)) {
                // Инициализируем объект транспорта и коммуникатор
                comm = new CommNative();
                ((CommNative)comm).setTransport(transp);

                // Инициализируем декодеры и кодеры для обмена с МПосом
                ((CommNative)comm).setCoders(createEncoder(mposType, commType), createDecoder(mposType, commType));
            }
			control.setCommunicator(comm);
		}

		return control;	
	}
	
	/**
	 *  Создание конкретного контроллера
	 */
	private static ControlMPos createControl(String mposType) {
		if (mposType.equalsIgnoreCase(MPOS_TYPE_VI218)) {
			return new ControlViPos();
		}

		// Only VI218 is known; any other type gives null.
		return null;
	}
	
	/**
	 * Создание кодеров по возможным вариантам
	 */
	private static EncoderBasic createEncoder(String mposType, String commType) {
		if (mposType.equalsIgnoreCase(MPOS_TYPE_VI218)) {
			if (commType.equalsIgnoreCase(COMM_TYPE_BLUETOOTH)) {
				return new EncoderViPosBt();
			} else if (commType.equalsIgnoreCase(COMM_TYPE_USB)) {
				return new EncoderViPosUsb();
			}
		}
		// Returns null for any pair other than VI218 over Bluetooth or USB.
		return null;
	}

	/**
	 * Создание декодеров по возможным вариантам
	 */
	private static DecoderBasic createDecoder(String mposType, String commType) {
		if (mposType.equalsIgnoreCase(MPOS_TYPE_VI218)) {
			if (commType.equalsIgnoreCase(COMM_TYPE_BLUETOOTH)) {
				return new DecoderViPosBt();
			} else if (commType.equalsIgnoreCase(COMM_TYPE_USB)) {
				return new DecoderViPosUsb();
			}
		}
		return null;
	}


	/**
	 * Получение глобального обработчика BroadcastListener
	 *
	 * @return
     *	Usb receiver или null
     */
	public static UsbBroadcastReceiver getUsbBroadcastReceiver()
	{
		return m_ubr;
	}


    /**
     * Keeps the Context for later createControl calls and registers the USB receiver only when the
     * device can act as a USB host.
     */
    public static void initResources(Context ctx) {
        m_ctx = ctx;

        // Create UsbBroadcastReceiver instance
        if(m_ubr == null && UsbUtils.isUsbHostSupported(ctx)) {
            m_ubr = UsbBroadcastReceiver.createReceiver(ctx);
            m_ubr.register(true);
        }
    }

    /**
     * Unregisters the receiver and drops it, so the next initResources or USB control makes a new one.
     */
    public static void freeResources() {
        if(m_ubr != null) {
            // 3. Отмена регистрации ресивера
            m_ubr.unregister();
            m_ubr = null;
        }
    }
}
