/*
 * Integer result codes carried by CommMessage.getCode: zero is success, the 100s report thread or
 * exchange failures, 200 a response timeout, 300 a failed connect, and the 2000 range the
 * BT-prefixed cases.
 */
package mdd.irbis.libs.mpos.comms;

public class CommCodes {
	public static final int CODE_SUCCESS = 0;
	
	public static final int CODE_THREAD_FAILED = 100;
	public static final int CODE_EXCHANGE_FAILED = 101;
	public static final int CODE_FAILED_TIMEOUT = 200;
	public static final int CODE_DEVICE_FAIL_CONNECT = 300;
	
	public static final int CODE_BT_NO_DEVICE = 2001;
	public static final int CODE_BT_BAD_PAIR = 2002;
	public static final int CODE_BT_UNKNOWN_UID = 2003;
	public static final int CODE_BT_BAD_RESPONSE = 2004;
	public static final int CODE_BT_DISCOVERY_FAILED = 2005;
	
}
