/*
 * Runs the terminal app from first start to receipt. Activation takes the contract, phone and
 * serial, sends them to the activation hosts, then asks for the SMS code and a password, and
 * registers. Later starts log in by typed password or fingerprint, which installs TLS and fetches
 * the config. The current screen is kept in m_saveState, and the shared next button is dispatched
 * on it in onClick. A payment or reversal goes through startOperation and startReader, then reader
 * commands whose completions reach onCommandDone keyed by m_irbisOper.m_readerState, then host
 * requests whose answers reach onExchangeDone keyed by m_request. USB callbacks set m_usbReader,
 * which picks the reader's transport at the next session.
 */
package mdd.irbis.mpos.appPayI0;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

import mdd.irbis.libs.droid.bt.BluetoothDeviceSelector;
import mdd.irbis.libs.droid.bt.BluetoothPairingBR;
import mdd.irbis.libs.droid.bt.BluetoothUtils;
import mdd.irbis.libs.droid.ui.EditTextUtils;
import mdd.irbis.libs.droid.usb.UsbBroadcastReceiver;
import mdd.irbis.libs.droid.ui.MessageDialog;
import mdd.irbis.libs.droid.ui.MessageProgress;
import mdd.irbis.libs.droid.ui.TextWatcherPhone;
import mdd.irbis.libs.droid.ui.ViewScaler;
import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.droid.utils.MailUtils;
import mdd.irbis.libs.droid.utils.PhoneUtils;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.SecUtils;
import mdd.irbis.libs.droid.utils.ThreadUtils;
import mdd.irbis.libs.mpos.controllers.ControlMPos;
import mdd.irbis.libs.mpos.controllers.FactoryMPos;
import mdd.irbis.libs.mpos.controllers.IdCommand;
import mdd.irbis.libs.mpos.controllers.IdElement;
import mdd.irbis.libs.mpos.controllers.MPosControllerException;
import mdd.irbis.libs.mpos.transp.TranspBt;
import mdd.irbis.libs.mpos.transp.TranspUsb;
import mdd.irbis.libs.mpos.utils.EmvTagId;
import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.utils.ConvertUtils;
import mdd.irbis.libs.utils.DateTimeUtils;
import mdd.irbis.libs.utils.DiffUtils;
import mdd.irbis.libs.utils.FormatUtils;
import mdd.irbis.libs.utils.TagStore;
import mdd.irbis.mpos.appPay.CurrencyFormatter;
import mdd.irbis.mpos.appPay.CurrencyHolder;
import mdd.irbis.mpos.appPay.FingerCryptoUtils;
import mdd.irbis.mpos.appPay.FingerprintUtils;
import mdd.irbis.mpos.appPay.IrbMenuItem;
import mdd.irbis.mpos.appPay.IrbisBase;
import mdd.irbis.mpos.appPay.IrbisConfAdapter;
import mdd.irbis.mpos.appPay.IrbisConfig;
import mdd.irbis.mpos.appPay.IrbisHistAdapter;
import mdd.irbis.mpos.appPay.IrbisOperation;
import mdd.irbis.mpos.appPay.IrbisSigner;
import mdd.irbis.mpos.appPay.IrbisStatus;
import mdd.irbis.mpos.appPay.IrbisXml;
import mdd.irbis.mpos.appPay.Permission;
import mdd.irbis.mpos.comm.CommConfig;
import mdd.irbis.mpos.comm.CommSession;
import mdd.irbis.mpos.comm.CommSpec;
import mdd.irbis.mpos.comm.CommUtils;
import mdd.irbis.mpos.errprc.ErrorConst;
import mdd.irbis.mpos.errprc.ErrorMessages;
import mdd.irbis.mpos.errprc.IrbisException;

/**
 * The launcher activity: sets the libraries going, loads the settings and runs the app's screens
 * as a state machine on m_saveState; host exchanges answer through onExchangeDone.
 */
public class IrbisMain extends IrbisBase implements CommSpec.OnMsgExchDone, ControlMPos.ControlCallback,
        LogWriter.LogOutput, UsbBroadcastReceiver.UsbCallbackInterface {

    /** USB vendor and product ids of the VI218's serial interface. */
    private static final int READER_USB_VID = 0x0483;
    private static final int READER_USB_PID = 0x5740;

    /**
     * Screen states stored in m_saveState and compared with equals; each show method sets its
     * state before building its view.
     */
    private static final String STATE_INIT_ENTER    = "INIT_ENTER";
    private static final String STATE_INIT_SMS      = "INIT_SMS";
    private static final String STATE_INIT_PASSWORD = "INIT_PASSWORD";
    private static final String STATE_AUTH_PASSWORD = "AUTH_PASSWORD";
    private static final String STATE_MENU          = "MENU";
    private static final String STATE_LOCKED        = "LOCKED";
    private static final String STATE_HISTORY       = "HISTORY";
    private static final String STATE_FEEDBACK      = "FEEDBACK";
    private static final String STATE_SETTINGS      = "SETTINGS";
    private static final String STATE_PAY           = "PAY";
    private static final String STATE_REVERSE       = "REVERSE";
    private static final String STATE_READER        = "READER";
    private static final String STATE_SMS           = "SMS";
    private static final String STATE_SIGN          = "SIGN";
    private static final String STATE_RECEIPT       = "RECEIPT";

    /**
     * Dialog captions: the first for errors and warnings, the second for the answer to a cancel
     * request.
     */
    private static final String CAPTION_ERROR = "Ошибка";
    private static final String CAPTION_CANCEL = "Отмена операции";

    /**
     * Asked for once at start; onRequestPermissionsResult reads the phone data again when the
     * answer comes back.
     */
    private static final String[] READER_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_PHONE_STATE
    };

    protected IrbisConfig     m_config;
    protected SharedPreferences m_preferences;
    protected MessageDialog   m_messageDialog;
    protected MessageProgress m_messageProgress;
    /**
     * Holds the host list for the exchange. Activation puts plain hosts in it with SSL off, and
     * installSsl later replaces them with the SSL hosts from the config.
     */
    protected CommSession     m_commSession = new CommSession();
    /**
     * Builds every request and parses every answer; the source id, phone number and reader
     * firmware set on it go into later requests.
     */
    protected IrbisXml        m_irbisXml    = new IrbisXml();
    /**
     * Filled by each proc*Rs call. showError reads m_lockCode and m_statusText from it, so they
     * describe the last answer parsed.
     */
    protected IrbisStatus     m_irbisStatus = new IrbisStatus();
    /**
     * The one operation in progress. startOperation clears it, and so does the next button on the
     * receipt screen.
     */
    protected IrbisOperation  m_irbisOper   = new IrbisOperation();

    /** The request sent to the host whose answer onExchangeDone waits for. */
    private IrbisXml.RequestType m_request;
    /**
     * Created by showHistory; sendHistory(true) reads its count, so a next page needs the history
     * screen to have been shown.
     */
    private IrbisHistAdapter m_histAdapter;
    /**
     * Set by startReader and set back to null by stopReader; reader callbacks and procAuth use it
     * while a session is open.
     */
    private ControlMPos m_control;
    /** The reader attached over USB and permitted; null while the reader is reached by Bluetooth. */
    private UsbDevice m_usbReader;
    /**
     * Created by showSign; the clear and continue buttons of the signature screen work on it.
     */
    private IrbisSigner m_signer;
    /**
     * Passed to m_histAdapter.addItems when the history answer arrives, so the answer is added as
     * the page that was asked for.
     */
    private boolean m_historyUpdate;
    /**
     * The activation SMS code, kept from the SMS screen until sendRegistration puts it in the
     * register request.
     */
    private String m_smsCode  = "";
    /**
     * Set on registration and on each successful login. Its SHA-256 goes to the host, and the
     * password itself unlocks the stored TLS key data and the certificate content.
     */
    private String m_password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource, log, scaler and reader-library setup runs before any dialog or config
        // object is made, since those objects and the later calls use them.
        ResUtils.initResources(this);
        LogUtils.initLogger(this);
        ThreadUtils.setThreadExceptionHandlerToLog();
        initPhoneInf();
        ViewScaler.initScaler(this);
        FactoryMPos.initResources(this);
        // The USB receiver can be absent; only when it exists does this activity get attach,
        // permission and detach events.
        if (FactoryMPos.getUsbBroadcastReceiver() != null)
            FactoryMPos.getUsbBroadcastReceiver().addCallback(this);
        // Reader-library logging comes back through write, writeException and dumpBuffer below.
        LogWriter.setOutput(this);

        m_messageDialog = new MessageDialog();
        m_messageDialog.initialize(this);
        m_messageProgress = new MessageProgress(this);
        EditTextUtils.initParams(this, m_messageDialog);
        // Every host answer arrives in onExchangeDone.
        m_commSession.setOnExchange(this);

        m_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        m_config = new IrbisConfig(m_preferences);
        // The config must be loaded before any value is read from it below.
        m_config.load();
        // The logger's current file name and state overwrite whatever the config loaded for these
        // keys.
        m_config.putString(IrbisConfig.CFG_LOG_FILE_NAME, LogUtils.getLogFileName());
        m_config.putString(IrbisConfig.CFG_LOG_STATE, LogUtils.getLogState());
        // Currency JSON that does not parse leaves CurrencyHolder as it was. Before any load that
        // is an empty holder: base exponent 0 and no base code.
        CurrencyHolder.load(m_config.getString(IrbisConfig.CFG_CURRENCY_HOLDER));

        startApp();
        setTitle(getString(R.string.app_name));
        setSellerInfo(m_config.getString(IrbisConfig.CFG_SELLER_NAME), m_config.getString(IrbisConfig.CFG_SELLER_INFO));

        // The reader needs location and Bluetooth permissions, and the phone data needs
        // READ_PHONE_STATE.
        Permission.requestPermissions(this, READER_PERMISSIONS);

        m_irbisXml.setSourceId(m_config.getString(IrbisConfig.CFG_CLIENT_ID));
        m_irbisXml.setPhoneNumber(m_config.getString(IrbisConfig.CFG_PHONE_NUMBER));
        // The saved app state picks the first screen: locked shows the stored reason, active asks
        // for the password, and anything else starts activation.
        int appState = m_config.getInteger(IrbisConfig.CFG_APP_STATE);
        if (appState == IrbisConfig.APP_STATE_LOCKED)
            showLocked(m_config.getString(IrbisConfig.CFG_APP_STATUS_REASON));
        else if (appState == IrbisConfig.APP_STATE_ACTIVE)
            showAuthPassword();
        else
            showInitEnter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by Permission is handled; READ_PHONE_STATE may be granted now, so
        // the phone data is read again.
        if (requestCode == Permission.PERMISSION_REQUEST_CODE)
            initPhoneInf();
    }

    /** The phone's data needs READ_PHONE_STATE; without it the defaults stay. */
    private void initPhoneInf() {
        // Without the permission the phone library throws SecurityException; it is logged, and the
        // app goes on with what it had.
        try {
            PhoneUtils.initPhoneInf(this);
        } catch (SecurityException e) {
            LogUtils.LogException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The first chain handles the menu items and the buttons of the SMS and signature screens.
        // None of those ids is next_btn, so the check further down returns right after them. The
        // menu button opens settings only from the menu screen.
        if (v.getId() == R.id.menu_button && STATE_MENU.equals(m_saveState))
            showSettings();
        else if (v.getId() == R.id.menu_history)
            showHistory();
        else if (v.getId() == R.id.menu_feedback)
            showFeedback();
        else if (v.getId() == R.id.menu_pay)
            showPay();
        else if (v.getId() == R.id.menu_reverse)
            showReverse();
        else if (v.getId() == R.id.btn_pay_sms_continue) {
            // The typed code is cleaned into the operation and the confirm goes out with no
            // signature.
            m_irbisOper.m_smsCode = FormatUtils.getClearSmsCode(EditTextUtils.getEditValue(R.id.edit_pay_sms_code));
            sendConfirm(null);
        } else if (v.getId() == R.id.btn_sms_repeat) {
            // The check is made before the decrement, so a count of 2 allows two resends (2 then 1
            // pass, 0 does not). The auth answer with the resend reason shows the SMS screen again
            // in procAuth.
            if (m_irbisOper.m_smsRepeatCount-- > 0) {
                m_irbisOper.m_authReason = IrbisOperation.McaAuthReason.AUTH_REASON_RESEND_SMS;
                sendAuth();
            }
        } else if (v.getId() == R.id.btn_pay_sms_cancel)
            sendCancel();
        else if (v.getId() == R.id.btn_sign_clear)
            m_signer.clearBitmap(findViewById(R.id.imgSign));
        else if (v.getId() == R.id.btn_sign_continue) {
            // A confirm with signature needs the client to have drawn something; building the
            // bitmap can throw, and its message is shown.
            if (!m_signer.isSigned())
                m_messageDialog.showWarn(CAPTION_ERROR, "Нужна подпись клиента");
            else {
                try {
                    sendConfirm(m_signer.getMimeBitmap());
                } catch (Exception e) {
                    m_messageDialog.showError(CAPTION_ERROR, e.getMessage());
                }
            }
        }
        // Everything below is the shared next button, dispatched on the current screen state.
        if (v.getId() != R.id.next_btn)
            return;

        if (STATE_INIT_ENTER.equals(m_saveState))
            sendActivation();
        else if (STATE_INIT_SMS.equals(m_saveState)) {
            // At least 4 characters are required. The cleaned code is only kept here; it is sent
            // with the password in sendRegistration.
            if (EditTextUtils.checkEditMinLen(R.id.edit_sms, 4, "Введите код из SMS")) {
                m_smsCode = FormatUtils.getClearSmsCode(EditTextUtils.getEditValue(R.id.edit_sms));
                showInitPassword();
            }
        }
        else if (STATE_INIT_PASSWORD.equals(m_saveState))
            sendRegistration();
        else if (STATE_AUTH_PASSWORD.equals(m_saveState))
            loginByPassword(EditTextUtils.getEditValue(R.id.edit_auth_password));
        else if (STATE_HISTORY.equals(m_saveState))
            sendHistory(true);
        else if (STATE_FEEDBACK.equals(m_saveState))
            sendFeedback();
        else if (STATE_SETTINGS.equals(m_saveState))
            sendLog();
        else if (STATE_PAY.equals(m_saveState)) {
            // A null amount means one of the edit checks failed and has already shown its message.
            Long amount = checkAmount(R.id.edit_pay_amount);
            if (amount != null) {
                startOperation(IrbisOperation.McaOperationType.OPERATION_PAY, amount);
                // Set after startOperation, whose clearOperation would otherwise wipe it; the
                // receipt shows it.
                m_irbisOper.m_purpose = EditTextUtils.getEditValue(R.id.edit_pay_purpose);
            }
        } else if (STATE_REVERSE.equals(m_saveState)) {
            // The receipt number of the operation to reverse must be numeric before it is parsed.
            if (!EditTextUtils.checkEditNumeric(R.id.edit_reverse_tran_number, "Введите номер чека"))
                return;
            int number = Integer.parseInt(EditTextUtils.getEditValue(R.id.edit_reverse_tran_number));
            Long amount = checkAmount(R.id.edit_reverse_amount);
            if (amount != null) {
                startOperation(IrbisOperation.McaOperationType.OPERATION_REVERSE, amount);
                // Stored after startOperation for the same reason as the pay purpose:
                // clearOperation runs inside it.
                m_irbisOper.m_revRefNum = number;
            }
        } else if (STATE_RECEIPT.equals(m_saveState)) {
            // The receipt's next button ends the operation and returns to the menu.
            m_irbisOper.clearOperation();
            showMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // The three list and form screens go back to the menu; other screens use the default back
        // handling.
        if (STATE_HISTORY.equals(m_saveState) || STATE_FEEDBACK.equals(m_saveState) || STATE_SETTINGS.equals(m_saveState))
            showMenu();
        else
            super.onBackPressed();
    }

    // ------------------------------------------------------------------ screens

    private void showInitEnter() {
        // Each screen sets its state first, so the next button in onClick is dispatched to the
        // handler of the view now shown.
        m_saveState = STATE_INIT_ENTER;
        setTitle(getString(R.string.lb_initialize));
        setDialogView(R.layout.view_init_enter);
        EditText phone = (EditText) findViewById(R.id.edit_init_phone);
        // The watcher formats the number as it is typed; sendActivation strips it with
        // getClearPhone before use.
        phone.addTextChangedListener(new TextWatcherPhone(phone));
        // The contract field is prefilled from the config, so a second activation keeps the number
        // typed last time.
        EditTextUtils.setEdit(R.id.edit_contract, m_config.getString(IrbisConfig.CFG_CONTRACT_ID), true, true);
        showButton();
    }

    private void showInitSms() {
        m_saveState = STATE_INIT_SMS;
        setTitle(getString(R.string.lb_enter_init_sms));
        setDialogView(R.layout.view_init_sms);
        showButton();
    }

    private void showInitPassword() {
        m_saveState = STATE_INIT_PASSWORD;
        setTitle(getString(R.string.lb_password_set_caption));
        setDialogView(R.layout.view_init_password);
        showButton();
    }

    private void showAuthPassword() {
        m_saveState = STATE_AUTH_PASSWORD;
        setTitle(getString(R.string.lb_authorize));
        setDialogView(R.layout.view_auth_password);
        showButton();
        // The fingerprint dialog opens only when fingerprint login is on, a password is kept for
        // it (lenPin above 0), and the sensor reports READY; otherwise only the typed password
        // works.
        if (FingerprintUtils.isUseFingerprint(m_preferences) && FingerprintUtils.lenPin(m_preferences) > 0
                && FingerprintUtils.isSensorStateAt(FingerprintUtils.SensorState.READY, this))
            showFingerprintDialog();
    }

    /** A fingerprint unlocks the kept password; the password screen stays for a typed one. */
    private void showFingerprintDialog() {
        // No key in the keystore gives a null cipher; then no dialog is shown and the password
        // screen stays.
        Cipher cipher = FingerCryptoUtils.getDecryptCipher();
        if (cipher == null)
            return;
        // One signal is shared by the dialog's cancel button and the sensor request, so the button
        // stops the listening.
        final CancellationSignal cancel = new CancellationSignal();
        final View view = getLayoutInflater().inflate(R.layout.irbis_dlg_fingerprint, null);
        final TextView result = (TextView) view.findViewById(R.id.irbis_dlg_fingerprint_tv_result);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_finger_lb_auth)
                .setMessage(R.string.dlg_finger_msg_auth)
                .setView(view)
                .setNegativeButton(R.string.dlg_finger_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        cancel.cancel();
                    }
                })
                .create();
        // The cipher's private key needs user authentication, so the cipher can decrypt only after
        // a fingerprint is accepted. It is passed in wrapped, and the unlocked one comes back in
        // the result.
        getSystemService(FingerprintManager.class).authenticate(new FingerprintManager.CryptoObject(cipher), cancel, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authResult) {
                        result.setText(R.string.finger_status_ok);
                        dialog.dismiss();
                        // The stored password is decrypted with the unlocked cipher. A null result
                        // skips login and leaves the password screen for typing.
                        String password = FingerprintUtils.getPin(IrbisMain.this, m_preferences, authResult.getCryptoObject().getCipher());
                        if (password != null) {
                            FingerprintUtils.setLastLoginByFingerprint(m_preferences, true);
                            // Login here goes through login, not loginByPassword, so the stored
                            // password is not saved again and the flag stays on fingerprint.
                            login(password);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that does not match only updates the text; the request stays
                        // open for another try.
                        result.setText(R.string.finger_status_error_repeat);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // An error ends the request; its text is shown under the dialog's message.
                        result.setText(getString(R.string.error_fingerprint_authenticate) + " " + errString);
                    }
                }, null);
        // The dialog is shown after the sensor request has started, so both run at once.
        dialog.show();
    }

    private void showMenu() {
        m_saveState = STATE_MENU;
        setTitle(getString(R.string.app_name));
        setDialogView(R.layout.view_oper_select);
        ((IrbMenuItem) findViewById(R.id.menu_pay)).initialize(R.drawable.pay_img, getString(R.string.btn_pay));
        ((IrbMenuItem) findViewById(R.id.menu_reverse)).initialize(R.drawable.reversal_img, getString(R.string.btn_reverse));
        ((IrbMenuItem) findViewById(R.id.menu_history)).initialize(R.drawable.history_img, getString(R.string.btn_history));
        ((IrbMenuItem) findViewById(R.id.menu_feedback)).initialize(R.drawable.feedback_img, getString(R.string.btn_contact));
        // Menu item clicks go to onClick, which opens the matching screen.
        findViewById(R.id.menu_pay).setOnClickListener(this);
        findViewById(R.id.menu_reverse).setOnClickListener(this);
        findViewById(R.id.menu_history).setOnClickListener(this);
        findViewById(R.id.menu_feedback).setOnClickListener(this);
        // Reversal is offered only when the config enables it; otherwise its item is removed from
        // the layout.
        if (!m_config.getBoolean(IrbisConfig.CFG_RETURN_ENABLED))
            findViewById(R.id.menu_reverse).setVisibility(View.GONE);
        hideButton();
    }

    private void showPay() {
        m_saveState = STATE_PAY;
        setTitle(getString(R.string.lb_pay));
        setDialogView(R.layout.view_oper_pay);
        // The amount fields of pay and reversal get the library's amount focus handling.
        EditTextUtils.setEditFocusHandlerAmount(R.id.edit_pay_amount);
        showButton();
    }

    private void showReverse() {
        m_saveState = STATE_REVERSE;
        setTitle(getString(R.string.lb_reverse));
        setDialogView(R.layout.view_reverse);
        EditTextUtils.setEditFocusHandlerAmount(R.id.edit_reverse_amount);
        showButton();
    }

    /** The operation's amount and card as the customer confirms them. */
    private String operationText() {
        // Title, amount with currency, then the masked card on a new line; both the SMS screen and
        // the signature screen show it.
        return IrbisOperation.getOperationTitle(m_irbisOper.getOperationType()) + " " + operationAmount()
                + "\nКарта " + m_irbisOper.m_panMask;
    }

    /** The operation's amount in the base currency, e.g. "1 500.00 BYN". */
    private String operationAmount() {
        // m_amount is in minor units and is formatted with the base currency's exponent; 150000
        // with exponent 2 becomes "1 500.00", followed by the base code.
        return CurrencyFormatter.formatAmount(String.valueOf(m_irbisOper.m_amount), CurrencyHolder.getInstance().getCurrencyBaseExponent())
                + " " + CurrencyHolder.getInstance().getCurrencyBaseCode();
    }

    private void showSms() {
        m_saveState = STATE_SMS;
        setTitle(getString(R.string.lb_enter_sms_code));
        setDialogView(R.layout.form_oper_sms);
        ((TextView) findViewById(R.id.lb_sms_confirm_data)).setText(operationText());
        // The SMS screen has its own continue, repeat and cancel buttons; the shared button is
        // hidden.
        findViewById(R.id.btn_pay_sms_continue).setOnClickListener(this);
        findViewById(R.id.btn_sms_repeat).setOnClickListener(this);
        findViewById(R.id.btn_pay_sms_cancel).setOnClickListener(this);
        hideButton();
    }

    private void showSign() {
        m_saveState = STATE_SIGN;
        setTitle(getString(R.string.lb_client_sign));
        // The signature uses the main view rather than the dialog view, leaving the drawing area
        // the whole form.
        setMainView(R.layout.form_sign);
        ((TextView) findViewById(R.id.lb_sign_oper_data)).setText(operationText());
        // A new signer for each signature screen, sized by the scaler's height; the clear button
        // empties its bitmap.
        m_signer = new IrbisSigner(ViewScaler.getHeight());
        // Every touch on the image goes to the signer, which draws the stroke.
        findViewById(R.id.imgSign).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return m_signer.processOnTouch(v, event);
            }
        });
        findViewById(R.id.btn_sign_clear).setOnClickListener(this);
        findViewById(R.id.btn_sign_continue).setOnClickListener(this);
        hideButton();
    }

    private void showReceipt() {
        m_saveState = STATE_RECEIPT;
        // Filled from what the confirm answer put into the operation.
        setTitle(IrbisOperation.getOperationTitle(m_irbisOper.getOperationType()));
        setDialogView(R.layout.view_oper_confirm);
        ((TextView) findViewById(R.id.lb_oper_number)).setText("Чек № " + m_irbisOper.m_srvTrnNumber);
        ((TextView) findViewById(R.id.lb_oper_date)).setText(DateTimeUtils.getDateFromXmlValueEx(m_irbisOper.m_srvTime));
        ((TextView) findViewById(R.id.lb_oper_time)).setText(DateTimeUtils.getTimeFromXmlValue(m_irbisOper.m_srvTime.replace(' ', 'T')));
        ((TextView) findViewById(R.id.lb_oper_card)).setText(m_irbisOper.m_panMask);
        ((TextView) findViewById(R.id.lb_oper_amt_value)).setText(operationAmount());
        ((TextView) findViewById(R.id.lb_oper_dest)).setText(m_irbisOper.m_purpose);
        ((TextView) findViewById(R.id.lb_oper_auth)).setText("Код авторизации " + m_irbisOper.m_authCode);
        ((TextView) findViewById(R.id.lb_oper_rrn)).setText("RRN " + m_irbisOper.m_refNum);
        // One "name: value" line per receipt item. trim drops the last newline, and no items gives
        // an empty text.
        String items = "";
        if (m_irbisOper.m_receiptItemsList != null)
            for (java.util.HashMap<String, String> item : m_irbisOper.m_receiptItemsList)
                items += item.get("name") + ": " + item.get("value") + "\n";
        ((TextView) findViewById(R.id.lb_items)).setText(items.trim());
        showButton();
    }

    // ------------------------------------------------------------------ payment and reversal

    /** The amount typed in major units, in minor units; the edit checks show what is wrong. */
    private Long checkAmount(int editId) {
        // The field is first rewritten in the base currency's format, so the checks and the value
        // read back use the same form.
        EditTextUtils.setEdit(editId, FormatUtils.getFormatAmount(EditTextUtils.getEditValue(editId),
                CurrencyHolder.getInstance().getCurrencyBaseExponent()), false, false);
        // A minimum below 1 is raised to 1, so a zero amount is always refused. A maximum of 0 or
        // less turns the upper check off.
        long min = m_config.getLong(IrbisConfig.CFG_MIN_TRN_AMOUNT);
        long max = m_config.getLong(IrbisConfig.CFG_MAX_TRN_AMOUNT);
        if (!EditTextUtils.checkEditMinVal(editId, Math.max(min, 1), "Сумма меньше допустимой") ||
            (max > 0 && !EditTextUtils.checkEditMaxVal(editId, max, "Сумма больше допустимой")))
            return null;
        // The digits of the formatted field make the amount in minor units.
        return Long.valueOf(FormatUtils.getClearAmount(EditTextUtils.getEditValue(editId)));
    }

    private void startOperation(IrbisOperation.McaOperationType type, Long amount) {
        // The old operation is cleared before type, amount and the config's transaction counter
        // are set. The counter is raised only after a confirm succeeds.
        m_irbisOper.clearOperation();
        m_irbisOper.m_type = type;
        m_irbisOper.m_amount = amount;
        m_irbisOper.m_trnCounter = m_config.getInteger(IrbisConfig.CFG_TRN_COUNTER);
        startReader();
    }

    /** The reader on USB, or else the one the merchant chose once from the paired devices. */
    private void startReader() {
        // USB wins over Bluetooth. With no USB reader and no stored address the merchant picks a
        // device first, and selectReader calls back here once the choice is saved.
        String address = m_config.getString(IrbisConfig.CFG_BT_ADDRESS);
        if (m_usbReader == null && address.length() == 0) {
            selectReader();
            return;
        }
        // A stored but unbonded device is paired first; a successful pairing calls back here.
        if (m_usbReader == null && !BluetoothUtils.isDeviceBonded("", address)) {
            pairReader(address);
            return;
        }
        try {
            // From here reader callbacks drive the screen until confirmStep or an error.
            m_saveState = STATE_READER;
            if (m_usbReader != null) {
                // The VID and PID go to the transport as decimal strings: 0x0483 becomes "1155"
                // and 0x5740 becomes "22336".
                m_control = FactoryMPos.createControl(FactoryMPos.MPOS_TYPE_VI218, FactoryMPos.COMM_TYPE_USB);
                m_control.setTranConfValue(TranspUsb.CONFIG_USB_VID, String.valueOf(READER_USB_VID));
                m_control.setTranConfValue(TranspUsb.CONFIG_USB_PID, String.valueOf(READER_USB_PID));
            } else {
                m_control = FactoryMPos.createControl(FactoryMPos.MPOS_TYPE_VI218, FactoryMPos.COMM_TYPE_BLUETOOTH);
                m_control.setTranConfValue(TranspBt.CONFIG_BT_DEVICE_ADDRESS, address);
            }
            // Messages, progress, errors and completions of the session come back to this
            // activity.
            m_control.setCallback(this);
            m_control.startSession();
            // The first command reads the device info; its completion is the READ_INFO case of
            // onCommandDone.
            readerCommand(IrbisOperation.McaReaderState.READER_STATE_READ_INFO, IdCommand.ID_COMMAND_GET_INFO,
                    IdCommand.ID_ATTR_GETINFO_MAKE_AUTH);
        } catch (Exception e) {
            LogUtils.LogException(e);
            // Any failure to open the session is reported as an unplugged device; onCommandError
            // stops the reader and decides between cancel and menu.
            onCommandError(ErrorMessages.getErrorText(ErrorConst.TYPE_HWARE, ErrorConst.ERR_HWARE_UNPLUG));
        }
    }

    private void selectReader() {
        try {
            // Only the device-selected message counts. Its MAC is put and saved, so later
            // operations skip the selection.
            new BluetoothDeviceSelector(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != BluetoothDeviceSelector.MSGID_DEVICE_SELECTED)
                        return;
                    m_config.putString(IrbisConfig.CFG_BT_ADDRESS, ((BluetoothDeviceSelector.SelectedBtDevice) msg.obj).getMac());
                    m_config.saveString(IrbisConfig.CFG_BT_ADDRESS);
                    startReader();
                }
            }, "", "", 0).showDevListDialog("Выберите устройство");
        } catch (Exception e) {
            m_messageDialog.showError(CAPTION_ERROR, e.getMessage());
        }
    }

    /** A reader that is not bonded with the phone is paired first. */
    private void pairReader(String address) {
        // The progress stays up until the pairing result arrives.
        m_messageProgress.showMessageProgress("Сопряжение с устройством...");
        // Success restarts startReader, which now finds the device bonded; failure returns to the
        // menu.
        new BluetoothPairingBR(this).createBRPair("", address, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                m_messageProgress.hideMessageProgress();
                if (msg.what == BluetoothUtils.BT_MESSAGE_PAIR_BR_SUCCESS)
                    startReader();
                else {
                    m_messageDialog.showError(CAPTION_ERROR, "Сопряжение с устройством не выполнено");
                    showMenu();
                }
            }
        });
    }

    private void readerCommand(IrbisOperation.McaReaderState state, String command, int attribute) throws MPosControllerException {
        // The state is set before the command runs, so the completion in onCommandDone is read as
        // this step.
        m_irbisOper.m_readerState = state;
        m_control.executeCommand(command, attribute);
    }

    private void stopReader() {
        // Safe to call with no session open; it also hides any progress the reader showed.
        if (m_control != null)
            m_control.stopSession();
        m_control = null;
        m_messageProgress.hideMessageProgress();
    }

    @Override
    public void onCommandMessage(String message) {
        // Reader prompts are shown in the progress dialog.
        m_messageProgress.showMessageProgress(message);
    }

    @Override
    public void onProgress(double value) {
        // The percentage is rounded to a whole number: 42.6 shows as "43%".
        m_messageProgress.showMessageProgress(String.format(Locale.US, "%.0f%%", value));
    }

    @Override
    public void onCommandError(String message) {
        // The session ends first. If the host has already authorised, shown by a non-empty server
        // auth id, the authorisation is taken back; otherwise the menu returns.
        stopReader();
        m_messageDialog.showError(CAPTION_ERROR, message);
        if (m_irbisOper.m_srvAuthTrnId.length() > 0)
            sendCancel();
        else
            showMenu();
    }

    /** Each reader step moves the operation on. */
    @Override
    public void onCommandDone() {
        // Each completion is dispatched on the state readerCommand set; any exception in a step
        // ends the operation through onCommandError.
        try {
            switch (m_irbisOper.m_readerState) {
                case READER_STATE_READ_INFO:
                    // The reader's serial, type and firmware are saved to the config, and the
                    // firmware goes into later requests.
                    m_irbisOper.m_devSerial = m_control.getElement(IdElement.ID_ELEMENT_TERMINAL_ID);
                    m_config.putString(IrbisConfig.CFG_DEVICE_SN, m_irbisOper.m_devSerial);
                    m_config.putString(IrbisConfig.CFG_DEVICE_TYPE, m_irbisOper.getDeviceTypeTitle());
                    m_config.putString(IrbisConfig.CFG_DEVICE_SW, m_control.getElement(IdElement.ID_ELEMENT_FW_VER_SET));
                    m_irbisXml.setDeviceFirmware(m_config.getString(IrbisConfig.CFG_DEVICE_SW));
                    m_config.save();
                    // The EMV tables are loaded into the reader only when they are not marked
                    // loaded and the config has them. The first line of the config text is passed
                    // on its own and the remaining lines as a list; the keys are one per line.
                    if (!m_config.getBoolean(IrbisConfig.CFG_AIDS_LOADED) && m_config.getString(IrbisConfig.CFG_EMV_CONFIG).length() > 0) {
                        String[] emvConfig = m_config.getString(IrbisConfig.CFG_EMV_CONFIG).split("\n");
                        m_control.prepareEmvConfig(emvConfig[0], java.util.Arrays.copyOfRange(emvConfig, 1, emvConfig.length));
                        m_control.prepareEmvPublicKeys(m_config.getString(IrbisConfig.CFG_EMV_PUBLIC_KEYS).split("\n"));
                        readerCommand(IrbisOperation.McaReaderState.READER_STATE_EMV_CONFIG, IdCommand.ID_COMMAND_SET_EMV_CONFIG,
                                IdCommand.ID_ATTR_EMVLOAD_DEFAULT);
                    } else
                        readCard(IdCommand.ID_ATTR_READ_ANY);
                    break;
                case READER_STATE_EMV_CONFIG:
                    // Marked and saved once loaded, so later sessions go straight to the card
                    // read.
                    m_config.putBoolean(IrbisConfig.CFG_AIDS_LOADED, true);
                    m_config.saveBoolean(IrbisConfig.CFG_AIDS_LOADED);
                    readCard(IdCommand.ID_ATTR_READ_ANY);
                    break;
                case READER_STATE_READ_CARD:
                    takeCard();
                    break;
                case READER_STATE_ENTER_PIN:
                    // The encrypted PIN block from the reader goes with the stripe data into the
                    // auth request.
                    m_irbisOper.m_pinBlock = m_control.getElement(IdElement.ID_ELEMENT_PINDATA);
                    m_irbisOper.m_pinFormat = IrbisOperation.McaPinFormat.PIN_FORMAT_ISO0_3DES;
                    sendAuth();
                    break;
                case READER_STATE_EMV_COMPLETE:
                    // A card result of "0" goes on to confirmation. Any other result stops the
                    // reader and takes back the authorisation the host already gave.
                    if ("0".equals(m_control.getElement(IdElement.ID_ELEMENT_EMV_TRANS_RC)))
                        confirmStep();
                    else {
                        stopReader();
                        m_messageDialog.showError(CAPTION_ERROR, "Операция отклонена картой");
                        sendCancel();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            LogUtils.LogException(e);
            onCommandError(e.getMessage());
        }
    }

    private void readCard(int attribute) throws MPosControllerException {
        // The reader gets the amount in minor units before it processes the card.
        m_control.setElement(IdElement.ID_ELEMENT_AMOUNT, String.valueOf(m_irbisOper.m_amount));
        readerCommand(IrbisOperation.McaReaderState.READER_STATE_READ_CARD, IdCommand.ID_COMMAND_PROCESS_CARD, attribute);
    }

    /**
     * The card the reader read into the operation: a stripe (after a failed chip, a fallback), or
     * a chip with its transaction and card data. A stripe whose service code asks for a PIN gets it.
     */
    private void takeCard() throws Exception {
        // A chip read that ends in fallback gets one more read, stripe only. The counter stops a
        // second fallback, and the flag is removed so the next result is not taken as fallback
        // again.
        if ("1".equals(m_control.getElement(IdElement.ID_ELEMENT_IS_FALLBACK)) && m_irbisOper.m_fallbackCount == 0) {
            m_irbisOper.m_fallbackCount++;
            m_control.removeElement(IdElement.ID_ELEMENT_IS_FALLBACK);
            readCard(IdCommand.ID_ATTR_READ_ONLY_MAG);
            return;
        }
        // Type 0 means a stripe card. Otherwise bit 0x02 marks contactless: 3 gives contactless
        // and 1 gives contact.
        int cardType = Integer.parseInt(m_control.getElement(IdElement.ID_ELEMENT_CARD_TYPE));
        if (cardType == 0) {
            // A stripe read after a fallback is sent as a fallback stripe.
            m_irbisOper.m_cardType = m_irbisOper.m_fallbackCount > 0 ? IrbisOperation.McaCardType.CARDTYPE_MAGNETIC_FALLBACK
                    : IrbisOperation.McaCardType.CARDTYPE_MAGNETIC;
            m_irbisOper.m_encCardData = ConvertUtils.hexToByteArray(m_control.getElement(IdElement.ID_ELEMENT_TRACKDATA));
            m_irbisOper.m_panMask = m_control.getElement(IdElement.ID_ELEMENT_SHARE_PAN);
            String serviceCode = m_control.getElement(IdElement.ID_ELEMENT_MAG_SERVICE_CODE);
            // A third service-code digit of 0, 3, 5, 6 or 7 asks for a PIN: "206" does and "201"
            // does not. A code shorter than three characters throws and ends the operation through
            // onCommandError.
            if ("03567".indexOf(serviceCode.charAt(2)) >= 0) {
                // PIN entry completes in the ENTER_PIN case, which sends the authorisation.
                readerCommand(IrbisOperation.McaReaderState.READER_STATE_ENTER_PIN, IdCommand.ID_COMMAND_ENTER_PIN, 0);
                return;
            }
        } else {
            m_irbisOper.m_cardType = (cardType & 0x02) != 0 ? IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACTLESS
                    : IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT;
            m_irbisOper.m_chipTrnData = m_control.getElement(IdElement.ID_ELEMENT_EMV_TRANS_DATA);
            m_irbisOper.m_chipCardData = m_control.getElement(IdElement.ID_ELEMENT_EMV_READ_DATA);
            TagStore card = new TagStore();
            // The card data is TLV hex; the values below are read from it by tag.
            card.parseTagList(m_irbisOper.m_chipCardData);
            String pan = card.getValue(EmvTagId.TAG_PAN_5A);
            // The first six and last four digits are kept: "4111111111111111" becomes
            // "411111******1111". A card without tag 5A throws here and ends the operation.
            m_irbisOper.m_panMask = pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
            // The number 0x4F is looked up as the key "4F".
            m_irbisOper.m_appID = card.getValue(0x4F);
            // The application label is hex of ASCII text.
            m_irbisOper.m_appLabel = new String(ConvertUtils.hexToByteArray(card.getValue(EmvTagId.TAG_APPLICATION_LABEL_50)), "US-ASCII");
        }
        // A chip card, or a stripe that needs no PIN, goes to the host now.
        sendAuth();
    }

    private void sendAuth() {
        try {
            // Authorisation goes over SSL. A request that cannot be built stops the reader, since
            // no answer will come back to finish the session.
            send(IrbisXml.RequestType.TYPE_AUTH, m_irbisXml.getAuthRq(m_irbisOper), CommSpec.COMM_MSG_EXCHANGE_SSL, "Авторизация операции...");
        } catch (IrbisException e) {
            stopReader();
            showError(e);
        }
    }

    /** A chip card completes the operation with the host's answer before it is confirmed. */
    private void procAuth(String xml) throws Exception {
        // The answer fills the operation: the host data, the confirm type and the server ids used
        // later.
        m_irbisXml.procAuthRs(xml, m_irbisOper, m_irbisStatus);
        // An answer to an SMS resend only shows the SMS screen again; the card step was done in
        // the first exchange.
        if (m_irbisOper.m_authReason == IrbisOperation.McaAuthReason.AUTH_REASON_RESEND_SMS) {
            showSms();
            return;
        }
        // For a chip card the host's tags go back to the card. The auth code 8A is always set,
        // while issuer data 91 and scripts 71 and 72 are set only when the host sent them.
        if (m_irbisOper.m_cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACT ||
            m_irbisOper.m_cardType == IrbisOperation.McaCardType.CARDTYPE_CHIP_CONTACTLESS) {
            TagStore host = new TagStore();
            host.parseTagList(m_irbisOper.m_chipHostData);
            m_control.setElement(IdElement.ID_ELEMENT_EMV_ONLINE_RESULT, "0");
            m_control.setElement(IdElement.ID_ELEMENT_EMV_AUTH_CODE, host.getValue(0x8A));
            if (host.isExists(0x91))
                m_control.setElement(IdElement.ID_ELEMENT_EMV_ISSUER_AUTH_DATA, host.getValue(0x91));
            if (host.isExists(0x71))
                m_control.setElement(IdElement.ID_ELEMENT_EMV_SCRIPT_71, host.getValue(0x71));
            if (host.isExists(0x72))
                m_control.setElement(IdElement.ID_ELEMENT_EMV_SCRIPT_72, host.getValue(0x72));
            m_messageProgress.showMessageProgress("Завершение операции с картой...");
            // The card's verdict comes back in the EMV_COMPLETE case of onCommandDone.
            readerCommand(IrbisOperation.McaReaderState.READER_STATE_EMV_COMPLETE, IdCommand.ID_COMMAND_COMPLETE_EMV, 0);
        } else
            confirmStep();
    }

    /** What the host asked: an SMS code, the client's signature, or nothing. */
    private void confirmStep() {
        // The card work is over, so the session is closed before any confirm screen.
        stopReader();
        if (m_irbisOper.m_confirmType == IrbisOperation.McaConfirmType.CONFIRM_TYPE_SMS)
            showSms();
        else if (m_irbisOper.m_confirmType == IrbisOperation.McaConfirmType.CONFIRM_TYPE_CUST)
            showSign();
        else
            sendConfirm(null);
    }

    /**
     * sign is the signature image, or null for SMS and for no confirm.
     */
    private void sendConfirm(String sign) {
        try {
            send(IrbisXml.RequestType.TYPE_CONFIRM, m_irbisXml.getConfirmRq(m_irbisOper, sign), CommSpec.COMM_MSG_EXCHANGE_SSL,
                    "Подтверждение операции...");
        } catch (IrbisException e) {
            showError(e);
        }
    }

    /** A refused or failed step after the authorisation takes the operation back, a few tries at most. */
    private void sendCancel() {
        // No more cancel requests go out once MAX_CANCEL_COUNT is reached; the menu returns.
        if (m_irbisOper.m_cancelCount >= IrbisOperation.MAX_CANCEL_COUNT) {
            showMenu();
            return;
        }
        try {
            // The cancel answer is shown with the host's status text in onExchangeDone.
            send(IrbisXml.RequestType.TYPE_CANCEL, m_irbisXml.getCancelRq(m_irbisOper), CommSpec.COMM_MSG_EXCHANGE_SSL,
                    "Отмена операции...");
        } catch (IrbisException e) {
            showError(e);
            showMenu();
        }
    }

    /** Today's operations; the history types switch the list, the next button asks the next page. */
    private void showHistory() {
        // Each visit builds a new adapter, so the list starts empty before the request for today.
        m_saveState = STATE_HISTORY;
        setTitle(getString(R.string.lb_history));
        setMainView(R.layout.view_history);
        ListView list = (ListView) findViewById(R.id.list_history);
        m_histAdapter = new IrbisHistAdapter(getLayoutInflater());
        list.setAdapter(m_histAdapter);

        // The spinner's position is used as an index into HistoryType.values(), so the
        // history_types array must list the types in the enum's order.
        Spinner types = new Spinner(this);
        types.setPrompt(getString(R.string.history_types_prompt));
        types.setAdapter(ArrayAdapter.createFromResource(this, R.array.history_types, android.R.layout.simple_spinner_dropdown_item));
        types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                m_histAdapter.setHistoryType(IrbisHistAdapter.HistoryType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((ViewGroup) list.getParent()).addView(types, 0);
        showButton();
        // The first request asks for today's operations; the next button then asks for the
        // following pages.
        sendHistory(false);
    }

    private void showFeedback() {
        m_saveState = STATE_FEEDBACK;
        setTitle(getString(R.string.lb_header_contact));
        setDialogView(R.layout.view_feedback);
        showButton();
    }

    /** The settings as the config holds them; the next button sends the log by mail. */
    private void showSettings() {
        // The list shows the values held in m_config; the next button in this state mails the log.
        m_saveState = STATE_SETTINGS;
        setTitle(getString(R.string.lb_settings));
        setMainView(R.layout.form_settings_view);
        // The debug flag of the build is passed to the adapter along with the version.
        IrbisConfAdapter adapter = new IrbisConfAdapter(getLayoutInflater(), getString(R.string.app_version), BuildConfig.DEBUG);
        adapter.addItems(m_config);
        ((ListView) findViewById(R.id.list_settings)).setAdapter(adapter);
        showButton();
    }

    private void showLocked(String lockText) {
        m_saveState = STATE_LOCKED;
        // No button is shown; the screen shows only the lock image and the host's lock text.
        setImage(R.drawable.lock_img, false);
        setTitle(lockText);
        setDialogView(R.layout.view_blank);
        hideButton();
    }

    // ------------------------------------------------------------------ activation and login

    private void sendActivation() {
        // Contract and serial need at least one character and the phone at least 10, counted on
        // the formatted text.
        if (!EditTextUtils.checkEditMinLen(R.id.edit_contract, 1, "Введите номер договора") ||
            !EditTextUtils.checkEditMinLen(R.id.edit_init_phone, 10, "Введите номер телефона") ||
            !EditTextUtils.checkEditMinLen(R.id.edit_serial, 1, "Введите серийный номер устройства"))
            return;

        String contractId = EditTextUtils.getEditValue(R.id.edit_contract);
        String phone = FormatUtils.getClearPhone(EditTextUtils.getEditValue(R.id.edit_init_phone));
        String serial = EditTextUtils.getEditValue(R.id.edit_serial);
        // Only put here; the save after the activation answer stores them together with the
        // terminal id.
        m_config.putString(IrbisConfig.CFG_CONTRACT_ID, contractId);
        m_config.putString(IrbisConfig.CFG_PHONE_NUMBER, phone);
        m_config.putString(IrbisConfig.CFG_SERIAL_NUMBER, serial);
        m_irbisXml.setPhoneNumber(phone);

        // Activation uses the two activation hosts without SSL, with an encrypted exchange keyed
        // by init data read from a raw resource.
        m_commSession.setSslEnable(false);
        m_commSession.clearHosts(false);
        m_commSession.addHost(m_config.getString(IrbisConfig.CFG_ACTIVATE_HOST), m_config.getInteger(IrbisConfig.CFG_ACTIVATE_PORT));
        m_commSession.addHost(m_config.getString(IrbisConfig.CFG_ACTIVATE_HOST_EXT1), m_config.getInteger(IrbisConfig.CFG_ACTIVATE_PORT_EXT1));
        m_commSession.setInitData(readRaw(R.raw.irbis_init_v1));
        try {
            send(IrbisXml.RequestType.TYPE_ACTIVE, m_irbisXml.getActiveRq(contractId, serial),
                    CommSpec.COMM_MSG_EXCHANGE_ENCRYPTED, "Активация терминала...");
        } catch (IrbisException e) {
            showError(e);
        }
    }

    private void sendRegistration() {
        // Both fields must match, and the library's password rules must pass; its exception
        // message is shown as the warning.
        String password = EditTextUtils.getEditValue(R.id.edit_password1);
        if (!password.equals(EditTextUtils.getEditValue(R.id.edit_password2))) {
            m_messageDialog.showWarn(CAPTION_ERROR, "Пароли не совпадают");
            return;
        }
        try {
            SecUtils.checkPassword(password);
        } catch (Exception e) {
            m_messageDialog.showWarn(CAPTION_ERROR, e.getMessage());
            return;
        }
        // Kept for procRegister, which unlocks the certificate and stores the password hash with
        // it.
        m_password = password;
        try {
            send(IrbisXml.RequestType.TYPE_REGISTER, m_irbisXml.getRegisterRq(m_smsCode, password),
                    CommSpec.COMM_MSG_EXCHANGE_ENCRYPTED, "Регистрация терминала...");
        } catch (IrbisException e) {
            showError(e);
        }
    }

    /** A typed password that passes is kept for fingerprint login where the sensor is ready. */
    private void loginByPassword(String password) {
        // Only a password that logs in is kept for fingerprint. It is saved only when none is
        // stored, and fingerprint login is switched on only when the save succeeds.
        if (!login(password))
            return;
        FingerprintUtils.setLastLoginByFingerprint(m_preferences, false);
        if (FingerprintUtils.lenPin(m_preferences) == 0 && FingerprintUtils.savePin(this, m_preferences, password))
            FingerprintUtils.setUseFingerprint(m_preferences, true);
    }

    private boolean login(String password) {
        try {
            // The SHA-256 of the typed password must match the stored hash, and nothing else runs
            // otherwise.
            if (!m_config.checkPasswordHash(DiffUtils.getSha256(password))) {
                m_messageDialog.showWarn(CAPTION_ERROR, "Неверный пароль");
                return false;
            }
            m_password = password;
            // The stored key data opens with this password; a failure there is shown as a crypt
            // error rather than a wrong password.
            installSsl(m_config.getString(IrbisConfig.CFG_NODE_KS_DATA), m_config.getString(IrbisConfig.CFG_TRUST_DATA));
            sendConfig();
            return true;
        } catch (IrbisException e) {
            showError(e);
        } catch (Exception e) {
            LogUtils.LogException(e);
            showError(new IrbisException(e, ErrorConst.TYPE_CRYPT, ErrorConst.ERR_UNKNOWN));
        }
        return false;
    }

    /** TLS with the terminal's certificate to the hosts the registration gave. */
    private void installSsl(String nodeKsData, String trustData) throws IrbisException {
        // A failed install throws, so the hosts and SSL flag below stay as they were.
        if (!m_commSession.installSslData(nodeKsData, m_password, trustData))
            IrbisException.throwException("SSL data not installed", ErrorConst.TYPE_CRYPT, ErrorConst.ERR_UNKNOWN);
        // The certificate dates and issuer are put into the config, where the settings list can
        // show them.
        m_config.putString(IrbisConfig.CFG_NODE_CRT_EXP, m_commSession.getCertInfo(CommConfig.CertInfoType.CRT_INFO_NODE_DATE));
        m_config.putString(IrbisConfig.CFG_TRUST_CRT_EXP, m_commSession.getCertInfo(CommConfig.CertInfoType.CRT_INFO_TRUST_DATE));
        m_config.putString(IrbisConfig.CFG_NODE_CRT_ISSUER, m_commSession.getCertInfo(CommConfig.CertInfoType.CRT_INFO_NODE_ISSUER));

        // The host list is replaced by the five SSL hosts from the config, and SSL is switched on
        // only after the list is in place.
        m_commSession.clearHosts(true);
        m_commSession.addSslHost(m_config.getString(IrbisConfig.CFG_HOST), m_config.getInteger(IrbisConfig.CFG_PORT));
        m_commSession.addSslHost(m_config.getString(IrbisConfig.CFG_HOST_EXT1), m_config.getInteger(IrbisConfig.CFG_PORT_EXT1));
        m_commSession.addSslHost(m_config.getString(IrbisConfig.CFG_HOST_EXT2), m_config.getInteger(IrbisConfig.CFG_PORT_EXT2));
        m_commSession.addSslHost(m_config.getString(IrbisConfig.CFG_HOST_EXT3), m_config.getInteger(IrbisConfig.CFG_PORT_EXT3));
        m_commSession.addSslHost(m_config.getString(IrbisConfig.CFG_HOST_EXT4), m_config.getInteger(IrbisConfig.CFG_PORT_EXT4));
        m_commSession.setSslEnable(true);
    }

    /** A certificate that expires within two weeks is renewed with this request. */
    private void sendConfig() throws Exception {
        // The serial from activation goes into the config request.
        m_irbisOper.m_devSerial = m_config.getString(IrbisConfig.CFG_SERIAL_NUMBER);
        // The EMV check values let the host tell whether the reader tables are current; the
        // certificate flag asks for a new certificate.
        send(IrbisXml.RequestType.TYPE_CONFIG,
                m_irbisXml.getConfigRq(m_irbisOper, DiffUtils.getSha256(m_password), m_config.getString(IrbisConfig.CFG_EMV_CONFIG_CHECK),
                        m_config.getString(IrbisConfig.CFG_EMV_PUBLIC_KEYS_CHECK), m_commSession.requiredUpdateCertificate(), m_password),
                CommSpec.COMM_MSG_EXCHANGE_SSL, "Получение настроек...");
    }

    private void sendHistory(boolean nextPage) {
        // Passed on to the adapter when the answer arrives, so a page is added as a next page.
        m_historyUpdate = nextPage;
        try {
            String xml;
            // A next page starts after the rows already held: with 20 rows it asks from row 21.
            if (nextPage)
                xml = m_irbisXml.getUpdateHistRq(m_histAdapter.getCount(IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) + 1);
            else {
                // Today runs from 00:00:00 to the next midnight less one second, 23:59:59.
                Calendar day = Calendar.getInstance();
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                Date start = day.getTime();
                day.add(Calendar.DAY_OF_MONTH, 1);
                day.add(Calendar.SECOND, -1);
                xml = m_irbisXml.getHistRq(start, day.getTime());
            }
            send(IrbisXml.RequestType.TYPE_HISTORY, xml, CommSpec.COMM_MSG_EXCHANGE_SSL, "Получение истории операций...");
        } catch (IrbisException e) {
            showError(e);
        }
    }

    private void sendFeedback() {
        // An empty message is refused before any request.
        if (!EditTextUtils.checkEditMinLen(R.id.edit_contact_message, 1, "Введите текст сообщения"))
            return;
        try {
            send(IrbisXml.RequestType.TYPE_CUSTMSG, m_irbisXml.getCustMsgRq(EditTextUtils.getEditValue(R.id.edit_contact_message)),
                    CommSpec.COMM_MSG_EXCHANGE_SSL, "Отправка сообщения...");
        } catch (IrbisException e) {
            showError(e);
        }
    }

    private void sendLog() {
        try {
            // The current log file is mailed with the terminal id in the text.
            MailUtils.sendMail(this, LogUtils.getLogFileName(), 0, "", getString(R.string.app_name) + ": журнал",
                    "Терминал " + m_config.getString(IrbisConfig.CFG_CLIENT_ID), "Отправить журнал", true);
        } catch (Exception e) {
            m_messageDialog.showError(CAPTION_ERROR, e.getMessage());
        }
    }

    private void send(IrbisXml.RequestType request, String xml, int exchangeType, String waitText) {
        // Set before sending, so the answer is read as this request. A send refused at once hides
        // the progress and shows a communication error with no answer to wait for.
        m_request = request;
        m_messageProgress.showMessageProgress(waitText);
        if (!m_commSession.sendDataMessage(xml, exchangeType)) {
            m_messageProgress.hideMessageProgress();
            m_messageDialog.showError(CAPTION_ERROR, ErrorMessages.getErrorText(ErrorConst.TYPE_COMM, ErrorConst.ERR_UNKNOWN));
        }
    }

    // ------------------------------------------------------------------ host answers

    @Override
    public void onExchangeDone(int resultCode, String xml) {
        // The progress is hidden for every answer, good or failed.
        m_messageProgress.hideMessageProgress();
        if (resultCode != CommSpec.COMM_OK || xml == null) {
            LogUtils.LogStringE("Host exchange failed: %d", resultCode);
            m_messageDialog.showError(CAPTION_ERROR, ErrorMessages.getErrorText(ErrorConst.TYPE_COMM, resultCode));
            // A failed exchange stops the reader for an authorisation. A failed confirm or cancel
            // leads to a cancel, limited by sendCancel's count. Other requests only show the
            // error.
            if (m_request == IrbisXml.RequestType.TYPE_AUTH)
                stopReader();
            else if (m_request == IrbisXml.RequestType.TYPE_CONFIRM || m_request == IrbisXml.RequestType.TYPE_CANCEL)
                sendCancel();
            return;
        }
        try {
            switch (m_request) {
                case TYPE_ACTIVE:
                    // The terminal id from the answer becomes the source id of later requests and
                    // is saved along with the activation data.
                    m_irbisXml.procActiveRs(xml, m_irbisStatus);
                    String terminalId = m_irbisXml.getXPathElement(
                            "/Irbis/IrbisSvcResponse/IrbisActiveResponse/MsgHeadResponse/RouteInf/TerminalId");
                    m_irbisXml.setSourceId(terminalId);
                    m_config.putString(IrbisConfig.CFG_CLIENT_ID, terminalId);
                    m_config.save();
                    showInitSms();
                    break;
                case TYPE_REGISTER:
                    procRegister(xml);
                    break;
                case TYPE_CONFIG:
                    procConfig(xml);
                    break;
                case TYPE_HISTORY:
                    m_irbisXml.procHistRs(xml, m_irbisStatus);
                    // The rows are added as a first page or as a next page according to
                    // m_historyUpdate.
                    m_histAdapter.addItems(m_irbisXml, m_historyUpdate);
                    break;
                case TYPE_AUTH:
                    procAuth(xml);
                    break;
                case TYPE_CONFIRM:
                    m_irbisXml.procConfirmRs(xml, m_irbisOper, m_irbisStatus);
                    // The transaction counter moves on only after a confirmed operation.
                    m_config.incTrnCounter();
                    showReceipt();
                    break;
                case TYPE_CANCEL:
                    m_irbisXml.procCancelRs(xml, m_irbisStatus);
                    m_messageDialog.showInfo(CAPTION_CANCEL, m_irbisStatus.m_statusText);
                    showMenu();
                    break;
                case TYPE_CUSTMSG:
                    m_irbisXml.procCustMsgRs(xml, m_irbisStatus);
                    m_messageDialog.showInfo(getString(R.string.lb_header_contact), m_irbisStatus.m_statusText);
                    showMenu();
                    break;
                default:
                    break;
            }
        } catch (IrbisException e) {
            // A failed registration returns to the SMS screen to type the code again. A failed
            // first authorisation ends the reader session. A failed cancel returns to the menu.
            if (m_request == IrbisXml.RequestType.TYPE_REGISTER)
                showInitSms();
            else if (m_request == IrbisXml.RequestType.TYPE_AUTH && m_irbisOper.m_authReason == IrbisOperation.McaAuthReason.AUTH_REASON_ORIG) {
                stopReader();
                showMenu();
            } else if (m_request == IrbisXml.RequestType.TYPE_CANCEL)
                showMenu();
            // showError comes after any screen change, so a lock it applies replaces that screen.
            showError(e);
        } catch (Exception e) {
            LogUtils.LogException(e);
            // Errors that are not the app's own are logged and shown as unknown.
            showError(new IrbisException(e, ErrorConst.TYPE_UNKNOWN, ErrorConst.ERR_UNKNOWN));
        }
    }

    private void procRegister(String xml) throws Exception {
        // The answer gives the SSL host and port and the certificate; the certificate is unlocked
        // with m_password, so registration must have set it.
        m_irbisXml.procRegisterRs(xml, m_irbisStatus);
        String path = "/Irbis/IrbisSvcResponse/IrbisRegisterResponse/";
        m_config.putString(IrbisConfig.CFG_HOST, m_irbisXml.getXPathElement(path + "HostAddr/HostName"));
        m_config.putParam(IrbisConfig.CFG_PORT, m_irbisXml.getXPathElement(path + "HostAddr/HostPort"));
        installCertificate(m_irbisXml.getXPathElement(path + "CertificateData/CertificateDataContent"));
        // Only after the certificate is installed is the app marked active, with the password
        // hash, and saved; the config request then goes over the new SSL session.
        m_config.setPasswordHash(DiffUtils.getSha256(m_password));
        m_config.putInteger(IrbisConfig.CFG_APP_STATE, IrbisConfig.APP_STATE_ACTIVE);
        m_config.save();
        sendConfig();
    }

    /** The certificate content of a host answer becomes the terminal's TLS material. */
    private void installCertificate(String content) throws IrbisException {
        // The node data needs the password. If either part is missing, nothing is stored and the
        // answer counts as a message error.
        String nodeKsData = CommUtils.getNodeKsData(content, m_password);
        String trustData = CommUtils.getTrustData(content);
        if (nodeKsData == null || trustData == null)
            IrbisException.throwException("Certificate data not valid", ErrorConst.TYPE_MSGPRC, ErrorConst.ERR_MSGPRC_KEYDATA_LOST);
        m_config.putString(IrbisConfig.CFG_NODE_KS_DATA, nodeKsData);
        m_config.putString(IrbisConfig.CFG_TRUST_DATA, trustData);
        installSsl(nodeKsData, trustData);
    }

    private void procConfig(String xml) throws Exception {
        // Each ConfigParam is put under its name; the XPath index is 1-based.
        m_irbisXml.procConfigRs(xml, m_irbisStatus);
        String params = "/Irbis/IrbisSvcResponse/IrbisConfigResponse/ConfigData/ConfigDataContent/ConfigParam";
        // The EMV check values are taken before the update. When they change, the tables are
        // marked unloaded, and the next reader session loads them again.
        String emvChecks = m_config.getString(IrbisConfig.CFG_EMV_CONFIG_CHECK) + m_config.getString(IrbisConfig.CFG_EMV_PUBLIC_KEYS_CHECK);
        for (int i = 1; i <= m_irbisXml.getXPathCount(params); i++)
            m_config.putParam(m_irbisXml.getXPathElement(params, "Name", i), m_irbisXml.getXPathElement(params, "Value", i));
        // Changed reader tables go to the reader at its next session.
        if (!emvChecks.equals(m_config.getString(IrbisConfig.CFG_EMV_CONFIG_CHECK) + m_config.getString(IrbisConfig.CFG_EMV_PUBLIC_KEYS_CHECK)))
            m_config.putBoolean(IrbisConfig.CFG_AIDS_LOADED, false);
        // An empty value means no new certificate came with the answer.
        String certificate = m_irbisXml.getXPathElement("/Irbis/IrbisSvcResponse/IrbisConfigResponse/CertificateData/CertificateDataContent");
        if (certificate.length() > 0)
            installCertificate(certificate);
        m_config.save();
        // Currencies and seller text are reloaded, since the config answer may have changed them.
        CurrencyHolder.load(m_config.getString(IrbisConfig.CFG_CURRENCY_HOLDER));
        setSellerInfo(m_config.getString(IrbisConfig.CFG_SELLER_NAME), m_config.getString(IrbisConfig.CFG_SELLER_INFO));
        // A lock code from the host locks the app; otherwise the menu opens.
        if (m_irbisStatus.m_lockCode > 0)
            lockApp();
        else
            showMenu();
    }

    private void showError(IrbisException e) {
        // A lock from the last answer takes precedence over any error text.
        if (m_irbisStatus.m_lockCode > 0) {
            lockApp();
            return;
        }
        String text = ErrorMessages.getErrorText(e.getErrorModule(), e.getErrorCode());
        // For message-processing errors the host's own status text is added on a new line.
        if (e.getErrorModule() == ErrorConst.TYPE_MSGPRC && m_irbisStatus.m_statusText.length() > 0)
            text += "\n" + m_irbisStatus.m_statusText;
        m_messageDialog.showError(CAPTION_ERROR, text);
    }

    /** The host's lock data locks the app until it is activated anew. */
    private void lockApp() {
        // Saved, so the next start opens the locked screen with the same reason.
        m_config.putInteger(IrbisConfig.CFG_APP_STATE, IrbisConfig.APP_STATE_LOCKED);
        m_config.putString(IrbisConfig.CFG_APP_STATUS_REASON, m_irbisStatus.m_lockText);
        m_config.save();
        showLocked(m_irbisStatus.m_lockText);
    }

    // ------------------------------------------------------------------ reader on USB

    private static boolean isReader(UsbDevice device) {
        // Null-safe, and matched on both ids.
        return device != null && device.getVendorId() == READER_USB_VID && device.getProductId() == READER_USB_PID;
    }

    /** A VI218 plugged in is used from the next reader session on, once the user permits it. */
    @Override
    public void onDeviceAttached(UsbDevice usbDev) {
        // Other USB devices are ignored. Without permission one is requested, and the answer
        // arrives in onDevicePermission.
        if (!isReader(usbDev))
            return;
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        // An open session keeps its transport; the USB reader is used from the next startReader.
        if (manager.hasPermission(usbDev))
            m_usbReader = usbDev;
        else
            manager.requestPermission(usbDev, FactoryMPos.getUsbBroadcastReceiver().getPendingIntent());
    }

    @Override
    public void onDevicePermission(UsbDevice usbDev, boolean result) {
        // Only a granted permission for the reader makes it the USB reader.
        if (isReader(usbDev) && result)
            m_usbReader = usbDev;
    }

    @Override
    public void onDeviceDetached(UsbDevice usbDev) {
        // Detaching the reader sends the next session back to Bluetooth.
        if (isReader(usbDev))
            m_usbReader = null;
    }

    // ------------------------------------------------------------------ reader library log

    @Override
    public void write(int traceLevel, String value) {
        // Reader-library trace lines go to the app log at their level.
        LogUtils.LogStringMPOS(traceLevel, value);
    }

    @Override
    public void writeException(Exception ex) {
        LogUtils.LogException(ex);
    }

    @Override
    public String dumpBuffer(byte[] buffer, int bufferOffset, int bufferLength, boolean bNewLine) {
        // The bytes asked for as hex, with a newline when requested.
        return ConvertUtils.byteArrayToHex(buffer, bufferOffset, bufferLength) + (bNewLine ? "\n" : "");
    }

    private byte[] readRaw(int resId) {
        // Reads in 1 KB blocks until read gives -1, then returns the whole resource. Any failure
        // is logged and gives null.
        try (InputStream in = getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            LogUtils.LogException(e);
            return null;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm" (DateTimeUtils.formatXmlDateTimeToMin) shown as "dd.MM.yyyy HH:mm"; a value
     * in another form is shown as it is.
     */
    public static String convertDate(String dateTime) {
        try {
            // parse reads from the start of the text, so trailing text after the minutes is
            // ignored; only text that does not begin in the input form is returned unchanged.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(in.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
