/*
 * Trace levels rising from none (0) to trace (5), with matching three-letter message prefixes;
 * UNK_PREFIX has no level of its own.
 */
package mdd.irbis.libs.utils;

public class LogConsts
{
    static public final int TRACE_LEVEL_NONE = 0;
    static public final int TRACE_LEVEL_ERR = 1;
    static public final int TRACE_LEVEL_WRN = 2;
    static public final int TRACE_LEVEL_INF = 3;
    static public final int TRACE_LEVEL_DBG = 4;
    static public final int TRACE_LEVEL_TRC = 5;

	static public final String INF_PREFIX = "INF";
	static public final String ERR_PREFIX = "ERR";
	static public final String WRN_PREFIX = "WRN";
	static public final String UNK_PREFIX = "UNK";	
	static public final String DBG_PREFIX = "DBG";
	static public final String TRC_PREFIX = "TRC";
}
