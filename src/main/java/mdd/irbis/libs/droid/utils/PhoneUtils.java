/*
 * Gives static access to device information: build fields are read from Build on each call, while
 * telephony and SIM values are copied by initPhoneInf into static fields that the getters then
 * return. Until initPhoneInf runs, those getters return the initial values below. Every accessor
 * of the cached fields is static synchronized, so it shares the class lock with initPhoneInf and
 * never sees a half-finished refresh. The two network helpers touch no shared state and take a
 * Context on each call.
 */
package mdd.irbis.libs.droid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtils {

    private static final String OS_NAME = "ANDROID";

    /**
     * Initial values held until initPhoneInf overwrites them; the four SIM fields keep theirs for
     * as long as the SIM is not ready.
     */
    private static String m_PhoneIMEI = "not defined";
    private static String m_PhoneNumber = "not defined";
    private static int m_PhoneType = TelephonyManager.PHONE_TYPE_NONE;
    private static int m_PhoneSimState = TelephonyManager.SIM_STATE_UNKNOWN;
    private static String m_PhoneSimCountry = "not defined";
    private static String m_PhoneSimOper = "not defined";
    private static String m_PhoneSimOperName = "not defined";
    private static String m_PhoneSimSerial = "not defined";
    private static String m_PhoneSubscriberId = "not defined";

    public static synchronized String getPhoneBoard(){
        return Build.BOARD;
    }

    public static synchronized String getPhoneDisplay(){
        return Build.DISPLAY;
    }

    public static synchronized String getPhoneFirmware() {

        String disp = getPhoneDisplay();
        String hard = getPhoneHardware();
        String board = getPhoneBoard();

        // Upper-cased display, hardware and board joined by single spaces, with a space added only
        // after a non-empty part; e.g. display "abc", hardware "" and board "x" give "ABC X".
        return disp.toUpperCase() + (disp.length() > 0 ? " " : "") +
               hard.toUpperCase() + (hard.length() > 0 ? " " : "") +
               board.toUpperCase();
    }

    public static synchronized String getPhoneHardware(){
        return Build.HARDWARE;
    }

    public static synchronized String getPhoneIMEI(){
        return m_PhoneIMEI;
    }

    public static synchronized String getPhoneIdExt(){

        // Takes the first non-empty of phone number, SIM serial and subscriber id, in that order;
        // a result of seven characters or fewer is blanked to "", so an empty string means no
        // usable id.
        String ext = "";
        if(m_PhoneNumber != null && m_PhoneNumber.length() > 0)
            ext = m_PhoneNumber;
        else if(m_PhoneSimSerial != null && m_PhoneSimSerial.length() > 0)
                ext = m_PhoneSimSerial;
             else
                if(m_PhoneSubscriberId != null && m_PhoneSubscriberId.length() > 0)
                    ext = m_PhoneSubscriberId;

        if(ext.length() <= 7)
            ext = "";

        return ext;
    }

    public static synchronized String getPhoneManufacturer(){
        return Build.MANUFACTURER;
    }

    public static synchronized String getPhoneModel(){
        return Build.MODEL;
    }

    public static synchronized String getPhoneModelExt(){

        String model = getPhoneModel();
        String manuf = getPhoneManufacturer();

        // The case-sensitive prefix test keeps the maker from appearing twice: maker "Mk" with
        // model "Mk 2" gives "MK 2", while model "Two" gives "MK TWO".
        if(model.startsWith(manuf))
            return model.toUpperCase();
        else
            return manuf.toUpperCase() + " " + model.toUpperCase();
    }

    public static synchronized String getPhoneNumber(){

//      m_PhoneNumber может быть null, в этом случае возвращаем ""

        return m_PhoneNumber != null ? m_PhoneNumber : "";
    }

    public static synchronized String getPhoneOS(){
        return OS_NAME;
    }
    public static synchronized String getPhoneOSVersion(){
        return Build.VERSION.RELEASE;
    }

    public static synchronized int getPhoneSDKVersion(){
        return Build.VERSION.SDK_INT;
    }

    public static synchronized String getPhoneSimCountry() {
        return m_PhoneSimCountry;
    }

    public static synchronized String getPhoneSimOper(){
        return m_PhoneSimOper;
    }

    public static synchronized String getPhoneSimOperName(){
        return m_PhoneSimOperName;
    }

    public static synchronized String getPhoneSimSerial(){
        return m_PhoneSimSerial;
    }

    public static synchronized int getPhoneSimState() {
        return m_PhoneSimState;
    }

    public static synchronized String getPhoneSubscriberId(){
        return m_PhoneSubscriberId;
    }

    public static synchronized int getPhoneType(){

        return m_PhoneType;
    }

    public static synchronized void initPhoneInf(Context ctx){

        // All values below are read in one pass under the class lock; phone type, SIM state, IMEI,
        // subscriber id and number are replaced on every call.
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        m_PhoneIMEI = tManager.getDeviceId();
        m_PhoneType = tManager.getPhoneType();
        m_PhoneSimState = tManager.getSimState();

        m_PhoneSubscriberId = tManager.getSubscriberId();
        m_PhoneNumber = tManager.getLine1Number();

        // When the SIM is not ready, the four SIM fields keep their previous values, which are the
        // initial ones on a first call.
        if(m_PhoneSimState == TelephonyManager.SIM_STATE_READY) {

//          Данные SIM-карты читаются только когда она готова

            m_PhoneSimCountry = tManager.getSimCountryIso();
            m_PhoneSimOper = tManager.getSimOperator();
            m_PhoneSimOperName = tManager.getSimOperatorName();
            m_PhoneSimSerial = tManager.getSimSerialNumber();
        }
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivity_manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = connectivity_manager.getActiveNetworkInfo();

        // False when there is no active network, and also when one exists but is not both
        // available and connected.
        return (net_info != null) && net_info.isAvailable() && net_info.isConnected();
    }

    public static void reconnectWifi(Context ctx){

        // Any exception from getting the Wi-Fi service or from reconnecting is passed to
        // LogUtils.LogException and not rethrown, so callers get no signal of failure.
        try {
            WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            wifiMgr.reconnect();

        } catch (Exception e) {
            LogUtils.LogException(e);
        }
    }
}
