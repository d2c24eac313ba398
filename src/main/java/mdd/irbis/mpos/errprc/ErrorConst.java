package mdd.irbis.mpos.errprc;

/**
 * Класс со списком констант различных ошибок
 *
 */
public class ErrorConst {

	/**
	 * Success is 0 in every module, and ErrorMessages checks it before looking at the module, so
	 * code 0 always reads as success.
	 */
	public static final int MCA_SUCCESS = 0;
	
	/**
	 * Module identifiers. The values only need to be distinct and to match the branches in
	 * ErrorMessages. Adding a module here without a branch there gives the generic unknown text.
	 */
	public static final int TYPE_UNKNOWN   = 999;
	public static final int TYPE_NONE      = 0;
	public static final int TYPE_HWARE     = 1;
	public static final int TYPE_UTILS     = 2;
	public static final int TYPE_MSGPRC    = 3;
	public static final int TYPE_UI        = 4;
	public static final int TYPE_CRYPT     = 5;
	public static final int TYPE_COMM      = 6;
	public static final int TYPE_CONFIG    = 7;
	public static final int TYPE_SYS       = 8;
	
	/**
	 * Detail codes are free-form. IrbisException stores 0 when none is given, so 0 is also the
	 * meaning of "no detail".
	 */
	public static final int ERR_UNKNOWN    = 9999;
	public static final int ERR_DETAIL_NONE = 0;
	
	/**
	 * Error codes are numbered per module and overlap across modules (1 is both HWARE_UNPLUG and
	 * MSGPRC_GETXML), so a code means nothing without its module.
	 */
	public static final int ERR_HWARE_UNPLUG = 1;
	public static final int ERR_HWARE_NORESP = 2;
	public static final int ERR_HWARE_FAILED = 3;
	
	public static final int ERR_MSGPRC_GETXML = 1;      // Ошибка получения/генерации XML-документа
	public static final int ERR_MSGPRC_PARSE  = 2;      // Ошибка обработки документа XML
	public static final int ERR_MSGPRC_STATUS = 3;      // Ошибка обработки кода статуса сервера
	public static final int ERR_MSGPRC_HSTATUS = 4;     // Ошибка обработки аппаратного статуса устройства
	public static final int ERR_MSGPRC_RSDATA = 5;      // Ошибка обработки данных ответа сервера
	public static final int ERR_MSGPRC_FAIL_ID = 6;     // Ошибка идентификатура ответа сервера
	public static final int ERR_MSGPRC_MALFUNC = 7;     // Ошибка проверки целостности данных ответа сервера
	
	public static final int ERR_MSGPRC_FIELD_LOST = 8;  // Не найден разбираемый тэг поля
	public static final int ERR_MSGPRC_KEYDATA_LOST = 9; // Не найдены ключевые поля
	public static final int ERR_MSGPRC_HOSTDATA_LOST = 10; // Не найдено поле с данными хоста
	public static final int ERR_MSGPRC_CONFIG_LOST = 11; // Не найдено поле с файлом конфигурации
	public static final int ERR_MSGPRC_HISTORY_LOST = 12; // Не найдено поле с данными истории
	
	/**
	 * These utility codes get no text of their own: ErrorMessages gives one generic message for
	 * the whole UTILS module.
	 */
	public static final int ERR_UTILS_BAD_BITMAP = 1;   // Некорректно составлена битмап-карта полей
	public static final int ERR_UTILS_CONV_BITMAP = 2;  // Ошибка при попытке конвертации "сырого" битмапа
	
	/**
	 * Config codes likewise fall to the single generic message for TYPE_CONFIG.
	 */
	public static final int ERR_CONFIG_BADPARAM = 1; //Применение некорректных настроечных параметров
	public static final int ERR_CONFIG_INVALID_PSW_HASH = 2; //Проверочный хеш-код пароля не совпадает с эталонным
	
	public static final int ERR_CONFIG_NOT_READY = 3; //Приложение не готово к работе.
	                                                  //Необходимо сконфигурировать соединение с серевером
}
