/*
 * Tests fingerprint login and certificate renewal in IrbisMain. AndroidKeyStoreStandIn is
 * installed and a HostStandIn opened before each test. The sensor helper sets the shadow
 * fingerprint manager's hardware flag and enrolled count and the keyguard's secure flag, which
 * FingerprintUtils reads to decide the sensor state. Shadow calls such as authenticationSucceeds
 * deliver a result to the activity's fingerprint dialog, whose result text is read back. Each new
 * AppDriver acts as a new app start over the same preferences.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import irbis.host.HostStandIn;
import irbis.keystore.AndroidKeyStoreStandIn;
import mdd.irbis.libs.utils.DateTimeUtils;
import mdd.irbis.mpos.appPay.FingerprintUtils;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    private final Context m_ctx = RuntimeEnvironment.getApplication();
    private HostStandIn m_host;

    @Before
    public void setUp() throws Exception {
        // The key store is installed before the host and any activity are created.
        AndroidKeyStoreStandIn.install();
        m_host = new HostStandIn();
    }

    @After
    public void stopHost() throws Exception {
        m_host.close();
    }

    /**
     * Sets what the device reports: whether hardware is present, how many fingerprints are
     * enrolled and whether a screen lock is set.
     */
    private FingerprintManager sensor(boolean hardware, boolean screenLock, int fingerprints) {
        FingerprintManager manager = m_ctx.getSystemService(FingerprintManager.class);
        finger(manager).setIsHardwareDetected(hardware);
        finger(manager).setDefaultFingerprints(fingerprints);
        shadowOf(m_ctx.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(screenLock);
        return manager;
    }

    private static ShadowFingerprintManager finger(FingerprintManager manager) {
        return Shadow.extract(manager);
    }

    private static String dialogResult() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.irbis_dlg_fingerprint_tv_result)).getText().toString();
    }

    @Test
    public void passwordLoginKeepsThePasswordForTheFingerprint() {
        FingerprintManager manager = sensor(true, true, 1);
        new AppDriver().activate(m_host);

        AppDriver byPassword = new AppDriver();
        byPassword.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        byPassword.waitFor(() -> byPassword.shows(R.id.menu_pay));
        SharedPreferences prefs = byPassword.main.m_preferences;
        // A password login with a ready sensor turns fingerprint use on and stores the password,
        // so its stored length is above zero.
        assertTrue(FingerprintUtils.isUseFingerprint(prefs));
        assertTrue(FingerprintUtils.lenPin(prefs) > 0);

        // A finger that is not recognised leaves the password screen; the password still works.
        AppDriver failed = new AppDriver();
        // A failed match shows its message in the fingerprint dialog, and the password field still
        // logs in.
        finger(manager).authenticationFails();
        assertEquals("Отпечаток не распознан, повторите", dialogResult());
        failed.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        failed.waitFor(() -> failed.shows(R.id.menu_pay));

        AppDriver byFinger = new AppDriver();
        assertTrue(byFinger.shows(R.id.edit_auth_password));
        // A successful match alone reaches the menu and marks the last login as a fingerprint
        // login.
        finger(manager).authenticationSucceeds();
        byFinger.waitFor(() -> byFinger.shows(R.id.menu_pay));
        assertTrue(FingerprintUtils.isLastLoginByFingerprint(prefs));
    }

    @Test
    public void sensorStatesInOrderAndThePinStore() {
        // No hardware reads NOT_SUPPORTED, hardware without a screen lock reads NOT_BLOCKED, and a
        // lock with no enrolled fingerprints reads NO_FINGERPRINTS.
        sensor(false, true, 1);
        assertTrue(FingerprintUtils.isSensorStateAt(FingerprintUtils.SensorState.NOT_SUPPORTED, m_ctx));
        sensor(true, false, 0);
        assertTrue(FingerprintUtils.isSensorStateAt(FingerprintUtils.SensorState.NOT_BLOCKED, m_ctx));
        sensor(true, true, 0);
        assertTrue(FingerprintUtils.isSensorStateAt(FingerprintUtils.SensorState.NO_FINGERPRINTS, m_ctx));

        SharedPreferences prefs = m_ctx.getSharedPreferences("finger", Context.MODE_PRIVATE);
        assertFalse("nothing is kept unless the sensor is ready", FingerprintUtils.savePin(m_ctx, prefs, "Mpos7Secure"));
        assertEquals(0, FingerprintUtils.lenPin(prefs));
        // With one fingerprint enrolled the state is READY and savePin stores the password;
        // clearPin then brings the stored length back to 0.
        sensor(true, true, 1);
        assertTrue(FingerprintUtils.isSensorStateAt(FingerprintUtils.SensorState.READY, m_ctx));
        assertTrue(FingerprintUtils.savePin(m_ctx, prefs, "Mpos7Secure"));
        assertTrue(FingerprintUtils.lenPin(prefs) > 0);
        FingerprintUtils.clearPin(prefs);
        assertEquals(0, FingerprintUtils.lenPin(prefs));
    }

    @Test
    public void certificateThatExpiresSoonIsRenewedAtLogin() throws Exception {
        // A 10-day certificate falls under the 14-day bound checked below, and the next login is
        // expected to replace it.
        m_host.certValidityDays = 10;
        AppDriver app = new AppDriver().activate(m_host);
        SharedPreferences prefs = app.main.m_preferences;
        String shortLived = prefs.getString(IrbisConfig.CFG_NODE_KS_DATA, "");
        assertTrue(DateTimeUtils.daysBeforeComing(prefs.getString(IrbisConfig.CFG_NODE_CRT_EXP, "")) < 14);

        // The host now issues 365-day certificates; after login the stored key store differs and
        // the expiry is more than 300 days away.
        m_host.certValidityDays = 365;
        AppDriver again = new AppDriver();
        again.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        again.waitFor(() -> again.shows(R.id.menu_pay));
        assertNotEquals(shortLived, prefs.getString(IrbisConfig.CFG_NODE_KS_DATA, ""));
        assertTrue(DateTimeUtils.daysBeforeComing(prefs.getString(IrbisConfig.CFG_NODE_CRT_EXP, "")) > 300);

        // The renewed certificate opens the next session.
        AppDriver third = new AppDriver();
        third.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        third.waitFor(() -> third.shows(R.id.menu_pay));
    }
}
