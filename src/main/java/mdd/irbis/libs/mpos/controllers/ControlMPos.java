package mdd.irbis.libs.mpos.controllers;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import mdd.irbis.libs.mpos.comms.CommBasic;
import mdd.irbis.libs.mpos.comms.CommMessage;
import mdd.irbis.libs.mpos.comms.CommNative;
import mdd.irbis.libs.mpos.utils.LogWriter;

/**
 * Base controller for one card reader: it keeps session elements keyed by IdElement codes and runs
 * a command as a queue of CommandItem steps that answers from the device move forward.
 */
public abstract class ControlMPos {

    public interface ControlCallback {

        /**
         * Исполнение команды завершено
         */
        void onCommandDone();

        /**
         * Возникла ошибка при исполнении команды
         * @param message
         *      сообщение об ошибке
         */
        void onCommandError(String message);

        /**
         * Сообщение отображаемое в окне операции
         * @param message
         *      сообщение для пользователя
         */
        void onCommandMessage(String message);

        /**
         * Текущее состояние исполнения команды
         * @param value
         *      текущее значение прогресса
         */
        void onProgress(double value);
    }

	/** Тип карты */
	/** Магнитная полоса */
	public static final int CARD_TYPE_MAGNETIC   = 0;
	/** Чип карта с контактами */
	public static final int CARD_TYPE_CONTACT_CHIP = 1;
	/** Бесконтактная карта */
	public static final int CARD_TYPE_CONTACTLESS  = 2;

	/** Коды результатов транзакции */
	public static final int EMV_TRANSACTION_APPROVED = 0;
	public static final int EMV_TRANSACTION_DECLINED = 1;
	public static final int EMV_TRANSACTION_REQUEST_ONLINE = 2;
	public static final int EMV_TRANSACTION_OFFLINE  = 3;

	/** Коды результатов онлайн соединения */
	public static final int EMV_ONLINE_CONNECT_SUCCESS = 0;
	public static final int EMV_ONLINE_CONNECT_FAILED  = 1;

	/** Версия vipos 1.5.6 */
	public static final String VI218_VERSION_1_5_6 = "Vi218_1.5.6";
	public static final String VI218_VERSION_1_5_7 = "Vi218_1.5.7";
	public static final String VI218_VERSION_1_1_0 = "Vi218_1.1.0";

	/** Размер таблицы EMV конфигурации */
	private static final int MAX_EMV_TABLE_SIZE = 255;

    /** Coммуникатор */
    private CommBasic m_communicator = null;

	private boolean m_sessionStarted = false;

    protected ControlCallback m_controlCallback = null;
    protected Queue<CommandItem> m_commandQueue = new LinkedList<CommandItem>();

    protected HashMap<Integer, String> m_sessionParams = new HashMap<Integer, String>();

    protected List<byte[]> m_batchCommands = new ArrayList<byte[]>();

    protected byte[] m_firmwareContent = null;

    protected String m_firmwareScriptDataset = null;

	/**
	 * Инициализация контроллера МПоса
     *
	 * @param comm
	 *            объект коммуникации
	 */
	public void setCommunicator(CommBasic comm)
	{
		m_communicator = comm;
	}	

    /**
     * Инициализация контроллера МПоса
     *
     * @param controlCallback
     *            callback контроллера
     */
    public void setCallback(ControlCallback controlCallback)
    {
        m_controlCallback = controlCallback;
    }

    /**
     * Поддерживается ли операция
     *
     * @param idOperation
     *      идентификатор операции
     * @return
     *  TRUE - если операция поддерживается
     */
    public abstract boolean isOperationSupported(String idOperation);

    /**
     * Доступна ли сейчас операция с этим МПосом
     *
     * @param idOperation
     *      идентификатор операции
     * @return
     *  TRUE - если операция доступна
     */
    public abstract boolean isOperationAvailable(String idOperation);

    /**
     * Получение элемента сессии/последной команды
     *
     * @param elementId
     *      идентификатор элемента
	 *
     * @return значение элемента или null
	 */
	public String getElement(int elementId) { return m_sessionParams.get(elementId); }

    /**
     * Проверка существования элемента сессии/последней команды
     *
     * @param elementId
     *      идентификатор элемента
     *
     * @return
     *  TRUE - если элемент существует
     */
    public boolean isElementExists(int elementId)
    {
        return m_sessionParams.containsKey(elementId);
    }

    /**
     * Установка значения элемента сессии
     *
     * @param elementId
     *          идентификатор элемента
     *
     * @param elementValue
     *          значение элемента
	 */
	public void setElement(int elementId, String elementValue)
	{
        m_sessionParams.put(elementId, elementValue);
	}

    /**
     * Удаление значения элемента сессии
     *
     * @param elementId
     *          идентификатор элемента
     */
    public void removeElement(int elementId)
    {
        m_sessionParams.remove(elementId);
    }


	/**
     * Старт коммуникации с МПосом и начало сессии
	 */
	public void startSession() throws Exception
	{
		// Сбросить параметры сессии
		m_sessionParams.clear();
        m_batchCommands.clear();

        m_firmwareContent = null;

		// Назначить обработчик ответов
        m_communicator.setSendHandler(m_commHandler);

		// When a session is already running on a live communicator thread, the state is still
		// reset and the handler rebound, but communication is not started a second time.
		if(m_sessionStarted && m_communicator.threadIsRunning())
		{
			return;
		}

        // Запуск обмена
		m_communicator.startCommunication();
        // Set only after startCommunication returns, so if it throws, the next call tries to start
        // again.
        m_sessionStarted = true;
	}

	/**
     * Окончание сессии и окончание коммуникации с МПосом
	 */
	public void stopSession() 
	{
        LogWriter.writeD("mpos.StopSession");

        // Cleared before the quit request, so a later startSession starts communication again even
        // if the thread is still shutting down.
        m_sessionStarted = false;
        if(m_communicator != null) {
            // Завершение обмена
            m_communicator.sendReqQuitMessage();

            LogWriter.writeD("sendReqQuitMessage Done");
        }
	}

	/**
     * Инициализация команды МПосу
     *
	 * @param idCommand
	 *          	идентификатор команды
	 * @throws MPosControllerException 
	 */
	public void executeCommand(String idCommand)
			throws MPosControllerException
	{
		executeCommand(idCommand, 0);	
	}

    /**
     * Инициализация команды МПосу
     *
     * @param idCommand
     *          	идентификатор команды
     * @param idAttribute
     *              аттрибуты для команды
     * @throws MPosControllerException
     */
    public void executeCommand(String idCommand, int idAttribute)
            throws MPosControllerException
    {
        // Any unfinished steps of the previous command are dropped, so only one command runs at a
        // time.
        m_commandQueue.clear();

        createCommandQueue(idCommand, idAttribute);

        // Запомнить выполняемую команду
        m_sessionParams.put(IdElement.ID_ELEMENT_CURRENT_COMMAND, idCommand);
        
        // createCommandQueue must leave at least one item, because sendCommand reads the head of
        // the queue without checking for null.
        sendCommand();
    }
	
	protected void sendCommand() throws MPosControllerException {
        // The user message is sent before the request, so the screen text matches the step now
        // being sent.
        m_controlCallback.onCommandMessage(getCommandUserMessage(m_commandQueue.peek()));

        m_communicator.sendReqExchangeMessage(createCommandMessage(m_commandQueue.peek()));

        LogWriter.writeD("Processing command item. code: %d, param: %d",
                m_commandQueue.peek().getCommandCode(),
                m_commandQueue.peek().getCommandParam());
    }
	
	protected abstract void createCommandQueue(String idCommand, int idAttribute)
            throws MPosControllerException;

	protected abstract CommMessage createCommandMessage(CommandItem item)
            throws MPosControllerException;

    protected abstract String getCommandUserMessage(CommandItem item);

	/**
	 * Обработка ответов от МПоса в отдельном потоке
     * Последовательно обрабатываются все инструкции в пределах одной ассоциированной команды
	 */
	@SuppressLint("HandlerLeak")
	protected Handler m_commHandler = new Handler() {
		// Only the head item is removed, and only when processCommandMessage returns true; on
		// false the same item is sent again, so its instruction can be moved on with
		// updateInstruction between exchanges.
		public void handleMessage(Message msg) {
            try {
                // 1 - ответ от МПоса, 2 - прогресс
                if(msg.what == CommBasic.COMM_MESSAGE_EXCHANGE) {
                    // Обработка ответных данных от МПОСа
                    CommMessage commMessage = (CommMessage) msg.obj;
                    if (processCommandMessage(commMessage)) {
                    	// Текущая команда обработана - убираем её из очереди
                        m_commandQueue.poll();
                    }

                    // The next step is sent only from this handler, so the steps of a command are
                    // strictly one request and one answer at a time.
                    if(m_commandQueue.size() == 0) {
                        m_controlCallback.onCommandDone();
                    } else {
                        sendCommand();
                    }
                } else if (msg.what == CommBasic.COMM_MESSAGE_PROGRESS) {
                    // msg.obj must be a Double for COMM_MESSAGE_PROGRESS; anything else throws and ends up in
                    // the general error branch below.
                    m_controlCallback.onProgress((Double) msg.obj);
                }
            } catch (MPosControllerException mpose) {
                // On any failure the remaining steps are dropped, so one error ends the whole
                // command and the callback gets a single onCommandError.
                m_commandQueue.clear();
                m_controlCallback.onCommandError(mpose.getMessage());
                LogWriter.writeException(mpose);
            } catch (Exception e) {
                m_commandQueue.clear();
                m_controlCallback.onCommandError(StringResource.MSG_ERROR_UNKNOWN);
                LogWriter.writeException(e);
            }
		}
	};

    /**
     * Обработка ответных данных от МПОСа
     *
     * @param message
     * 			сообщение для обработки
     *
     * @return
     *  Если TRUE, то дальнейший обмен с МПосом для данной команды не актуален
     */
    protected abstract boolean processCommandMessage(CommMessage message)
            throws MPosControllerException;

    /**
     * Переинициализация таблицы EMV в МПосе
	 * @param emvCommonConfig
	 * @param emvCustomConfig
	 * @throws MPosControllerException
	 */
	public void prepareEmvConfig(String emvCommonConfig, String[] emvCustomConfig)
			throws MPosControllerException
	{
		prepareEmvConfig(emvCommonConfig, emvCustomConfig, 0);
	}

    /**
	 * Подготовка конфигурации EMV
     *
	 * @param emvCommonConfig
	 * @param emvCustomConfig
     * @param configType
	 * @throws MPosControllerException
	 */	
	public abstract void prepareEmvConfig(String emvCommonConfig, String[] emvCustomConfig, int configType)
			throws MPosControllerException;
	
	public abstract void prepareEmvPublicKeys(String[] publicKeys) throws MPosControllerException;

    public void clearEmvConfig() {
    	// The size element is set to 0 instead of being removed, so isElementExists on it stays
    	// true after clearing.
    	m_sessionParams.put(IdElement.ID_ELEMENT_EMV_AID_SIZE, String.valueOf(0));

    	int key  = IdElement.ID_ELEMENT_EMV_AID_SIZE + 1;
    	int size = IdElement.ID_ELEMENT_EMV_CAPK_SIZE;
    	// Removes table entries from AID_SIZE + 1 upward and stops at the first missing key or at
    	// CAPK_SIZE; entries after a gap stay in place. For example, with keys 257, 258 and 260
    	// present, 257 and 258 are removed and 260 stays.
    	while (key < size && m_sessionParams.containsKey(key)) {
    		m_sessionParams.remove(key);
    		
    		// Перейти к следующему ключу
			key++;
    	}
    }

    public void clearEmvPublicKeys() {
    	m_sessionParams.put(IdElement.ID_ELEMENT_EMV_CAPK_SIZE, String.valueOf(0));

    	int key  = IdElement.ID_ELEMENT_EMV_CAPK_SIZE + 1;
    	// Same rule as clearEmvConfig, for the public key entries between CAPK_SIZE and
    	// EMV_CFG_CUR_IND.
    	int size = IdElement.ID_ELEMENT_EMV_CFG_CUR_IND;
    	while (key < size && m_sessionParams.containsKey(key)) {
    		m_sessionParams.remove(key);
    		
    		// Перейти к следующему ключу
			key++;
    	}    	
    }
    
	/**
	 * Works only when the communicator is a CommNative; with the VENDORLIB type, or before
	 * setCommunicator, the cast or the call throws.
	 */
	public void setTranConfValue(String confName, String confValue) {
		((CommNative)m_communicator).setTransportConfigValue(confName, confValue);
	}


    /**
     * Set firmware for update from file
     *
     * @param fwPath path to firmware dataset on local disk
     * @throws Exception
     */
    public void setFirmwarePath(String fwPath) throws Exception {
        FileInputStream fis = new FileInputStream(new File(fwPath));
        // The whole file is read in one call, sized by available().
        byte[] firmwareContent = new byte[fis.available()];
        fis.read(firmwareContent);
        fis.close();

        // Set firmware content
        setFirmwareContent(firmwareContent);
    }

    /**
     * Set firmware for update from byte[]
     *
     * @param fwContent firmware content array
     */
    public void setFirmwareContent(byte[] fwContent) {
        // A copy is kept, so later changes to the caller's array do not change the stored
        // firmware; null clears it.
        m_firmwareContent = null;
        if (fwContent != null) {
            m_firmwareContent = new byte[fwContent.length];
            System.arraycopy(fwContent, 0, m_firmwareContent, 0, m_firmwareContent.length);
        }
    }

    /**
     * Prepares update script for corresponding firmware
     * @param version firmware version
     * @return firmware update script
     * @throws MPosControllerException
     */
    public byte[] getFirmwareScriptDataset(String version) throws MPosControllerException {
        // The base class gives no script; subclasses that support updates replace this.
        return null;
    }

    /**
     * Internal method for firmware update script handling
     * @param version firmware version
     * @param updateScript firmware update script
     * @throws MPosControllerException
     */
    public void setFirmwareUpdateScript(String version, byte[] updateScript) throws MPosControllerException {
    }
}
