/*
 * Integer message codes grouped by hundreds: card-reader steps 101 to 108 with error 198 and
 * success 199, and the SMS receiver's code 201.
 */
package mdd.irbis.mpos.appPay;

public class IrbisMsgId {
    public static final int CARD_READER_BASE        = 100;

    public static final int CARD_READER_READINF     = CARD_READER_BASE + 1;
    public static final int CARD_READER_DEVAUTH     = CARD_READER_BASE + 2;
    public static final int CARD_READER_EXTAUTH     = CARD_READER_BASE + 3;
    public static final int CARD_READER_WRITEINF    = CARD_READER_BASE + 4;
    public static final int CARD_READER_WRITEKEYS   = CARD_READER_BASE + 5;
    public static final int CARD_READER_WRITEPUBLIC = CARD_READER_BASE + 6;
    public static final int CARD_READER_DEVERASE    = CARD_READER_BASE + 7;
    public static final int CARD_READER_CARDREAD    = CARD_READER_BASE + 8;

    /**
     * Error and success sit at base plus 98 and 99, so they stay in the 100 range and well above
     * the numbered steps.
     */
    public static final int CARD_READER_ERROR       = CARD_READER_BASE + 98;
    public static final int CARD_READER_SUCCESS     = CARD_READER_BASE + 99;

    public static final int SMS_RECEIVER_BASE       = 200;

    public static final int SMS_RECEIVED            = SMS_RECEIVER_BASE + 1;

}
