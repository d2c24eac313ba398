/*
 * Pairs with one classic (BR) or dual-mode Bluetooth device on a background thread and reports the
 * outcome as a message code to a caller-supplied Handler. createBRPair builds a PairThread, gives
 * it the name/address filter, the handler and a clamped timeout, then starts it; stopPair
 * interrupts it. The thread turns Bluetooth on, then repeats discovery and pairing through
 * BluetoothDeviceFinder and BluetoothPairing. It stops when an attempt yields a paired device of
 * the right type, a retry limit is hit, the thread is interrupted or the overall timeout runs out,
 * and it clears both helpers' receivers on the way out.
 */
package mdd.irbis.libs.droid.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;

import mdd.irbis.libs.droid.utils.LogUtils;

public class BluetoothPairingBR {

    /**
     * Limit handed to each discovery pass. If every pass used all 20000 ms, DISCOVER_COUNT passes
     * would take 600000 ms, the same as MAX_CREATE_PAIR_TIMEOUT, so with the 180000 ms default the
     * overall timeout ends the loop first.
     */
    private static final int DISCOVER_DEVICE_TIMEOUT = 1000 * 20;
    /**
     * Limit for each processPairing call, and also the lowest overall timeout that setPairParams
     * accepts.
     */
    private static final int PAIRING_DEVICE_TIMEOUT = 1000 * 30;    // Don't less than 30 sec
    /**
     * Discovery passes without a pairing attempt after which the thread gives up.
     */
    private static final int DISCOVER_COUNT = 30;
    /**
     * Most pairing attempts made before reporting BT_MESSAGE_PAIR_BR_ERR_PAIRING.
     */
    private static final int PAIR_COUNT = 10;
    /**
     * Overall timeout used by the three-argument createBRPair: 180000 ms.
     */
    private static final int CREATE_PAIR_TIMEOUT = 1000 * 60 * 3;
    private static final int MAX_CREATE_PAIR_TIMEOUT = 1000 * 60 * 10;
    private static final int MIN_CREATE_PAIR_TIMEOUT = PAIRING_DEVICE_TIMEOUT;
    private Context m_context = null;
    /**
     * Thread of the latest createBRPair call; stopPair interrupts it and then drops the reference.
     */
    private PairThread m_pairThread = null;

    public BluetoothPairingBR(Context context) {
        m_context = context;
    }

    public void createBRPair(String devName, String devAddress, android.os.Handler pairHandler) {
        createBRPair(devName, devAddress, pairHandler, CREATE_PAIR_TIMEOUT);
    }

    /**
     * Each call creates and starts a new thread. The timeout is clamped to the 30000 to 600000 ms
     * range before the thread starts, and results arrive on pairHandler.
     */
    public void createBRPair(String devName, String devAddress,
                             android.os.Handler pairHandler, int timeout) {
        LogUtils.LogStringD("createBRPair");

        m_pairThread = new PairThread(BluetoothAdapter.getDefaultAdapter());
        m_pairThread.setPairParams(devName, devAddress, pairHandler, timeout);

        m_pairThread.start();
    }

    /**
     * Interrupts the pairing thread: a discovery or pairing wait ends at once, and the loop then
     * reports the stop. Safe to call when no pairing was started.
     */
    public void stopPair() {
        try {
            if (m_pairThread == null) {
                return;
            }
            try {
                m_pairThread.interrupt();
            } finally {
                // The reference is dropped even if interrupt throws, so a second stopPair returns
                // at once.
                m_pairThread = null;
            }
        } catch (Exception ex) {
            LogUtils.LogException(ex);
        }
    }

    protected class PairThread extends Thread {

        private android.bluetooth.BluetoothAdapter m_bluetoothAdapter = null;
        /**
         * Set once by setPairParams before start, and only read by run afterwards.
         */
        private String m_devName = "";
        private String m_devAddress = "";
        private android.os.Handler m_pairHandler = null;
        private int m_timeout = CREATE_PAIR_TIMEOUT;

        public PairThread(BluetoothAdapter bluetoothAdapter) {
            m_bluetoothAdapter = bluetoothAdapter;
        }

        /**
         * Runs one discovery pass with the filter set in run and returns the first matching
         * device, or null when the finder's list is null or empty.
         */
        private BluetoothDevice discoverBluetoothDevice(BluetoothDeviceFinder finder) throws InterruptedException {
            finder.discoverDevices(true, DISCOVER_DEVICE_TIMEOUT);
            ArrayList<BluetoothDevice> discoveredDevices = finder.getBluetoothDeviceList();

            if (discoveredDevices != null) {
                if (discoveredDevices.size() > 0) {
                    return discoveredDevices.get(0);
                }
            }
            return null;
        }

        /**
         * Sends only the code as Message.what; with no handler the result is dropped silently.
         */
        private void sendMessageToPairHandler(final int message) {

            if (m_pairHandler == null) {
                return;
            }
            m_pairHandler.obtainMessage(message).sendToTarget();
        }

        @Override
        public void run() {
            try {
                LogUtils.LogStringD("PairThread started");

                // Waits up to 10000 ms for the adapter to reach STATE_ON. An interrupt during this
                // wait is thrown out to the outer catch and reported as
                // BT_MESSAGE_PAIR_BR_ERR_SYSTEM.
                if (!BluetoothUtils.enableBluetooth(m_bluetoothAdapter, 10000)) {
                    LogUtils.LogStringI("BT_MESSAGE_PAIR_BR_ERR_UNAVAIL");
                    sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_UNAVAIL);
                    return;
                }

                BluetoothPairing bluetoothPair = new BluetoothPairing(m_context);
                BluetoothDeviceFinder bluetoothDeviceFinder =
                        new BluetoothDeviceFinder(m_context);

                int copyDiscoverCount = 0;
                int invalidTypeCount = 0;
                int pairCount = 0;

                try {
                    // The filter is set once and reused by every discovery pass, including the
                    // check after pairing.
                    bluetoothDeviceFinder.setDeviceFilter(m_devName, m_devAddress);

                    // Pairing
                    long startTime = (new Date()).getTime();

                    // Elapsed time is checked only here, so a discovery or pairing already running
                    // finishes before a timeout is noticed.
                    while ((new Date()).getTime() - startTime <= m_timeout) {

                        // Checked first so a stop takes priority over the counters; the flag comes
                        // from stopPair or is set again by the catch below.
                        if (Thread.currentThread().isInterrupted()) {
                            LogUtils.LogStringI("BT_MESSAGE_PAIR_BR_ERR_INTERRUPTED");
                            sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_INTERRUPTED);
                            return;
                        }

                        // pairCount is never reset, so ten attempts in total, not in a row, end
                        // the run.
                        if (pairCount >= PAIR_COUNT) {
                            LogUtils.LogStringI("BT_MESSAGE_PAIR_BR_ERR_PAIRING");
                            sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_PAIRING);
                            return;
                        }

                        // Если было выполнено DISCOVER_COUNT подряд неудачных discovery
                        if (copyDiscoverCount >= DISCOVER_COUNT) {
                            LogUtils.LogStringI(
                                    "BT_MESSAGE_PAIR_BR_ERR_DISCOVERY. InvalidTypeCount: %d",
                                    invalidTypeCount);
                            // More than half of the failed passes (over 15 of 30) found only a
                            // device of the wrong type, so that is reported instead of a plain
                            // discovery failure.
                            if (invalidTypeCount > DISCOVER_COUNT / 2) {
                                sendMessageToPairHandler(
                                        BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_INVALID_TYPE);
                            } else {
                                sendMessageToPairHandler(
                                        BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_DISCOVERY);
                            }
                            return;
                        }

                        // Counts every pass. Only a pass that leads to a pairing attempt resets
                        // it, so passes that find nothing or a wrong type keep adding up.
                        copyDiscoverCount++;

                        try {
                            BluetoothDevice foundDevice = discoverBluetoothDevice(bluetoothDeviceFinder);

                            if (foundDevice == null) {
                                LogUtils.LogStringI("Device not found");
                            } else {
                                // getType exists only from API 18, so on older systems every found
                                // device is treated as valid.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    if ((foundDevice.getType()
                                            != BluetoothDevice.DEVICE_TYPE_CLASSIC)
                                            && (foundDevice.getType()
                                            != BluetoothDevice.DEVICE_TYPE_DUAL)) {
                                        invalidTypeCount++;
                                        LogUtils.LogStringW("Invalid device type by discover: " +
                                                "%d", foundDevice.getType());
                                        // A wrong-type device neither counts as a pairing attempt
                                        // nor resets the discovery count.
                                        continue;
                                    }
                                }

                                pairCount++;
                                // Resetting both counters means DISCOVER_COUNT failures must
                                // follow in a row after the last attempt.
                                copyDiscoverCount = 0;
                                invalidTypeCount = 0;

                                LogUtils.LogStringD("Process pairing started");

                                // Waits up to PAIRING_DEVICE_TIMEOUT. A false result just lets the
                                // loop try again while the counters allow.
                                if (bluetoothPair.processPairing(foundDevice, true, PAIRING_DEVICE_TIMEOUT)) {

                                    // Without getType there is no check after pairing, so pairing
                                    // alone counts as success.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        LogUtils.LogStringE("Process paired success. Version lower");
                                        sendMessageToPairHandler(
                                                BluetoothUtils.BT_MESSAGE_PAIR_BR_SUCCESS);
                                        return;
                                    }

                                    // Discover again to check the device type after pairing
                                    BluetoothDevice disceredDevice =
                                            discoverBluetoothDevice(bluetoothDeviceFinder);

                                    // Not found after pairing: the loop tries again, and this
                                    // attempt already counts toward PAIR_COUNT.
                                    if (disceredDevice == null) {
                                        LogUtils.LogStringE("Paired device unfound");
                                        continue;
                                    }

                                    // The type is read from the fresh discovery result. A wrong
                                    // type leads to processPairing with false and another loop
                                    // pass.
                                    if ((disceredDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC)
                                            && (disceredDevice.getType()
                                            != BluetoothDevice.DEVICE_TYPE_DUAL)) {
                                        LogUtils.LogStringE("Invalid device type after pairing " +
                                                "%d", disceredDevice.getType());
                                        LogUtils.LogStringW("Start unpair start");
                                        LogUtils.LogStringI("Unpair result %s",
                                                Boolean.toString(bluetoothPair.processPairing(
                                                        disceredDevice,
                                                        false,
                                                        PAIRING_DEVICE_TIMEOUT)));

                                        continue;
                                    }

                                    LogUtils.LogStringE("DBG. Process paired success. Device type BR");
                                    sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_SUCCESS);
                                    return;
                                } else {
                                    LogUtils.LogStringE("Process pairing failed");
                                }
                            }
                        } catch (Exception ex) {
                            LogUtils.LogException(ex);
                            // A stop while waiting: the flag is set again for the check above
                            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                        }
                    }
                    // Reached only when the elapsed time passes m_timeout.
                    LogUtils.LogStringI("BT_MESSAGE_PAIR_BR_ERR_TIMEOUT");
                    sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_TIMEOUT);
                } finally {
                    // Runs on every exit from the loop, including the early returns and
                    // exceptions.
                    bluetoothPair.clearReceiver();
                    bluetoothDeviceFinder.clearReceiver();
                }

            } catch (Exception ex) {
                // Any exception outside the per-attempt catch, such as one from enableBluetooth or
                // the helpers' setup, ends the run with this code.
                sendMessageToPairHandler(BluetoothUtils.BT_MESSAGE_PAIR_BR_ERR_SYSTEM);
                LogUtils.LogException(ex);
            }
        }

        public void setPairParams(String devName, String devAddress,
                                  android.os.Handler pairHandler, int timeout) {
            m_devName = devName;
            m_devAddress = devAddress;
            m_pairHandler = pairHandler;

            // Example: 5000 becomes 30000, 900000 becomes 600000, and the 180000 default stays as
            // is.
            if (timeout > MAX_CREATE_PAIR_TIMEOUT) {
                timeout = MAX_CREATE_PAIR_TIMEOUT;
            } else if (timeout < MIN_CREATE_PAIR_TIMEOUT) {
                timeout = MIN_CREATE_PAIR_TIMEOUT;
            }

            m_timeout = timeout;
        }
    }

}
