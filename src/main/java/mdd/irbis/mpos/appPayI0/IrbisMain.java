package mdd.irbis.mpos.appPayI0;

import android.Manifest;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mdd.irbis.libs.droid.ui.EditTextUtils;
import mdd.irbis.libs.droid.ui.MessageDialog;
import mdd.irbis.libs.droid.ui.ViewScaler;
import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.droid.utils.PhoneUtils;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.ThreadUtils;
import mdd.irbis.mpos.appPay.CurrencyHolder;
import mdd.irbis.mpos.appPay.IrbisBase;
import mdd.irbis.mpos.appPay.IrbisConfig;
import mdd.irbis.mpos.appPay.Permission;

/**
 * The launcher activity: sets the libraries going, loads the settings and shows the base form.
 */
public class IrbisMain extends IrbisBase {

    private static final String[] READER_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.READ_PHONE_STATE
    };

    protected IrbisConfig   m_config;
    protected MessageDialog m_messageDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ResUtils.initResources(this);
        LogUtils.initLogger(this);
        ThreadUtils.setThreadExceptionHandlerToLog();
        initPhoneInf();
        ViewScaler.initScaler(this);

        m_messageDialog = new MessageDialog();
        m_messageDialog.initialize(this);
        EditTextUtils.initParams(this, m_messageDialog);

        m_config = new IrbisConfig(PreferenceManager.getDefaultSharedPreferences(this));
        m_config.load();
        m_config.putString(IrbisConfig.CFG_LOG_FILE_NAME, LogUtils.getLogFileName());
        m_config.putString(IrbisConfig.CFG_LOG_STATE, LogUtils.getLogState());
        CurrencyHolder.load(m_config.getString(IrbisConfig.CFG_CURRENCY_HOLDER));

        startApp();
        setTitle(getString(R.string.app_name));
        setSellerInfo(m_config.getString(IrbisConfig.CFG_SELLER_NAME), m_config.getString(IrbisConfig.CFG_SELLER_INFO));

        Permission.requestPermissions(this, READER_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Permission.PERMISSION_REQUEST_CODE)
            initPhoneInf();
    }

    /** The phone's data needs READ_PHONE_STATE; without it the defaults stay. */
    private void initPhoneInf() {
        try {
            PhoneUtils.initPhoneInf(this);
        } catch (SecurityException e) {
            LogUtils.LogException(e);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * "yyyy-MM-dd HH:mm" (DateTimeUtils.formatXmlDateTimeToMin) shown as "dd.MM.yyyy HH:mm"; a value
     * in another form is shown as it is.
     */
    public static String convertDate(String dateTime) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(in.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
