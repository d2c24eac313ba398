/*
 * Starts the main activity as on a fresh install, with READ_PHONE_STATE granted. It checks that
 * the activation form is shown, that version 2.1.0 is written to the default preferences, and that
 * the base currency is set to 933 with code BYN.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mdd.irbis.libs.droid.utils.PhoneUtils;
import mdd.irbis.mpos.appPay.CurrencyHolder;
import mdd.irbis.mpos.appPay.IrbisConfig;

@RunWith(RobolectricTestRunner.class)
public class IrbisMainTest {

    @Test
    public void freshInstallShowsTitleAndBaseFormAndStoresDefaults() {
        // The permission is granted before the activity is built, so the phone id lookup at
        // start-up is allowed to run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        IrbisMain main = Robolectric.buildActivity(IrbisMain.class).setup().get();
        // The phone reports no line number: its id comes from the next source there is.
        assertNotNull(PhoneUtils.getPhoneIdExt());

        // A fresh install starts at the activation form.
        assertEquals("Активация терминала", ((TextView) main.findViewById(R.id.title_view)).getText().toString());
        assertNotNull(main.findViewById(R.id.edit_contract));
        assertNotNull(main.findViewById(R.id.next_btn));
        assertNotNull(main.findViewById(R.id.menu_button));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The version string is written to preferences on first start, so a later start can
        // compare against it.
        assertEquals("2.1.0", prefs.getString(IrbisConfig.CFG_VERSION, ""));
        // Currency 933 with code BYN becomes the base currency as soon as the app starts, before
        // any activation.
        assertEquals(Integer.valueOf(933), CurrencyHolder.getInstance().getCurrencyBaseId());
        assertEquals("BYN", CurrencyHolder.getInstance().getCurrencyBaseCode());
    }
}
