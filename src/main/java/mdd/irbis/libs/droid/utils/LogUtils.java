/*
 * Static file logger that filters messages by a numeric trace level, prefixes them with time,
 * level tag and thread id, and appends them to app.log under the app's files directory. Every
 * write calls initLogger(), which resolves the path once, creates the folder and, if the current
 * log exceeds 5 MB at that moment, moves it to appprv.log. A failed init or write clears the
 * cached file name, so the next write retries initialization, and records the error in the state
 * returned by getLogState(). The LogDumpData methods instead append raw bytes to a named file in
 * external storage, and run only at debug level or above.
 */
package mdd.irbis.libs.droid.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mdd.irbis.libs.utils.LogConsts;

public class LogUtils {

	private static final long MAX_FILE_LENGTH = 5 * 1024 * 1024; // 5 MB
	private static final String CURRENT_LOG_NAME = "app.log";
	private static final String PREVIOUS_LOG_NAME = "appprv.log";

	/**
	 * The same relative folder is used under the app's files directory for the text log and under
	 * external storage for dumps.
	 */
	private static String LOG_PATH = "IRBIS/LOG";
	/**
	 * Empty means not initialized; initLogger fills it, and both failure paths reset it.
	 */
	private static String m_logFileName = "";
	private static Context m_context = null;
	
	/**
	 * Two separate thresholds: LogStringMPOS filters by m_traceLevelMPOS, and every other method
	 * by m_traceLevel.
	 */
	private static int m_traceLevel = LogConsts.TRACE_LEVEL_ERR;
	private static int m_traceLevelMPOS = LogConsts.TRACE_LEVEL_ERR;
	
	private static Boolean m_isSuccessState = true;
	private static String m_logState = "SUCCESS";
	
	public static void LogDumpData(String fileSubName, String headerText, byte[] bytes, int sPos, int cnt) {
		try {
			if (m_traceLevel < LogConsts.TRACE_LEVEL_DBG) return;
			if (sPos >= bytes.length) return;
			
			String workPath = ExtStorageUtils.getSDPath(LOG_PATH);
			if (workPath.length() > 0) {
				File pathFile = new File(workPath);
				if (pathFile.exists() || pathFile.mkdirs()) {
					// Opened in append mode, so repeated dumps to the same name pile up header and
					// data back to back.
					FileOutputStream fos = new FileOutputStream(workPath + "/" + fileSubName, true);
					try {
						fos.write(headerText.getBytes());
						// Writes at most the bytes left after sPos; e.g. 10 bytes, sPos 6 and cnt
						// 8 write 4.
						fos.write(bytes, sPos, ((cnt > (bytes.length - sPos)) ? (bytes.length - sPos) : cnt));
					} finally {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			LogException(e);
		}
	}
	
	public static void LogDumpData(String fileSubName, String headerText, short[] shorts, int sPos, int cnt) {
		try {
			if (m_traceLevel < LogConsts.TRACE_LEVEL_DBG) return;
			if (sPos >= shorts.length) return;
			
			// Clips cnt to the end of the array; e.g. length 5, sPos 2 and cnt 10 become cnt 3,
			// giving 6 bytes.
			if (sPos + cnt > shorts.length) {
				cnt = shorts.length - sPos;
			}
			
			// little-endian: low byte first
			byte[] bytes = new byte[cnt * 2];
			for (int i = sPos, j = 0; i < sPos + cnt; i++, j++) {
				// For 0x1234 this stores 0x34 and then 0x12.
				bytes[j * 2] = (byte) (shorts[i] & 255);
				bytes[j * 2 + 1] = (byte) ((shorts[i] >> 8) & 255);
			}
			
			LogDumpData(fileSubName, headerText, bytes, 0, cnt * 2);
		} catch (Exception e) {
			LogException(e);
		}
	}
	
	public static void LogException(Throwable ex) {
		try {
			// Exceptions are written at error level whenever logging is not fully off, with the
			// stack trace after the message.
			if (m_traceLevel > LogConsts.TRACE_LEVEL_NONE) {
				writeLogString(getLogPrefix(LogConsts.TRACE_LEVEL_ERR) + "Exception. " + ex.getMessage(), ex);
			}
		} catch (Exception e) {
		}
	}

	public static void LogString(int level, String format) {
		try {
			// A message is written when its level is numerically at or below the threshold.
			if (level > m_traceLevel) return;
			writeLogString(getLogPrefix(level) + format);
		} catch (Exception e) {
		}
	}

	public static void LogString(int level, String format, Object... args) {
		try {
			// A format that does not match its arguments throws inside String.format, and the
			// message is dropped silently.
			LogString(level, String.format(format, args));
		} catch (Exception e) {
		}
	}

	public static void LogStringD(String format) {
		LogString(LogConsts.TRACE_LEVEL_DBG, format);
	}

	public static void LogStringD(String format, Object... args) {
		LogString(LogConsts.TRACE_LEVEL_DBG, format, args);
	}

	public static void LogStringE(String format) {
		LogString(LogConsts.TRACE_LEVEL_ERR, format);
	}

	public static void LogStringE(String format, Object... args) {
		LogString(LogConsts.TRACE_LEVEL_ERR, format, args);
	}

	public static void LogStringI(String format) {
		LogString(LogConsts.TRACE_LEVEL_INF, format);
	}

	public static void LogStringI(String format, Object... args) {
		LogString(LogConsts.TRACE_LEVEL_INF, format, args);
	}

	public static void LogStringMPOS(int level, String format) {
		try {
			if (level > m_traceLevelMPOS) return;
			writeLogString(getLogPrefix(level) + format);
		} catch (Exception e) {
		}
	}

	public static void LogStringT(String format) {
		LogString(LogConsts.TRACE_LEVEL_TRC, format);
	}

	public static void LogStringT(String format, Object... args) {
		LogString(LogConsts.TRACE_LEVEL_TRC, format, args);
	}

	public static void LogStringW(String format) {
		LogString(LogConsts.TRACE_LEVEL_WRN, format);
	}

	public static void LogStringW(String format, Object... args) {
		LogString(LogConsts.TRACE_LEVEL_WRN, format, args);
	}

	public static String getLogFileName() {
		return m_logFileName;
	}
	
	private static String getLogPrefix(int level) {
		String result = "";
		try {
			Date curDT = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");	
			// Produces the timestamp followed by " |TAG| [tid] ", with the thread id zero-padded
			// to four digits.
			result = sdf.format(curDT) + String.format(" |%s| [%04d] ", 
					getLogStringType(level),
					Thread.currentThread().getId());				
		} catch (Exception e) {
			// The marker prefix lets the message still be written if formatting fails.
			result = "[LOG_PREFIX_ERROR: " + e.getMessage() + "]";
		}
		return result;
	}

	public static String getLogState() {
		return m_logState;
	}

	private static String getLogStringType(int level) {
		String result = LogConsts.UNK_PREFIX;
		if (level == LogConsts.TRACE_LEVEL_ERR) result = LogConsts.ERR_PREFIX;
		else if (level == LogConsts.TRACE_LEVEL_WRN) result = LogConsts.WRN_PREFIX;
		else if (level == LogConsts.TRACE_LEVEL_INF) result = LogConsts.INF_PREFIX;
		else if (level == LogConsts.TRACE_LEVEL_DBG) result = LogConsts.DBG_PREFIX;
		else if (level == LogConsts.TRACE_LEVEL_TRC) result = LogConsts.TRC_PREFIX;
		return result;
	}

	/**
	 * Without a Context, the one given to an earlier initLogger(context) is used. Every write goes
	 * through this overload, so writing only works after initLogger(context) has run.
	 */
	public static boolean initLogger() {
		return initLogger(null);
	}

	public static boolean initLogger(Context context) {
    	boolean result = false;
    	try {
	    	// Only a call made while no file name is cached does any work; later calls return true
	    	// at once.
	    	if (m_logFileName.length() <= 0) {
	
				if (context != null) m_context = context.getApplicationContext();
				// With a null context and none stored yet this throws, which lands in the catch
				// and marks the state as an init error.
				File filesDir = m_context.getFilesDir();
	           	if (filesDir == null) throw new Exception("Storage directory is null");
	           	
	           	if (filesDir.getPath() == null) throw new Exception("Storage directory path is null");
	           	if (filesDir.getPath().length() <= 0) throw new Exception("Storage directory path is empty");
	    		String logFolderName = filesDir.getPath();
	    		if (logFolderName.charAt(logFolderName.length() - 1) != '/') logFolderName = logFolderName + "/";
	    		logFolderName = logFolderName + LOG_PATH;
	    		
	    		File fileFolder = new File(logFolderName);
	    		if (!fileFolder.exists()) {
	    			if (!fileFolder.mkdirs()) throw new Exception("Cant create log folder: " + logFolderName);
	    		}
	    		
	    		m_logFileName = logFolderName + "/" + CURRENT_LOG_NAME;
	    		File tmpFile = new File(m_logFileName);
				// Rotation happens only here at init, so the file can grow past 5 MB while the
				// name stays cached.
				if (tmpFile.exists()) if (tmpFile.length() > MAX_FILE_LENGTH) {
					File fPrv = new File(logFolderName + "/" + PREVIOUS_LOG_NAME);
					if (fPrv.exists()) {
						fPrv.delete();
					}
					tmpFile.renameTo(fPrv);
				}
	    	}
	    	
	    	result = true;
    	} catch (Exception e) {
    		m_isSuccessState = false;
    		m_logState = "ERR[INI]: " + e.getMessage();
    		m_logFileName = ""; 
    		e.printStackTrace();
    	}
    	return result;
    }
	
	public static void setTraceLevel(int traceLevel) {
		// Out-of-range values are ignored and the old threshold is kept.
		if (traceLevel >= LogConsts.TRACE_LEVEL_NONE && traceLevel <= LogConsts.TRACE_LEVEL_TRC) m_traceLevel = traceLevel;
	}

	public static void setTraceLevelMPOS(int traceLevelMPOS) {
		if (traceLevelMPOS >= LogConsts.TRACE_LEVEL_NONE && traceLevelMPOS <= LogConsts.TRACE_LEVEL_TRC) m_traceLevelMPOS = traceLevelMPOS;
	}

	private static void writeLogString(String outputStr) {
		writeLogString(outputStr, null);
	}
	
	/**
	 * Synchronized so that concurrent threads don't interleave lines; each call opens, appends to
	 * and closes the file.
	 */
	private synchronized static void writeLogString(String outputStr, Throwable ex) {
		try {
			if (!initLogger()) return;
			
			FileOutputStream fos = new FileOutputStream(m_logFileName, true);
			try {
				PrintStream ps = new PrintStream(fos);
				try {
					ps.printf("%s\n", outputStr);
					if (ex != null) {
						try {
							ex.printStackTrace(ps);
							ps.print("\n");
						} catch (Exception e3) {
						}
					}
				} finally {
					ps.close();
				}
			} finally {
				fos.close();
			}
				
			// A successful write after an earlier failure restores the success state.
			if (!m_isSuccessState) {
				m_isSuccessState = true;
				m_logState = "SUCCESS";
			}
			
		} catch (Exception e) {
			m_isSuccessState = false;
			m_logState = "ERR[WRI]: " + e.getMessage();
			m_logFileName = ""; 
			e.printStackTrace();
		}
    }

}
