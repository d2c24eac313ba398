/*
 * Runs the activation, login and lock flows of IrbisMain end to end against a HostStandIn that is
 * opened before each test and closed after it. AppDriver performs the user's steps. Results are
 * read from the default SharedPreferences, from the app's m_config and from the host's
 * per-terminal records. Each new AppDriver builds a new activity over the same stored settings,
 * which is how a later start of the app is simulated.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import irbis.host.HostStandIn;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private HostStandIn m_host;

    @Before
    public void startHost() throws Exception {
        m_host = new HostStandIn();
    }

    @After
    public void stopHost() throws Exception {
        m_host.close();
    }

    @Test
    public void freshInstallActivatesRegistersAndLogsIn() {
        // activate leaves the app at its menu; the terminal id it received is read back from
        // preferences to find the host's record.
        AppDriver app = new AppDriver().activate(m_host);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.main);
        String terminalId = prefs.getString(IrbisConfig.CFG_CLIENT_ID, "");
        assertTrue(m_host.getTerminal(terminalId).registered);
        assertEquals("127.0.0.1", prefs.getString(IrbisConfig.CFG_HOST, ""));
        assertEquals(m_host.getSslPort(), prefs.getInt(IrbisConfig.CFG_PORT, 0));
        // Activation stores non-empty key store and trust data, and the saved app state becomes
        // active.
        assertFalse(prefs.getString(IrbisConfig.CFG_NODE_KS_DATA, "").isEmpty());
        assertFalse(prefs.getString(IrbisConfig.CFG_TRUST_DATA, "").isEmpty());
        assertEquals(IrbisConfig.APP_STATE_ACTIVE, prefs.getInt(IrbisConfig.CFG_APP_STATE, -1));
        assertEquals("CN=Host stand-in CA", prefs.getString(IrbisConfig.CFG_NODE_CRT_ISSUER, ""));
        // The config from the host is applied and its seller shown.
        assertEquals(500000, prefs.getLong(IrbisConfig.CFG_MAX_TRN_AMOUNT, 0));
        // SELLER_NAME from the host's default parameters is shown as the seller title.
        assertEquals(m_host.defaultParams.get("SELLER_NAME"), app.text(R.id.seller_title));

        // The next start asks the password and logs in over TLS.
        AppDriver again = new AppDriver();
        // A second start of an activated app opens on the password field, not on activation.
        assertTrue(again.shows(R.id.edit_auth_password));
        // A wrong password shows its dialog and leaves the field in place, so the right password
        // can be typed next.
        again.type(R.id.edit_auth_password, "Wrong7Pass").tap(R.id.next_btn);
        assertEquals("Неверный пароль", AppDriver.dialogText());
        again.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        again.waitFor(() -> again.shows(R.id.menu_pay));
    }

    @Test
    public void hostRefusesAWrongSmsCode() {
        AppDriver app = new AppDriver().pointAt(m_host);
        // The phone typed key by key keeps its "+" and its order.
        EditText phone = (EditText) app.main.findViewById(R.id.edit_init_phone);
        // Inserting at the cursor one key at a time acts like typing; the text ends as +375, with
        // the plus kept in front of the digits.
        for (char key : "375".toCharArray())
            phone.getText().insert(phone.getSelectionStart(), String.valueOf(key));
        assertEquals("+375", phone.getText().toString());
        app.type(R.id.edit_contract, "4520-118").type(R.id.edit_init_phone, "375291234567")
                .type(R.id.edit_serial, "VI218000417").tap(R.id.next_btn);
        app.waitFor(() -> app.shows(R.id.edit_sms));
        // The code 000000 is refused by the host only after the passwords are entered, and the app
        // then goes back to the SMS field.
        app.type(R.id.edit_sms, "000000").tap(R.id.next_btn);
        app.type(R.id.edit_password1, AppDriver.PASSWORD).type(R.id.edit_password2, AppDriver.PASSWORD).tap(R.id.next_btn);
        app.waitFor(() -> AppDriver.dialogText().contains("Неверный код подтверждения"));
        assertTrue(app.shows(R.id.edit_sms));
    }

    @Test
    public void lockDataFromTheHostLocksTheApp() {
        AppDriver app = new AppDriver().activate(m_host);
        String terminalId = app.main.m_config.getString(IrbisConfig.CFG_CLIENT_ID);
        // Setting lockText on the host's record makes its next login answer carry lock data.
        m_host.getTerminal(terminalId).lockText = "Терминал заблокирован банком";

        AppDriver again = new AppDriver();
        again.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        again.waitFor(() -> "Терминал заблокирован банком".equals(again.text(R.id.title_view)));
        // A further fresh start reads the stored app state as locked.
        assertEquals(IrbisConfig.APP_STATE_LOCKED, new AppDriver().main.m_config.getInteger(IrbisConfig.CFG_APP_STATE));
    }
}
