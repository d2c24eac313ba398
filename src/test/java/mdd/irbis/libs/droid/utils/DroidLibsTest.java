/*
 * Tests the Android helper utilities under Robolectric. LogUtils is checked for rotation of an
 * oversized log, trace-level filtering, recovery after its folder is deleted, the
 * uncaught-exception hook and binary dumps to external storage. XmlInParser builds a nested
 * document that XmlOutParser reads back by path, index and group count. ViewScaler, LayoutHelper
 * and TouchView run on a real activity. Bluetooth discovery, bonded-list filtering and pairing run
 * against Vi218StandIn devices. The utilities keep static state, so tearDown unplugs every
 * Vi218StandIn device before the next test.
 */
package mdd.irbis.libs.droid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import irbis.reader.Vi218StandIn;
import mdd.irbis.libs.droid.bt.BluetoothDeviceFinder;
import mdd.irbis.libs.droid.bt.BluetoothPairing;
import mdd.irbis.libs.droid.bt.BluetoothUtils;
import mdd.irbis.libs.droid.ui.LayoutHelper;
import mdd.irbis.libs.droid.ui.TouchView;
import mdd.irbis.libs.droid.ui.ViewScaler;
import mdd.irbis.mpos.appPayI0.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroidLibsTest {

    @After
    public void tearDown() {
        Vi218StandIn.unplugAll();
    }

    @Test
    public void fileLogRotatesAndDumpsData() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IRBIS/LOG");
        folder.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "app.log"), "rw")) {
            // One byte over 5 MiB (5,242,881 bytes); initLogger is expected to move this file to
            // appprv.log whole rather than append to it.
            big.setLength(5 * 1024 * 1024 + 1);
        }
        // The cached log file name is cleared so initLogger derives it again instead of keeping
        // one from an earlier test.
        ReflectionHelpers.setStaticField(LogUtils.class, "m_logFileName", "");
        assertTrue(LogUtils.initLogger(RuntimeEnvironment.getApplication()));
        assertEquals(5 * 1024 * 1024 + 1, new File(folder, "appprv.log").length());
        // At level 3, info lines are written with the |INF| marker and the debug call is dropped.
        LogUtils.setTraceLevel(3);
        LogUtils.LogStringI("Reader %s ready", "VI218");
        LogUtils.LogStringD("not written at level 3");
        String log = new String(Files.readAllBytes(new File(LogUtils.getLogFileName()).toPath()), "UTF-8");
        assertTrue(log.contains("|INF|"));
        assertTrue(log.contains("Reader VI218 ready"));
        assertFalse(log.contains("not written"));
        assertEquals("SUCCESS", LogUtils.getLogState());

        // A write that fails (the folder is gone) is followed by writes to the log made anew.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
        // The outcome of this first write into the missing folder is not asserted; only the second
        // write is required to reach a log file.
        LogUtils.LogStringE("lost");
        LogUtils.LogStringE("Reader back");
        assertEquals("SUCCESS", LogUtils.getLogState());
        assertTrue(new String(Files.readAllBytes(new File(LogUtils.getLogFileName()).toPath()), "UTF-8").contains("Reader back"));

        // An uncaught exception is logged, then handed on to the handler that ends the process.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        // The recording handler is installed before setThreadExceptionHandlerToLog so the logging
        // handler ends up passing the crash to it; the finally block puts the original handler
        // back.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> ended.add(throwable));
        try {
            ThreadUtils.setThreadExceptionHandlerToLog();
            RuntimeException crash = new RuntimeException("main thread died");
            // The installed default handler is called directly; exactly one recorded throwable,
            // the same crash object, shows it was passed on once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), ended);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }

        // getSDPath resolves under external storage, so it is mounted and the IRBIS folder is
        // created before dumping.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "IRBIS").mkdirs();
        // Dumps are only checked at level 4; the level is dropped to 1 afterwards.
        LogUtils.setTraceLevel(4);
        // Prefix H, then bytes from offset 2; the count of 10 runs past the four-byte array, so
        // only 3 and 4 follow. Both calls append to the same dump.bin.
        LogUtils.LogDumpData("dump.bin", "H", new byte[]{1, 2, 3, 4}, 2, 10);
        // Shorts are written low byte first: -1 gives FF FF and 0x0102 gives 02 01, which makes 8
        // bytes in the file with the two prefixes.
        LogUtils.LogDumpData("dump.bin", "S", new short[]{-1, 0x0102}, 0, 5);
        LogUtils.setTraceLevel(1);
        assertArrayEquals(new byte[]{'H', 3, 4, 'S', (byte) 0xFF, (byte) 0xFF, 2, 1},
                Files.readAllBytes(new File(ExtStorageUtils.getSDPath("IRBIS/LOG/dump.bin")).toPath()));
    }

    @Test
    public void xmlDocumentsWithGroupsAndIndexes() throws Exception {
        XmlInParser in = new XmlInParser();
        // Set before newDocument and read back at /R/ProtoVer.
        in.setProtoVer("2");
        // The three names become the path /R/M/S under which each Item group is read.
        in.newDocument("R", "M", "S");
        for (int i = 1; i <= 3; i++) {
            in.openTag("Item");
            in.setTagValue("Name", "n" + i);
            // An empty value is counted as no group: getGroupCount for Empty gives 0.
            in.setTagValue("Empty", "");
            in.setTagValue("Val", null, "d" + i);
            in.openTag("Sub");
            in.setTagValue("X", "x" + i);
            in.closeTag("Sub");
            in.openTag("Sub");
            in.setTagValue("X", "y" + i);
            in.closeTag("Sub");
            in.closeTag("Item");
        }
        XmlOutParser out = new XmlOutParser();
        out.setXmlData(in.getDocument());
        assertEquals("2", out.getXmlValue("/R/ProtoVer"));
        // Indexes start at 1, and index 0 reads the same as 1. Item[2] in a path picks the second
        // group, and getGroupCount with a tag and index counts the Sub groups inside that Item.
        assertEquals(3, out.getGroupCount("/R/M/S/Item"));
        assertEquals("n1", out.getXmlValue("/R/M/S/Item", "Name", 1));
        assertEquals("n1", out.getXmlValue("/R/M/S/Item", "Name", 0));
        assertEquals("n3", out.getXmlValue("/R/M/S/Item", "Name", 3));
        assertEquals("d2", out.getXmlValue("/R/M/S/Item[2]/Val"));
        assertEquals(0, out.getGroupCount("/R/M/S/Item/Empty"));
        assertEquals(2, out.getGroupCount("/R/M/S/Item", "Sub", 2));
        assertEquals("y2", out.getXmlValue("/R/M/S/Item[2]/Sub[2]/X"));
        // Index 1 produces no suffix, so the first group's path has no brackets, while 3 gives
        // [3].
        assertEquals("[3]", out.getIdxSuffix(3));
        assertEquals("", out.getIdxSuffix(1));
    }

    @Test
    public void viewsScaleAnimateAndTakeStrokes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewScaler.initScaler(activity);
        // The scaler takes its height from the activity's display, which must be at least 320.
        assertTrue(ViewScaler.getHeight() >= 320);
        LinearLayout group = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 20f);
        Button button = new Button(activity);
        button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 10f);
        group.addView(text);
        group.addView(button);
        // At 150 percent the 20px text becomes 30px and the 10px button becomes 15px; the 100
        // percent call then brings the text back to 20px.
        ViewScaler.setScaler(150);
        ViewScaler.setViewScale(group);
        assertEquals(30f, text.getTextSize(), 0.01f);
        assertEquals(15f, button.getTextSize(), 0.01f);
        ViewScaler.setViewScalePercent(group, 100);
        assertEquals(20f, text.getTextSize(), 0.01f);
        // The view with id 42 is skipped: with factor 2 the text stays at 20px while the button
        // reaches 20px.
        ViewScaler.setNoViewScaleId(42);
        text.setId(42);
        ViewScaler.setViewScale(group, 2f);
        assertEquals(20f, text.getTextSize(), 0.01f);
        assertEquals(20f, button.getTextSize(), 0.01f);

        LayoutHelper helper = new LayoutHelper(activity);
        // The title and scroll ids must be set before setContentAnimateView, which inflates
        // form_base and starts animations on both views; setContentMainView also animates the
        // given button.
        helper.setViewIds(R.id.title_view, R.id.main_scroll);
        helper.setContentAnimateView(R.layout.form_base);
        assertNotNull(activity.findViewById(R.id.main_scroll).getAnimation());
        assertNotNull(activity.findViewById(R.id.title_view).getAnimation());
        helper.setContentMainView(R.layout.form_base, R.id.next_btn);
        assertNotNull(activity.findViewById(R.id.next_btn).getAnimation());

        TouchView pad = new TouchView(activity);
        // The view is never laid out, so onSizeChanged is called by reflection to give it a 100 by
        // 60 size before the bitmap is cleared.
        ReflectionHelpers.callInstanceMethod(pad, "onSizeChanged", ReflectionHelpers.ClassParameter.from(int.class, 100),
                ReflectionHelpers.ClassParameter.from(int.class, 60), ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        pad.clearBitmap();
        long t = SystemClock.uptimeMillis();
        // A horizontal stroke along y=30 from x=10 to x=90: the pixel at (50,30) turns red and the
        // untouched pixel at (50,5) stays white.
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 30, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 90, 30, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 90, 30, 0));
        assertEquals(Color.RED, pad.getBitmap().getPixel(50, 30));
        assertEquals(Color.WHITE, pad.getBitmap().getPixel(50, 5));
    }

    @Test
    public void bluetoothFindsAndFiltersDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Vi218StandIn.plugIn("00:11:22:AA:BB:01");
        Vi218StandIn other = Vi218StandIn.plugIn("00:11:22:AA:BB:02");
        // The second device gets a name that the filter passed to setDeviceFilter does not match,
        // so discovery keeps only the first address.
        other.btName = "HEADSET";

        BluetoothDeviceFinder finder = new BluetoothDeviceFinder(RuntimeEnvironment.getApplication());
        finder.setDeviceFilter("SUNYARD", "");
        List<Integer> events = new ArrayList<>();
        // The handler records each message code on the main looper; the messages arrive only when
        // the looper is idled.
        finder.discoverDevices(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                events.add(msg.what);
            }
        }, 1000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, finder.getBluetoothDeviceList().size());
        assertEquals("00:11:22:AA:BB:01", finder.getBluetoothDeviceList().get(0).getAddress());
        // The first message is DEVICE_FOUND and the last is DISCOVERY_FINISHED.
        assertEquals(Integer.valueOf(BluetoothUtils.BT_MESSAGE_DEVICE_FOUND), events.get(0));
        assertEquals(Integer.valueOf(BluetoothUtils.BT_MESSAGE_DISCOVERY_FINISHED), events.get(events.size() - 1));
        finder.clearReceiver();

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        shadowOf(adapter).setBondedDevices(new HashSet<>(java.util.Arrays.asList(reader, headset)));
        ArrayList<BluetoothDevice> bonded = new ArrayList<>();
        // With only the name filter, the bonded list keeps only the reader; adding "headset" as
        // the second name argument lets the other device in too.
        BluetoothUtils.createPairedDeviceList(bonded, "", "", "SUNYARD", 0);
        assertEquals(Collections.singletonList(reader), bonded);
        BluetoothUtils.createPairedDeviceList(bonded, "", "headset", "SUNYARD", 0);
        assertEquals(2, bonded.size());
        // Bond checks go by address against the shadow adapter's bonded set.
        assertTrue(BluetoothUtils.isDeviceBonded("", "00:11:22:AA:BB:02"));
        assertFalse(BluetoothUtils.isDeviceBonded("", "00:11:22:AA:BB:03"));
        assertTrue(BluetoothUtils.isBluetoothEnabled(adapter, 0));

        // A device bonded already counts as paired at once; unpairing waits for the platform's word.
        shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothPairing pairing = new BluetoothPairing(RuntimeEnvironment.getApplication());
        // Because the bond state is already BONDED, the call returns true without waiting.
        assertTrue(pairing.processPairing(reader, true, 1000));
        boolean[] unpaired = new boolean[1];
        // Unpairing blocks for up to 3000 ms waiting for the platform's bond-state broadcast,
        // which is delivered on the main looper, so it runs on its own thread while this thread
        // keeps idling the looper.
        Thread unpair = new Thread(() -> {
            try {
                unpaired[0] = pairing.processPairing(reader, false, 3000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        unpair.start();
        while (unpair.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        pairing.clearReceiver();
        assertTrue(unpaired[0]);
        assertFalse(BluetoothUtils.isDeviceBonded("", "00:11:22:AA:BB:01"));
        new mdd.irbis.libs.droid.bt.BluetoothPairingBR(RuntimeEnvironment.getApplication()).stopPair();

        // A stop while the pairing waits for its discovery ends the pairing at once.
        int[] result = new int[1];
        mdd.irbis.libs.droid.bt.BluetoothPairingBR pairBR = new mdd.irbis.libs.droid.bt.BluetoothPairingBR(RuntimeEnvironment.getApplication());
        // Address 09 is never plugged in, so the pairing waits in discovery. The 300 ms sleep lets
        // it reach that wait before stopPair, and the loop then idles the looper for up to 10 s
        // until the handler records a code.
        pairBR.createBRPair("", "00:11:22:AA:BB:09", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                result[0] = msg.what;
            }
        }, 0);
        Thread.sleep(300);
        pairBR.stopPair();
        for (long end = System.currentTimeMillis() + 10000; result[0] == 0 && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertEquals(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_INTERRUPTED, result[0]);
    }
}
