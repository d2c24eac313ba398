/*
 * Holds the state of one card transaction in public fields: the operation's parameters, the card
 * and PIN data read from the terminal, and the server's authorisation results. clearOperation
 * wipes everything for a new operation. clearTransactionData wipes only the card, EMV and server
 * fields, so the amount, type, currency and purpose stay ready for another attempt. The remaining
 * methods turn enum values into the text names the rest of the program compares against, and parse
 * a device title back into m_devType.
 */
package mdd.irbis.mpos.appPay;

import java.util.ArrayList;
import java.util.HashMap;

//---------------------------------------------------------------------------------------------------
public class IrbisOperation
{
    public static final String   DEFAULT_CURRENCY           = "933";    //Belarus rubels base

    /**
     * Fixed limit kept beside the counters; unlike m_cancelCount it is never changed or reset
     * here.
     */
    public static final int MAX_CANCEL_COUNT = 3;

    /**
     * Device titles: getDeviceTypeTitle upper-cases the ipos constant ("IPOS") but returns VI218
     * unchanged. setDeviceTypeTitle compares ignoring case, so either spelling parses back to the
     * same enum value.
     */
    private static final String  DEVICE_CONST_IPOS          = "ipos";
    private static final String  DEVICE_CONST_VI218         = "VI218";
    private static final String  DEVICE_CONST_UNKNOWN       = "unknown";

    //Enums
    //-----------------------------------
    public enum McaOperationType
    {
        OPERATION_UNKNOWN,
        OPERATION_PAY,
        OPERATION_REVERSE,
        OPERATION_RETURN,
        OPERATION_BALANCE,
        OPERATION_PREAUTHORIZATION,
    }
    //-----------------------------------
    public enum McaReaderState
    {
        READER_STATE_NONE,
        READER_STATE_READ_INFO,
        READER_STATE_WRITE_INFO,
        READER_STATE_READ_CARD,
        READER_STATE_ENTER_PIN,
        READER_STATE_EMV_COMPLETE,
        READER_STATE_EMV_CONFIG,
        READER_STATE_FIRMVARE_UPDATE,
    }
    //-----------------------------------
    public enum McaCardType
    {
        CARDTYPE_UNKNOWN,
        CARDTYPE_MAGNETIC,
        CARDTYPE_MAGNETIC_FALLBACK,
        CARDTYPE_CHIP_CONTACT,
        CARDTYPE_CHIP_CONTACTLESS
    }
    //-----------------------------------
    public enum McaPinFormat
    {
        PIN_FORMAT_NONE,
        PIN_FORMAT_RSA,
        PIN_FORMAT_ISO0_3DES,
        PIN_FORMAT_ISO1_3DES,
    }
    //-----------------------------------
    public enum McaPinType
    {
        PIN_TYPE_NONE,
        PIN_TYPE_ONLINE,
        PIN_TYPE_OFFLINE,
    }
    //-----------------------------------
    public enum McaCVMType
    {
        CVM_TYPE_NONE,
        CVM_TYPE_SIGNATURE,
        CVM_TYPE_ONLINE,
        CVM_TYPE_OFFLINE,
        CVM_TYPE_OFFLINE_SIGNATURE,
        CVM_TYPE_CONSUMER_DEVICE,
    }
    //-----------------------------------
    public enum McaOperationReqType
    {
        MHR_TYPE_NONE,
        MHR_TYPE_AUTH,
        MHR_TYPE_CONFIRM,
        MHR_TYPE_CANCEL,
        MHR_TYPE_CUSTOMER_SIGN,
    }
    //-----------------------------------
    public enum McaDeviceType
    {
        DEV_TYPE_NONE,
        DEV_TYPE_IPOS,
        DEV_TYPE_VI218,
    }
    //-----------------------------------
    public enum McaConfirmType
    {
        CONFIRM_TYPE_NONE,
        CONFIRM_TYPE_SMS,
        CONFIRM_TYPE_CUST,
    }
    //-----------------------------------
    public enum McaAuthReason
    {
        AUTH_REASON_ORIG,
        AUTH_REASON_RESEND_SMS,
        AUTH_REASON_REPEAT_NO_SMS,
    }
    //-----------------------------------


    //Main operation info.
    //-----------------------------------------------
    public  McaOperationType  m_type          = McaOperationType.OPERATION_UNKNOWN;
    public  McaReaderState    m_readerState   = McaReaderState.READER_STATE_NONE;
    /**
     * Defaults to SMS confirmation; clearTransactionData restores this same value, so the two must
     * be kept in step.
     */
    public  McaConfirmType    m_confirmType   = McaConfirmType.CONFIRM_TYPE_SMS;
    public  McaAuthReason     m_authReason    = McaAuthReason.AUTH_REASON_ORIG;

    public  McaOperationReqType m_curOperReqType = McaOperationReqType.MHR_TYPE_NONE;   //Type of current transaction

    /**
     * Minor units, so 12.50 in the base currency is held as 1250.
     */
    public  Long    m_amount        = 0L;                       //Value in minor units
    /**
     * Starts as DEFAULT_CURRENCY, but clearOperation replaces it with the text of CurrencyHolder's
     * base id, so after the first full clear the value comes from there.
     */
    public  String  m_currency      = DEFAULT_CURRENCY;         //Currency code
    public  String  m_purpose       = "";                       //Operation purpose
    public  String  m_clientPhone   = "";                       //SMS client control
    public  Integer m_trnCounter    = 0;                        //Merchant transaction counter
    public  Integer m_revRefNum     = 0;                        //Reference number (for reverse operations)
    public  String  m_smsCode       = "";                       //SMS code
    //-----------------------------------------------


    //Reader informations
    //-----------------------------------------------
    public  McaCardType m_cardType        = McaCardType.CARDTYPE_UNKNOWN;      //Read card type
    public  Integer     m_cardConfirmCount= 0;                                 //Confirm count
    public  String      m_panMask         = "";                                //Direct mask request
    public  String      m_readPanMask     = "";                                //Read PAN mask
    /**
     * Null rather than an empty array when no card has been read; clearTransactionData sets it
     * back to null.
     */
    public  byte[]      m_encCardData     = null;                              //Encrypted card data
    public  String      m_pinBlock        = "";                                //HEX value of pinBlock
    public  McaPinFormat m_pinFormat      = McaPinFormat.PIN_FORMAT_NONE;
    public  McaPinType   m_pinType        = McaPinType.PIN_TYPE_NONE;
    public  McaCVMType   m_cvmType        = McaCVMType.CVM_TYPE_NONE;
    public  String      m_cardProduct     = "";
    public  String      m_appID           = "";
    public  String      m_appLabel        = "";
    public  String      m_appPrefName     = "";
    public  String      m_chipTrnData     = "";                                //EMV chip transaction card data
    public  String      m_chipCardData    = "";                                //EMV chip card data
    public  String      m_chipHostData    = "";                                //EMV chip host data
    /**
     * Per-transaction counter, reset to 0 by clearTransactionData.
     */
    public  int         m_fallbackCount   = 0;
    //-----------------------------------------------


    //Reader configuration
    //-----------------------------------------------
    public  McaDeviceType m_devType     = McaDeviceType.DEV_TYPE_VI218;
    /**
     * Unlike m_devType, the serial is emptied by clearTransactionData and must be filled again for
     * each transaction.
     */
    public  String        m_devSerial       = "";
    //-----------------------------------------------


    //Current transaction status
    //-----------------------------------------------
    public  Integer     m_cancelCount       = 0;                //Current number of operation reject reqs
    //-----------------------------------------------


    //Auth data for sending
    //-----------------------------------------------
    public  String      m_actionCode       = "";
    public  String      m_srvTrnNumber     = "";
    public  String      m_srvTraceNumber   = "";
    public  String      m_srvAuthTrnId     = "";
    public  String      m_authCode         = "";
    public  String      m_refNum           = "";
    public  String      m_srvTime          = "";
    public  String      m_CATI             = "";

    /**
     * Default reason text, restored verbatim by clearTransactionData.
     */
    public  String      m_cancelReason     = "CustomerCancel";

    /**
     * Starts at 3 and is restored to 3 on every transaction clear.
     */
    public int          m_smsRepeatCount   = 3;

    /**
     * Reset to false on every transaction clear.
     */
    public boolean      m_authComplete     = false;                    //gen ac final

    public ArrayList<HashMap<String, String>> m_receiptItemsList = null;    //Receipt items (not set if no items)
    //-----------------------------------------------




    //----------------------------------------------------------------------
    //Transaction finished, clear all vars to origin
    //----------------------------------------------------------------------
    public void clearOperation()
    {
        // Resets the operation-level fields that clearTransactionData deliberately keeps, then
        // delegates the rest to it.
        m_type      = McaOperationType.OPERATION_UNKNOWN;
        m_amount    = 0L;
        // Currency is taken from CurrencyHolder via toString() rather than from DEFAULT_CURRENCY.
        m_currency  = CurrencyHolder.getInstance().getCurrencyBaseId().toString();
        m_purpose   = "";
        m_clientPhone = "";
        m_trnCounter= 0;
        m_revRefNum = 0;
        // Calling it last means a full reset also covers every card, PIN, EMV and server field.
        clearTransactionData();
    }
    //----------------------------------------------------------------------
    public void clearTransactionData()
    {
        //Clear card info
        //---------------------------------------------------
        m_readerState   = McaReaderState.READER_STATE_NONE;
        // Leaves m_type, m_amount, m_currency, m_purpose, m_clientPhone, m_trnCounter,
        // m_revRefNum, m_devType and m_receiptItemsList untouched, so a repeated transaction
        // reuses the operation's parameters while card and server results start empty.
        m_smsCode       = "";

        m_cardType        = McaCardType.CARDTYPE_UNKNOWN;
        m_cardConfirmCount= 0;
        m_panMask         = "";
        m_readPanMask     = "";
        m_encCardData     = null;
        m_pinBlock        = "";
        m_pinFormat       = McaPinFormat.PIN_FORMAT_NONE;
        m_pinType         = McaPinType.PIN_TYPE_NONE;

        m_cardProduct     = "";
        m_appID           = "";
        m_appLabel        = "";
        m_appPrefName     = "";
        m_chipTrnData     = "";
        m_cvmType         = McaCVMType.CVM_TYPE_NONE;
        m_chipCardData    = "";
        m_chipHostData    = "";

        m_fallbackCount   = 0;
        //---------------------------------------------------
        m_devSerial       = "";
        m_cancelCount     = 0;
        //---------------------------------------------------
        m_confirmType     = McaConfirmType.CONFIRM_TYPE_SMS;
        m_authReason      = McaAuthReason.AUTH_REASON_ORIG;
        m_curOperReqType  = McaOperationReqType.MHR_TYPE_NONE;
        m_actionCode      = "";
        m_srvTrnNumber    = "";
        m_srvTraceNumber  = "";
        m_srvAuthTrnId    = "";
        m_authCode        = "";
        m_refNum          = "";
        m_srvTime         = "";
        m_cancelReason    = "CustomerCancel";

        // Each default here repeats its field initializer; change both together or a cleared
        // object will differ from a new one.
        m_smsRepeatCount  = 3;

        m_authComplete     = false;
    }
    //----------------------------------------------------------------------

    public String getOperationType()
    {
        // Maps m_type to an English name; OPERATION_UNKNOWN falls to the default branch and gives
        // "Unknown". "Purchase" and "Return" are the two strings getOperationTitle tells apart.
        String      ret;

        switch (m_type)
        {
            case OPERATION_PAY:             ret = "Purchase";           break;
            case OPERATION_REVERSE:         ret = "Reversal";           break;
            case OPERATION_RETURN:          ret = "Return";             break;
            case OPERATION_BALANCE:         ret = "Balance";            break;
            case OPERATION_PREAUTHORIZATION:ret = "Preauthorization";   break;
            default:                        ret = "Unknown";            break;
        }

        return ret;
    }

    //----------------------------------------------------------------------
    //Add leading zero
    //----------------------------------------------------------------------
    public static String updateActionCode(String actionCode)
    {
        // Left-pads a short code to three digits: "5" becomes "005" and "51" becomes "051". Codes
        // of length 0 or 3 and more are returned unchanged, and null is returned as null.
        String      ret = actionCode;

        if (actionCode != null)
        {
          switch (actionCode.length())
          {
              case 1: ret = "00" + actionCode;        break;
              case 2: ret = "0"  + actionCode;        break;
          }
        }

        return ret;
    }

    //----------------------------------------------------------------------
    //Format pin to str
    //----------------------------------------------------------------------
    public String getPinFormatString()
    {
        // PIN_FORMAT_NONE matches no branch and yields the empty string.
        String  res = "";

        if (m_pinFormat == McaPinFormat.PIN_FORMAT_RSA)
           res = "PINRsa";
        else if (m_pinFormat == McaPinFormat.PIN_FORMAT_ISO0_3DES)
           res = "PIN3DesISO0";
        else if (m_pinFormat == McaPinFormat.PIN_FORMAT_ISO1_3DES)
           res = "PIN3DesISO1";

        return res;
    }

    //----------------------------------------------------------------------
    //Tran type to title
    //----------------------------------------------------------------------
    static public String getOperationTitle(String title)
    {
        // Case-insensitive match on the names from getOperationType. Any other value, including
        // "Reversal", "Balance" or "Unknown", gets the third title. A null title throws
        // NullPointerException.
        String      sTitle;

        if (title.equalsIgnoreCase("Purchase"))
           sTitle = "Оплата";
        else if (title.equalsIgnoreCase("Return"))
           sTitle = "Возврат";
        else
           sTitle = "Отмена";

        return sTitle;
    }

    //----------------------------------------------------------------------
    //Device methods
    //----------------------------------------------------------------------
    public McaDeviceType getDeviceType()
    {
        return m_devType;
    }
    //----------------------------------------------------------------------
    public String getDeviceTypeTitle()
    {
        // DEV_TYPE_NONE falls through to the lowercase "unknown" constant.
        String      title = DEVICE_CONST_UNKNOWN;

        if (m_devType == McaDeviceType.DEV_TYPE_IPOS)
            title = DEVICE_CONST_IPOS.toUpperCase();

        else if (m_devType == McaDeviceType.DEV_TYPE_VI218)
            title =  DEVICE_CONST_VI218;

        return title;
    }

    //----------------------------------------------------------------------
    public void setDeviceTypeTitle(String title)
    {
       // A null title throws NullPointerException. An empty title leaves m_devType unchanged. Any
       // other unrecognised text sets DEV_TYPE_NONE, which getDeviceTypeTitle then reports as
       // "unknown".
       if (title.equalsIgnoreCase(DEVICE_CONST_IPOS))
           m_devType = McaDeviceType.DEV_TYPE_IPOS;

       else if (title.equalsIgnoreCase(DEVICE_CONST_VI218))
           m_devType = McaDeviceType.DEV_TYPE_VI218;

       else if (title.length() > 0)
           m_devType = McaDeviceType.DEV_TYPE_NONE; //Unknown type
    }

    //----------------------------------------------------------------------
    //----------------------------------------------------------------------
};
//---------------------------------------------------------------------------------------------------
