/*
 * Turns a module identifier and an error code into a Russian message for the user. The success
 * code is checked first, then the module. Only the hardware and message-processing modules have a
 * separate text for each code. Every other listed module returns one fixed text whatever the code,
 * and an unlisted module gets a generic text.
 */
package mdd.irbis.mpos.errprc;

/**
 * 
 * Класс, обеспечивающий получение сообщения об ошибке по ID error
 *
 */

public class ErrorMessages {
	/**
	 * Получаеть текстовый комментарий  по коду ошибки
	 * 
	 * @param errorModule Идентификатор программного модуля, из которого
	 *                    возникла ошибка 
	 * @param errorCode идентификатор ошибки
	 */
	public static String getErrorText(int errorModule, int errorCode)
	{
		// Delegates to the Russian-language lookup, which is the only language this class
		// provides.
		return getErrorMsgRu(errorModule, errorCode);
	}
	
	/**
	 * Получить текстовый комментарий об ошибке по коду
	 * 
	 * @param errorModule идентификатор программного модуля
	 * @param errorCode код ошибки
	 * @return текстовый комментарий
	 */
	private static String getErrorMsgRu(int errorModule, int errorCode)
	{
		// Every branch below assigns msg, so the method never returns null.
		String msg = null;
		
		// Success is tested before the module, so code 0 returns the success text under any
		// module, even an unlisted one such as 999.
		if (errorCode == ErrorConst.MCA_SUCCESS) 
		{
			msg = "Выполнено успешно";
		}
		else if (errorModule == ErrorConst.TYPE_HWARE)
		{
			// Codes 1 to 3 each have their own text; any other code, for example 7, falls through
			// to the default reader message.
			switch (errorCode)
			{
				case ErrorConst.ERR_HWARE_UNPLUG:
					msg = "Устройство чтения карты не подключено";
					break;
				case ErrorConst.ERR_HWARE_NORESP:
					msg = "Нет ответа от устройства чтения карты";
					break;
				case ErrorConst.ERR_HWARE_FAILED:
					msg = "Ошибка работы с устройством чтения карты";
					break;
				default:
					msg = "Неизвестная ошибка работы с устройством чтения";
			}
		}
		else if (errorModule == ErrorConst.TYPE_UTILS)
		{
			// The code is ignored here, so the bitmap errors 1 and 2 both produce this same text.
			msg = "Неизвестная ошибка работы приложения";
		}
		else if (errorModule == ErrorConst.TYPE_MSGPRC)
		{
			// Codes overlap between modules: code 1 here means a request could not be built, while
			// under TYPE_HWARE it means an unplugged reader.
			switch (errorCode)
			{
				case ErrorConst.ERR_MSGPRC_GETXML:
					msg = "Системная ощибка формирования запроса";
					break;
			
				case ErrorConst.ERR_MSGPRC_PARSE:
					msg = "Ошибка обработки данных от сервера";
					break;
			
				case ErrorConst.ERR_MSGPRC_STATUS:
					msg = "Ошибка сервера";
					break;
					
				case ErrorConst.ERR_MSGPRC_HSTATUS:
					msg = "Ошибка операции";
					break;
				
				case ErrorConst.ERR_MSGPRC_RSDATA:
					msg = "Ошибка целостности данных ответа сервера";
					break;
				
				case ErrorConst.ERR_MSGPRC_FAIL_ID:
					msg = "Ошибка идентификатора ответа сервера";
					break;
				
				case ErrorConst.ERR_MSGPRC_MALFUNC:
					msg = "Ошибка работы сервера. Пожалуйста, попробуйте выполнить операцию позже";
					break;
					
				case ErrorConst.ERR_MSGPRC_FIELD_LOST:
					msg = "Ошибка принятых данных. Неверный ответ от сервера";
					break;
					
				case ErrorConst.ERR_MSGPRC_KEYDATA_LOST:
					msg = "Ошибка принятых данных. Не найдены ключевые данные";
					break;
					
				case ErrorConst.ERR_MSGPRC_HOSTDATA_LOST:
					msg = "Ошибка принятых данных. Не найдены коммникационные параметры";
					break;
					
				case ErrorConst.ERR_MSGPRC_CONFIG_LOST:
					msg = "Ошибка принятых данных. Не найдены конфигурационные параметры";
					break;
					
				case ErrorConst.ERR_MSGPRC_HISTORY_LOST:
					msg = "Ошибка принятых данных. Не найдены данные истории операций";
					break;
					
				// Any code outside 1 to 12, for example 13 or a negative value, ends up here.
				default:
					msg = "Неизвестная ошибка обработки данных от сервера";
			}
		}
		else if (errorModule == ErrorConst.TYPE_UI)
		{
			msg = "Неизвестная ошибка пользовательского интерфейса";
		}
		else if (errorModule == ErrorConst.TYPE_CRYPT)
		{
			msg = "Неизвестная ошибка модуля шифрования";
		}
		else if (errorModule == ErrorConst.TYPE_COMM)
		{
			msg = "Неизвестная ошибка модуля коммуникации";
		}
		else if (errorModule == ErrorConst.TYPE_CONFIG)
		{
			msg = "Неизвестная ошибка модуля конфигурации";
		}
		else if (errorModule == ErrorConst.TYPE_SYS)
		{
			msg = "Неизвестная ошибка системных вызовов";
		}
		else
		{
			// A non-zero code with TYPE_NONE (0), TYPE_UNKNOWN (999) or any other unlisted module
			// lands here.
			msg = "Неизвестная ошибка";
		}
		
		return msg;
	}
}
