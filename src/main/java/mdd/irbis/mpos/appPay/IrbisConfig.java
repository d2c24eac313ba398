/*
 * Keeps the payment app's settings in SharedPreferences under fixed string keys, each typed as
 * string, int, long or boolean. On top of them it adds a schema-version migration, a wrapping
 * transaction counter, password-hash checks and a reset to the inactive state. initialize
 * registers every key with its type, plus the mandatory keys, with the ConfigHelper base. load
 * first brings the stored data up to CURRENT_VER by writing straight to the preferences, then
 * hands off to the base load. The other methods read and write through the base's get and put
 * helpers, and the password check requires a successful load.
 */
package mdd.irbis.mpos.appPay;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import mdd.irbis.libs.droid.utils.ConfigHelper;
import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.mpos.appPayI0.IrbisApplication;
import mdd.irbis.mpos.appPayI0.R;
import mdd.irbis.mpos.errprc.ErrorConst;
import mdd.irbis.mpos.errprc.IrbisException;

public class IrbisConfig extends ConfigHelper {

    /**
     * Key for the schema version of the stored settings; it is in none of the typed lists in
     * initialize and is read and written only directly in load.
     */
    public static final String CFG_VERSION                = "CONFIG_VER";
    public static final String CFG_APP_VERSION            = "CONFIG_APP_VER";
    /**
     * INIT_VER is also the default returned when CFG_VERSION is absent, so a fresh install is
     * treated as version 1.0.0 and receives the full set of defaults.
     */
    public static final String INIT_VER                   = "1.0.0";
    public static final String ALLOWABLE_VER              = "1.2.1";
    /**
     * Version stamped by load after either migration branch; stored versions at or above it in
     * case-insensitive string order are left untouched.
     */
    public static final String CURRENT_VER                = "2.1.0";

    /**
     * From here on the keys name preference entries; the array in initialize that lists a key
     * fixes its Java type.
     */
    public static final String CFG_ACTIVATE_HOST          = "ACTIVATE_HOST";
    public static final String CFG_ACTIVATE_HOST_EXT1     = "ACTIVATE_HOST_1";
    public static final String CFG_ACTIVATE_PORT          = "ACTIVATE_PORT";
    public static final String CFG_ACTIVATE_PORT_EXT1     = "ACTIVATE_PORT_1";
    public static final String CFG_ACTIVATE_VERSION       = "ACTIVATE_VER";

    public static final String CFG_APP_STATE              = "APP_STATE";
    public static final String CFG_TRN_COUNTER            = "TRN_COUNTER";
    public static final String CFG_WORKING_DAY_HOURS      = "WORKING_DAY_HOURS";

    public static final String CFG_CLIENT_ID              = "CLIENT_ID";
    public static final String CFG_SERIAL_NUMBER          = "SERIAL_NUMBER";
    public static final String CFG_PHONE_NUMBER           = "PHONE_NUMBER";
    public static final String CFG_CURRENCY_HOLDER        = "CURRENCY_HOLDER";
    public static final String CFG_CONTRACT_ID            = "CONTRACT_ID";
    public static final String CFG_DEVICE_TYPE            = "DEVICE_TYPE";
    public static final String CFG_DEVICE_SN              = "DEVICE_SN";
    public static final String CFG_DEVICE_SW              = "DEVICE_SW";
    public static final String CFG_SELLER_NAME            = "SELLER_NAME";
    public static final String CFG_SELLER_INFO            = "SELLER_INFO";
    public static final String CFG_APP_STATUS             = "APP_STATUS";
    public static final String CFG_APP_STATUS_REASON      = "APP_STATUS_REASON";
    public static final String CFG_APP_STATUS_DT          = "APP_STATUS_DT";
    public static final String CFG_REGION                 = "REGION";
    public static final String CFG_HOST                   = "HOST";
    public static final String CFG_HOST_EXT1              = "HOST_1";
    public static final String CFG_HOST_EXT2              = "HOST_2";
    public static final String CFG_HOST_EXT3              = "HOST_3";
    public static final String CFG_HOST_EXT4              = "HOST_4";
    public static final String CFG_NODE_KS_DATA           = "NODE_KS_DATA";
    public static final String CFG_TRUST_DATA             = "TRUST_DATA";
    public static final String CFG_PSW_HASH               = "PSW_HASH";
    public static final String CFG_TRUST_CRT_EXP          = "TRUST_CRT_EXP";
    public static final String CFG_NODE_CRT_EXP           = "NODE_CRT_EXP";
    public static final String CFG_NODE_CRT_ISSUER        = "NODE_CRT_ISSUER";
    public static final String CFG_START_HOURS            = "START_HOURS";
    public static final String CFG_STOP_HOURS             = "STOP_HOURS";
    public static final String CFG_PORT                   = "PORT";
    public static final String CFG_PORT_EXT1              = "PORT_1";
    public static final String CFG_PORT_EXT2              = "PORT_2";
    public static final String CFG_PORT_EXT3              = "PORT_3";
    public static final String CFG_PORT_EXT4              = "PORT_4";
    public static final String CFG_DEVICE_PERMISSIONS     = "DEVICE_PERMISSIONS";
    public static final String CFG_FIRMWARE_HOLDER        = "FIRMWARE_HOLDER";
    public static final String CFG_CARD_SUPPORT_MODE      = "CARD_SUPPORT_MODE";
    public static final String CFG_PAY_AIDS               = "PAY_AIDS";
    public static final String CFG_EMV_CONFIG             = "EMV_CONFIG";
    public static final String CFG_EMV_CONFIG_CHECK       = "EMV_CONFIG_CHECK";
    public static final String CFG_EMV_PUBLIC_KEYS        = "EMV_PUBLIC_KEYS";
    public static final String CFG_EMV_PUBLIC_KEYS_CHECK  = "EMV_PUBLIC_KEYS_CHECK";
    public static final String CFG_DAY_TRN_LIMIT          = "DAY_TRN_LIMIT";
    public static final String CFG_MIN_TRN_AMOUNT         = "MIN_TRN_AMOUNT";
    public static final String CFG_MAX_TRN_AMOUNT         = "MAX_TRN_AMOUNT";
    public static final String CFG_DAY_AMT_LIMIT          = "DAY_AMT_LIMIT";
    public static final String CFG_RETURN_ENABLED         = "RETURN_ENABLED";
    public static final String CFG_ALLOW_NO_SMS           = "ALLOW_NO_SMS";
    public static final String CFG_PAY_DETAIL_TEXT        = "PAY_DETAIL_TEXT";
    public static final String CFG_PAY_DETAIL_COMBO       = "PAY_DETAIL_COMBO";
    public static final String CFG_BT_ADDRESS             = "BT_ADDRESS";
    public static final String CFG_BT_CONNECT_TYPE        = "BT_CONNECT_TYPE";
    public static final String CFG_AIDS_LOADED            = "AIDS_LOADED";
    public static final String CFG_AIDS_UPDATE            = "AIDS_UPDATE";
    public static final String CFG_AIDS_RESTORE           = "AIDS_RESTORE";
    public static final String CFG_RETURN_AIDS            = "RETURN_AIDS";
    public static final String CFG_CUSTOM_SCALE           = "CUSTOM_SCALE";
    public static final String CFG_LOG_FILE_NAME          = "LOG_FILE_NAME";
    public static final String CFG_LOG_STATE              = "LOG_STATE";
    public static final String CFG_LOGIN_DURATION         = "LOGIN_DURATION";
    public static final String CFG_SCALER                 = "SCALER";

    public static final String CFG_UPDATE_FIRMWARE_FAIL   = "UPDATE_FIRMWARE_FAIL";
    public static final String CFG_UPDATE_EXEC_SCRIPT     = "UPDATE_EXEC_SCRIPT";

    /**
     * Values stored under CFG_APP_STATE; both the first-run defaults and clearConfig set
     * APP_STATE_INACTIVE.
     */
    public static final int    APP_STATE_INACTIVE = 0;
    public static final int    APP_STATE_ACTIVE   = 1;
    public static final int    APP_STATE_LOCKED   = 2;

    @SuppressWarnings("WeakerAccess")
    public IrbisConfig(SharedPreferences settings) {
        super(settings);
    }

    @Override
    protected void initialize() {
        String[] stringNames = {
                CFG_ACTIVATE_HOST,
                CFG_ACTIVATE_HOST_EXT1,
                CFG_CLIENT_ID,
                CFG_SERIAL_NUMBER,
                CFG_PHONE_NUMBER,
                CFG_CONTRACT_ID,
                CFG_DEVICE_TYPE,
                CFG_DEVICE_SN,
                CFG_SELLER_NAME,
                CFG_SELLER_INFO,
                CFG_APP_STATUS_REASON,
                CFG_APP_STATUS_DT,
                CFG_REGION,
                CFG_HOST,
                CFG_HOST_EXT1,
                CFG_HOST_EXT2,
                CFG_HOST_EXT3,
                CFG_HOST_EXT4,
                CFG_NODE_KS_DATA,
                CFG_TRUST_DATA,
                CFG_PSW_HASH,
                CFG_TRUST_CRT_EXP,
                CFG_NODE_CRT_EXP,
                CFG_NODE_CRT_ISSUER,
                CFG_ACTIVATE_VERSION,
                CFG_LOG_FILE_NAME,
                CFG_LOG_STATE,
                CFG_DEVICE_PERMISSIONS,
                CFG_EMV_CONFIG,
                CFG_EMV_CONFIG_CHECK,
                CFG_EMV_PUBLIC_KEYS,
                CFG_EMV_PUBLIC_KEYS_CHECK,
                CFG_BT_ADDRESS,
                CFG_CURRENCY_HOLDER,
                CFG_RETURN_AIDS,
                CFG_PAY_AIDS,
                CFG_CARD_SUPPORT_MODE,
                CFG_DEVICE_SW,
                CFG_APP_VERSION,
                CFG_FIRMWARE_HOLDER
        };

        String[] intNames = {
                CFG_ACTIVATE_PORT,
                CFG_ACTIVATE_PORT_EXT1,
                CFG_APP_STATE,
                CFG_DAY_TRN_LIMIT,
                CFG_START_HOURS,
                CFG_STOP_HOURS,
                CFG_PORT,
                CFG_PORT_EXT1,
                CFG_PORT_EXT2,
                CFG_PORT_EXT3,
                CFG_PORT_EXT4,
                CFG_TRN_COUNTER,
                CFG_SCALER,
                CFG_WORKING_DAY_HOURS,
                CFG_BT_CONNECT_TYPE,
                CFG_LOGIN_DURATION
        };

        String[] longNames = {
                CFG_MIN_TRN_AMOUNT,
                CFG_MAX_TRN_AMOUNT,
                CFG_DAY_AMT_LIMIT
        };

        String[] boolNames = {
                CFG_RETURN_ENABLED,
                CFG_CUSTOM_SCALE,
                CFG_ALLOW_NO_SMS,
                CFG_PAY_DETAIL_TEXT,
                CFG_PAY_DETAIL_COMBO,
                CFG_AIDS_LOADED,
                CFG_AIDS_UPDATE,
                CFG_AIDS_RESTORE,
                CFG_UPDATE_FIRMWARE_FAIL,
                CFG_UPDATE_EXEC_SCRIPT
        };

        // Mandatory keys are a subset of the string keys: the client id, the two stored data
        // entries and the password hash, all of which clearConfig empties.
        String[] mandatoryNames = {
                CFG_CLIENT_ID,
                CFG_NODE_KS_DATA,
                CFG_TRUST_DATA,
                CFG_PSW_HASH
        };

        setStringNames(stringNames);
        setIntNames(intNames);
        setLongNames(longNames);
        setBoolNames(boolNames);
        setMandatoryNames(mandatoryNames);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean load() {
        // Stays false if migration or the base load throws; the catch also clears m_isLoaded, so
        // checkPasswordHash will refuse to run afterwards.
        boolean ret = false;
        try {
            String ver = m_sharedSettings.getString(CFG_VERSION, INIT_VER);
            // A missing version reads as INIT_VER, so this branch is the first run: it writes
            // every default, including the firmware version from loadDeviceVersion and the app
            // version from resources, then stamps CURRENT_VER so it runs only once.
            if (ver.compareToIgnoreCase(INIT_VER) == 0) {       // INIT version
                SharedPreferences.Editor ed = m_sharedSettings.edit();
                ed.putString(CFG_ACTIVATE_HOST, "reg1.activation.example");
                ed.putInt(CFG_ACTIVATE_PORT, 4041);
                ed.putString(CFG_ACTIVATE_HOST_EXT1, "reg2.activation.example");
                ed.putInt(CFG_ACTIVATE_PORT_EXT1, 15505);
                ed.putInt(CFG_APP_STATE, APP_STATE_INACTIVE);
                ed.putInt(CFG_TRN_COUNTER, 1);
                ed.putInt(CFG_WORKING_DAY_HOURS, 8);
                ed.putString(CFG_CURRENCY_HOLDER, "{\"currencyBaseId\":933,\"currencyMap\":{\"933\":{\"currencyCode\":\"BYN\"," +
                        "\"currencyExponent\":2,\"currencyId\":933,\"currencyName\":\"Белорусский рубль\"}}}");
                ed.putString(CFG_CARD_SUPPORT_MODE, "");
                String lastDeviceVersion = loadDeviceVersion();
                ed.putString(CFG_DEVICE_SW, lastDeviceVersion);
                ed.putInt(CFG_LOGIN_DURATION, 12);
                ed.putBoolean(CFG_PAY_DETAIL_TEXT, true);
                ed.putBoolean(CFG_PAY_DETAIL_COMBO, false);
                ed.putBoolean(CFG_AIDS_RESTORE, false);
                ed.putBoolean(CFG_UPDATE_FIRMWARE_FAIL, false);
                ed.putBoolean(CFG_UPDATE_EXEC_SCRIPT, false);
                ed.putString(CFG_APP_VERSION, ResUtils.getResString(R.string.app_version));
                ed.putString(CFG_VERSION, CURRENT_VER);
                // commit writes synchronously, so the defaults are in place before super.load is
                // called below.
                ed.commit();
            } else if (ver.compareToIgnoreCase(CURRENT_VER) < 0) {
                // Upgrade path for any stored version that sorts before CURRENT_VER character by
                // character, for example 1.2.1 or 2.0.9.
                SharedPreferences.Editor ed = m_sharedSettings.edit();
                // The firmware version is re-read from file in every upgrade except one: when
                // CFG_APP_VERSION already exists and the stored version is exactly 2.0.9, the
                // stored CFG_DEVICE_SW is kept.
                if (!m_sharedSettings.contains(CFG_APP_VERSION)) {
                    String lastDeviceVersion = loadDeviceVersion();
                    ed.putString(CFG_DEVICE_SW, lastDeviceVersion);
                } else if (ver.compareToIgnoreCase("2.0.9") != 0) {
                    String lastDeviceVersion = loadDeviceVersion();
                    ed.putString(CFG_DEVICE_SW, lastDeviceVersion);
                }
                // Every upgrade refreshes the app version and clears the three update and restore
                // flags before stamping CURRENT_VER.
                ed.putString(CFG_APP_VERSION, ResUtils.getResString(R.string.app_version));
                ed.putBoolean(CFG_AIDS_RESTORE, false);
                ed.putBoolean(CFG_UPDATE_FIRMWARE_FAIL, false);
                ed.putBoolean(CFG_UPDATE_EXEC_SCRIPT, false);
                ed.putString(CFG_VERSION, CURRENT_VER);
                ed.commit();
            }
            // Runs on every path, including when the stored version needs no migration.
            ret = super.load();
        } catch(Exception e) {
            m_isLoaded = false;
            LogUtils.LogException(e);
        }
        return ret;
    }

    public void incTrnCounter() {
        // Worked wrap: 9999 increments to 10000, which is above 9999 and becomes 1; a stored -5
        // gives -4 and resets to 1, while -1 becomes 0 and is kept.
        Integer cnt = getInteger(CFG_TRN_COUNTER);
        cnt++;
        if (cnt < 0 || cnt > 9999)
            cnt = 1;

        // The counter is written with saveInteger for this one key rather than with a full save.
        putInteger(CFG_TRN_COUNTER, cnt);
        saveInteger(CFG_TRN_COUNTER);
    }

    public void setPasswordHash(String passwordHash)
            throws IrbisException {
        // Hashes under 16 characters are rejected with ERR_CONFIG_INVALID_PSW_HASH, and a null
        // argument fails on length() instead. The value is only put here, because this method
        // calls no save.
        if(passwordHash.length() < 16)
            IrbisException.
                    throwException("Invalid password hash length",
                            ErrorConst.TYPE_CONFIG, ErrorConst.ERR_CONFIG_INVALID_PSW_HASH);

        putString(CFG_PSW_HASH, passwordHash);
    }

    public boolean checkPasswordHash(String passwordHash)
            throws IrbisException {
        // The stored hash counts only after a successful load, so an unloaded config raises
        // ERR_CONFIG_NOT_READY instead of returning false.
        if(!m_isLoaded)
            IrbisException.throwException("Config not ready",
                    ErrorConst.TYPE_CONFIG, ErrorConst.ERR_CONFIG_NOT_READY);

        String hash = getString(CFG_PSW_HASH);
        // An empty stored hash, as clearConfig leaves it, never matches anything, not even an
        // empty input.
        if(hash.length() <= 0)
            return false;

        // The comparison ignores case, so AB12 matches ab12; a null input gives false.
        return hash.equalsIgnoreCase(passwordHash);
    }

    /**
     * Returns the app to the inactive state by blanking identity, server endpoints, limits and
     * card settings, then saves once. Keys not listed, such as the activation hosts and ports, the
     * transaction counter and the currency, keep their values. Any exception is logged and
     * swallowed, so callers cannot tell whether the save happened.
     */
    public void clearConfig() {
        try {
            putInteger(CFG_APP_STATE, APP_STATE_INACTIVE);
            putString(CFG_CLIENT_ID, "");
            putString(CFG_SERIAL_NUMBER, "");
            putString(CFG_SELLER_NAME, "");
            putString(CFG_SELLER_INFO, "");
            putString(CFG_REGION, "");
            putString(CFG_HOST, "");
            putString(CFG_HOST_EXT1, "");
            putString(CFG_HOST_EXT2, "");
            putString(CFG_HOST_EXT3, "");
            putString(CFG_HOST_EXT4, "");
            putString(CFG_NODE_KS_DATA, "");
            putString(CFG_TRUST_DATA, "");
            putString(CFG_PSW_HASH, "");
            putString(CFG_TRUST_CRT_EXP, "");
            putString(CFG_NODE_CRT_EXP, "");
            putString(CFG_NODE_CRT_ISSUER, "");
            putString(CFG_DEVICE_PERMISSIONS, "");
            putString(CFG_CARD_SUPPORT_MODE, "");
            putString(CFG_EMV_CONFIG, "");
            putString(CFG_EMV_CONFIG_CHECK, "");
            putString(CFG_EMV_PUBLIC_KEYS, "");
            putString(CFG_EMV_PUBLIC_KEYS_CHECK, "");
            putString(CFG_BT_ADDRESS, "");
            putInteger(CFG_DAY_TRN_LIMIT, 0);
            putInteger(CFG_START_HOURS, 0);
            putInteger(CFG_STOP_HOURS, 0);
            putInteger(CFG_PORT, 0);
            putInteger(CFG_PORT_EXT1, 0);
            putInteger(CFG_PORT_EXT2, 0);
            putInteger(CFG_PORT_EXT3, 0);
            putInteger(CFG_PORT_EXT4, 0);
            putInteger(CFG_BT_CONNECT_TYPE, 0);
            // Login duration and the pay-detail flags go back to the values load writes on first
            // run, not to zero.
            putInteger(CFG_LOGIN_DURATION, 12);
            putLong(CFG_MIN_TRN_AMOUNT, 0L);
            putLong(CFG_MAX_TRN_AMOUNT, 0L);
            putLong(CFG_DAY_AMT_LIMIT, 0L);
            putBoolean(CFG_RETURN_ENABLED, false);
            putBoolean(CFG_ALLOW_NO_SMS, false);
            putBoolean(CFG_PAY_DETAIL_TEXT, true);
            putBoolean(CFG_PAY_DETAIL_COMBO, false);
            save();
        } catch (Exception ex) {
            LogUtils.LogException(ex);
        }
    }

    public String getSerial() {
        // Values of up to 8 characters come back whole, and longer ones are cut to their last 8,
        // so 1234567890 gives 34567890.
        String fullSN = getString(CFG_SERIAL_NUMBER);
        if (fullSN.length() < 9)
            return fullSN;
        else
            return fullSN.substring(fullSN.length() - 8);
    }

    /**
     * Reads the last recorded mPOS firmware version from IRBIS/LOG/mpos.ver under the app's files
     * directory. It accepts the value only if exactly 11 characters were read and they contain
     * Vi218, and otherwise returns the fixed fallback Vi218_1.1.0.
     */
    private String loadDeviceVersion() {
        String lastDeviceVersion = null;
        File filesDir = IrbisApplication.getAppContext().getFilesDir();
        String tmpPath = filesDir.getPath();
        //generate the path
        if(tmpPath.charAt(tmpPath.length() - 1) != '/')
            tmpPath += '/';

        // The trailing-slash check above keeps this join from running the directory name straight
        // into IRBIS.
        tmpPath = tmpPath + "IRBIS/LOG";
        String versionFileName = tmpPath + '/' + "mpos.ver";
        try {
            FileReader in = new FileReader(versionFileName);
            // Eleven is the length of a full version string such as Vi218_1.1.0, so a longer file
            // is cut to its first 11 characters: Vi218_2.0.3 followed by a newline reads as
            // Vi218_2.0.3.
            char[] dataLine = new char[11];
            // A single read() may return fewer than 11 chars; only the chars read make the value.
            int readCount = in.read(dataLine);
            in.close();
            // read returns -1 on an empty file; clamping to 0 gives an empty string, which the
            // length check below replaces with the fallback.
            lastDeviceVersion = new String(dataLine, 0, Math.max(readCount, 0));
        } catch (IOException e) {
            // A missing or unreadable file leaves the value null, which also leads to the
            // fallback.
            LogUtils.LogStringI("Read mPOS FW version fail.");
            LogUtils.LogException(e);
        }
        if (lastDeviceVersion == null || lastDeviceVersion.length() != 11 || !lastDeviceVersion.contains("Vi218")) {
            lastDeviceVersion = "Vi218_1.1.0";
        }
        LogUtils.LogStringI("Last mPOS FW version: " + lastDeviceVersion);
        return lastDeviceVersion;
    }
}
