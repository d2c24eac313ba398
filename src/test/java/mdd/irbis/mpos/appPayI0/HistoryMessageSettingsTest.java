/*
 * Robolectric tests that drive the app's history list, its message-to-the-bank form and its
 * settings screen against a HostStandIn. Before each test, activate starts a host, brings the app
 * through activation against it, and fetches the host's terminal record. Tests seed that record
 * with operations, or read back from it the messages that arrived. rowText builds a single list
 * row so a label can be read without scrolling the ListView. stopHost closes the host after each
 * test.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import irbis.host.HostStandIn;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class HistoryMessageSettingsTest {

    private HostStandIn m_host;
    private AppDriver m_app;
    private HostStandIn.Terminal m_terminal;

    @Before
    public void activate() throws Exception {
        m_host = new HostStandIn();
        m_app = new AppDriver().activate(m_host);
        // The terminal is looked up by the client id the app stored while activating, so this
        // lookup has to follow activate.
        m_terminal = m_host.getTerminal(m_app.main.m_config.getString(IrbisConfig.CFG_CLIENT_ID));
    }

    @After
    public void stopHost() throws Exception {
        m_host.close();
    }

    private static String rowText(ListAdapter adapter, int position, int viewId, ViewGroup parent) {
        // Passing null as the convert view makes the adapter build a fresh row, so each read
        // reflects that position alone and never a recycled row.
        View row = adapter.getView(position, null, parent);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void historyShowsTodaysOperationsByTypeAndPage() {
        // Seeds 27 operations, two more than the 25 on the first page. Amounts are in minor units,
        // so operation 1 is 1001, shown as 10.01 BYN. Operation 2 is declined with code 51 and
        // operation 3 is cancelled.
        for (int i = 1; i <= 27; i++) {
            HostStandIn.Operation op = new HostStandIn.Operation();
            op.amount = 1000 + i;
            op.number = String.valueOf(i);
            op.pan = "4111********1111";
            if (i == 2) {
                op.statusClass = "Error";
                op.statusCode = 51;
                op.statusText = "Недостаточно средств";
                op.state = "Declined";
            }
            if (i == 3) {
                op.statusClass = "Warn";
                op.state = "Cancelled";
            }
            m_terminal.operations.add(op);
        }
        m_app.tap(R.id.menu_history);
        ListView list = (ListView) m_app.main.findViewById(R.id.list_history);
        // The first page stops at 25 rows although the host holds 27.
        m_app.waitFor(() -> list.getAdapter().getCount() == 25);
        ListAdapter adapter = list.getAdapter();
        assertEquals("10.01 BYN", rowText(adapter, 0, R.id.lbAmount, list));
        // Row 1 is the declined operation 2. Its line shows the failure wording, the host's status
        // text and the code in brackets.
        assertEquals("Неуспешно\nНедостаточно средств(код:51)", rowText(adapter, 1, R.id.lbLine1, list));

        // The type drop-down is taken as the first child of the list's parent, so this depends on
        // the layout order.
        Spinner types = (Spinner) ((ViewGroup) list.getParent()).getChildAt(0);
        types.setSelection(1);
        // Changing the type reloads the same adapter, which is why the waits poll the adapter's
        // count and not a new one.
        m_app.waitFor(() -> adapter.getCount() == 24);
        types.setSelection(2);
        m_app.waitFor(() -> adapter.getCount() == 1);
        assertEquals("253.73 BYN", rowText(adapter, 0, R.id.lbAmount, list));

        types.setSelection(0);
        // With the first type selected again, the next button appends the second page: 25 + 2 = 27
        // rows, and the last row is receipt 27.
        m_app.tap(R.id.next_btn);
        m_app.waitFor(() -> adapter.getCount() == 27);
        assertEquals("Номер чека 27", rowText(adapter, 26, R.id.lbNumber, list));
    }

    @Test
    public void messageToTheBankIsSentAndHostRulesApply() {
        // Pressing next with the text box empty is refused with a prompt to enter text.
        m_app.tap(R.id.menu_feedback).tap(R.id.next_btn);
        assertEquals("Введите текст сообщения", AppDriver.dialogText());

        m_app.type(R.id.edit_contact_message, "Прошу заменить считыватель").tap(R.id.next_btn);
        // An accepted message returns the app to the main menu, and the host keeps the text
        // exactly as typed.
        m_app.waitFor(() -> m_app.shows(R.id.menu_pay));
        assertEquals("Сообщение принято банком", AppDriver.dialogText());
        assertEquals("Прошу заменить считыватель", m_terminal.messages.get(0));

        // A 501-character text of 'x' (a zero-filled char array with every '\0' replaced) is one
        // over the 500 limit in the error. The message count staying at 1 shows it was not stored.
        m_app.tap(R.id.menu_feedback).type(R.id.edit_contact_message, new String(new char[501]).replace('\0', 'x'))
                .tap(R.id.next_btn);
        m_app.waitFor(() -> AppDriver.dialogText().contains("длиннее 500"));
        assertEquals(1, m_terminal.messages.size());
    }

    @Test
    public void settingsShowTheConfigAndMailTheLog() {
        m_app.tap(R.id.menu_button);
        ListView list = (ListView) m_app.main.findViewById(R.id.list_settings);
        ListAdapter adapter = list.getAdapter();
        // Row 0 is the registration identifier, and its value must equal the id the host gave the
        // terminal.
        assertEquals("Регистрационный идентификатор", rowText(adapter, 0, R.id.lb_name, list));
        assertEquals(m_terminal.id, rowText(adapter, 0, R.id.lb_value, list));
        boolean hostRow = false;
        // Scans every row, because the connection address row has no fixed position.
        for (int i = 0; i < adapter.getCount(); i++)
            hostRow |= rowText(adapter, i, R.id.lb_name, list).equals("Основной адрес подключения");
        assertTrue("test mode shows the connection rows", hostRow);

        m_app.tap(R.id.next_btn);
        // The log goes out through a chooser, and the ACTION_SEND mail is wrapped in the chooser's
        // EXTRA_INTENT with the gzipped log attached.
        Intent chooser = Shadows.shadowOf(m_app.main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("app_log.gz"));

        // Back leaves settings for the main menu.
        m_app.main.onBackPressed();
        assertTrue(m_app.shows(R.id.menu_pay));
    }
}
