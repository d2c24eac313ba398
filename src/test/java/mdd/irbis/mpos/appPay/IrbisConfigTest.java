/*
 * Checks how IrbisConfig loads from SharedPreferences. On a fresh install it writes defaults and
 * stamps CURRENT_VER; on an upgrade it keeps older settings, but a few keys are reset depending on
 * the stored version. The tests also cover the transaction counter wrap, password-hash checks that
 * need the mandatory activation data, host parameters taken by declared name and type, and
 * clearConfig, which writes its resets straight to the preferences. Each check loads a new
 * IrbisConfig over the same preferences, so values saved earlier in a test are what the next load
 * reads.
 */
package mdd.irbis.mpos.appPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mdd.irbis.libs.droid.utils.ConfigHelper;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.mpos.errprc.IrbisException;

@RunWith(RobolectricTestRunner.class)
public class IrbisConfigTest {

    private SharedPreferences m_prefs;

    @Before
    public void setUp() {
        ResUtils.initResources(RuntimeEnvironment.getApplication());
        m_prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    /**
     * Each call wraps the same preferences in a new config, so only saved values carry over.
     */
    private IrbisConfig loaded() {
        IrbisConfig config = new IrbisConfig(m_prefs);
        config.load();
        return config;
    }

    @Test
    public void loadWritesDefaultsOnFirstInstallOnly() {
        IrbisConfig config = loaded();
        assertEquals(IrbisConfig.CURRENT_VER, m_prefs.getString(IrbisConfig.CFG_VERSION, ""));
        assertEquals(4041, config.getInteger(IrbisConfig.CFG_ACTIVATE_PORT));
        assertEquals(IrbisConfig.APP_STATE_INACTIVE, config.getInteger(IrbisConfig.CFG_APP_STATE));
        assertEquals("Vi218_1.1.0", config.getString(IrbisConfig.CFG_DEVICE_SW));
        assertEquals("2.1.0", config.getString(IrbisConfig.CFG_APP_VERSION));
        // Mandatory activation data is missing on a fresh install.
        assertFalse(config.getIsLoaded());

        m_prefs.edit().putInt(IrbisConfig.CFG_ACTIVATE_PORT, 5000).commit();
        // A value already stored is kept on a later load and not overwritten by the default.
        assertEquals(5000, loaded().getInteger(IrbisConfig.CFG_ACTIVATE_PORT));
    }

    @Test
    public void loadUpgradesOlderVersionKeepingSettings() {
        m_prefs.edit().putString(IrbisConfig.CFG_VERSION, "2.0.9")
                .putString(IrbisConfig.CFG_APP_VERSION, "2.0.9")
                .putString(IrbisConfig.CFG_DEVICE_SW, "Vi218_1.5.6")
                .putInt(IrbisConfig.CFG_ACTIVATE_PORT, 5000)
                .putBoolean(IrbisConfig.CFG_AIDS_RESTORE, true).commit();
        IrbisConfig config = loaded();
        assertEquals(IrbisConfig.CURRENT_VER, m_prefs.getString(IrbisConfig.CFG_VERSION, ""));
        assertEquals(5000, config.getInteger(IrbisConfig.CFG_ACTIVATE_PORT));
        assertEquals("Vi218_1.5.6", config.getString(IrbisConfig.CFG_DEVICE_SW));
        assertEquals("2.1.0", config.getString(IrbisConfig.CFG_APP_VERSION));
        // Coming from 2.0.9 keeps the port and device software, updates the app version and turns
        // AIDS_RESTORE off.
        assertFalse(config.getBoolean(IrbisConfig.CFG_AIDS_RESTORE));

        m_prefs.edit().putString(IrbisConfig.CFG_VERSION, "1.2.1").commit();
        // Coming from 1.2.1, the device software goes back to its default.
        assertEquals("Vi218_1.1.0", loaded().getString(IrbisConfig.CFG_DEVICE_SW));
    }

    @Test
    public void trnCounterIncrementsAndWrapsAfter9999() {
        IrbisConfig config = loaded();
        config.incTrnCounter();
        // After load the counter is 1, so one increment gives 2.
        assertEquals(2, m_prefs.getInt(IrbisConfig.CFG_TRN_COUNTER, 0));
        config.putInteger(IrbisConfig.CFG_TRN_COUNTER, 9999);
        config.incTrnCounter();
        // Past 9999 the counter wraps to 1, not 0.
        assertEquals(1, m_prefs.getInt(IrbisConfig.CFG_TRN_COUNTER, 0));
    }

    @Test
    public void passwordHashRules() throws Exception {
        IrbisConfig config = loaded();
        try {
            config.checkPasswordHash("0123456789ABCDEF");
            fail("config without mandatory data is not ready");
        } catch (IrbisException e) {
            // Error code 3 means the config lacks its mandatory data.
            assertEquals(3, e.getErrorCode());
        }
        try {
            config.setPasswordHash("0123");
            fail("short hash");
        } catch (IrbisException e) {
            // A hash shorter than 16 characters is refused with code 2.
            assertEquals(2, e.getErrorCode());
        }
        config.setPasswordHash("0123456789ABCDEF");
        // The hash, client id, KS data and trust data together make the reloaded config count as
        // loaded.
        config.putString(IrbisConfig.CFG_CLIENT_ID, "T1");
        config.putString(IrbisConfig.CFG_NODE_KS_DATA, "ks");
        config.putString(IrbisConfig.CFG_TRUST_DATA, "trust");
        config.save();

        IrbisConfig reloaded = loaded();
        assertTrue(reloaded.getIsLoaded());
        // The hash is compared without regard to case.
        assertTrue(reloaded.checkPasswordHash("0123456789abcdef"));
        assertFalse(reloaded.checkPasswordHash("FEDCBA9876543210"));
    }

    @Test
    public void hostParamsTakeTheDeclaredNameAndType() {
        IrbisConfig config = loaded();
        config.putParam("seller_name", "Shop");
        // Names match regardless of case, and the amount is stored as a long.
        config.putParam("Min_Trn_Amount", "250");
        config.save();
        assertEquals("Shop", m_prefs.getString(IrbisConfig.CFG_SELLER_NAME, ""));
        assertEquals(250, m_prefs.getLong(IrbisConfig.CFG_MIN_TRN_AMOUNT, 0));
        // Settings that declare no texts still take their numbers.
        ConfigHelper numbers = new ConfigHelper(m_prefs) {
            protected void initialize() { setIntNames("PORT"); }
        };
        numbers.putParam("PORT", "4041");
        assertEquals(4041, numbers.getInteger("PORT"));
    }

    @Test
    public void clearConfigResetsActivationAndSaves() {
        IrbisConfig config = loaded();
        config.putInteger(IrbisConfig.CFG_APP_STATE, IrbisConfig.APP_STATE_ACTIVE);
        config.putString(IrbisConfig.CFG_CLIENT_ID, "T1");
        config.putInteger(IrbisConfig.CFG_LOGIN_DURATION, 3);
        config.putBoolean(IrbisConfig.CFG_RETURN_ENABLED, true);
        config.save();

        config.clearConfig();
        // The values are read straight from the preferences, so clearConfig has already saved
        // them: login duration returns to 12, and the activation port to 4041.
        assertEquals(IrbisConfig.APP_STATE_INACTIVE, m_prefs.getInt(IrbisConfig.CFG_APP_STATE, -1));
        assertEquals("", m_prefs.getString(IrbisConfig.CFG_CLIENT_ID, null));
        assertEquals(12, m_prefs.getInt(IrbisConfig.CFG_LOGIN_DURATION, -1));
        assertFalse(m_prefs.getBoolean(IrbisConfig.CFG_RETURN_ENABLED, true));
        assertEquals(4041, m_prefs.getInt(IrbisConfig.CFG_ACTIVATE_PORT, -1));
    }
}
