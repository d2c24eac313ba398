package mdd.irbis.mpos.errprc;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * Исключение, возникающее в процессе работы приложения
 * 
 */
public class IrbisException extends Exception 
{
	/**
	 * Конструктор
	 * @param baseException исходное исключение
	 * @param errorModule модуль, вызвавший исключение
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 */
	public IrbisException(Exception baseException, int errorModule, int errorCode, int errorDetail)
	{
		// Only the message of the base exception is kept. The base exception is not set as the
		// cause, so its stack trace is not carried over. A null baseException throws
		// NullPointerException here.
		super(baseException.getMessage());
		m_ErrorModule = errorModule;
		m_ErrorCode = errorCode;
		m_ErrorDetail = errorDetail;
	}
	
	/**
	 * Конструктор
	 * @param baseException исходное исключение
	 * @param errorModule модуль, вызвавший исключение
	 * @param errorCode код ошибки
	 */
	public IrbisException(Exception baseException, int errorModule, int errorCode)
	{
		super(baseException.getMessage());
		m_ErrorModule = errorModule;
		m_ErrorCode = errorCode;
		m_ErrorDetail = ErrorConst.ERR_DETAIL_NONE;
	}
	
	/**
	 * Конструктор
	 * @param errorMessage текстовое сообщение об ошибке
	 * @param errorModule идентификатор модуля
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 */
	public IrbisException(String errorMessage, int errorModule, int errorCode, int errorDetail)
	{
		super(errorMessage);
		m_ErrorModule = errorModule;
		m_ErrorCode = errorCode;
		m_ErrorDetail = errorDetail;
	}
	
	/**
	 * Конструктор
	 * @param errorMessage текстовое сообщение об ошибке
	 * @param errorModule идентификатор модуля
	 * @param errorCode код ошибки
	 */
	public IrbisException(String errorMessage, int errorModule, int errorCode)
	{
		super(errorMessage);
		m_ErrorModule = errorModule;
		m_ErrorCode = errorCode;
		m_ErrorDetail = ErrorConst.ERR_DETAIL_NONE;
	}
	
	/**
	 * Получить код модуля
	 * @return код модуля
	 */
	public int getErrorModule()
	{
		return m_ErrorModule;
	}
	
	/**
	 * Получить код ошибки
	 * @return код ошибки
	 */
	public int getErrorCode()
	{
		return m_ErrorCode;
	}
	
	/**
	 * Получить детали ошибки
	 * @return код детализации ошибки
	 */
	public int getErrorDetail()
	{
		return m_ErrorDetail;
	}
	
	/**
	 * Бросать исключение данного типа
	 * 
	 * @param baseException исходное исключение
	 * @param errorModule модуль, вызывающий исключение
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 * @param writeExclusion использовать запись в лог файл
	 * @throws IrbisException наследованное исключение
	 */
	public static void throwException(Exception baseException, int errorModule, int errorCode,
			int errorDetail, boolean writeExclusion) throws IrbisException
	{
		// Logging happens before the throw, so the log keeps the module, code and detail given by
		// the caller even when an existing IrbisException is rethrown below.
		if (writeExclusion)
		{
			LogUtils.LogStringE("Exception. Module: %d, Code: %d, Detail: %d",
				errorModule, errorCode, errorDetail);
			LogUtils.LogException(baseException);
		}
		
		// An IrbisException is rethrown as it is and keeps its own module, code and detail. The
		// values passed here are ignored, so the first classification wins as the exception moves
		// up through layers.
		if (baseException instanceof IrbisException)
		{
			throw (IrbisException)baseException;
		}
		else
		{
			throw new IrbisException(baseException, errorModule, errorCode, errorDetail);
		}
	}
	
	/**
	 * Бросать исключение данного типа
	 * 
	 * @param errorMessage текстовое сообщение об ошибке
	 * @param errorModule модуль, вызывающий исключение
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 * @param writeExclusion использовать запись в лог файл
	 * @throws IrbisException наследованное исключение
	 */
	public static void throwException(String errorMessage, int errorModule, int errorCode,
			int errorDetail, boolean writeExclusion) throws IrbisException
	{
		if (writeExclusion)
		{
			LogUtils.LogStringE("Irbis Exception. Message: %s, Module: %d, Code: %d, Detail: %d",
				errorMessage, errorModule, errorCode, errorDetail);
		}
		throw new IrbisException(errorMessage, errorModule, errorCode, errorDetail);
	}
	
	/**
	 * Бросать исключение данного типа
	 * 
	 * @param baseException исходное исключение
	 * @param errorModule модуль, вызывающий исключение
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 * @throws IrbisException наследованное исключение
	 */
	public static void throwException(Exception baseException, int errorModule, int errorCode,
			int errorDetail) throws IrbisException
	{
		// An IrbisException is not logged again, on the assumption it was logged where it was
		// first thrown. Other exceptions are always logged.
		boolean bWriteLog = true;
		if (baseException instanceof IrbisException)
		{
			bWriteLog = false;
		}
		throwException(baseException, errorModule, errorCode, errorDetail, bWriteLog);
	}
	
	/**
	 * Бросить исключение 
	 * @param baseException базовое исключение
	 * @param errorModule код модуля
	 * @param errorCode код ошибки
	 * @throws IrbisException выбрасывается всегда
	 */
	public static void throwException(Exception baseException, int errorModule, int errorCode) throws IrbisException 
	{
		// Uses the overload that skips logging for IrbisException, with no detail.
		throwException(baseException, errorModule, errorCode, ErrorConst.ERR_DETAIL_NONE);
	}
	
	/**
	 * Бросать исключение данного типа
	 * 
	 * @param errorMessage текстовое сообщение об ошибке
	 * @param errorModule модуль, вызывающий исключение
	 * @param errorCode код ошибки
	 * @param errorDetail код детализации ошибки
	 * @throws IrbisException наследованное исключение
	 */
	public static void throwException(String errorMessage, int errorModule, int errorCode,
			int errorDetail) throws IrbisException
	{
		// Message-based exceptions are always logged, because there is no earlier exception that
		// could have logged them already.
		throwException(errorMessage, errorModule, errorCode, errorDetail, true);
	}
	
	/**
	 * Бросить исключение 
	 * @param errorMessage текстовое сообщение об ошибке
	 * @param errorModule код модуля
	 * @param errorCode код ошибки
	 * @throws IrbisException выбрасывается всегда
	 */
	public static void throwException(String errorMessage, int errorModule, int errorCode) throws IrbisException 
	{
		throwException(errorMessage, errorModule, errorCode, ErrorConst.ERR_DETAIL_NONE, true);
	}
	
	/**
	 * идентификатор модуля
	 */
	private int  m_ErrorModule;
	
	/**
	 * код ошибки
	 */
	private int  m_ErrorCode;
	
	/**
	 * код расшифровки ошибки
	 */
	private int m_ErrorDetail;
	
	/**
	 * Идентификатор сериализации
	 */
	private static final long serialVersionUID = 43636556096053110L;
}
