/*
 * Static Bluetooth helpers, plus the message codes that the pairing thread posts to its Handler.
 * The bonded-device lookups go through createPairedDeviceList, which filters the adapter's bonded
 * set; getDeviceBonded builds on it, and isDeviceBonded and isDeviceBondedTypeBR build on
 * getDeviceBonded. enableBluetooth requests an adapter state change, then hands its remaining time
 * to isBluetoothEnabled, which polls the state every 100 ms while it stays in the matching
 * transitional state. getSupportedServices turns a BluetoothClass into a text list.
 */
package mdd.irbis.libs.droid.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothUtils {
    /**
     * Codes travel as Message.what. Each value is distinct, so a handler can switch on them.
     */
    public final static int BT_MESSAGE_DEVICE_FOUND                 = 0x00001001;
    public final static int BT_MESSAGE_DISCOVERY_FINISHED           = 0x00001002;
    public final static int BT_MESSAGE_PAIR_BR_SUCCESS              = 0x00001101;
    public final static int BT_MESSAGE_PAIR_BR_ERR_UNAVAIL          = 0x00001107;
    public final static int BT_MESSAGE_PAIR_BR_ERR_INVALID_TYPE     = 0x00001104;
    public final static int BT_MESSAGE_PAIR_BR_ERR_TIMEOUT          = 0x00001102;
    public final static int BT_MESSAGE_PAIR_BR_ERR_DISCOVERY        = 0x00001103;
    public final static int BT_MESSAGE_PAIR_BR_ERR_PAIRING          = 0x00001105;
    public final static int BT_MESSAGE_PAIR_BR_ERR_SYSTEM           = 0x00001106;
    public final static int BT_MESSAGE_PAIR_BR_ERR_INTERRUPTED      = 0x00001108;

    /**
     * Cap on how long isBluetoothEnabled polls a transitional state, whatever timeout is passed.
     */
    private static final long MAX_WAIT_TURNING_ON_TIMER = 10000;

    public static void createPairedDeviceList(ArrayList<BluetoothDevice> deviceList){
        createPairedDeviceList(deviceList, "", "", "", 0);
    }

    /**
     * An empty filter string or a length of 0 turns that check off. A case-insensitive exact name
     * match adds the device at once and skips the other checks. Otherwise the address must match
     * ignoring case, the name must start with the prefix (case-sensitive), and the name must have
     * exactly length characters.
     */
    public static void createPairedDeviceList(ArrayList<BluetoothDevice> deviceList,
                                               String strAddressFilter,
                                               String strNameFilter,
                                               String strWrappedNameFilter,
                                               int length){
        // The list is emptied first, so when the bonded set is null the caller gets an empty list.
        deviceList.clear();
        Set<BluetoothDevice> pairedDevices =
                BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices == null) {
            return;
        }

        for (BluetoothDevice found : pairedDevices) {
            String name = found.getName();
            String address = found.getAddress();
            // A null name or address becomes empty, so such a device fails any non-empty name or
            // address check.
            if (name == null) {
                name = "";
            }
            if (address == null) {
                address = "";
            }
            if ((strNameFilter.length() > 0) && (name.equalsIgnoreCase(strNameFilter))) {
                deviceList.add(found);
                continue;
            }

            if ((strAddressFilter.length() > 0) && (!address.equalsIgnoreCase(strAddressFilter))) {
                continue;
            }

            if ((strWrappedNameFilter.length() > 0) && (!name.startsWith(strWrappedNameFilter))) {
                continue;
            }

            if ((length > 0) && (length != name.length())) {
                continue;
            }

            deviceList.add(found);
        }
    }

    public static boolean enableBluetooth(BluetoothAdapter bluetoothAdapter,
                                          long timeout) throws InterruptedException {
        return enableBluetooth(bluetoothAdapter, true, timeout);
    }

    /**
     * Returns true at once when the adapter is already in the target state, and false when the
     * adapter rejects the request.
     */
    public static boolean enableBluetooth(BluetoothAdapter bluetoothAdapter,
                                          boolean enable,
                                          long timeout) throws InterruptedException {

        if (enable) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                return true;
            }
        } else {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                return true;
            }
        }

        boolean enableBluetoothResult = false;
        if (enable) {
            enableBluetoothResult = bluetoothAdapter.enable();
        } else {
            enableBluetoothResult = bluetoothAdapter.disable();
        }

        if (!enableBluetoothResult) {
            return false;
        }

        // The request is asynchronous: the state may still read as before until the change starts.
        final int startState = enable ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON;
        // Example: timeout 10000, and the state stays OFF for 300 ms and then becomes TURNING_ON.
        // Three sleeps leave 9700 ms for isBluetoothEnabled to wait through the transition. If the
        // state never moves, timeout reaches 0 and only an immediate check remains.
        for (; timeout > 0 && bluetoothAdapter.getState() == startState; timeout -= 100) {
            Thread.sleep(100);
        }

        // If the state moved to something other than the expected transitional or target state,
        // this returns false.
        return isBluetoothEnabled(bluetoothAdapter, enable, timeout);
    }

    /**
     * Passing the name as both prefix and length makes the check a case-sensitive exact name
     * match; an empty name leaves only the address check. Returns the first match in the bonded
     * set's iteration order.
     */
    public static BluetoothDevice getDeviceBonded(String deviceName, String deviceAddress){
        ArrayList<BluetoothDevice> pairedList = new ArrayList<BluetoothDevice>();
        createPairedDeviceList(pairedList,
                               deviceAddress,
                               "",
                               deviceName,
                               deviceName.length());

        if (pairedList.size() <= 0) {
            return null;
        }

        return pairedList.get(0);
    }

    /**
     * Each present service adds its name followed by '|', in a fixed order. For example, AUDIO and
     * TELEPHONY give "AUDIO|TELEPHONY|", and no services give an empty string.
     */
    public static String getSupportedServices(BluetoothClass deviceBroClass) {
        String result = new String();
        if (deviceBroClass.hasService(BluetoothClass.Service.AUDIO)) {
            result += "AUDIO|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.CAPTURE)) {
            result += "CAPTURE|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.INFORMATION)) {
            result += "INFORMATION|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.LIMITED_DISCOVERABILITY)) {
            result += "LIMITED_DISCOVERABILITY|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.NETWORKING)) {
            result += "NETWORKING|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.OBJECT_TRANSFER)) {
            result += "OBJECT_TRANSFER|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.POSITIONING)) {
            result += "POSITIONING|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.RENDER)) {
            result += "RENDER|";
        }
        if (deviceBroClass.hasService(BluetoothClass.Service.TELEPHONY)) {
            result += "TELEPHONY|";
        }
        return result;
    }

    /**
     * Timeout 0 means no waiting: the result is true only if the default adapter is STATE_ON right
     * now.
     */
    public static boolean isBluetoothEnabled() throws InterruptedException {
        return isBluetoothEnabled(BluetoothAdapter.getDefaultAdapter(), 0);
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter bluetoothAdapter,
                                             int timeout) throws InterruptedException {
        return isBluetoothEnabled(bluetoothAdapter, true, timeout);
    }

    /**
     * A null adapter gives false. Waiting happens only when the adapter is in the transitional
     * state and the timeout is positive.
     */
    public static boolean isBluetoothEnabled(BluetoothAdapter bluetoothAdapter,
                                             boolean enable,
                                             long timeout) throws InterruptedException {
        if (bluetoothAdapter == null) {
            return false;
        }

        int neededState = 0;
        int transientState = 0;

        if (enable) {
            neededState = BluetoothAdapter.STATE_ON;
            transientState = BluetoothAdapter.STATE_TURNING_ON;
        } else {
            neededState = BluetoothAdapter.STATE_OFF;
            transientState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        final int currentState = bluetoothAdapter.getState();
        if (currentState == neededState) {
            return true;
        } else if ((currentState == transientState) && (timeout > 0)) {
            if (timeout > MAX_WAIT_TURNING_ON_TIMER) {
                timeout = MAX_WAIT_TURNING_ON_TIMER;
            }
            while (timeout > 0) {
                final int updatedState = bluetoothAdapter.getState();
                if (updatedState == neededState) {
                    return true;
                } else if (updatedState != transientState) {
                    return false;
                } else {
                    // Steps of 100 ms, so a 250 ms timeout gives at most three checks.
                    timeout -= 100;
                    Thread.sleep(100);
                }
            }
            return false;
        }

        return false;
    }

    public static boolean isDeviceBonded(String deviceName, String deviceAddress){
        return getDeviceBonded(deviceName, deviceAddress) != null;
    }

    public static boolean isDeviceBondedTypeBR(String deviceName, String deviceAddress){
        BluetoothDevice device = getDeviceBonded(deviceName, deviceAddress);

        if (device == null) {
            return false;
        }

        // Below API 18 the type can't be read, so any bonded match counts as BR.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }

        // Classic and dual-mode devices both count as BR; LE-only or unknown types do not.
        if ((device != null) &&
            ((device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) ||
             (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL))) {
            return true;
        }

        return false;
    }
}
