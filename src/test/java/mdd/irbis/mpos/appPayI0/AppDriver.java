/*
 * Wraps one IrbisMain activity built by Robolectric and offers chained helpers that type, tap and
 * wait as a user would. Taps and waits run the main looper, so click handlers and posted host
 * replies get to run. waitFor polls with a time limit while host traffic completes. activate
 * chains the steps of a fresh install and takes the SMS code from the host's outbox.
 */
package mdd.irbis.mpos.appPayI0;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import irbis.host.HostStandIn;
import mdd.irbis.mpos.appPay.IrbisConfig;

/** Drives IrbisMain as a user does: types into fields, taps, waits for the host's answers. */
class AppDriver {

    static final String PASSWORD = "Mpos7Secure";

    final IrbisMain main;

    AppDriver() {
        // setup takes the activity through create, start and resume, so its views exist when the
        // constructor returns.
        main = Robolectric.buildActivity(IrbisMain.class).setup().get();
    }

    /** Points the app's activation settings at the host stand-in. */
    AppDriver pointAt(HostStandIn host) {
        main.m_config.putString(IrbisConfig.CFG_ACTIVATE_HOST, "127.0.0.1");
        main.m_config.putInteger(IrbisConfig.CFG_ACTIVATE_PORT, host.getPort());
        // save stores both settings, so the activation request goes to the host's address and
        // port.
        main.m_config.save();
        return this;
    }

    AppDriver type(int editId, String text) {
        ((EditText) main.findViewById(editId)).setText(text);
        return this;
    }

    AppDriver tap(int viewId) {
        main.findViewById(viewId).performClick();
        // Runs the tasks the click posted to the main looper before returning.
        ShadowLooper.idleMainLooper();
        return this;
    }

    String text(int viewId) {
        return ((TextView) main.findViewById(viewId)).getText().toString();
    }

    boolean shows(int viewId) {
        // A view id that is found stands for its screen being shown.
        return main.findViewById(viewId) != null;
    }

    /** A finger stroke across the view, as a client signs: down, moves, up through its touch handling. */
    static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Twelve moves from x 18 to 106, then an up at (110,20). They are dispatched through the
        // view, so its own touch handling receives them.
        for (int i = 1; i <= 12; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 8 * i, 10 + 3 * (i % 4), 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 13, MotionEvent.ACTION_UP, 110, 20, 0));
    }

    /** The text of the latest message dialog. */
    static String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back and skips dialogs with no text view; an empty string
        // means no message dialog was found.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView text = dialogs.get(i).findViewById(R.id.textview_text);
            if (text != null)
                return text.getText().toString();
        }
        return "";
    }

    void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 seconds, running the looper before each check and sleeping 20 ms
        // between checks, then fails with the last dialog text.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("the app did not get there; last dialog: " + dialogText());
    }

    /** A fresh install activated against the host and at its menu. */
    AppDriver activate(HostStandIn host) {
        pointAt(host);
        type(R.id.edit_contract, "4520-118").type(R.id.edit_init_phone, "375291234567").type(R.id.edit_serial, "VI218000417");
        // The outbox size before the tap marks where this activation's SMS will land, so earlier
        // messages are skipped.
        int sent = host.smsOutbox.size();
        tap(R.id.next_btn);
        waitFor(() -> shows(R.id.edit_sms));
        String sms = host.smsOutbox.get(sent);
        // The last six characters of the SMS are taken as the code.
        type(R.id.edit_sms, sms.substring(sms.length() - 6)).tap(R.id.next_btn);
        type(R.id.edit_password1, PASSWORD).type(R.id.edit_password2, PASSWORD).tap(R.id.next_btn);
        waitFor(() -> shows(R.id.menu_pay));
        return this;
    }
}
