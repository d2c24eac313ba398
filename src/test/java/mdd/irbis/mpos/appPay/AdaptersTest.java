/*
 * Drives the history and settings list adapters under Robolectric and reads back the text and
 * colours of the rows they inflate. History data goes through the real request and response path:
 * a request is built, its RqId is echoed in a canned response, the response is parsed by IrbisXml,
 * and the result is handed to the adapter. Currency codes and exponents come from CurrencyHolder,
 * which setUp loads before each test. The settings test fills an IrbisConfig directly and compares
 * the rows of the shop view with those of the test view.
 */
package mdd.irbis.mpos.appPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.XmlOutParser;
import mdd.irbis.mpos.appPayI0.R;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private final Context m_ctx = RuntimeEnvironment.getApplication();
    /**
     * The parent view passed to getView when rows are inflated.
     */
    private final FrameLayout m_parent = new FrameLayout(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        ResUtils.initResources(m_ctx);
        // Base currency 933 (BYN) has exponent 2, and 392 (JPY) has exponent 0; other codes fall
        // back on the adapter's own rules.
        CurrencyHolder.load("{\"currencyBaseId\":933,\"currencyMap\":{\"933\":{\"currencyCode\":\"BYN\",\"currencyExponent\":2,"
                + "\"currencyId\":933},\"392\":{\"currencyCode\":\"JPY\",\"currencyExponent\":0,\"currencyId\":392}}}");
    }

    /**
     * Builds one HistTrnRec. The masked card, status code 7, status text, server number 12 and
     * action code 5 are fixed, and the other values come from the arguments.
     */
    private static String rec(String type, String date, String statusClass, String state, String amount, String cur, String phone) {
        return "<HistTrnRec><TrnDt>" + date + "</TrnDt><TrnMaskPan>4111********1111</TrnMaskPan><TrnDetailState>" + state
                + "</TrnDetailState><TrnInf><TrnType>" + type + "</TrnType><ClientPhone>" + phone + "</ClientPhone>"
                + "<CurAmt><Amt>" + amount + "</Amt><CurCode>" + cur + "</CurCode></CurAmt></TrnInf><TrnStatus><StatusClass>"
                + statusClass + "</StatusClass><StatusCode>7</StatusCode><StatusText>Отказ</StatusText></TrnStatus>"
                + "<TrnSrvInf><SrvTrnNumber>12</SrvTrnNumber><ActionCode>5</ActionCode></TrnSrvInf></HistTrnRec>";
    }

    /**
     * The response must carry the RqId of a request built by the same IrbisXml; records and totals
     * are spliced into that response.
     */
    private IrbisHistAdapter history(String records, String totals) throws Exception {
        IrbisXml xml = new IrbisXml();
        XmlOutParser rq = new XmlOutParser();
        rq.setXmlData(xml.getHistRq(new Date(), new Date()));
        String rqId = rq.getXmlValue("/Irbis/IrbisInfRequest/IrbisHistRequest/MsgHeadRequest/RqId");
        xml.procHistRs("<Irbis><IrbisInfResponse><IrbisHistResponse><MsgHeadResponse><RqId>" + rqId + "</RqId><ServerDt>"
                + "2026-12-12T10:00:00</ServerDt><Status><StatusClass>Info</StatusClass><StatusCode>0</StatusCode></Status>"
                + "</MsgHeadResponse><HistTrnList>" + records + "</HistTrnList>" + totals
                + "</IrbisHistResponse></IrbisInfResponse></Irbis>", new IrbisStatus());
        IrbisHistAdapter adapter = new IrbisHistAdapter(LayoutInflater.from(m_ctx));
        adapter.addItems(xml, false);
        return adapter;
    }

    private String text(IrbisHistAdapter adapter, int position, int viewId) {
        // Passing null as the convert view makes each call inflate a fresh row.
        return ((TextView) adapter.getView(position, null, m_parent).findViewById(viewId)).getText().toString();
    }

    private int titleColor(IrbisHistAdapter adapter, int position) {
        View row = adapter.getView(position, null, m_parent);
        return ((ColorDrawable) row.findViewById(R.id.layoutTitle).getBackground()).getColor();
    }

    @Test
    public void historyRowsStatusColoursAndCurrencies() throws Exception {
        // "Today" of the framework's date checks is Robolectric's clock: set it to now.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        String today = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String before = "2020-01-15T09:30:00";
        List<String> recs = new ArrayList<>();
        recs.add(rec("Purchase", today, "Info", "Success", "150", "933", ""));        // 0 reversible today
        recs.add(rec("Purchase", before, "Error", "Declined", "150", "933", ""));      // 1 failed
        recs.add(rec("Purchase", before, "Info", "Reversed", "2500", "392", "375291112233")); // 2 holder, exponent 0
        recs.add(rec("Purchase", before, "Warn", "Pending", "1999", "840", ""));        // 3 reserve map, exponent 2
        recs.add(rec("Purchase", before, "", "Reversing", "77", "999", ""));            // 4 unknown code, exponent 0
        recs.add(rec("Reversal", before, "Info", "Success", "150", "BYN", ""));         // 5 letter code
        recs.add(rec("Purchase", before, "Info", "Success", "150", "933", ""));         // 6 an older payment
        IrbisHistAdapter adapter = history(String.join("", recs), "");

        assertEquals(7, adapter.getCount());
        // Only row 1, the one with status class Error, is left out of the success view.
        assertEquals(6, adapter.getCount(IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS));
        // 150 with exponent 2 shows as 1.50.
        assertEquals("1.50 BYN", text(adapter, 0, R.id.lbAmount));
        assertEquals("2 500 JPY", text(adapter, 2, R.id.lbAmount));
        // 840 is not in the holder, yet it shows as USD with two decimals: 1999 → 19.99.
        assertEquals("19.99 USD", text(adapter, 3, R.id.lbAmount));
        // An unknown code 999 shows with no decimals, followed by the raw code.
        assertEquals("77 999", text(adapter, 4, R.id.lbAmount));
        // A letter code is not in the numeric fallback table: no decimals.
        assertEquals("150 BYN", text(adapter, 5, R.id.lbAmount));
        assertEquals("Отмена", text(adapter, 5, R.id.lbTitle));
        // A failed row shows the status text followed by the status code in brackets.
        assertEquals("Неуспешно\nОтказ(код:7)", text(adapter, 1, R.id.lbLine1));
        // Action code 5 is shown padded with zeros to three digits.
        assertEquals("005", text(adapter, 0, R.id.lbAddItem3));
        assertEquals("15.01.2020 09:30", text(adapter, 1, R.id.lbDateTime));

        // Expected title colours, in row order 0 to 6.
        int[] colours = {R.color.hist_green, R.color.hist_red, R.color.hist_gray, R.color.hist_yellow,
                R.color.hist_blue, R.color.hist_yellow_light, R.color.hist_green_light};
        for (int i = 0; i < colours.length; i++)
            assertEquals("row " + i, m_ctx.getColor(colours[i]), titleColor(adapter, i));

        // Only today's successful purchase is offered for reversal, not the older one.
        assertTrue(adapter.isReverse(0));
        assertFalse(adapter.isReverse(6));
        // The Warn/Pending row can be cancelled, but the successful one cannot.
        assertTrue(adapter.isCancel(3));
        assertFalse(adapter.isCancel(0));
        assertEquals("375291112233", adapter.getClientPhone(2));
        // A row with no phone gives "+375".
        assertEquals("+375", adapter.getClientPhone(0));

        adapter.setHistoryType(IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS);
        // With the failed row 1 hidden, position 1 now shows the JPY row that was at position 2.
        assertEquals("2 500 JPY", text(adapter, 1, R.id.lbAmount));
    }

    @Test
    public void totalsInBaseCurrency() throws Exception {
        IrbisHistAdapter adapter = history("", "<HistTotals><BatchId>7</BatchId><BatchOpenDt>2026-12-12T08:00:00</BatchOpenDt>"
                + "<BatchState>Opened</BatchState><TotalCount>3</TotalCount><TotalAmt>350000</TotalAmt>"
                + "<HistSubTotals><TrnType>Purchase</TrnType><TrnCount>2</TrnCount><TrnAmt>400000</TrnAmt></HistSubTotals>"
                + "<HistSubTotals><TrnType>Reversal</TrnType><TrnCount>1</TrnCount><TrnAmt>50000</TrnAmt></HistSubTotals>"
                + "</HistTotals>");
        adapter.setHistoryType(IrbisHistAdapter.HistoryType.HISTORY_TYPE_TOTALS);
        assertEquals(1, adapter.getCount());
        assertEquals("№ 7", text(adapter, 0, R.id.lbTitle));
        // TotalAmt 350000 in base BYN minor units, exponent 2, shows as 3 500.00.
        assertEquals("3 500.00 BYN", text(adapter, 0, R.id.lbAmount));
        // The batch open time is followed by one line per subtotal type with its count.
        assertEquals("12.12.2026 08:00\nОплата  (2)\nОтмена  (1)", text(adapter, 0, R.id.lbNumber));
        // The state line is followed by each subtotal amount in the same order as the count lines.
        assertEquals("Статус открыт\n4 000.00 BYN\n500.00 BYN", text(adapter, 0, R.id.lbDateTime));
        assertEquals("Операций 3", text(adapter, 0, R.id.lbLine2));
        assertEquals("+375", adapter.getClientPhone(0));
    }

    @Test
    public void settingsRowsByType() {
        // A separate preferences file keeps this test apart from the others.
        IrbisConfig config = new IrbisConfig(m_ctx.getSharedPreferences("adapters", Context.MODE_PRIVATE));
        config.putString(IrbisConfig.CFG_CLIENT_ID, "T0000001");
        // 930 is shown as 09:30.
        config.putInteger(IrbisConfig.CFG_START_HOURS, 930);
        config.putInteger(IrbisConfig.CFG_STOP_HOURS, 0);
        // 150000 minor units with exponent 2 is shown as 1 500.00 BYN.
        config.putLong(IrbisConfig.CFG_MAX_TRN_AMOUNT, 150000);
        config.putBoolean(IrbisConfig.CFG_RETURN_ENABLED, true);
        config.putInteger(IrbisConfig.CFG_PORT, 4043);

        IrbisConfAdapter shop = new IrbisConfAdapter(LayoutInflater.from(m_ctx), "2.1.0", false);
        shop.addItems(config);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < shop.getCount(); i++) {
            View row = shop.getView(i, null, m_parent);
            rows.add(((TextView) row.findViewById(R.id.lb_name)).getText() + "=" + ((TextView) row.findViewById(R.id.lb_value)).getText());
        }
        // The shop view lists these five rows in this order, and the port is not among them.
        assertEquals(List.of("Регистрационный идентификатор=T0000001", "Максимальная сумма операции=1 500.00 BYN",
                "Разрешение операции Отмена операции=да", "Разрешить без SMS=нет", "Часы работы, с=09:30"), rows);

        // The true flag shows more rows, and the stored port is among them.
        IrbisConfAdapter test = new IrbisConfAdapter(LayoutInflater.from(m_ctx), "2.1.0", true);
        test.addItems(config);
        assertTrue(test.getCount() > shop.getCount());
        boolean port = false;
        for (int i = 0; i < test.getCount(); i++)
            port |= ((TextView) test.getView(i, null, m_parent).findViewById(R.id.lb_value)).getText().toString().equals("4043");
        assertTrue(port);
    }
}
