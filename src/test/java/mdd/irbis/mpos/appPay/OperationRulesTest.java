/*
 * Tests the transaction side of IrbisXml and the rules kept by IrbisOperation and IrbisSigner,
 * under Robolectric in native graphics mode so bitmaps are really drawn and encoded. The auth
 * tests build a payment with the operation helper, turn it into an auth request and parse the XML
 * back to check fields by path. Responses are wrapped around the RqId read from the request just
 * built, so procAuthRs and procConfirmRs accept them and update the same IrbisOperation in place.
 * Later steps depend on what earlier ones left in that operation. The signature test feeds touch
 * events to IrbisSigner and decodes the PNG it returns.
 */
package mdd.irbis.mpos.appPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.XmlOutParser;
import mdd.irbis.mpos.errprc.IrbisException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperationRulesTest {

    private final IrbisXml m_xml = new IrbisXml();
    private final IrbisStatus m_status = new IrbisStatus();

    @Before
    public void setUp() {
        ResUtils.initResources(RuntimeEnvironment.getApplication());
        // Loads a table with one currency, BYN, id 933 and exponent 2, as the base currency; both
        // the auth request's CurCode and a cleared operation's m_currency read 933 from it.
        CurrencyHolder.load("{\"currencyBaseId\":933,\"currencyMap\":{\"933\":{\"currencyCode\":\"BYN\",\"currencyExponent\":2,\"currencyId\":933}}}");
    }

    /**
     * Builds a purchase of 1500 with card data for every read mode. clearOperation runs first, so
     * any field not set here starts from its reset value.
     */
    private static IrbisOperation operation(IrbisOperation.McaCardType cardType) {
        IrbisOperation op = new IrbisOperation();
        op.clearOperation();
        op.m_type = IrbisOperation.McaOperationType.OPERATION_PAY;
        op.m_amount = 1500L;
        op.m_cardType = cardType;
        op.m_panMask = "411111******1111";
        op.m_encCardData = new byte[]{1, 2, 3};
        op.m_chipTrnData = "9F0206000000001500";
        op.m_chipCardData = "5A084111111111111111";
        return op;
    }

    private static XmlOutParser parse(String xml) throws Exception {
        XmlOutParser parser = new XmlOutParser();
        parser.setXmlData(xml);
        return parser;
    }

    /**
     * Root path of every auth request field checked below.
     */
    private static final String RQ = "/Irbis/IrbisTrnRequest/IrbisAuthRequest/";

    @Test
    public void authRequestByCardAndOperation() throws Exception {
        // A magnetic card is read as Stripe. Only 41111111 is sent as CardMaskNum, not the full
        // mask, and a PIN block is present.
        XmlOutParser stripe = parse(m_xml.getAuthRq(operation(IrbisOperation.McaCardType.CARDTYPE_MAGNETIC)));
        assertEquals("Stripe", stripe.getXmlValue(RQ + "CardData/CardReadMode"));
        assertEquals("41111111", stripe.getXmlValue(RQ + "CardData/CardPublicData/CardMaskNum"));
        // The card bytes 1, 2, 3 appear Base64-encoded as AQID; trim drops any whitespace left
        // around the encoded text.
        assertEquals("AQID", stripe.getXmlValue(RQ + "CardData/MagCardData/SecCardData/EncodedCardData").trim());
        assertEquals(1, stripe.getGroupCount(RQ + "PINData"));
        assertEquals("Purchase", stripe.getXmlValue(RQ + "TrnInf/TrnType"));
        assertEquals("1500", stripe.getXmlValue(RQ + "TrnInf/CurAmt/Amt"));
        assertEquals("933", stripe.getXmlValue(RQ + "TrnInf/CurAmt/CurCode"));
        // A purchase carries no server transaction number; only the reversal below does.
        assertNull(stripe.getXmlValue(RQ + "TrnInf/SrvTrnNumber"));

        // A fallback magnetic read is reported as Fallback, not as Stripe.
        assertEquals("Fallback", parse(m_xml.getAuthRq(operation(IrbisOperation.McaCardType.CARDTYPE_MAGNETIC_FALLBACK)))
                .getXmlValue(RQ + "CardData/CardReadMode"));

        XmlOutParser chip = parse(m_xml.getAuthRq(operation(IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT)));
        assertEquals("Chip", chip.getXmlValue(RQ + "CardData/CardReadMode"));
        // A contact chip card sends two ChipCardData groups, transaction data first and card data
        // second, and no PIN block.
        assertEquals(2, chip.getGroupCount(RQ + "CardData/ChipCardData"));
        assertEquals("9F0206000000001500", chip.getXmlValue(RQ + "CardData/ChipCardData/ChipDataContent"));
        assertEquals("5A084111111111111111", chip.getXmlValue(RQ + "CardData/ChipCardData[2]/ChipDataContent"));
        assertEquals(0, chip.getGroupCount(RQ + "PINData"));
        assertEquals("Cless", parse(m_xml.getAuthRq(operation(IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACTLESS)))
                .getXmlValue(RQ + "CardData/CardReadMode"));

        // A reversal names the transaction it cancels: m_revRefNum 100001 goes out as
        // SrvTrnNumber.
        IrbisOperation reversal = operation(IrbisOperation.McaCardType.CARDTYPE_MAGNETIC);
        reversal.m_type = IrbisOperation.McaOperationType.OPERATION_REVERSE;
        reversal.m_revRefNum = 100001;
        XmlOutParser rev = parse(m_xml.getAuthRq(reversal));
        assertEquals("Reversal", rev.getXmlValue(RQ + "TrnInf/TrnType"));
        assertEquals("100001", rev.getXmlValue(RQ + "TrnInf/SrvTrnNumber"));
    }

    /**
     * Reads the RqId from the header of the request element at path.
     */
    private static String rqId(String request, String path) throws Exception {
        return parse(request).getXmlValue(path + "/MsgHeadRequest/RqId");
    }

    /**
     * Like the service response helper, but under IrbisTrnResponse, with an Info status, code 0
     * and no RouteInf.
     */
    private static String response(String message, String rqId, String body) {
        return "<Irbis><IrbisTrnResponse><Irbis" + message + "Response><MsgHeadResponse><RqId>" + rqId + "</RqId><ServerDt>"
                + "2026-12-12T10:15:00</ServerDt><Status><StatusClass>Info</StatusClass><StatusCode>0</StatusCode></Status>"
                + "</MsgHeadResponse>" + body + "</Irbis" + message + "Response></IrbisTrnResponse></Irbis>";
    }

    /**
     * Builds an auth request for op and feeds back a response with the same id, so procAuthRs
     * writes the body's values into op; returns that id for later requests.
     */
    private String auth(IrbisOperation op, String body) throws Exception {
        String id = rqId(m_xml.getAuthRq(op), "/Irbis/IrbisTrnRequest/IrbisAuthRequest");
        m_xml.procAuthRs(response("Auth", id, body), op, m_status);
        return id;
    }

    @Test
    public void authAnswerSetsTheConfirmAndTheOperation() throws Exception {
        IrbisOperation op = operation(IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT);
        // The body covers every field checked below: confirm type, server ids, action code, chip
        // host data, two receipt items and a new card mask.
        auth(op, "<ConfirmType>clientsign</ConfirmType><SrvTrnId>S1</SrvTrnId><TrnSrvInf><RefNum>R1</RefNum><AuthCode>A1</AuthCode>"
                + "<ActionCode>5</ActionCode><ChipHostData><ChipDataContent>8A023030</ChipDataContent></ChipHostData>"
                + "<ReceiptItemsList><ReceiptItem><Name>AID</Name><Value>A0000000031010</Value></ReceiptItem>"
                + "<ReceiptItem><Name>TVR</Name><Value>0000008000</Value></ReceiptItem></ReceiptItemsList></TrnSrvInf>"
                + "<CardPublicData><CardMaskNum>4111********1111</CardMaskNum></CardPublicData>");
        // clientsign maps to the customer confirm type. Action code 5 is padded to 005, and the
        // mask in the answer takes the place of the one sent.
        assertEquals(IrbisOperation.McaConfirmType.CONFIRM_TYPE_CUST, op.m_confirmType);
        assertEquals("S1", op.m_srvAuthTrnId);
        assertEquals("005", op.m_actionCode);
        assertEquals("8A023030", op.m_chipHostData);
        assertEquals("4111********1111", op.m_panMask);
        assertEquals(2, op.m_receiptItemsList.size());
        // Each receipt item becomes a map with name and value keys, kept in document order.
        assertEquals("AID", op.m_receiptItemsList.get(0).get("name"));
        assertEquals("0000008000", op.m_receiptItemsList.get(1).get("value"));

        // The confirm answer keeps the auth's reference and code where it has none.
        String id = rqId(m_xml.getConfirmRq(op, null), "/Irbis/IrbisTrnRequest/IrbisConfirmRequest");
        m_xml.procConfirmRs(response("Confirm", id, "<TrnSrvInf><AuthCode>A2</AuthCode></TrnSrvInf>"), op, m_status);
        assertEquals("R1", op.m_refNum);
        assertEquals("A2", op.m_authCode);
        // Answers with no CardPublicData leave the mask from the first auth as it was.
        auth(op, "<ConfirmType>Sms</ConfirmType>");
        assertEquals(IrbisOperation.McaConfirmType.CONFIRM_TYPE_SMS, op.m_confirmType);
        assertEquals("4111********1111", op.m_panMask);
        auth(op, "<ConfirmType>None</ConfirmType>");
        assertEquals(IrbisOperation.McaConfirmType.CONFIRM_TYPE_NONE, op.m_confirmType);
        // An unknown confirm type such as Voice makes procAuthRs throw error code 2.
        try {
            auth(op, "<ConfirmType>Voice</ConfirmType>");
            fail("invalid confirm type");
        } catch (IrbisException e) {
            assertEquals(2, e.getErrorCode());
        }

        // A fresh operation never got a reference from an auth, so a confirm answer without one
        // fails with code 8.
        IrbisOperation fresh = operation(IrbisOperation.McaCardType.CARDTYPE_MAGNETIC);
        String id2 = rqId(m_xml.getConfirmRq(fresh, null), "/Irbis/IrbisTrnRequest/IrbisConfirmRequest");
        try {
            m_xml.procConfirmRs(response("Confirm", id2, ""), fresh, m_status);
            fail("no reference at all");
        } catch (IrbisException e) {
            assertEquals(8, e.getErrorCode());
        }

        // A signature confirm sends the placeholder code; each cancel request counts.
        fresh.m_confirmType = IrbisOperation.McaConfirmType.CONFIRM_TYPE_CUST;
        // The customer confirm type sends 00000 whatever code is passed, here UE5H.
        assertEquals("00000", parse(m_xml.getConfirmRq(fresh, "UE5H")).getXmlValue("/Irbis/IrbisTrnRequest/IrbisConfirmRequest/ConfirmCode"));
        // m_cancelCount starts at 0 after clearOperation, so two cancel requests leave it at 2.
        m_xml.getCancelRq(fresh);
        m_xml.getCancelRq(fresh);
        assertEquals(Integer.valueOf(2), fresh.m_cancelCount);
    }

    @Test
    public void operationResetsAndNames() {
        IrbisOperation op = operation(IrbisOperation.McaCardType.CARDTYPE_MAGNETIC);
        // Fields of several kinds are set before clearing, to show which ones clearOperation
        // resets.
        op.m_srvAuthTrnId = "S1";
        op.m_cancelCount = 3;
        op.m_smsRepeatCount = 0;
        op.m_chipTrnData = "9F2701809F360200A1";
        op.m_cvmType = IrbisOperation.McaCVMType.CVM_TYPE_SIGNATURE;
        op.clearOperation();
        assertEquals("", op.m_chipTrnData);
        assertEquals(IrbisOperation.McaCVMType.CVM_TYPE_NONE, op.m_cvmType);
        assertEquals(IrbisOperation.McaOperationType.OPERATION_UNKNOWN, op.m_type);
        // A cleared operation takes the base currency loaded in setUp.
        assertEquals("933", op.m_currency);
        assertEquals("", op.m_srvAuthTrnId);
        assertEquals(Integer.valueOf(0), op.m_cancelCount);
        // clearOperation sets the SMS repeat count to 3, replacing the 0 set above.
        assertEquals(3, op.m_smsRepeatCount);
        assertNull(op.m_encCardData);
        assertEquals(IrbisOperation.McaCardType.CARDTYPE_UNKNOWN, op.m_cardType);

        op.m_type = IrbisOperation.McaOperationType.OPERATION_REVERSE;
        assertEquals("Reversal", op.getOperationType());
        assertEquals("Отмена", IrbisOperation.getOperationTitle(op.getOperationType()));
        // getOperationTitle takes capitalised names and lower-case ones alike, such as purchase.
        assertEquals("Оплата", IrbisOperation.getOperationTitle("purchase"));
        assertEquals("Возврат", IrbisOperation.getOperationTitle("Return"));
        // updateActionCode left-pads to three digits, so 51 becomes 051, while a longer code such
        // as 1234 stays as it is.
        assertEquals("051", IrbisOperation.updateActionCode("51"));
        assertEquals("1234", IrbisOperation.updateActionCode("1234"));
        op.m_pinFormat = IrbisOperation.McaPinFormat.PIN_FORMAT_ISO0_3DES;
        assertEquals("PIN3DesISO0", op.getPinFormatString());
        // Device titles are upper-cased, so iPos gives IPOS; an unrecognised one such as X reads
        // back as unknown.
        op.setDeviceTypeTitle("iPos");
        assertEquals("IPOS", op.getDeviceTypeTitle());
        op.setDeviceTypeTitle("X");
        assertEquals("unknown", op.getDeviceTypeTitle());
    }

    @Test
    public void signatureNeedsStrokesAndIsSentSmall() throws Exception {
        ImageView pad = new ImageView(RuntimeEnvironment.getApplication());
        // The pad is laid out at 620 by 300 so the signer has a size to draw against.
        pad.layout(0, 0, 620, 300);
        IrbisSigner signer = new IrbisSigner(900);
        signer.clearBitmap(pad);   // before the first touch: nothing to clear
        // A five-segment stroke is not enough to count as signed; a twelve-segment one is.
        stroke(signer, pad, 5);
        assertFalse(signer.isSigned());
        stroke(signer, pad, 12);
        assertTrue(signer.isSigned());

        // getMimeBitmap returns Base64 PNG text, and the decoded image is 227 by 110, smaller than
        // the 620 by 300 pad.
        byte[] png = Base64.decode(signer.getMimeBitmap(), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(227, sent.getWidth());
        assertEquals(110, sent.getHeight());

        // Clearing after strokes sets the signed state back to false.
        signer.clearBitmap(pad);
        assertFalse(signer.isSigned());
    }

    /**
     * Sends one stroke straight to processOnTouch: a down at (10,10), then segments + 1 moves
     * stepping 20 px right with a small vertical wiggle, then an up at the last x. With 12
     * segments the moves run from x 10 to 250.
     */
    private static void stroke(IrbisSigner signer, View pad, int segments) {
        long t = SystemClock.uptimeMillis();
        signer.processOnTouch(pad, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i <= segments; i++)
            signer.processOnTouch(pad, MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 20 * i, 40 + 5 * (i % 3), 0));
        signer.processOnTouch(pad, MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, 10 + 20 * segments, 40, 0));
    }
}
