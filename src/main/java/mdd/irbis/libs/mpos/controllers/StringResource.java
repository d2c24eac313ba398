/*
 * Holds the library's default Russian user-facing texts as public static final String constants,
 * with no methods and no state, so other code only reads them. MSG_USER_ constants describe the
 * operation in progress or tell the cardholder what to do. MSG_ERROR_ constants describe general
 * failures. ERR_VI218_ constants carry device error texts, and each name ends in two hexadecimal
 * byte pairs. Each value is a compile-time constant, so Java inlines it into the classes that
 * reference it, and a changed text reaches those classes only when they are recompiled.
 */
package mdd.irbis.libs.mpos.controllers;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but an instance carries
 * nothing because every member is static.
 */
public class StringResource {
	////////////////////////////////////////////////////////////////////////////////
	/// Строковые ресурсы по умолчанию

	public static final String MSG_USER_ANY = "Выполнение операции с устройством";
	/**
	 * From here to MSG_USER_WRITE_INFO, most texts name a device operation as a noun phrase,
	 * suited to a progress or status line rather than an instruction.
	 */
	public static final String MSG_USER_AUTH_DEVICE = "Авторизация устройства";
	public static final String MSG_USER_CLEAR_ALL = "Полная очистка данных устройства";
	public static final String MSG_USER_EMV_GET_DATA = "Получение данных EMV карточки";
	public static final String MSG_USER_EMV_OPERATION = "Взаимодействие с EMV карточкой";
	public static final String MSG_USER_EXPORT_DEVICE_PUBLIC = "Экспорт открытого ключа устройства";
	public static final String MSG_USER_EXTERNAL_AUTH_DEVICE = "Внешняя авторизация устройства";
	public static final String MSG_USER_GENERATE_DEVICE_KEYS = "Генерация ключей устройства";
	public static final String MSG_USER_GET_DATA = "Получение данных от устройства";
	public static final String MSG_USER_GET_EMV_AID = "Получение EMV конфигурации приложений";
	public static final String MSG_USER_GET_EMV_COMMON = "Получение EMV конфигурации";
	/**
	 * Unlike its neighbours, this text is an imperative addressed to the cardholder, asking for
	 * PIN entry, so it fits a prompt rather than a status line.
	 */
	public static final String MSG_USER_GET_PIN = "Введите ПИН-код";
	public static final String MSG_USER_IMPORT_PUBLIC_KEY = "Импорт публичного ключа";
	public static final String MSG_USER_READ_CONFIG = "Получение конфигурации устройства";
	public static final String MSG_USER_READ_INFO = "Получение информации об устройстве";
	public static final String MSG_USER_READ_STATE = "Получение состояния устройства";
	public static final String MSG_USER_READ_TRACKS = "Чтение магнитной полосы карточки";
	/**
	 * Four prompts differ only by card entry mode. The ANY variant asks just for a card, while the
	 * CHIP, CLESS and MAG variants ask the cardholder to insert the chip, tap the reader or swipe
	 * the stripe.
	 */
	public static final String MSG_USER_START_OPERATION_ANY = "Вставьте карточку";
	public static final String MSG_USER_START_OPERATION_CHIP = "Вставьте карточку чипом";
	public static final String MSG_USER_START_OPERATION_CLESS = "Приложите карточку к считывателю";
	public static final String MSG_USER_START_OPERATION_MAG = "Проведите карточку полосой";
	public static final String MSG_USER_UPDATE_CONFIG = "Обновление конфигурации устройства";
	public static final String MSG_USER_UPDATE_EMV_AID = "Обновление EMV конфигурации приложений";
	public static final String MSG_USER_UPDATE_EMV_COMMON = "Обновление общей EMV конфигурации";
	public static final String MSG_USER_UPDATE_EMV_KEYS = "Обновление EMV открытых ключей";
	public static final String MSG_USER_UPDATE_FIRMWARE = "Обновление прошивки устройства";
	public static final String MSG_USER_UPDATE_KEY = "Обновление ключей устройства";
	public static final String MSG_USER_UPDATE_PUBLIC_KEY = "Обновление открытых ключей устройства";
	public static final String MSG_USER_UPDATE_TRANS_KEY = "Обновление рабочих ключей устройства";
	public static final String MSG_USER_WRITE_INFO = "Запись данных в устройство";
	
	/**
	 * Texts from here on report failures. Their wording ranges from communication and timeout
	 * problems to missing keys and malformed data.
	 */
	public static final String MSG_ERROR_COMMAND_STORAGE = "Ошибка параметров формирования команды";

	/**
	 * The COMM, FAIL_CONNECT, TIMEOUT and MULFUNC texts all concern the link to the device, and
	 * each gives a different wording for it.
	 */
	public static final String MSG_ERROR_COMM_DEVICE = "Ошибка обмена с устройством";
	public static final String MSG_ERROR_CRYPTO_FAIL = "Сбой системы, ошибка безопасности";
	public static final String MSG_ERROR_DEVICE_FAIL_CONNECT = "Ошибка соединения с устройством";
	
	public static final String MSG_ERROR_FAILED_CARD_TYPE = "Ошибка определения типа карточки";
	public static final String MSG_ERROR_FAILED_CARD_READ = "Ошибка чтения карточки";
	public static final String MSG_ERROR_FW_VER_CHECK_FAIL = "Ошибка проверки версии устройства";
	public static final String MSG_ERROR_MULFUNC_DEVICE = "Системная ошибка взаимодействия с устройством";
	public static final String MSG_ERROR_PROCESS_DEVICE = "Ошибка обработки ответа устройства";
	public static final String MSG_ERROR_PROCESS_EMV_CAPK = "Ошибка обработки таблицы EMV ключей";
	public static final String MSG_ERROR_PROCESS_EMV_CONFIG = "Ошибка обработки EMV конфигурации";
	public static final String MSG_ERROR_PROC_ELEMENT = "Сбой системы, ошибка обработки данных";
	public static final String MSG_ERROR_TIMEOUT_DEVICE = "Таймаут получения данных от устройства";
	/**
	 * The text speaks of a failure to parse a data packet from the device, which is broader than
	 * the constant's name.
	 */
	public static final String MSG_ERROR_TOO_SMALL_RESPONSE = "Ошибка разбора пакета данных от устройства";
	public static final String MSG_ERROR_BAD_ELEMENT = "Сбой системы, неверные данные";
	public static final String MSG_ERROR_BAD_KEYS = "Сбой системы, данные ключей некорректны";
	public static final String MSG_ERROR_NO_ELEMENT = "Сбой системы, недостаточно данных";
	public static final String MSG_ERROR_NO_KEYS = "Сбой системы, не загружены ключи";
	public static final String MSG_ERROR_NO_RESP_CODE = "Ошибка получения кода результата";

	/**
	 * This general fallback text is separate from ERR_VI218_UNK at the bottom, so the two can be
	 * reworded independently.
	 */
	public static final String MSG_ERROR_UNKNOWN = "Неизвестная ошибка при работе с устройством";
	public static final String MSG_ERROR_UNKN_TRANS_RESULT = "Неизвестный результат работы с карточкой";
	public static final String MSG_ERROR_UNK_COMMAND = "Неизвестная команда";
	public static final String MSG_ERROR_UNK_RECV_PACKET = "Неизвестный ответ от устройства";
	
	/**
	 * ERR_VI218_ names spell two bytes in hexadecimal after the prefix. For example,
	 * ERR_VI218_6F_10 carries the bytes 6F and 10 and the text "operation cancelled".
	 */
	public static final String ERR_VI218_6E_00 = "Ошибка класса или инструкции команды";
	public static final String ERR_VI218_6F_10 = "Операция отменена";
	
	// Ошибки VI218
	public static final String ERR_VI218_CC_FF = "Устройство занято";
	/**
	 * Entries 91_00 through 99_00 all share 00 as the second byte and differ only in the first
	 * byte.
	 */
	public static final String ERR_VI218_91_00 = "Ошибка формата магнитной полосы";
	public static final String ERR_VI218_92_00 = "Время ожидания карточки истекло";
	public static final String ERR_VI218_93_00 = "Ошибка чтения магнитной полосы";
	public static final String ERR_VI218_94_00 = "Ошибка аутентификации";
	public static final String ERR_VI218_95_00 = "Ошибка внешней аутентификации";
	public static final String ERR_VI218_96_00 = "Условия записи не соотвествуют";
	public static final String ERR_VI218_97_00 = "Ошибка загрузки открытого ключа";
	public static final String ERR_VI218_98_00 = "Ключи не загружены в устройство";
	public static final String ERR_VI218_99_00 = "Ошибка шифрования устройства";
	// Команда 0x65:
	public static final String ERR_VI218_65_81 = "Отклонено устройством";

	// Ошибки команды 0x67:
	public static final String ERR_VI218_67_00 = "Ошибка длины данных (Lc) пакета";
	
	// Ошибки команды 0x69:
	public static final String ERR_VI218_69_89 = "Ошибка обработки пакета команды";
	public static final String ERR_VI218_69_82 = "Не соответствует статус безопасности устройства";
	public static final String ERR_VI218_69_85 = "Не соответствует статус использования устройства";
	public static final String ERR_VI218_69_86 = "Команда запрещена на устройстве";

	// Команда 0x6A:
	public static final String ERR_VI218_6A_80 = "Объекты данных команды не обнаружены";
	public static final String ERR_VI218_6A_84 = "Отсутсвует свободное место на устройстве";
	public static final String ERR_VI218_6A_86 = "Неверные значения параметров пакета";
	
	/**
	 * Pairs with ERR_VI218_67_00 above: both report a packet length error, with the Lc field there
	 * and the Le field here.
	 */
	public static final String ERR_VI218_6C_00 = "Ошибка длины данных (Le) пакета";

	/**
	 * This text is identical to MSG_ERROR_FAILED_CARD_READ, so editing one leaves the other
	 * unchanged.
	 */
	public static final String ERR_VI218_71_00 = "Ошибка чтения карточки";
	/**
	 * Entries 71_01 through 71_0D share the first byte 71, and their second byte runs in
	 * hexadecimal order, so 71_0A follows 71_09.
	 */
	public static final String ERR_VI218_71_01 = "Ошибка подачи питания на карточку";
	public static final String ERR_VI218_71_02 = "Ошибка формирования списка приложений карточки";
	public static final String ERR_VI218_71_03 = "Ошибка выбора приложения карточки";
	public static final String ERR_VI218_71_04 = "Ошибка длины суммы операции";
	public static final String ERR_VI218_71_05 = "Ошибка обработки списка данных карточки";
	public static final String ERR_VI218_71_06 = "Ошибка инициализации приложения карточки";
	public static final String ERR_VI218_71_07 = "Ошибка чтения приложения карточки";
	public static final String ERR_VI218_71_08 = "Ошибка получения данных от карточки";
	public static final String ERR_VI218_71_09 = "Ошибка аутентификации карточки";
	/**
	 * The 71_0A to 71_0D texts continue the card-processing sequence with chip handling, risk
	 * management, cardholder verification and terminal behaviour analysis.
	 */
	public static final String ERR_VI218_71_0A = "Ошибка обработки чиповой карточки";
	public static final String ERR_VI218_71_0B = "Ошибка обработки стадии управления рисками";
	public static final String ERR_VI218_71_0C = "Ошибка аутентификации держателя карточки";
	public static final String ERR_VI218_71_0D = "Анализ поведения терминала завершен неуспешно";
	
	/**
	 * Its text reports an unknown error from the device, in a more generic wording than the
	 * specific ERR_VI218_ entries above.
	 */
	public static final String ERR_VI218_UNK = "Неизвестная ошибка от устройства";

}
