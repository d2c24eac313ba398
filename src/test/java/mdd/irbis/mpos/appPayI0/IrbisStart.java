package mdd.irbis.mpos.appPayI0;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import irbis.host.HostStandIn;
import irbis.keystore.AndroidKeyStoreStandIn;

/**
 * The app's start in Robolectric, its host here, with the host stand-in on a free loopback port
 * and the app's activation settings pointed at it. Each screen is saved as target/screen-N.png
 * and its texts are printed. Then it reads a user's steps from standard input, one a line:
 * "type ID TEXT" (ID an id name such as edit_contract), "tap ID" (next_btn, menu_pay, or a dialog's
 * button_close) and "wait" (lets the host answer); each step shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IrbisStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(IrbisStart.class).wasSuccessful() ? 0 : 1);
    }

    private int m_screen = 0;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (HostStandIn host = new HostStandIn()) {
            AppDriver app = new AppDriver().pointAt(host);
            show(app.main);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] step = line.trim().split("\\s+", 3);
                if (step[0].equals("type") && step.length == 3)
                    app.type(id(app, step[1]), step[2]);
                else if (step[0].equals("tap") && step.length == 2)
                    tap(app, step[1]);
                else if (!step[0].equals("wait"))
                    continue;
                long end = System.currentTimeMillis() + (step[0].equals("type") ? 0 : 3000);
                do {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                } while (System.currentTimeMillis() < end);
                show(app.main);
            }
        }
    }

    private static int id(AppDriver app, String name) {
        return app.main.getResources().getIdentifier(name, "id", app.main.getPackageName());
    }

    private static void tap(AppDriver app, String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id(app, name)) != null)
            dialog.findViewById(id(app, name)).performClick();
        else
            app.tap(id(app, name));
    }

    private void show(IrbisMain main) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
