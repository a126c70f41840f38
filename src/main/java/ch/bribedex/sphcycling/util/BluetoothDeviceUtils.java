package ch.bribedex.sphcycling.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceUtils
{
    private BluetoothDeviceUtils() {}

    /**
     * Populate the passed Lists with the paired devices available to the android device, excluding computers and
     * phones. If either List is null, new Lists are used locally instead.
     *
     * @param bluetoothAdapter the reference to the hardware bluetooth adapter to access.
     * @param pairedDeviceList the List of paired device names to be populated.
     * @param pairedDeviceAddressList the List of paired device addresses to be populated.
     */
    public static void populateDeviceLists(BluetoothAdapter bluetoothAdapter, List<String> pairedDeviceList,
                                           List<String> pairedDeviceAddressList)
    {
        // Interrupt anyway any discovery
        bluetoothAdapter.cancelDiscovery();

        // If either list is null, both are replaced with local lists, so neither list passed in
        // receives any entries.
        if ((pairedDeviceList == null) || (pairedDeviceAddressList == null))
        {
            pairedDeviceList = new ArrayList<String>();
            pairedDeviceAddressList = new ArrayList<String>();
        }


        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Names and addresses are appended in pairs, so index i in one list belongs to index i in
        // the other.
        if (pairedDevices.size() > 0)
        {
            for (final BluetoothDevice device : pairedDevices)
            {
                final BluetoothClass deviceClass = device.getBluetoothClass();
                // Devices that report no Bluetooth class are skipped entirely.
                if (deviceClass != null)
                {
                    switch (deviceClass.getMajorDeviceClass())
                    {
                        case BluetoothClass.Device.Major.COMPUTER:
                            break;
                        case BluetoothClass.Device.Major.PHONE:
                            break;
                        // Computers and phones fall into the empty cases above. Every other major
                        // class is listed only when both its address and name are non-empty.
                        default:
                            final String deviceMacAddress = device.getAddress();
                            final String deviceName = device.getName();
                            if ((!deviceMacAddress.isEmpty()) && (deviceName != null) && (!deviceName.isEmpty()))
                            {
                                pairedDeviceAddressList.add(deviceMacAddress);
                                pairedDeviceList.add(deviceName);
                            }
                            break;
                    }
                }
            }
        }
    }
}
