/*
 * Builds the XML request documents sent to the payment host and checks and unpacks the XML
 * responses that come back. Every request builder starts a new document through
 * newDocumentRequest, which writes a common MsgHeadRequest with a fresh request id, then adds a
 * message-specific body and returns the serialized document. Every response handler first runs
 * procXmlResponse, which loads the reply into the shared parser, matches its RqId against the last
 * request, collects header status into m_commonList, fills IrbisStatus and throws unless the
 * status class is info or warning. The handler then checks its mandatory tags and, for auth and
 * confirm, copies fields into the IrbisOperation. A reply must be processed before the next
 * request is built, because each new request replaces the stored request id.
 */
package mdd.irbis.mpos.appPay;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.droid.utils.PhoneUtils;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.XmlInParser;
import mdd.irbis.libs.droid.utils.XmlOutParser;
import mdd.irbis.libs.utils.ConvertUtils;
import mdd.irbis.libs.utils.DateTimeUtils;
import mdd.irbis.libs.utils.DiffUtils;
import mdd.irbis.libs.utils.FormatUtils;
import mdd.irbis.mpos.appPayI0.R;
import mdd.irbis.mpos.errprc.ErrorConst;
import mdd.irbis.mpos.errprc.IrbisException;

public class IrbisXml
{
    /**
     * Envelope element names. Request and response element names are formed by appending "Request"
     * or "Response" to a group tag (service, information, transaction) and a message tag, under
     * the DOC_MAIN root.
     */
    final private String DOC_MAIN = "Irbis";
    final private String MAIN_SVC_TAG = "IrbisSvc";
    final private String MAIN_INF_TAG = "IrbisInf";
    final private String MAIN_TRN_TAG = "IrbisTrn";
    final private String SVC_ACTIVE_TAG = "IrbisActive";
    final private String SVC_REGISTER_TAG = "IrbisRegister";
    final private String SVC_CONFIG_TAG = "IrbisConfig";
    final private String SVC_FILE_TAG = "IrbisFileTransfer";
    final private String TRN_AUTH_TAG = "IrbisAuth";
    final private String TRN_CONFIRM_TAG = "IrbisConfirm";
    final private String TRN_CANCEL_TAG = "IrbisCancel";
    final private String TRN_CLIENT_SIGN_TAG = "IrbisClientSign";
    final private String INF_HIST_TAG = "IrbisHist";
    final private String INF_CUST_MSG_TAG = "IrbisCustMsg";
    final private String INF_HIST_PERIOD_TAG = "HistPeriod";
    final private String INF_HIST_PORTION_TAG = "HistPortion";
    final private String INF_HIST_RECPOS_TAG = "HistRecPos";
    final private String INF_HIST_RECCOUNT_TAG = "HistRecCount";
    /**
     * Names of the signature block that getConfirmRq adds when a signature bitmap is given.
     */
    final private String CUSTOMER_SIGN = "CustomerSign";
    final private String BITMAP_TYPE = "BitmapType";
    final private String BITMAP_DATA = "BitmapData";

    /**
     * ConfirmType values accepted in an auth response; getConfirmType matches them ignoring case
     * and maps ClientSign to the customer-confirmation type.
     */
    final private static String CONFIRM_TYPE_NONE = "None";
    final private static String CONFIRM_TYPE_SMS = "Sms";
    final private static String CONFIRM_TYPE_SIGN = "ClientSign";

    /**
     * CardReadMode values written by getAuthRq; the chosen value also selects which card-data
     * layout the request gets.
     */
    final private static String CARD_MAGNETIC = "Stripe";
    final private static String CARD_CONTACT = "Chip";
    final private static String CARD_CONTACTLESS = "Cless";
    final private static String CARD_MAGNETIC_FALLBACK = "Fallback";

    /**
     * PINType values from a chip auth response, matched ignoring case by getPinType; PinNone and
     * any unrecognised text both give the none type.
     */
    final private static String PIN_TYPE_NONE = "PinNone";
    final private static String PIN_TYPE_ONLINE = "PinOnline";
    final private static String PIN_TYPE_OFFLINE = "PinOffline";

    public enum McaCVMType {
        CVM_TYPE_NONE,
        CVM_TYPE_SIGNATURE,
        CVM_TYPE_ONLINE,
        CVM_TYPE_OFFLINE,
        CVM_TYPE_OFFLINE_SIGNATURE,
        CVM_TYPE_CONSUMER_DEVICE,
    }

    /**
     * CVMType values from a chip auth response; getCVMType compares them with a String switch, so
     * these must match exactly, including case.
     */
    final private static String CVM_TYPE_NONE="None";
    final private static String CVM_TYPE_SIGNATURE="Signature";
    final private static String CVM_TYPE_ONLINE="PinOnline";
    final private static String CVM_TYPE_OFFLINE="PinOffline";
    final private static String CVM_TYPE_OFFLINE_SIGNATURE="PinOfflineSignature";
    final private static String CVM_TYPE_CONSUMER_DEVICE="ConsumerDevice";


    /**
     * MsgReason values written by getAuthRq; getAuthReason sends RepeatNoSms for every reason
     * other than original and resend-SMS.
     */
    final private static String AUTH_REASON_ORIG = "Original";
    final private static String AUTH_REASON_RESEND_SMS = "ResendSms";
    final private static String AUTH_REASON_REPEAT_NO_SMS = "RepeatNoSms";

    /**
     * Records requested per history page; both history requests ask for this many records starting
     * at their HistRecPos. For example, startRec 26 asks for the portion of 25 records beginning
     * at record 26.
     */
    final public int COUNT_REC = 25;

    /**
     * Static, so every IrbisXml instance shares one request builder and one response parser.
     * Building any request replaces the builder's document and parsing any response replaces the
     * parser's data, so interleaved calls from different instances or threads work on the same
     * document.
     */
    private static XmlInParser m_xmlInParser = new XmlInParser();
    private static XmlOutParser m_xmlOutParser = new XmlOutParser();

    /**
     * Set only by the typed getConfigRq and by getFileTransferRq; the other request builders leave
     * the previous value unchanged.
     */
    public RequestType lastMessageType;

    public enum RequestType
    {
        TYPE_ACTIVE,
        TYPE_REGISTER,
        TYPE_CONFIG,
        TYPE_AUTH,
        TYPE_CONFIRM,
        TYPE_CANCEL,
        TYPE_SIGN,
        TYPE_HISTORY,
        TYPE_CUSTMSG,
        TYPE_FILE,
    }
    /**
     * Reason of the last typed config request, set by the six-argument getConfigRq that takes a
     * ConfigType together with the RequestType above.
     */
    public ConfigType lastConfigType;

    public enum ConfigType
    {
        ENTIRE_CONFIG,
        EMV_CONFIG,
        UDATE_KEYS_NOTIFY,
        CERT_REQUEST,
        UPDATE_APP_REQUEST,
        UPDATE_APP_NOTIFY,
        EXEC_SCRIPT_REQUEST,
        EXEC_SCRIPT_NOTIFY,
    }

    /**
     * Period saved by getHistRq and reused by getUpdateHistRq, so a full history request must come
     * before any follow-up page request.
     */
    private Date storeStartDate, storeEndDate;

    /**
     * Selects both the group root tag and the message tag of a request, and the XPath prefix of
     * its response.
     */
    private enum MessageType
    {
        TYPE_ACTIVE,
        TYPE_REGISTER,
        TYPE_CONFIG,
        TYPE_AUTH,
        TYPE_CONFIRM,
        TYPE_CANCEL,
        TYPE_SIGN,
        TYPE_HISTORY,
        TYPE_CUSTMSG,
        TYPE_FILE,
    }

    /**
     * Header and status values of the latest response, keyed by short names such as StatusClass or
     * ServerDt. Only non-empty values are stored, and the map is cleared both when a request
     * header is written and when a response is parsed.
     */
    private HashMap<String, String> m_commonList = new HashMap<String, String>();
    /**
     * Id written into the last request header; parseXmlResponse rejects any regular response whose
     * RqId differs from it, ignoring case.
     */
    private String m_requestId = "";
    /**
     * Written into RouteInf of every request header.
     */
    private String m_phoneNumber = "";
    /**
     * Terminal id for every request except activation, which sends the literal INACTIVE instead.
     */
    private String m_sourceId = "";
    /**
     * Reported as ReaderFirmware in the header's ReaderInf and as CurVersion in an update-app
     * config request; this default stays until setDeviceFirmware is called.
     */
    private String m_devFirmware = "Vi218_1.1.0";

    /**
     * Goes to the static builder, so it affects requests built by every instance.
     */
    public void setProtoVer(String ver)
    {
        m_xmlInParser.setProtoVer(ver);
    }

    public void setDeviceFirmware(String value)
    {
        m_devFirmware = value;
    }

    public void setPhoneNumber(String value)
    {
        m_phoneNumber = value;
    }

    public void setSourceId(String value)
    {
        m_sourceId = value;
    }

    /**
     * Maps each message type to its group root. For example, TYPE_CONFIRM gives IrbisTrn, so the
     * request element is IrbisTrnRequest and the reply is read under /Irbis/IrbisTrnResponse/.
     */
    private String getRootTag(MessageType msgType)
    {
        switch(msgType)
        {
        case TYPE_ACTIVE:
        case TYPE_REGISTER:
        case TYPE_CONFIG:
        case TYPE_FILE:
            return MAIN_SVC_TAG;
        case TYPE_AUTH:
        case TYPE_CONFIRM:
        case TYPE_CANCEL:
        case TYPE_SIGN:
            return MAIN_TRN_TAG;
        case TYPE_HISTORY:
        case TYPE_CUSTMSG:
            return MAIN_INF_TAG;
        }
        return "";
    }

    /**
     * One tag per message type; together with getRootTag it forms both the request element names
     * and the response XPath chain.
     */
    private String getMessageTag(MessageType msgType)
    {
        switch(msgType)
        {
        case TYPE_ACTIVE:
            return SVC_ACTIVE_TAG;
        case TYPE_REGISTER:
            return SVC_REGISTER_TAG;
        case TYPE_CONFIG:
            return SVC_CONFIG_TAG;
        case TYPE_AUTH:
            return TRN_AUTH_TAG;
        case TYPE_CONFIRM:
            return TRN_CONFIRM_TAG;
        case TYPE_CANCEL:
            return TRN_CANCEL_TAG;
        case TYPE_SIGN:
            return TRN_CLIENT_SIGN_TAG;
        case TYPE_HISTORY:
            return INF_HIST_TAG;
        case TYPE_CUSTMSG:
            return INF_CUST_MSG_TAG;
        case TYPE_FILE:
            return SVC_FILE_TAG;
        }
        return "";
    }

    /**
     * Empty device type and serial mean fillHeadRq writes no ReaderInf block.
     */
    private void newDocumentRequest(MessageType msgType) throws Exception
    {
        newDocumentRequest(msgType, "", "");
    }

    /**
     * Starts a new document with three nested levels: root, group request and message request. It
     * then writes the header, so the body tags each builder adds afterwards follow MsgHeadRequest
     * inside the message element.
     */
    private void newDocumentRequest(MessageType msgType, String devType, String devSerial) throws Exception
    {
        m_xmlInParser.newDocument(DOC_MAIN, getRootTag(msgType) + "Request", getMessageTag(msgType) + "Request");

        LogUtils.LogStringI("Request to host: " + getRootTag(msgType) + "Request/" + getMessageTag(msgType) + "Request");

        String sourceId = msgType == MessageType.TYPE_ACTIVE ? "INACTIVE" : m_sourceId;
        fillHeadRq(sourceId, m_phoneNumber, devType, devSerial);
    }

    /**
     * Writes MsgHeadRequest with the request id, client time, application, phone and route data.
     * Any failure, including a null devType or devSerial reaching length(), is passed to
     * throwException with the get-XML error code.
     */
    private void fillHeadRq(String terminalID, String phoneNumber, String devType, String devSerial) throws IrbisException
    {
        try
        {
            // Clearing here drops status values kept from the previous response once a new
            // exchange begins.
            m_commonList.clear();
            m_xmlInParser.openTag("MsgHeadRequest");
            // A fresh id per request. Building another request before the reply to this one is
            // processed replaces it, and the reply then fails the id check in parseXmlResponse.
            m_requestId = DiffUtils.getUid();
            LogUtils.LogStringI("RqId: " + m_requestId);
            m_xmlInParser.setTagValue("RqId", m_requestId);
            m_xmlInParser.setTagValue("ClientDt", XmlInParser.getXmlDateTime(null));

            m_xmlInParser.openTag("AppInf");
            m_xmlInParser.setTagValue("Org", ResUtils.getResString(R.string.app_org));
            m_xmlInParser.setTagValue("Name", ResUtils.getResString(R.string.app_sname));
            m_xmlInParser.setTagValue("Ver", ResUtils.getResString(R.string.app_version));
            m_xmlInParser.closeTag("AppInf");

            m_xmlInParser.openTag("SysInf");
            m_xmlInParser.setTagValue("DeviceModel", PhoneUtils.getPhoneModelExt());
            m_xmlInParser.setTagValue("DeviceFirmware", PhoneUtils.getPhoneFirmware());
            m_xmlInParser.setTagValue("DeviceUID", PhoneUtils.getPhoneIMEI());
            m_xmlInParser.setTagValue("OSName", PhoneUtils.getPhoneOS());
            m_xmlInParser.setTagValue("OSVer", PhoneUtils.getPhoneOSVersion());
            m_xmlInParser.closeTag("SysInf");

            // The reader block is written when either the type or the serial is non-empty;
            // builders without a reader pass two empty strings and omit it.
            if (devType.length() > 0 || devSerial.length() > 0)
            {
                m_xmlInParser.openTag("ReaderInf");
                m_xmlInParser.setTagValue("ReaderModel", devType);
                m_xmlInParser.setTagValue("ReaderSerial", devSerial);
                m_xmlInParser.setTagValue("ReaderFirmware", m_devFirmware);
                m_xmlInParser.closeTag("ReaderInf");
            }
            m_xmlInParser.openTag("RouteInf");
            m_xmlInParser.setTagValue("TerminalId", terminalID);
            m_xmlInParser.setTagValue("PhoneNum", phoneNumber);
            m_xmlInParser.closeTag("RouteInf");
            m_xmlInParser.closeTag("MsgHeadRequest");
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
        }
    }


    /**
     * Activation sends the fixed reader model VI218 with the given serial, and the literal
     * INACTIVE as terminal id. The body carries only ContractId.
     */
    public String getActiveRq(String contractId, String devSerial) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_ACTIVE, "VI218", devSerial);
            m_xmlInParser.setTagValue("ContractId", contractId);
            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * No reader block is sent. The body holds the confirmation code, followed by a certificate
     * request with the client password and the fixed spec.
     */
    public String getRegisterRq(String confirmCode, String cliPass) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_REGISTER);

            m_xmlInParser.setTagValue("ConfirmCode", confirmCode);

            m_xmlInParser.openTag("CertificateRequest");
            m_xmlInParser.setTagValue("ClientPass", cliPass);
            m_xmlInParser.setTagValue("CertificateSpec", "NJKS");
            m_xmlInParser.closeTag("CertificateRequest");

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Passes null for both checksums, so the request carries no EMVConfigCheck block.
     */
    public String getConfigRq(IrbisOperation mcaOper, String cliPassHash, boolean cert, String password) throws IrbisException
    {
        return getConfigRq(mcaOper, cliPassHash, null, null, cert, password);
    }

    /**
     * EMVConfigCheck is written when either checksum is non-null, and a null or empty one is sent
     * as "0". For example, emvAidCheck "" with emvCapkCheck null still writes the block, with both
     * values "0"; with both null the block is omitted.
     */
    public String getConfigRq(IrbisOperation mcaOper, String cliPassHash, String emvAidCheck, String emvCapkCheck, boolean cert, String password) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_CONFIG, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);
            m_xmlInParser.setTagValue("PasswordHash", cliPassHash);

            if (emvAidCheck != null || emvCapkCheck != null)
            {
                m_xmlInParser.openTag("EMVConfigCheck");

                m_xmlInParser.setTagValue("EMVAidCheck", emvAidCheck != null && emvAidCheck.length() > 0 ? emvAidCheck: "0");
                m_xmlInParser.setTagValue("EMVCapkCheck", emvCapkCheck != null && emvCapkCheck.length() > 0 ? emvCapkCheck: "0");
                m_xmlInParser.closeTag("EMVConfigCheck");
            }

            if (cert)
            {
                m_xmlInParser.openTag("CertificateRequest");
                m_xmlInParser.setTagValue("ClientPass", password);
                m_xmlInParser.setTagValue("CertificateSpec", "NJKS");
                m_xmlInParser.closeTag("CertificateRequest");
            }

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Unlike the older overload, this sends no PasswordHash and chooses its body by ConfigType.
     * For the two notify types, emvAidCheck and emvCapkCheck carry the state and the details text
     * instead of checksums. holder is read only for the update-app request and the two script
     * types.
     */
    public String getConfigRq(IrbisOperation mcaOper, ConfigType type, String emvAidCheck, String emvCapkCheck, String password, FirmwareHolder holder) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_CONFIG, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);
            // Recorded before the body is built, so they hold these values even if building the
            // body then fails.
            lastMessageType = RequestType.TYPE_CONFIG;
            lastConfigType = type;
            switch (type)
            {
            // ENTIRE_CONFIG and EMV_CONFIG build the same checksum block and differ only in the
            // ConfigReason they send.
            case ENTIRE_CONFIG:
                m_xmlInParser.setTagValue("ConfigReason", "EntireConfig");
                if (emvAidCheck != null || emvCapkCheck != null)
                {
                    m_xmlInParser.openTag("EMVConfigCheck");
                    m_xmlInParser.setTagValue("EMVAidCheck", emvAidCheck != null && emvAidCheck.length() > 0 ? emvAidCheck : "0");
                    m_xmlInParser.setTagValue("EMVCapkCheck", emvCapkCheck != null && emvCapkCheck.length() > 0 ? emvCapkCheck : "0");
                    m_xmlInParser.closeTag("EMVConfigCheck");
                }
                break;

            case EMV_CONFIG:
                m_xmlInParser.setTagValue("ConfigReason", "EMVConfig");
                if (emvAidCheck != null || emvCapkCheck != null)
                {
                    m_xmlInParser.openTag("EMVConfigCheck");
                    m_xmlInParser.setTagValue("EMVAidCheck", emvAidCheck != null && emvAidCheck.length() > 0 ? emvAidCheck : "0");
                    m_xmlInParser.setTagValue("EMVCapkCheck", emvCapkCheck != null && emvCapkCheck.length() > 0 ? emvCapkCheck : "0");
                    m_xmlInParser.closeTag("EMVConfigCheck");
                }
                break;

            case UDATE_KEYS_NOTIFY:
                m_xmlInParser.setTagValue("ConfigReason", "UpdateKeysNotify");
                break;

            // Only this case uses password, as ClientPass inside the certificate request.
            case CERT_REQUEST:
                m_xmlInParser.setTagValue("ConfigReason", "CertRequest");
                    m_xmlInParser.openTag("CertificateRequest");
                    m_xmlInParser.setTagValue("ClientPass", password);
                    m_xmlInParser.setTagValue("CertificateSpec", "NJKS");
                    m_xmlInParser.closeTag("CertificateRequest");
                break;

            // Reports the reader's current firmware from m_devFirmware next to the new version and
            // script from holder, with the state fixed to Ready.
            case UPDATE_APP_REQUEST:
                m_xmlInParser.setTagValue("ConfigReason", "UpdateAppRequest");
                m_xmlInParser.openTag("UpdateAppInfo");
                m_xmlInParser.setTagValue("FileName", holder.fileName);
                m_xmlInParser.setTagValue("FileType", holder.fileType);
                m_xmlInParser.setTagValue("CurVersion", m_devFirmware);
                m_xmlInParser.setTagValue("NewVersion", holder.version);
                m_xmlInParser.setTagValue("UpdateState", "Ready");
                m_xmlInParser.setTagValue("ScriptDataset", holder.readScript);
                m_xmlInParser.closeTag("UpdateAppInfo");
                break;
            // The state and details come from the two checksum parameters, reused here as plain
            // text.
            case UPDATE_APP_NOTIFY:
                m_xmlInParser.setTagValue("ConfigReason", "UpdateAppNotify");
                m_xmlInParser.openTag("UpdateAppInfo");

                m_xmlInParser.setTagValue("UpdateState", emvAidCheck);
                m_xmlInParser.setTagValue("UpdateDetails", emvCapkCheck);
                m_xmlInParser.closeTag("UpdateAppInfo");
                break;

            // Sends the script dataset from holder with the state fixed to Initialized.
            case EXEC_SCRIPT_REQUEST:
                m_xmlInParser.setTagValue("ConfigReason", "ExecScriptRequest");
                m_xmlInParser.openTag("ExecScriptInfo");

                m_xmlInParser.setTagValue("ExecState", "Initialized");
                m_xmlInParser.setTagValue("ScriptDataset", holder.readScript);
                m_xmlInParser.closeTag("ExecScriptInfo");
                break;

            // Reports the outcome of a script: the name comes from holder, and the state and
            // details come from the two checksum parameters.
            case EXEC_SCRIPT_NOTIFY:
                m_xmlInParser.setTagValue("ConfigReason", "ExecScriptNotify");
                m_xmlInParser.openTag("ExecScriptInfo");

                m_xmlInParser.setTagValue("ScriptName", holder.execScriptName);
                m_xmlInParser.setTagValue("ExecState", emvAidCheck);
                m_xmlInParser.setTagValue("ExecDetails", emvCapkCheck);
                m_xmlInParser.closeTag("ExecScriptInfo");
                break;
            }

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Builds the authorization body in three parts: card data chosen by read mode, then
     * transaction info, then the current request type stored on mcaOper for the later response
     * handling.
     */
    public String getAuthRq(IrbisOperation mcaOper) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_AUTH, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);

            m_xmlInParser.setTagValue("MsgReason", getAuthReason(mcaOper.m_authReason));

            m_xmlInParser.openTag("CardData");

            // getCardType returns an empty string for any other card type, and then neither card
            // branch below writes data.
            String readMode = getCardType(mcaOper.m_cardType);
            m_xmlInParser.setTagValue("CardReadMode", readMode);

            // Magnetic and fallback reads send the masked PAN and the encrypted track data.
            // CardData is closed inside this branch so that PINData follows it as a sibling and
            // not as a child.
            if (readMode.equals(CARD_MAGNETIC) || readMode.equals(CARD_MAGNETIC_FALLBACK))
            {
                m_xmlInParser.openTag("CardPublicData");
                m_xmlInParser.setTagValue("CardMaskNum", FormatUtils.getClearCardBase(mcaOper.m_panMask));
                m_xmlInParser.closeTag("CardPublicData");

                m_xmlInParser.openTag("MagCardData");

                m_xmlInParser.openTag("SecCardData");
                m_xmlInParser.setTagValue("EncodedSpec", "SPEC_218");
                // Base64.DEFAULT inserts line breaks into long output, and that text goes into the
                // tag as it is.
                m_xmlInParser.setTagValue("EncodedCardData", Base64.encodeToString(mcaOper.m_encCardData, Base64.DEFAULT));
                m_xmlInParser.closeTag("SecCardData");

                m_xmlInParser.closeTag("MagCardData");

                m_xmlInParser.closeTag("CardData");

                m_xmlInParser.openTag("PINData");
                m_xmlInParser.setTagValue("PINFormat", mcaOper.getPinFormatString());
                m_xmlInParser.setTagValue("PINBlockData", mcaOper.m_pinBlock);
                m_xmlInParser.closeTag("PINData");
            }

            // Chip reads, contact or contactless, send two ChipCardData blocks with the same spec:
            // transaction data first, then card data.
            if (readMode.equals(CARD_CONTACT) || readMode.equals(CARD_CONTACTLESS))
            {
                m_xmlInParser.openTag("ChipCardData");
                m_xmlInParser.setTagValue("ChipDataSpec", "3Des");
                m_xmlInParser.setTagValue("ChipDataContent", mcaOper.m_chipTrnData);
                m_xmlInParser.closeTag("ChipCardData");

                m_xmlInParser.openTag("ChipCardData");
                m_xmlInParser.setTagValue("ChipDataSpec", "3Des");
                m_xmlInParser.setTagValue("ChipDataContent", mcaOper.m_chipCardData);
                m_xmlInParser.closeTag("ChipCardData");

                m_xmlInParser.closeTag("CardData");
            }

            m_xmlInParser.openTag("TrnInf");
            m_xmlInParser.setTagValue("TrnType", mcaOper.getOperationType());

            // Only a reversal names the original server transaction, taken from m_revRefNum.
            if(mcaOper.m_type == IrbisOperation.McaOperationType.OPERATION_REVERSE)
                m_xmlInParser.setTagValue("SrvTrnNumber", String.valueOf(mcaOper.m_revRefNum));

            // The counter and, below, the amount are written with String.valueOf, so no formatting
            // is applied.
            m_xmlInParser.setTagValue("TrnCounter", String.valueOf(mcaOper.m_trnCounter));
            m_xmlInParser.setTagValue("Purpose", mcaOper.m_purpose);
            m_xmlInParser.setTagValue("ClientPhone", mcaOper.m_clientPhone);

            m_xmlInParser.openTag("CurAmt");
            m_xmlInParser.setTagValue("Amt", String.valueOf(mcaOper.m_amount));
            m_xmlInParser.setTagValue("CurCode", mcaOper.m_currency);
            m_xmlInParser.closeTag("CurAmt");

            m_xmlInParser.closeTag("TrnInf");

            // Records that an auth request is in progress on the operation; the confirm, cancel
            // and sign builders set their own types the same way.
            mcaOper.m_curOperReqType = IrbisOperation.McaOperationReqType.MHR_TYPE_AUTH;

            LogUtils.LogStringI("CardReadMode: " + readMode +
                    ", TrnType: " + mcaOper.getOperationType() +
                    ", Amt: " + String.valueOf(mcaOper.m_amount) +
                    ", CurCode: " + mcaOper.m_currency +
                    ", TrnCounter: " + String.valueOf(mcaOper.m_trnCounter) +
                    (mcaOper.m_type == IrbisOperation.McaOperationType.OPERATION_REVERSE ?
                            ", SrvTrnNumber: " + mcaOper.m_revRefNum : ""));

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Confirms the transaction named by the server id from the auth response. It may add a PNG
     * signature block when bitmapSign is non-null, and it resends the contact-chip transaction
     * data as plain text.
     */
    public String getConfirmRq(IrbisOperation mcaOper, String bitmapSign) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_CONFIRM, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);
            m_xmlInParser.setTagValue("SrvTrnId", mcaOper.m_srvAuthTrnId);

            // With customer-sign confirmation and no SMS code, "00000" is stored back into mcaOper
            // and sent as the code. A later request therefore sees that value in m_smsCode.
            if(mcaOper.m_smsCode.length() <= 0 && mcaOper.m_confirmType == IrbisOperation.McaConfirmType.CONFIRM_TYPE_CUST)
                mcaOper.m_smsCode = "00000";

            m_xmlInParser.setTagValue("ConfirmCode", mcaOper.m_smsCode);

            if(bitmapSign != null)
            {
                m_xmlInParser.openTag(CUSTOMER_SIGN);
                m_xmlInParser.setTagValue(BITMAP_TYPE, "PNG");
                m_xmlInParser.setTagValue(BITMAP_DATA, bitmapSign);
                m_xmlInParser.closeTag(CUSTOMER_SIGN);
            }

            // Only contact chip reads with non-empty transaction data resend it; contactless and
            // magnetic reads skip the block.
            if(mcaOper.m_cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT && mcaOper.m_chipTrnData.length() > 0)
            {
                m_xmlInParser.openTag("ChipCardData");
                m_xmlInParser.setTagValue("ChipDataType", "Plain");
                m_xmlInParser.setTagValue("ChipData", mcaOper.m_chipTrnData);
                m_xmlInParser.closeTag("ChipCardData");
            }

            LogUtils.LogStringI("SrvTrnId: " + mcaOper.m_srvAuthTrnId);
            mcaOper.m_curOperReqType = IrbisOperation.McaOperationReqType.MHR_TYPE_CONFIRM;
            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Always asks with the fixed reason GetApp and records TYPE_FILE in lastMessageType.
     */
    public String getFileTransferRq(IrbisOperation mcaOper) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_FILE, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);
            lastMessageType = RequestType.TYPE_FILE;
            m_xmlInParser.setTagValue("FileTransferReason", "GetApp");

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Sends the server transaction id and the cancel reason for the operation.
     */
    public String getCancelRq(IrbisOperation mcaOper) throws IrbisException
    {
        try
        {
            // Counted before the request is built, so the counter also grows when building fails.
            mcaOper.m_cancelCount++;
            newDocumentRequest(MessageType.TYPE_CANCEL, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);

            m_xmlInParser.setTagValue("SrvTrnId", mcaOper.m_srvAuthTrnId);
            m_xmlInParser.setTagValue("CancelReason", mcaOper.m_cancelReason);

            mcaOper.m_curOperReqType = IrbisOperation.McaOperationReqType.MHR_TYPE_CANCEL;

            LogUtils.LogStringI("SrvTrnId: " + mcaOper.m_srvAuthTrnId);
            LogUtils.LogStringI("CancelReason: " + mcaOper.m_cancelReason);
            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * OrigRqId is filled with the server transaction id from the auth response, not with a request
     * id.
     */
    public String getClientSignRq(IrbisOperation mcaOper, String bitmapSign) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_SIGN, mcaOper.getDeviceTypeTitle(), mcaOper.m_devSerial);
            m_xmlInParser.setTagValue("OrigRqId", mcaOper.m_srvAuthTrnId);
            m_xmlInParser.setTagValue("BitmapSign", bitmapSign);

            mcaOper.m_curOperReqType = IrbisOperation.McaOperationReqType.MHR_TYPE_CUSTOMER_SIGN;
            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Asks for the first page (position 1, COUNT_REC records) of the given period and saves the
     * period for getUpdateHistRq.
     */
    public String getHistRq(Date startDate, Date endDate) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_HISTORY, "", "");

            m_xmlInParser.openTag(INF_HIST_PERIOD_TAG);
            m_xmlInParser.setTagValue("StartDate", XmlInParser.getXmlDateTime(startDate));
            m_xmlInParser.setTagValue("EndDate", XmlInParser.getXmlDateTime(endDate));
            m_xmlInParser.closeTag(INF_HIST_PERIOD_TAG);

            m_xmlInParser.openTag(INF_HIST_PORTION_TAG);
            m_xmlInParser.setTagValue(INF_HIST_RECPOS_TAG, String.valueOf(1));
            m_xmlInParser.setTagValue(INF_HIST_RECCOUNT_TAG, String.valueOf(COUNT_REC));
            m_xmlInParser.closeTag(INF_HIST_PORTION_TAG);

            storeStartDate = startDate;
            storeEndDate = endDate;

            LogUtils.LogStringI("StartDate: " + XmlInParser.getXmlDateTime(startDate) +
                                "; EndDate: " + XmlInParser.getXmlDateTime(endDate) +
                                "; HistRecPos: " + String.valueOf(1) +
                                "; HistRecCount: " + String.valueOf(COUNT_REC));

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * Asks for a later page of the period saved by getHistRq, starting at startRec.
     */
    public String getUpdateHistRq(int startRec) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_HISTORY, "", "");

            m_xmlInParser.openTag(INF_HIST_PERIOD_TAG);
            m_xmlInParser.setTagValue("StartDate", XmlInParser.getXmlDateTime(storeStartDate));
            m_xmlInParser.setTagValue("EndDate", XmlInParser.getXmlDateTime(storeEndDate));
            m_xmlInParser.closeTag(INF_HIST_PERIOD_TAG);

            m_xmlInParser.openTag(INF_HIST_PORTION_TAG);
            m_xmlInParser.setTagValue(INF_HIST_RECPOS_TAG, String.valueOf(startRec));
            m_xmlInParser.setTagValue(INF_HIST_RECCOUNT_TAG, String.valueOf(COUNT_REC));
            m_xmlInParser.closeTag(INF_HIST_PORTION_TAG);

            LogUtils.LogStringI("StartDate: " + XmlInParser.getXmlDateTime(storeStartDate) +
                    "; EndDate: " + XmlInParser.getXmlDateTime(storeEndDate) +
                    "; HistRecPos: " + String.valueOf(startRec) +
                    "; HistRecCount: " + String.valueOf(COUNT_REC));

            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * The body is only the free text given by the caller.
     */
    public String getCustMsgRq(String messageText) throws IrbisException
    {
        try
        {
            newDocumentRequest(MessageType.TYPE_CUSTMSG, "", "");
            m_xmlInParser.setTagValue("CustMsgText", messageText);
            return m_xmlInParser.getDocument();
        } catch (Exception ex)
        {
            IrbisException.throwException(ex, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_GETXML, ErrorConst.ERR_DETAIL_NONE);
            return null;
        }
    }

    /**
     * After the common status checks, the response header must name a TerminalId. The value is not
     * copied here; it stays readable through getXPathElement while the shared parser holds this
     * response.
     */
    public void procActiveRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_ACTIVE, mcaStatus);

        if (getXPathCount("/Irbis/IrbisSvcResponse/IrbisActiveResponse/MsgHeadResponse/RouteInf/TerminalId") <= 0)
            IrbisException.throwException("Source ID absent in active response", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FIELD_LOST);
    }

    /**
     * Requires both host name and port and the certificate content; a missing host entry and a
     * missing certificate raise different error codes.
     */
    public void procRegisterRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_REGISTER, mcaStatus);

        if (getXPathCount("/Irbis/IrbisSvcResponse/IrbisRegisterResponse/HostAddr/HostName") <= 0 ||
                getXPathCount("/Irbis/IrbisSvcResponse/IrbisRegisterResponse/HostAddr/HostPort") <= 0)
            IrbisException.throwException("Host addrs absent in register response", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_HOSTDATA_LOST);

        if (getXPathCount("/Irbis/IrbisSvcResponse/IrbisRegisterResponse/CertificateData/CertificateDataContent") <= 0)
            IrbisException.throwException("CertificateDataContent tag absent in register response", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_KEYDATA_LOST);
    }

    /**
     * Requires the config content. The caller reads it from the shared parser after this returns.
     */
    public void procConfigRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_CONFIG, mcaStatus);
        if (getXPathCount("/Irbis/IrbisSvcResponse/IrbisConfigResponse/ConfigData/ConfigDataContent") <= 0)
            IrbisException.throwException("ConfigDataContent tag absent in config response", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_CONFIG_LOST);
    }

    /**
     * ConfirmType must be present and known: a missing tag or an unknown value throws. Every other
     * field read here is optional and becomes "" when absent. The server time is taken from the
     * status that procXmlResponse has just filled.
     */
    public void procAuthRs(String xmlRs, IrbisOperation mcaOper, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_AUTH, mcaStatus);

        mcaOper.m_confirmType = getConfirmType(getXPathElementExc("/Irbis/IrbisTrnResponse/IrbisAuthResponse/ConfirmType"));
        mcaOper.m_srvAuthTrnId = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/SrvTrnId");
        mcaOper.m_srvTrnNumber = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/SrvTrnNumber");
        mcaOper.m_refNum = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/RefNum");
        mcaOper.m_authCode = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/AuthCode");
        mcaOper.m_srvTraceNumber = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/SrvTraceNumber");
        mcaOper.m_actionCode = IrbisOperation.updateActionCode(getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/ActionCode"));
        mcaOper.m_chipHostData = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/ChipHostData/ChipDataContent");
        String panMask = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/CardPublicData/CardMaskNum");
        // A masked PAN from the host replaces the local one only when it is non-empty, so an empty
        // tag keeps the mask read from the card.
        if(panMask.length() > 0)
            mcaOper.m_panMask = panMask;
        mcaOper.m_cardProduct = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/CardPublicData/CardBrand");

        // Application id, label and name come from the host only when the card did not already
        // supply them.
        if (mcaOper.m_appID.length() <= 0)
            mcaOper.m_appID = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/CardPublicData/CardAppId");

        if (mcaOper.m_appLabel.length() <= 0)
            mcaOper.m_appLabel = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/CardPublicData/CardAppLabel");

        if (mcaOper.m_appPrefName.length() <= 0)
            mcaOper.m_appPrefName = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/CardPublicData/CardAppName");

        mcaOper.m_srvTime = mcaStatus.m_srvTime;

        // PIN type, CVM type and receipt items are read only for chip reads. PIN and CVM types are
        // overwritten only when the host sends a value.
        if(mcaOper.m_cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT ||
                mcaOper.m_cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACTLESS)
        {
            String mcaPinType = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/PINType");
            if (mcaPinType.length() > 0)
                mcaOper.m_pinType = getPinType(mcaPinType);

            String mcaCVMType = getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/CVMType");
            if (mcaCVMType.length() > 0)
                mcaOper.m_cvmType = getCVMType(mcaCVMType);

            int count = getXPathCount("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/ReceiptItemsList/ReceiptItem");
            LogUtils.LogStringI("ReceiptItemsList count: %d", count);

            // The receipt list is replaced, not appended to. Its size equals the count of
            // ReceiptItem entries, each read by its 1-based index.
            mcaOper.m_receiptItemsList = new ArrayList<HashMap<String, String>>();

            for(int i = 1; i <= count; i++)
            {
                HashMap<String, String> item = new HashMap<String, String>();

                item.put("name", getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/ReceiptItemsList/ReceiptItem", "Name", i));
                item.put("value", getXPathElement("/Irbis/IrbisTrnResponse/IrbisAuthResponse/TrnSrvInf/ReceiptItemsList/ReceiptItem", "Value", i));

                mcaOper.m_receiptItemsList.add(item);
            }
        }

        LogUtils.LogStringI("RefNum: " + mcaOper.m_refNum +
            ", AuthCode: " + mcaOper.m_authCode +
            ", ActionCode: " + mcaOper.m_actionCode +
            ", ChipDataContent: " + mcaOper.m_chipHostData);
    }

    /**
     * RefNum and AuthCode are mandatory unless the auth response already supplied them; the other
     * fields silently keep their earlier values when absent. For example, if auth gave RefNum R1
     * and confirm omits it, R1 stays; if both are empty, this throws.
     */
    public void procConfirmRs(String xmlRs, IrbisOperation mcaOper, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_CONFIRM, mcaStatus);

        mcaOper.m_refNum = getXPathOrDefaultExc("/Irbis/IrbisTrnResponse/IrbisConfirmResponse/TrnSrvInf/RefNum", mcaOper.m_refNum);
        mcaOper.m_authCode = getXPathOrDefaultExc("/Irbis/IrbisTrnResponse/IrbisConfirmResponse/TrnSrvInf/AuthCode", mcaOper.m_authCode);
        mcaOper.m_srvTrnNumber = getXPathOrDefault("/Irbis/IrbisTrnResponse/IrbisConfirmResponse/TrnSrvInf/SrvTrnNumber", mcaOper.m_srvTrnNumber);
        // The previous action code is passed as the default, so updateActionCode is applied to it
        // again when the confirm response has none.
        mcaOper.m_actionCode = IrbisOperation.updateActionCode(getXPathOrDefault("/Irbis/IrbisTrnResponse/IrbisConfirmResponse/TrnSrvInf/ActionCode", mcaOper.m_actionCode));
        mcaOper.m_CATI = getXPathOrDefault("/Irbis/IrbisTrnResponse/IrbisConfirmResponse/TrnSrvInf/CATI", mcaOper.m_CATI);

        mcaOper.m_srvTime = mcaStatus.m_srvTime;

        LogUtils.LogStringI("RefNum: " + mcaOper.m_refNum +
                ", AuthCode: " + mcaOper.m_authCode +
                ", ActionCode: " + mcaOper.m_actionCode);
    }

    /**
     * A missing tag or an empty value both yield defaultValue.
     */
    private String getXPathOrDefault(String XPath, String defaultValue)
    {
        String fieldValue = getXPathElement(XPath);
        if(fieldValue.length() <= 0)
            fieldValue = defaultValue;
        return fieldValue;
    }

    /**
     * Like getXPathOrDefault, but throws field-lost when the tag is empty and there is no
     * non-empty default to fall back to.
     */
    private String getXPathOrDefaultExc(String XPath, String defaultValue) throws IrbisException
    {
        String fieldValue = getXPathElement(XPath);
        if(fieldValue.length() <= 0)
        {
            if(defaultValue.length() <= 0)
                IrbisException.throwException("Mandatory xml tag not exists [" + XPath + "]", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FIELD_LOST);
            fieldValue = defaultValue;
        }
        return fieldValue;
    }

    /**
     * Cancel, file transfer, client sign and customer message responses need only the common
     * status checks; any further fields are read by the caller from the shared parser.
     */
    public void procCancelRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_CANCEL, mcaStatus);
    }

    public void procFileTransferRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_FILE, mcaStatus);
    }

    public void procClientSignRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_SIGN, mcaStatus);
    }

    /**
     * At least one HistTrnList element must be present. The logged count is the number of those
     * elements, and the records themselves are read by the caller.
     */
    public void procHistRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_HISTORY, mcaStatus);

        if (getXPathCount("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList") <= 0)
            IrbisException.throwException("History data absent in history response",
                    ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_HISTORY_LOST);

        LogUtils.LogStringI("History responce record count: %d", getXPathCount("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList"));
    }

    public void procCustMsgRs(String xmlRs, IrbisStatus mcaStatus) throws IrbisException
    {
        procXmlResponse(xmlRs, MessageType.TYPE_CUSTMSG, mcaStatus);
    }

    /**
     * Returns "" for an absent key. Since only non-empty values are stored, the empty-value branch
     * returns the same "".
     */
    public String getCommonElement(String elementName)
    {
        String value = m_commonList.get(elementName);
        if (value == null)
            value = "";
        else if (value.length() <= 0)
            value = "";
        return value;
    }

    /**
     * Returns defaultValue unless the stored text passes ConvertUtils.tryParseInt. For example, a
     * missing StatusCode becomes -1 in fillMcaStatus.
     */
    public Integer getCommonElementInt(String elementName, Integer defaultValue)
    {
        String value = m_commonList.get(elementName);
        if (value != null && value.length() > 0 && ConvertUtils.tryParseInt(value))
            return Integer.valueOf(value);

        return defaultValue;
    }

    /**
     * Counts matches in whatever response the shared parser loaded last, which may come from
     * another instance.
     */
    public int getXPathCount(String XPath)
    {
        return m_xmlOutParser.getGroupCount(XPath);
    }

    public int getXPathCount(String XPath, String subXPath, int idx)
    {
        return m_xmlOutParser.getGroupCount(XPath, subXPath, idx);
    }

    /**
     * A missing tag comes back as "", so callers check length rather than null.
     */
    public String getXPathElement(String XPath)
    {
        String value = m_xmlOutParser.getXmlValue(XPath);
        if (value == null)
            value = "";

        return value;
    }

    /**
     * Falls back to defaultValue when the tag is missing, empty or not accepted by
     * ConvertUtils.tryParseInt.
     */
    public Integer getXPathElementInt(String XPath, Integer defaultValue)
    {
        String value = m_xmlOutParser.getXmlValue(XPath);
        if (value != null && !value.isEmpty() && ConvertUtils.tryParseInt(value))
            return Integer.valueOf(value);

        return defaultValue;
    }

    /**
     * The index is turned into the parser's own suffix and appended to the path, selecting one of
     * several repeated elements.
     */
    public String getXPathElement(String XPath, int idx)
    {
        String value = m_xmlOutParser.getXmlValue(XPath + m_xmlOutParser.getIdxSuffix(idx));
        if(value == null)
            value = "";

        return value;
    }

    public Integer getXPathElementInt(String XPath, int idx, Integer defaultValue)
    {
        String value = m_xmlOutParser.getXmlValue(XPath + m_xmlOutParser.getIdxSuffix(idx));
        if (value != null && !value.isEmpty() && ConvertUtils.tryParseInt(value))
            return Integer.valueOf(value);

        return defaultValue;
    }

    /**
     * Reads a child of the idx-th repeated element. procAuthRs uses it to take Name and Value from
     * each ReceiptItem.
     */
    public String getXPathElement(String XPath, String subXPath, int idx)
    {
        String value = m_xmlOutParser.getXmlValue(XPath, subXPath, idx);
        if(value == null)
            value = "";

        return value;
    }

    public Integer getXPathElementInt(String XPath, String subXPath, int idx, Integer defaultValue)
    {
        String value = m_xmlOutParser.getXmlValue(XPath, subXPath, idx);
        if (value != null && !value.isEmpty() && ConvertUtils.tryParseInt(value))
            return Integer.valueOf(value);

        return defaultValue;
    }

    /**
     * Throws field-lost, naming the path, when the tag is missing or empty, so a non-empty string
     * is returned whenever the call comes back normally.
     */
    public String getXPathElementExc(String XPath) throws IrbisException
    {
        String value = m_xmlOutParser.getXmlValue(XPath);
        if(value == null || value.length() <= 0)
        {
            IrbisException.throwException("Mandatory xml tag not exists [" + XPath + "]", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FIELD_LOST);
        }
        return value;
    }

    /**
     * Exposes the parser's index suffix so callers can compose indexed paths themselves.
     */
    public String getXIdx(int idx)
    {
        return m_xmlOutParser.getIdxSuffix(idx);
    }

    /**
     * Throws when the value is missing or empty, naming the XPath in the message.
     */
    private void addCommonElementExc(String commonName, String xPath) throws IrbisException
    {
        if (!addCommonElement(commonName, xPath))
            IrbisException.throwException("Error message status root node [" + xPath + "]", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FIELD_LOST);
    }

    /**
     * Stores the value only when it is non-empty and reports whether it did; an empty or missing
     * value leaves any earlier entry under that key in place.
     */
    private boolean addCommonElement(String commonName, String xPath)
    {
        boolean rc = false;
        String value = m_xmlOutParser.getXmlValue(xPath);
        if(value != null)
        {
            if (value.length() > 0)
            {
                m_commonList.put(commonName, value);
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Loads the reply into the shared parser and fills mcaStatus from its status data. Any
     * exception raised inside is passed to throwException with the parse error code.
     */
    private void parseXmlResponse(String xmlRs, MessageType msgType, IrbisStatus mcaStatus) throws IrbisException
    {
        try
        {
            // For example, TYPE_AUTH gives /Irbis/IrbisAuthResponse? No: it gives
            // /Irbis/IrbisTrnResponse/IrbisAuthResponse/, the prefix of every header path read
            // below.
            String chainTag = "/" + DOC_MAIN + "/" + getRootTag(msgType) + "Response/" + getMessageTag(msgType) + "Response/";

            m_commonList.clear();
            m_xmlOutParser.setXmlData(xmlRs);

            // A root-level Status is read before the regular header. Its values remain in the map
            // unless the header supplies non-empty values for the same keys.
            addCommonElement("StatusClass", "/" + DOC_MAIN + "/Status/StatusClass");
            addCommonElement("StatusText", "/" + DOC_MAIN + "/Status/StatusText");
            addCommonElement("StatusCode", "/" + DOC_MAIN + "/Status/StatusCode");

            // A root-level status means the host rejected the message before building a regular response
            if (m_xmlOutParser.getGroupCount("/" + DOC_MAIN + "/Status/StatusClass") > 0)
            {
                fillMcaStatus(mcaStatus);
                return;
            }

            String responseId = getXPathElement(chainTag + "MsgHeadResponse/RqId");
            LogUtils.LogStringI("Response: RqId: %s", responseId);
            // A missing RqId reads as "", which never equals a generated id, so a reply without an
            // id fails here as well.
            if (responseId == null || !responseId.equalsIgnoreCase(m_requestId))
                IrbisException.throwException("Error, request and response ids not the same", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_FAIL_ID);

            // Server time, status class and status code are mandatory in a regular header; the
            // remaining header fields below are optional.
            addCommonElementExc("ServerDt", chainTag + "MsgHeadResponse/ServerDt");
            addCommonElementExc("StatusClass", chainTag + "MsgHeadResponse/Status/StatusClass");
            addCommonElementExc("StatusCode", chainTag + "MsgHeadResponse/Status/StatusCode");

            addCommonElement("StatusText", chainTag + "MsgHeadResponse/Status/StatusText");
            addCommonElement("TipText", chainTag + "MsgHeadResponse/ActionData/TipText");
            addCommonElement("ChqText", chainTag + "MsgHeadResponse/ActionData/ChqText");
            addCommonElement("LockCode", chainTag + "MsgHeadResponse/ActionData/LockData/LockCode");
            addCommonElement("LockText", chainTag + "MsgHeadResponse/ActionData/LockData/LockText");
            addCommonElement("SourceId", chainTag + "MsgHeadResponse/TrackInf/SourceId");
            addCommonElement("DestId", chainTag + "MsgHeadResponse/TrackInf/DestId");

            fillMcaStatus(mcaStatus);
        } catch (Exception e)
        {
            IrbisException.throwException(e, ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_PARSE, ErrorConst.ERR_DETAIL_NONE);
        }
    }

    /**
     * Only the info and warning classes pass. Error, malfunction and any unrecognised class throw,
     * which also applies to a root-level status filled without the header checks.
     */
    private void procXmlResponse(String xmlRs, MessageType msgType, IrbisStatus mcaStatus) throws IrbisException
    {
        parseXmlResponse(xmlRs, msgType, mcaStatus);
        if (mcaStatus.m_statusClass == IrbisStatus.StatusClass.STATUS_CLASS_ERROR)
            IrbisException.throwException("Error status from host", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_STATUS);
        if (mcaStatus.m_statusClass == IrbisStatus.StatusClass.STATUS_CLASS_MALFUNCTION)
            IrbisException.throwException("Mulfunction status from host", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_MALFUNC);
        if (mcaStatus.m_statusClass != IrbisStatus.StatusClass.STATUS_CLASS_INFO &&
                mcaStatus.m_statusClass != IrbisStatus.StatusClass.STATUS_CLASS_WARN)
        {
            IrbisException.throwException("Unknown status from host", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_STATUS);
        }
    }

    /**
     * clearStatus runs first so that no field from an earlier response survives. A missing or
     * non-numeric status code becomes -1 and a missing lock code becomes 0.
     */
    private void fillMcaStatus(IrbisStatus mcaStatus)
    {
        mcaStatus.clearStatus();

        mcaStatus.setStatusClass(getCommonElement("StatusClass"));
        mcaStatus.m_statusCode = getCommonElementInt("StatusCode", -1);
        mcaStatus.m_statusText = getCommonElement("StatusText");
        mcaStatus.m_tipText = getCommonElement("TipText");
        mcaStatus.m_chqText = getCommonElement("ChqText");

        mcaStatus.m_lockCode = getCommonElementInt("LockCode", 0);
        mcaStatus.m_lockText = getCommonElement("LockText");

        // Any non-zero code, including the -1 used for an absent or unreadable code, logs class,
        // code and text.
        if (mcaStatus.m_statusCode != 0)
            LogUtils.LogStringI("Status Class: " + getCommonElement("StatusClass") +
                    ", Status Code: " + getCommonElement("StatusCode") +
                    ", Status Text: " + getCommonElement("StatusText"));
        else
            LogUtils.LogStringI("Status Code: " + getCommonElement("StatusCode"));

        // Server time is updated only when the header supplied ServerDt; a root-level status path
        // never reads that tag.
        String srvDt = getCommonElement("ServerDt");
        if (srvDt.length() > 0)
        {
            mcaStatus.m_srvTime = DateTimeUtils.formatXmlDateTime(srvDt);
            LogUtils.LogStringI("ServerDt: " + mcaStatus.m_srvTime);
        }
    }

    /**
     * Matches ignoring case, so "sms" and "SMS" both give the SMS type. Any other value, including
     * "", goes to throwException with the parse error code.
     */
    private IrbisOperation.McaConfirmType getConfirmType(String confirmType) throws IrbisException
    {
        if (confirmType.equalsIgnoreCase(CONFIRM_TYPE_NONE))
            return IrbisOperation.McaConfirmType.CONFIRM_TYPE_NONE;
        else if(confirmType.equalsIgnoreCase(CONFIRM_TYPE_SMS))
            return IrbisOperation.McaConfirmType.CONFIRM_TYPE_SMS;
        else if(confirmType.equalsIgnoreCase(CONFIRM_TYPE_SIGN))
            return IrbisOperation.McaConfirmType.CONFIRM_TYPE_CUST;
        else
            IrbisException.throwException(String.format("Invalid confirm type: %s", confirmType), ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_PARSE);
        return IrbisOperation.McaConfirmType.CONFIRM_TYPE_SMS;
    }

    /**
     * Translates the operation's card type into the CardReadMode text, giving "" for any unlisted
     * type.
     */
    private String getCardType(IrbisOperation.McaCardType cardType) throws IrbisException
    {
        if (cardType == IrbisOperation.McaCardType.CARDTYPE_MAGNETIC)
            return CARD_MAGNETIC;
        else if (cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT)
            return CARD_CONTACT;
        else if (cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACTLESS)
            return CARD_CONTACTLESS;
        else if (cardType == IrbisOperation.McaCardType.CARDTYPE_MAGNETIC_FALLBACK)
            return CARD_MAGNETIC_FALLBACK;
        return "";
    }

    /**
     * Only the original and resend-SMS reasons have their own text; every other value, null
     * included, maps to RepeatNoSms.
     */
    private String getAuthReason(IrbisOperation.McaAuthReason authReason) throws IrbisException
    {
        if (authReason == IrbisOperation.McaAuthReason.AUTH_REASON_ORIG)
            return AUTH_REASON_ORIG;
        else if (authReason == IrbisOperation.McaAuthReason.AUTH_REASON_RESEND_SMS)
            return AUTH_REASON_RESEND_SMS;
        return AUTH_REASON_REPEAT_NO_SMS;
    }

    /**
     * Ignores case, so "pinonline" gives the online type; PinNone and unknown text both fall
     * through to the none type.
     */
    private IrbisOperation.McaPinType getPinType(String pinType)
    {
        if (pinType.equalsIgnoreCase(PIN_TYPE_ONLINE))
            return IrbisOperation.McaPinType.PIN_TYPE_ONLINE;
        else if(pinType.equalsIgnoreCase(PIN_TYPE_OFFLINE))
            return IrbisOperation.McaPinType.PIN_TYPE_OFFLINE;
        return IrbisOperation.McaPinType.PIN_TYPE_NONE;
    }

    /**
     * The String switch is case-sensitive, unlike getPinType. "Signature" maps to the signature
     * type, while "signature" falls to the default none type, as does any unknown value.
     */
    private IrbisOperation.McaCVMType getCVMType(String pinType)
    {
        switch (pinType)
        {
            case CVM_TYPE_SIGNATURE:
                return IrbisOperation.McaCVMType.CVM_TYPE_SIGNATURE;
            case CVM_TYPE_ONLINE:
                return IrbisOperation.McaCVMType.CVM_TYPE_ONLINE;
            case CVM_TYPE_OFFLINE:
                return IrbisOperation.McaCVMType.CVM_TYPE_OFFLINE;
            case CVM_TYPE_OFFLINE_SIGNATURE:
                return IrbisOperation.McaCVMType.CVM_TYPE_OFFLINE_SIGNATURE;
            case CVM_TYPE_CONSUMER_DEVICE:
                return IrbisOperation.McaCVMType.CVM_TYPE_CONSUMER_DEVICE;
            case CVM_TYPE_NONE:
            default:
                return IrbisOperation.McaCVMType.CVM_TYPE_NONE;
        }
    }
}
