package mdd.irbis.mpos.appPayI0;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Collections;

import irbis.host.HostStandIn;
import irbis.keystore.AndroidKeyStoreStandIn;
import irbis.reader.Vi218StandIn;

/**
 * The app's start in Robolectric, its host here, with the host stand-in on a free loopback port
 * and the app's activation settings pointed at it, and a VI218 reader stand-in paired over
 * Bluetooth. Each screen is saved as target/screen-N.png and its texts are printed. Then it reads a
 * user's steps from standard input, one a line: "type ID TEXT" (ID an id name such as
 * edit_contract), "tap ID" (next_btn, menu_pay, or a dialog's button_close), "pick N" (item N of a
 * list dialog, such as the reader to use, or else of the drop-down on the screen), "sign ID" (a finger
 * stroke across the view), "back" (the device's back key), "card stripe|chip" (the customer presents
 * a card) and "wait" (lets the host answer); each step shows the screen again, and an activity the
 * app started. A step that can't be taken prints why, and the run goes on. "quit" ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IrbisStart {

    /**
     * Runs this class through JUnit from the command line. The exit code is 0 only if the run
     * passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(IrbisStart.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Numbers the saved screens from 0 in the order they are shown.
     */
    private int m_screen = 0;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("SUNYARD218-0417");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Vi218StandIn reader = Vi218StandIn.plugIn(device.getAddress());
        try (HostStandIn host = new HostStandIn()) {
            // pointAt leaves activation to the user's own steps.
            AppDriver app = new AppDriver().pointAt(host);
            show(app.main);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                // The split keeps at most three parts, so the text of a "type" step may contain
                // spaces. An empty line yields "" and is reported as no such step.
                String[] step = line.trim().split("\\s+", 3);
                if (step[0].equals("quit"))
                    break;
                try {
                    // A step with the wrong number of words falls through to "no such step". A bad
                    // number in "pick" throws NumberFormatException, which is an
                    // IllegalArgumentException, so it is reported too.
                    if (step[0].equals("type") && step.length == 3)
                        ((TextView) view(app, step[1])).setText(step[2]);
                    else if (step[0].equals("tap") && step.length == 2)
                        view(app, step[1]).performClick();
                    else if (step[0].equals("sign") && step.length == 2)
                        AppDriver.sign(view(app, step[1]));
                    else if (step[0].equals("pick") && step.length == 2)
                        pick(app, Integer.parseInt(step[1]));
                    else if (step[0].equals("back") && step.length == 1)
                        app.main.onBackPressed();
                    else if (step[0].equals("card") && step.length == 2) {
                        // Only the word "chip" gives a chip card, with service code 201. Any other
                        // word gives a stripe card with 101.
                        reader.card = new Vi218StandIn.TestCard();
                        reader.card.chip = step[1].equals("chip");
                        reader.card.serviceCode = reader.card.chip ? "201" : "101";
                    }
                    else if (!step[0].equals("wait"))
                        throw new IllegalArgumentException("no such step");
                } catch (IllegalArgumentException e) {
                    // A step that is not taken is neither idled nor shown again.
                    System.out.println("  -- step \"" + line.trim() + "\" not taken: " + e.getMessage());
                    continue;
                }
                // A "type" step idles once and shows at once. Every other step runs the main
                // looper for 3 seconds in 50 ms turns, so answers from the host and reader threads
                // can land.
                long end = System.currentTimeMillis() + (step[0].equals("type") ? 0 : 3000);
                do {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                } while (System.currentTimeMillis() < end);
                show(app.main);
            }
        }
    }

    /** The view with that id name on the open dialog, else on the screen. */
    private static View view(AppDriver app, String name) {
        int id = app.main.getResources().getIdentifier(name, "id", app.main.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The open dialog is searched first, so its button wins over a view with the same id
        // behind it.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null)
            view = app.main.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + name + " on the screen or its dialog");
        return view;
    }

    /** Item N of the open list dialog, else of the drop-down on the screen. */
    private static void pick(AppDriver app, int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner dropDown = spinner(app.main.getWindow().getDecorView());
        // Only a showing AlertDialog with a list counts as a list dialog. Otherwise the first
        // shown drop-down is used.
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null)
            shadowOf((AlertDialog) dialog).clickOnItem(item);
        else if (dropDown != null)
            dropDown.setSelection(item);
        else
            throw new IllegalArgumentException("no list to pick from");
    }

    /** The first drop-down shown in the view, or null. */
    private static Spinner spinner(View view) {
        // Searches depth first and returns the first match in child order. isShown also needs
        // every ancestor to be visible.
        if (view instanceof Spinner && view.isShown())
            return (Spinner) view;
        Spinner found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = spinner(((ViewGroup) view).getChildAt(i));
        return found;
    }

    private void show(IrbisMain main) throws Exception {
        // Idles up to a second so pending layout and posted work finish before drawing.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = main.getWindow().getDecorView();
        endAnimations(root);
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it throws if target/ does not
        // exist.
        File png = new File("target/screen-" + (m_screen++) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Drains every activity started since the last screen. A chooser is unwrapped to print the
        // intent it carries.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            Intent shown = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
            System.out.println("  -- started: " + shown.getAction() + " subject: " + shown.getStringExtra(Intent.EXTRA_SUBJECT)
                    + " text: " + shown.getStringExtra(Intent.EXTRA_TEXT) + " file: " + shown.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    /** The screen as it stands once its slide and fade animations are over. */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are skipped, and so are empty texts.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
