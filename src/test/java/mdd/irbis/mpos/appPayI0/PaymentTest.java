/*
 * Payment tests that run the app against a HostStandIn and a Vi218StandIn reader. setUp marks one
 * Bluetooth device with the reader's address as bonded, plugs the reader in at that address, and
 * activates the app against a fresh host. One test pays by magnetic stripe with SMS confirmation
 * and then reverses the payment. The other pays by chip with a signature, which loads the bank's
 * EMV tables into the reader. tearDown closes the host and unplugs every reader, so the next test
 * pairs again from scratch.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import irbis.host.HostStandIn;
import irbis.reader.Vi218StandIn;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * One address is shared by the bonded device, the plugged-in reader and the address the app
     * saves once the merchant picks the reader.
     */
    static final String READER = "00:11:22:AA:BB:CC";

    private HostStandIn m_host;
    private Vi218StandIn m_reader;
    private AppDriver m_app;
    private HostStandIn.Terminal m_terminal;

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(READER);
        shadowOf(device).setName("SUNYARD218-0417");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        m_reader = Vi218StandIn.plugIn(READER);
        m_host = new HostStandIn();
        m_app = new AppDriver().activate(m_host);
        m_terminal = m_host.getTerminal(m_app.main.m_config.getString(IrbisConfig.CFG_CLIENT_ID));
    }

    @After
    public void tearDown() throws Exception {
        m_host.close();
        Vi218StandIn.unplugAll();
    }

    /** The merchant picks the reader from the paired devices, once. */
    private void pickReader() {
        // The reader picker is a list AlertDialog. Item 0 is the only bonded device.
        m_app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    }

    private String lastSms() {
        // Takes the newest SMS and uses its last six characters as the confirmation code, so the
        // outbox must hold at least one message.
        String sms = m_host.smsOutbox.get(m_host.smsOutbox.size() - 1);
        return sms.substring(sms.length() - 6);
    }

    @Test
    public void stripePaymentWithSmsThenItsReversal() {
        Vi218StandIn.TestCard card = new Vi218StandIn.TestCard();
        card.serviceCode = "120";
        m_reader.card = card;

        // "1500" typed in BYN is stored as 150000 in minor units and shown as "1 500.00 BYN".
        m_app.tap(R.id.menu_pay).type(R.id.edit_pay_amount, "1500").type(R.id.edit_pay_purpose, "Счёт 17").tap(R.id.next_btn);
        pickReader();
        m_app.waitFor(() -> m_app.shows(R.id.edit_pay_sms_code));
        // Picking the reader saves its address, and talking to it saves the serial and software
        // version the reader reports.
        assertEquals(READER, m_app.main.m_config.getString(IrbisConfig.CFG_BT_ADDRESS));
        assertEquals("00000417", m_app.main.m_config.getString(IrbisConfig.CFG_DEVICE_SN));
        assertEquals("Vi218_1.5.6", m_app.main.m_config.getString(IrbisConfig.CFG_DEVICE_SW));

        // A wrong code first gets the invalid-code dialog while the SMS screen stays open, then
        // the real code from the outbox completes the payment.
        m_app.type(R.id.edit_pay_sms_code, "000000").tap(R.id.btn_pay_sms_continue);
        m_app.waitFor(() -> AppDriver.dialogText().contains("Неверный код подтверждения"));
        m_app.type(R.id.edit_pay_sms_code, lastSms()).tap(R.id.btn_pay_sms_continue);
        m_app.waitFor(() -> m_app.shows(R.id.lb_oper_rrn));
        HostStandIn.Operation paid = m_terminal.operations.get(0);
        assertEquals("Success", paid.state);
        assertEquals(150000, paid.amount);
        assertEquals("Счёт 17", paid.purpose);
        assertEquals("Чек № " + paid.number, m_app.text(R.id.lb_oper_number));
        assertEquals("1 500.00 BYN", m_app.text(R.id.lb_oper_amt_value));
        assertEquals(2, m_app.main.m_config.getInteger(IrbisConfig.CFG_TRN_COUNTER));

        m_app.tap(R.id.next_btn).tap(R.id.menu_reverse);
        // A reversal names the receipt number and the same amount. It is confirmed by SMS as well,
        // then marks the original Reversed and adds a second operation of type Reversal.
        m_app.type(R.id.edit_reverse_tran_number, paid.number).type(R.id.edit_reverse_amount, "1500").tap(R.id.next_btn);
        m_app.waitFor(() -> m_app.shows(R.id.edit_pay_sms_code));
        m_app.type(R.id.edit_pay_sms_code, lastSms()).tap(R.id.btn_pay_sms_continue);
        m_app.waitFor(() -> m_app.shows(R.id.lb_oper_rrn));
        assertEquals("Reversed", paid.state);
        assertEquals("Reversal", m_terminal.operations.get(1).type);
    }

    @Test
    public void chipPaymentWithSignatureLoadsTheReaderTablesAndShowsInHistory() {
        Vi218StandIn.TestCard card = new Vi218StandIn.TestCard();
        card.chip = true;
        card.serviceCode = "201";
        m_reader.card = card;
        // The bank gives the terminal reader tables; the next login's config brings them.
        m_terminal.emvConfig = mdd.irbis.libs.mpos.controllers.ReaderTest.COMMON + "\n" + mdd.irbis.libs.mpos.controllers.ReaderTest.AID;
        m_terminal.emvKeys = mdd.irbis.libs.mpos.controllers.ReaderTest.CAPK;
        m_app = new AppDriver();
        m_app.type(R.id.edit_auth_password, AppDriver.PASSWORD).tap(R.id.next_btn);
        m_app.waitFor(() -> m_app.shows(R.id.menu_pay));
        // The tables are not in the reader yet, and the flag only turns true after the payment
        // below.
        assertTrue(!m_app.main.m_config.getBoolean(IrbisConfig.CFG_AIDS_LOADED));
        // The reader address is stored directly, so this payment opens no picker dialog.
        m_app.main.m_config.putString(IrbisConfig.CFG_BT_ADDRESS, READER);

        m_app.tap(R.id.menu_pay).type(R.id.edit_pay_amount, "150").tap(R.id.next_btn);
        m_app.waitFor(() -> m_app.shows(R.id.imgSign));
        // Continuing with an empty pad is refused and asks for the customer's signature.
        m_app.tap(R.id.btn_sign_continue);
        assertEquals("Нужна подпись клиента", AppDriver.dialogText());
        View pad = m_app.main.findViewById(R.id.imgSign);
        AppDriver.sign(pad);
        assertTrue(pad.getWidth() > 0);
        m_app.tap(R.id.btn_sign_continue);
        m_app.waitFor(() -> m_app.shows(R.id.lb_oper_rrn));
        assertEquals("4111********1111", m_app.text(R.id.lb_oper_card));
        assertEquals("AID: A0000000031010\nКарта: 4111********1111", m_app.text(R.id.lb_items));
        assertEquals("Success", m_terminal.operations.get(0).state);
        // After the payment the reader holds one AID and one key from the terminal's tables, and
        // the app records them as loaded.
        assertEquals(1, m_reader.emvAids.size());
        assertEquals(1, m_reader.emvKeys.size());
        assertTrue(m_app.main.m_config.getBoolean(IrbisConfig.CFG_AIDS_LOADED));
        // Using the reader added no second bond, and the single paired device remains.
        assertEquals(1, BluetoothAdapter.getDefaultAdapter().getBondedDevices().size());

        m_app.tap(R.id.next_btn).tap(R.id.menu_history);
        ListView list = (ListView) m_app.main.findViewById(R.id.list_history);
        // The history now lists the one chip payment.
        m_app.waitFor(() -> list.getAdapter().getCount() == 1);
    }
}
