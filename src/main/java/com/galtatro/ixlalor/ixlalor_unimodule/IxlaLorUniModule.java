/*
 * Exposes port management and receipt-printer command methods to the script side through methods
 * marked with UniJSMethod. All of these run off the UI thread except the permission request.
 * Discovery, USB and serial methods return device descriptions as string maps. Each Port_Open
 * method builds a connection object, opens it and returns a long handle from ObjectIdCache, or 0
 * on failure. Later Port_ and ESC_ calls look the object up by that handle, and Port_Close closes
 * it and drops it from the cache. Most methods catch any Throwable, print it, and return 0, -1,
 * false or null instead of throwing.
 */
package com.galtatro.ixlalor.ixlalor_unimodule;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.galtatro.ssio.ssio_serialport.SerialFlowControl;
import com.galtatro.ssio.ssio_serialport.SerialParity;
import com.galtatro.ssio.ssio_serialport.SerialPortIo;
import com.galtatro.ssio.ssio_serialport.SerialPortParams;
import com.galtatro.ssio.ssio_serialport.SerialPortScanner;
import com.galtatro.ssio.ssio_serialport.SerialStopBits;
import com.ixlalor.escpos.BluetoothDiscoveryListener;
import com.ixlalor.escpos.BluetoothDiscoverer;
import com.ixlalor.escpos.BleClientConnection;
import com.ixlalor.escpos.EscPosCommands;
import com.ixlalor.escpos.BleConnectionInfo;
import com.ixlalor.escpos.GattStreamIo;
import com.ixlalor.escpos.PermissionHelper;
import com.ixlalor.escpos.BluetoothSppIo;
import com.ixlalor.escpos.SppClientConnectionInfo;
import com.ixlalor.escpos.AbstractIoChannel;
import com.ixlalor.escpos.TcpClientIo;
import com.ixlalor.escpos.TcpClientConnectionInfo;
import com.ixlalor.escpos.Connectable;
import com.ixlalor.escpos.UdpClientIo;
import com.ixlalor.escpos.ConnectionInfo;
import com.ixlalor.escpos.UdpClientConnectionInfo;
import com.ixlalor.escpos.UsbDeviceUtil;
import com.ixlalor.escpos.UsbDeviceIo;
import com.ixlalor.escpos.UsbConnectionInfo;
import com.ixlalor.escpos.BufferedStream;
import com.ixlalor.escpos.ByteWriter;
import com.ixlalor.escpos.BluetoothUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Each instance owns its own discoverer, but the discovered-device list is static and so shared by
 * all instances. Handles come from the static ObjectIdCache methods, so a handle obtained through
 * one instance also resolves through another.
 */
public class IxlaLorUniModule extends UniModule {
    private static final String TAG = "IxlaLorUniModule";
    /**
     * Filled by onDeviceFound and kept across discovery runs; only
     * BluetoothAdapter_ClearDiscoveredDevices empties it. Vector synchronizes each individual call
     * on the list.
     */
    private static final List<BluetoothDevice> discoveredBluetoothDevices = new Vector<BluetoothDevice>();

    /**
     * StartDiscovery, StopDiscovery, CancelDiscovery and IsDiscovering all act on this one
     * per-instance discoverer.
     */
    private final BluetoothDiscoverer bluetoothDeviceDiscover = new BluetoothDiscoverer();


    /**
     * Builds the description map that UsbManager_GetUsbDevices returns for each device.
     * Port_OpenUsb parses the hex strings produced here, so their format must stay in step with
     * that method.
     */
    private static final Map<String, Object> getUsbDeviceInfoMap(UsbDevice usbDevice) {
        try {
            Map<String, Object> deviceInfoMap = new HashMap<String, Object>();

            String deviceName = usbDevice.getDeviceName();
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();

            String manufacturerName = null;
            String productName = null;
            String serialNumber = null;

            // The three descriptor strings are read only on API 21 and later; below that they stay
            // null. A throw here, such as a SecurityException from getSerialNumber on newer
            // Android without device permission, is swallowed so the rest of the map still fills.
            // Any name read before the throw is kept.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    manufacturerName = usbDevice.getManufacturerName();
                    productName = usbDevice.getProductName();
                    serialNumber = usbDevice.getSerialNumber();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            deviceInfoMap.put("DeviceName", deviceName);
            // Ids are written as 0x plus four uppercase hex digits, using Locale.ENGLISH so the
            // digits stay ASCII. For example, vendor id 6699 gives "0x1A2B". Port_OpenUsb strips
            // the first two characters and parses the rest in base 16.
            deviceInfoMap.put("VendorId", String.format(Locale.ENGLISH, "0x%04X", vendorId));
            deviceInfoMap.put("ProductId", String.format(Locale.ENGLISH, "0x%04X", productId));
            deviceInfoMap.put("ManufacturerName", manufacturerName);
            deviceInfoMap.put("ProductName", productName);
            deviceInfoMap.put("SerialNumber", serialNumber);

            int interfaceCount;
            List<Map<String, String>> interfaceInfoList = new ArrayList<Map<String, String>>();
            interfaceCount = usbDevice.getInterfaceCount();
            // One map per interface, with class, subclass and protocol each as 0x plus two hex
            // digits; class 7 gives "0x07". The outer map is typed Map<String, Object> because
            // InterfaceList holds this list.
            for (int i = 0; i < interfaceCount; i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                Map<String, String> interfaceInfo = new HashMap<String, String>();
                interfaceInfo.put("InterfaceClass", String.format(Locale.ENGLISH, "0x%02X", usbInterface.getInterfaceClass()));
                interfaceInfo.put("InterfaceSubclass", String.format(Locale.ENGLISH, "0x%02X", usbInterface.getInterfaceSubclass()));
                interfaceInfo.put("InterfaceProtocol", String.format(Locale.ENGLISH, "0x%02X", usbInterface.getInterfaceProtocol()));
                interfaceInfoList.add(interfaceInfo);
            }
            // The count is stored as a decimal string, e.g. "2", not as a number.
            deviceInfoMap.put("InterfaceCount", "" + interfaceCount);
            deviceInfoMap.put("InterfaceList", interfaceInfoList);
            return deviceInfoMap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final Map<String, String> getBluetoothDeviceInfoMap(BluetoothDevice device) {
        try {
            Map<String, String> deviceInfoMap = new HashMap<String, String>();
            deviceInfoMap.put("Address", device.getAddress());
            deviceInfoMap.put("Name", device.getName());

            int bluetoothClass = device.getBluetoothClass().getDeviceClass();
            // Zero-padded to six hex digits, so device class 0x200 is written "0x000200".
            deviceInfoMap.put("BluetoothClass", String.format(Locale.ENGLISH, "0x%06X", bluetoothClass));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Type is the decimal string of getType(); the key is absent below API 18.
                deviceInfoMap.put("Type", String.valueOf(device.getType()));
            }
            return deviceInfoMap;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Devices whose map comes back null are dropped, so the result can be shorter than the bonded
     * set. Nothing here catches a throw from BluetoothUtils.getPairedDevices, so such a throw
     * reaches the bridge.
     */
    @UniJSMethod(uiThread = false)
    public List<Map<String, String>> BluetoothAdapter_GetBondedDevices() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        for (BluetoothDevice device : BluetoothUtils.getPairedDevices()) {
            Map<String, String> map = getBluetoothDeviceInfoMap(device);
            if (map != null) {
                result.add(map);
            }
        }

        return result;
    }

    /**
     * Reads the shared static list by index. If another thread clears it between size() and
     * get(i), get throws, and the catch returns the entries gathered so far.
     */
    @UniJSMethod(uiThread = false)
    public List<Map<String, String>> BluetoothAdapter_GetDiscoveredDevices() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        try {
            for (int i = 0; i < discoveredBluetoothDevices.size(); i++) {
                Map<String, String> map = getBluetoothDeviceInfoMap(discoveredBluetoothDevices.get(i));
                if (map != null) {
                    result.add(map);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns false both when permissions are missing and when the check throws, for example with
     * no context.
     */
    @UniJSMethod(uiThread = false)
    public boolean BluetoothAdapter_HasBluetoothPermissions() {
        try {
            return PermissionHelper.hasPermissions(mUniSDKInstance.getContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The only method here that runs on the UI thread. Nothing happens without a context, and a
     * context that is not an Activity makes the cast throw, which is printed and ignored. The
     * grant result goes to the Activity under requestCode, not back through this method.
     */
    @UniJSMethod(uiThread = true)
    public void BluetoothAdapter_RequestBluetoothPermissions(int requestCode) {
        try {
            if (mUniSDKInstance.getContext() != null) {
                PermissionHelper.requestPermissions((Activity) mUniSDKInstance.getContext(), requestCode);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @UniJSMethod(uiThread = false)
    public boolean BluetoothAdapter_IsDiscovering() {
        return bluetoothDeviceDiscover.isRunning();
    }

    /**
     * Empties the list shared by all instances; a discovery that is running keeps going and may
     * add devices again.
     */
    @UniJSMethod(uiThread = false)
    public void BluetoothAdapter_ClearDiscoveredDevices() {
        discoveredBluetoothDevices.clear();
    }

    @UniJSMethod(uiThread = false)
    public boolean BluetoothAdapter_StartDiscovery(final UniJSCallback onDeviceFoundListenerCallback, final UniJSCallback onDiscoveryFinishedListenerCallback) {
        try {
            BluetoothDiscoveryListener listener = new BluetoothDiscoveryListener() {
                @Override
                public void onDiscoveryStarted() {

                }

                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi) {
                    try {
                        // Deduplicates by BluetoothDevice equality, which compares hardware
                        // addresses. The found callback below still fires for every report,
                        // repeats included.
                        if (!discoveredBluetoothDevices.contains(device)) {
                            discoveredBluetoothDevices.add(device);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        Map<String, String> map = getBluetoothDeviceInfoMap(device);
                        if (map != null) {
                            // RSSI is added as a decimal string, e.g. -60 becomes "-60". It exists
                            // only in the callback map, not in
                            // BluetoothAdapter_GetDiscoveredDevices output.
                            map.put("RSSI", String.valueOf(rssi));

                            if (onDeviceFoundListenerCallback != null) {
                                onDeviceFoundListenerCallback.invokeAndKeepAlive(map);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDiscoveryFinished() {
                    try {
                        if (onDiscoveryFinishedListenerCallback != null) {
                            // The finished callback gets an empty map; it carries no device data.
                            onDiscoveryFinishedListenerCallback.invokeAndKeepAlive(new HashMap());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };

            return bluetoothDeviceDiscover.start(mUniSDKInstance.getContext(), listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public void BluetoothAdapter_StopDiscovery() {
        // Uses cancelAndWait, whereas BluetoothAdapter_CancelDiscovery further down calls cancel
        // on the same discoverer.
        bluetoothDeviceDiscover.cancelAndWait();
    }

    @UniJSMethod(uiThread = false)
    public List<Map<String, Object>> UsbManager_GetUsbDevices() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // Devices whose description fails are skipped. A throw from listDevices, such as one from
        // a null context, is not caught here.
        for (UsbDevice usbDevice : UsbDeviceUtil.listDevices(mUniSDKInstance.getContext())) {
            Map<String, Object> map = getUsbDeviceInfoMap(usbDevice);
            if (map != null) {
                result.add(map);
            }
        }

        return result;
    }

    @UniJSMethod(uiThread = false)
    public List<Long> Port_GetPortHandleList() {
        try {
            // Returns null, not an empty list, if the cache lookup throws.
            return ObjectIdCache.getAllIds();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Turns the channel's ConnectionInfo into a string map tagged by port_type. It returns null
     * when the handle is unknown, when no info is set, or when the info matches none of the six
     * types. A cached object that is not an AbstractIoChannel makes the cast throw, which also
     * yields null.
     */
    @UniJSMethod(uiThread = false)
    public Map<String, String> Port_GetPortInfoMap(long portHandle) {
        try {
            AbstractIoChannel ioChannel = (AbstractIoChannel) ObjectIdCache.getObject(portHandle);
            if (ioChannel != null) {
                ConnectionInfo connectionInfo = ioChannel.getConnectionInfo();
                if (connectionInfo != null) {
                    Map<String, String> map = new HashMap<String, String>();

                    if (connectionInfo instanceof TcpClientConnectionInfo) {
                        TcpClientConnectionInfo tcp_client_info = (TcpClientConnectionInfo) connectionInfo;

                        map.put("port_type", "SSTcpClientIO");

                        map.put("dest_ip", tcp_client_info.destIp);
                        map.put("dest_port", "" + tcp_client_info.destPort);

                        // Reports the bound address fields of the info object, not the requested
                        // localIp and localPort that Port_OpenTcp sets.
                        map.put("bound_local_ip", tcp_client_info.boundLocalIp);
                        map.put("bound_local_port", "" + tcp_client_info.boundLocalPort);

                        return map;
                    } else if (connectionInfo instanceof UdpClientConnectionInfo) {
                        UdpClientConnectionInfo udp_client_info = (UdpClientConnectionInfo) connectionInfo;

                        map.put("port_type", "SSUdpClientIO");

                        map.put("dest_ip", udp_client_info.destIp);
                        map.put("dest_port", "" + udp_client_info.destPort);

                        map.put("bound_local_ip", udp_client_info.boundLocalIp);
                        map.put("bound_local_port", "" + udp_client_info.boundLocalPort);

                        return map;
                    } else if (connectionInfo instanceof SppClientConnectionInfo) {
                        SppClientConnectionInfo spp_client_info = (SppClientConnectionInfo) connectionInfo;

                        map.put("port_type", "SSBluetoothSppClientIO");

                        map.put("device_address", spp_client_info.deviceAddress);

                        return map;
                    } else if (connectionInfo instanceof BleConnectionInfo) {
                        BleConnectionInfo ble_client_info = (BleConnectionInfo) connectionInfo;

                        map.put("port_type", "SSBluetoothLeClientIO");

                        map.put("device_address", ble_client_info.deviceAddress);

                        return map;
                    } else if (connectionInfo instanceof UsbConnectionInfo) {
                        UsbConnectionInfo usb_connection_info = (UsbConnectionInfo) connectionInfo;

                        map.put("port_type", "SSUsbDeviceIO");

                        // String concatenation turns the field into its toString, or "null" when
                        // unset.
                        map.put("matched_usb_device", "" + usb_connection_info.matched_usb_device);

                        return map;
                    } else if (connectionInfo instanceof SerialPortParams) {
                        SerialPortParams serial_port_params = (SerialPortParams) connectionInfo;

                        map.put("port_type", "SSSerialPortIO");

                        map.put("device", serial_port_params.device);
                        map.put("baudrate", "" + serial_port_params.baudRate);
                        map.put("databits", "" + serial_port_params.dataBits);
                        // The enum fields go through string concatenation, so their toString text
                        // is reported rather than the int codes Port_OpenSerialPort takes.
                        map.put("parity", "" + serial_port_params.parity);
                        map.put("stopbits", "" + serial_port_params.stopBits);
                        map.put("flowcontrol", "" + serial_port_params.flowControl);

                        return map;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenTcp(String destIp, int destPort, String localIp, int localPort, int connectionTimeout) {
        try {
            AbstractIoChannel ioChannel = new TcpClientIo(4096);

            TcpClientConnectionInfo connectionInfo = new TcpClientConnectionInfo();
            connectionInfo.destIp = destIp;
            connectionInfo.destPort = destPort;

            if (localIp == null || localIp.isEmpty()) {
                connectionInfo.localIp = "0.0.0.0";
            } else {
                connectionInfo.localIp = localIp;
            }
            connectionInfo.localPort = localPort;

            // The timeout argument is copied unchanged into connectTimeoutMs.
            connectionInfo.connectTimeoutMs = connectionTimeout;

            ioChannel.setConnectionInfo(connectionInfo);

            if (ioChannel.open()) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenUdp(String destIp, int destPort, String localIp, int localPort) {
        try {
            AbstractIoChannel ioChannel = new UdpClientIo(4096);

            UdpClientConnectionInfo connectionInfo = new UdpClientConnectionInfo();
            connectionInfo.destIp = destIp;
            connectionInfo.destPort = destPort;

            if (localIp == null || localIp.isEmpty()) {
                connectionInfo.localIp = "0.0.0.0";
            } else {
                connectionInfo.localIp = localIp;
            }
            connectionInfo.localPort = localPort;

            ioChannel.setConnectionInfo(connectionInfo);

            if (ioChannel.open()) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenBtSpp(String deviceAddress, int secure, int connectionTimeout) {
        try {
            BluetoothSppIo ioChannel = new BluetoothSppIo(4096);

            if (ioChannel.connect(deviceAddress, secure != 0, connectionTimeout)) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenBtBle(String deviceAddress, int connectionTimeout) {
        try {
            // Declared as BleClientConnection but built as GattStreamIo. That concrete type is
            // what the Port_BtBle_ methods, Port_ReadBytes and the write path test for.
            BleClientConnection ioChannel = new GattStreamIo(4096);
            if (ioChannel.connect(deviceAddress, connectionTimeout)) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenSerialPort(String device, int baudrate, int data_bits, int parity, int stop_bits, int flow_ctrl) {
        try {
            SerialPortParams params = new SerialPortParams();
            params.device = device;
            params.baudRate = baudrate;
            params.dataBits = data_bits;
            // The int codes are converted by each enum's fromValue; a code these enums reject
            // throws, and 0 is returned.
            params.parity = SerialParity.fromValue(parity);
            params.stopBits = SerialStopBits.fromValue(stop_bits);
            params.flowControl = SerialFlowControl.fromValue(flow_ctrl);

            AbstractIoChannel ioChannel = new SerialPortIo(4096);
            ioChannel.setConnectionInfo(params);

            if (ioChannel.open()) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    @UniJSMethod(uiThread = false)
    public long Port_OpenUsb(Map<String, String> usb_device_info) {
        try {
            String device_name = usb_device_info.containsKey("DeviceName") ? usb_device_info.get("DeviceName") : null;

            // Each value must carry a two-character prefix. "0x1A2B" gives 6699; a value without
            // the prefix loses its first two digits; a value shorter than two characters throws,
            // and 0 is returned.
            int vendor_id = usb_device_info.containsKey("VendorId") ? Integer.parseInt(usb_device_info.get("VendorId").substring(2), 16) : -1;
            int product_id = usb_device_info.containsKey("ProductId") ? Integer.parseInt(usb_device_info.get("ProductId").substring(2), 16) : -1;

            String manufacturer_name = usb_device_info.containsKey("ManufacturerName") ? usb_device_info.get("ManufacturerName") : null;
            String product_name = usb_device_info.containsKey("ProductName") ? usb_device_info.get("ProductName") : null;
            String serial_number = usb_device_info.containsKey("SerialNumber") ? usb_device_info.get("SerialNumber") : null;


            // The interface fields come from top-level keys of the given map, a single set, not
            // from the InterfaceList entries that the listing produces.
            int interface_class = usb_device_info.containsKey("InterfaceClass") ? Integer.parseInt(usb_device_info.get("InterfaceClass").substring(2), 16) : -1;
            int interface_subclass = usb_device_info.containsKey("InterfaceSubclass") ? Integer.parseInt(usb_device_info.get("InterfaceSubclass").substring(2), 16) : -1;
            int interface_protocol = usb_device_info.containsKey("InterfaceProtocol") ? Integer.parseInt(usb_device_info.get("InterfaceProtocol").substring(2), 16) : -1;

            UsbConnectionInfo usb_device_params = new UsbConnectionInfo();
            usb_device_params.application_context = mUniSDKInstance.getContext().getApplicationContext();

            // DeviceName takes priority: when present, only that exact device is looked up, and
            // the vendor, product and name fields are ignored. No match throws, the catch prints
            // it, and 0 is returned. The message notes that device names change each time a device
            // is attached.
            if (device_name != null) {
                usb_device_params.usb_device = UsbDeviceUtil.findDevice(mUniSDKInstance.getContext(), device_name);
                if (usb_device_params.usb_device == null) {
                    throw new Exception(device_name + "未匹配到任何UsbDevice。DeviceName用于精确匹配，且Usb设备每次接入时这个名称都会变。");
                }
            } else {
                usb_device_params.vendor_id = vendor_id;
                usb_device_params.product_id = product_id;

                usb_device_params.manufacturer_name = manufacturer_name;
                usb_device_params.product_name = product_name;
                usb_device_params.serial_number = serial_number;
            }

            // The interface filters are set in both branches, with -1 for any key that was not
            // given.
            usb_device_params.interface_class = interface_class;
            usb_device_params.interface_subclass = interface_subclass;
            usb_device_params.interface_protocol = interface_protocol;

            AbstractIoChannel ioChannel = new UsbDeviceIo(4096);
            ioChannel.setConnectionInfo(usb_device_params);

            if (ioChannel.open()) {
                return ObjectIdCache.getId(ioChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }


    @UniJSMethod(uiThread = false)
    public boolean Port_IsOpened(long portHandle) {
        try {
            Connectable ioChannel = (AbstractIoChannel) ObjectIdCache.getObject(portHandle);
            if (ioChannel != null) {
                return ioChannel.isConnected();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean Port_BtBle_SetWriteCharacteristic(long handle, String characteristicId) {
        try {
            Object obj = ObjectIdCache.getObject(handle);
            if (obj instanceof GattStreamIo) {
                GattStreamIo btBleIo = (GattStreamIo) obj;
                UUID characteristicUuid = UUID.fromString(characteristicId);
                if (btBleIo.findCharacteristic(characteristicUuid) != null) {
                    btBleIo.writeUuid = characteristicUuid;
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public List<String> Port_BtBle_GetCharacteristicListWithWriteProperty(long handle) {
        try {
            Object obj = ObjectIdCache.getObject(handle);
            if (obj instanceof GattStreamIo) {
                GattStreamIo btBleIo = (GattStreamIo) obj;
                List<String> matchedUuidList = new ArrayList<String>();
                for (BluetoothGattCharacteristic ch : btBleIo.getCharacteristics()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Keeps a characteristic if it has either write or write-without-response.
                        // Below API 18 the guard skips every characteristic, so the list is empty.
                        // A handle that is not a GattStreamIo gives null rather than an empty
                        // list.
                        if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            matchedUuidList.add(ch.getUuid().toString());
                        }
                    }
                }
                return matchedUuidList;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public List<String> Port_BtBle_GetCharacteristicListWithNotifyProperty(long handle) {
        try {
            Object obj = ObjectIdCache.getObject(handle);
            if (obj instanceof GattStreamIo) {
                GattStreamIo btBleIo = (GattStreamIo) obj;
                List<String> matchedUuidList = new ArrayList<String>();
                for (BluetoothGattCharacteristic ch : btBleIo.getCharacteristics()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Same filtering as the write list, but for notify or indicate.
                        if ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                            matchedUuidList.add(ch.getUuid().toString());
                        }
                    }
                }
                return matchedUuidList;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public boolean Port_BtBle_EnableCharacteristicNotification(long handle, String characteristicId) {
        try {
            Object obj = ObjectIdCache.getObject(handle);
            if (obj instanceof GattStreamIo) {
                GattStreamIo btBleIo = (GattStreamIo) obj;
                UUID characteristicUuid = UUID.fromString(characteristicId);
                // The lookup result is passed on unchecked, even when no such characteristic
                // exists. True is returned only when enableNotification reports success.
                if (btBleIo.enableNotification(btBleIo.findCharacteristic(characteristicUuid))) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public int Port_WriteBytesFromBase64String(long portHandle, String bufBase64String) {
        try {
            // Malformed Base64 makes decode throw, and -1 is returned.
            byte[] buf = Base64.decode(bufBase64String, Base64.DEFAULT);
            return Port_WriteBytes(portHandle, buf);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reads at most count bytes and returns null when nothing was read, when count is 0 or less,
     * or when the handle is unknown. Bytes are trimmed to the number actually read.
     */
    public byte[] Port_ReadBytes(long portHandle, int count) {
        try {
            Object obj = ObjectIdCache.getObject(portHandle);

            // BufferedStream is tested first, so an object that is both types takes this branch.
            // Here the read is capped by available(): with 3 bytes buffered and count 10, a 3-byte
            // buffer is read, and with none buffered no read is made.
            if (obj instanceof BufferedStream) {
                BufferedStream bufferedStream = (BufferedStream) obj;
                int n1 = Math.min(bufferedStream.available(), count);
                if (n1 > 0) {
                    byte[] buf = new byte[n1];
                    int n2 = bufferedStream.read(buf, 0, buf.length);
                    if (n2 > 0) {
                        return Arrays.copyOfRange(buf, 0, n2);
                    }
                }
            } else if (obj instanceof GattStreamIo) {
                GattStreamIo raw_stream = (GattStreamIo) obj;
                int raw_stream_buf_size = 4096;
                // For GATT streams the cap is the fixed local size instead of available(), so
                // count 10000 reads at most 4096 bytes.
                int n1 = Math.min(raw_stream_buf_size, count);
                if (n1 > 0) {
                    byte[] buf = new byte[n1];
                    int n2 = raw_stream.read(buf, 0, buf.length);
                    if (n2 > 0) {
                        return Arrays.copyOfRange(buf, 0, n2);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the count the port reports written, or -1 for an unknown handle, an unsupported
     * object, a null buffer or any throw. SerialPortIo is tested before ByteWriter so serial
     * writes also get drained.
     */
    public int Port_WriteBytes(long portHandle, byte[] buf) {
        try {
            Object obj = ObjectIdCache.getObject(portHandle);
            if (obj instanceof SerialPortIo) {
                SerialPortIo port = (SerialPortIo) obj;
                int ret = port.write(buf, 0, buf.length);
                // A failed drain is only logged; the write count is still returned.
                if (!port.drain()) {
                    Log.i(TAG, "SSSerialPortIO drain failed");
                }
                return ret;

            } else if (obj instanceof ByteWriter) {
                ByteWriter writer = (ByteWriter) obj;
                return writer.write(buf, 0, buf.length);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Null covers both no data and errors, so callers cannot tell them apart. NO_WRAP keeps the
     * Base64 output on one line.
     */
    @UniJSMethod(uiThread = false)
    public String Port_ReadBytesToBase64String(long portHandle, int count) {
        try {
            byte[] buf = Port_ReadBytes(portHandle, count);
            if (buf != null && buf.length > 0) {
                return Base64.encodeToString(buf, 0, buf.length, Base64.NO_WRAP);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public List<String> SerialPort_GetDeviceList() {
        return SerialPortScanner.getDevicePaths();
    }

    @UniJSMethod(uiThread = false)
    public void Port_Close(long portHandle) {
        try {
            AbstractIoChannel obj = (AbstractIoChannel) ObjectIdCache.getObject(portHandle);
            if (obj != null) {
                try {
                    obj.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                ObjectIdCache.remove(obj);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public int Port_WriteStringUsingEncoding(long portHandle, String data, String codePage) {
        try {
            byte[] buf = data.getBytes(codePage);
            return Port_WriteBytes(portHandle, buf);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    @UniJSMethod(uiThread = false)
    public int Port_WriteStringUsingUTF8Encoding(long portHandle, String data) {
        return Port_WriteStringUsingEncoding(portHandle, data, "UTF-8");
    }

    @UniJSMethod(uiThread = false)
    public int Port_WriteStringUsingBig5Encoding(long portHandle, String data) {
        return Port_WriteStringUsingEncoding(portHandle, data, "Big5");
    }

    @UniJSMethod(uiThread = false)
    public int Port_WriteStringUsingGBKEncoding(long portHandle, String data) {
        return Port_WriteStringUsingEncoding(portHandle, data, "GBK");
    }

    @UniJSMethod(uiThread = false)
    public List<String> Misc_GetAvailableEncodingList() {
        return new ArrayList<String>(Charset.availableCharsets().keySet());
    }

    @UniJSMethod(uiThread = false)
    public String Plugin_Version() {
        return "1.0.2.20240716";
    }

    @UniJSMethod(uiThread = false)
    public void BluetoothAdapter_CancelDiscovery() {
        // Uses cancel on the same discoverer, where BluetoothAdapter_StopDiscovery calls
        // cancelAndWait.
        bluetoothDeviceDiscover.cancel();
    }

    @UniJSMethod(uiThread = false)
    public void Misc_SleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public Map<String, String> Port_SerialPort_GetModemStatus(long handle) {
        try {
            Object obj = ObjectIdCache.getObject(handle);
            if (obj instanceof SerialPortIo) {
                SerialPortIo portIo = (SerialPortIo) obj;
                if (portIo.isConnected()) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("RTS", "" + portIo.getRtsStatus());
                    map.put("CTS", "" + portIo.getCtsStatus());
                    map.put("DTR", "" + portIo.getDtrStatus());
                    map.put("DSR", "" + portIo.getDsrStatus());
                    map.put("DCD", "" + portIo.getDcdStatus());
                    map.put("RI", "" + portIo.getRiStatus());
                    return map;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_InitializePrinter(long portHandle) {
        try {
            byte[] buffer = EscPosCommands.initPrinter();

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintText(long portHandle, String text, String code_page, int style, int justification, boolean feed_end_of_line, boolean underline) {
        try {
            // The text is encoded inside the builder using code_page, so an unsupported code page
            // fails there and false is returned.
            byte[] buffer = EscPosCommands.encodeText(text, code_page, style, justification, feed_end_of_line, underline);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintTextImageUsingHorizontalLinearLayout(long portHandle, int paper_width, int image_height, int vertical_alignment, List<Map<String, String>> view_map_list) {
        try {
            // The view maps are rendered together with the paper width, height and alignment into
            // a single byte buffer, which is written in one call.
            byte[] buffer = EscPosCommands.renderTextBlock(paper_width, image_height, vertical_alignment, view_map_list);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintImage(long portHandle, String file_path, int algorithm) {
        try {
            // The file is read and converted inside the builder; a missing or unreadable file
            // should make this call fail and return false.
            byte[] buffer = EscPosCommands.encodeBitmapFile(file_path, algorithm);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintImageWithFileDataBase64String(long portHandle, String file_data_base64_string, int algorithm) {
        try {
            // Invalid Base64 throws and returns false.
            byte[] buffer = EscPosCommands.encodeImageBytes(Base64.decode(file_data_base64_string, Base64.DEFAULT), algorithm);

            // The decoded bytes are converted by the same algorithm codes as ESC_PrintImage.
            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintBarcode(long portHandle, String barcode_data, int barcode_type, int barcode_dots_height, int barcode_module_size, int barcode_hri_position, int barcode_hri_font_type) {
        try {
            // getBytes() with no charset uses the platform default, which is UTF-8 on Android.
            byte[] buffer = EscPosCommands.buildBarcode(barcode_data.getBytes(), barcode_type, barcode_module_size, barcode_dots_height, barcode_hri_font_type, barcode_hri_position);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintQRCode(long portHandle, String barcode_data, int barcode_module_size, int barcode_error_correct_level) {
        try {
            // As with barcodes, the data is encoded with the platform default charset before the
            // QR command is built.
            byte[] buffer = EscPosCommands.buildQrCodeData(barcode_data.getBytes(), barcode_module_size, barcode_error_correct_level);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintAndFeedPaperOneLine(long portHandle) {
        try {
            byte[] buffer = EscPosCommands.newLine();

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintAndFeedPaperMultipleLines(long portHandle, int lines) {
        try {
            // The line count is passed to the builder unchanged; any range rules are applied
            // there.
            byte[] buffer = EscPosCommands.feedLines(lines);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_PrintAndFeedPaperMultipleDots(long portHandle, int dots) {
        try {
            byte[] buffer = EscPosCommands.feedDots(dots);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_FeedsPaperToCuttingPositionAndPartialCut(long portHandle) {
        try {
            // Partial and full cut differ only in the builder method called; the success check is
            // the same.
            byte[] buffer = EscPosCommands.getPartialCutCommand();

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_FeedsPaperToCuttingPositionAndFullCut(long portHandle) {
        try {
            byte[] buffer = EscPosCommands.getFullCutCommand();

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_KickOutDrawer(long portHandle) {
        try {
            // The drawer pulse uses a fixed command from the builder and needs no parameters.
            byte[] buffer = EscPosCommands.buildCashDrawerPulse();

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SelectJustification(long portHandle, int justification) {
        try {
            byte[] buffer = EscPosCommands.setJustification(justification);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetHorizontalRelativePrintPosition(long portHandle, int offset) {
        try {
            byte[] buffer = EscPosCommands.buildOffsetCommand(offset);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetHorizontalAbsolutePrintPosition(long portHandle, int offset) {
        try {
            byte[] buffer = EscPosCommands.buildAbsolutePositionCommand(offset);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetLineHeight(long portHandle, int rows) {
        try {
            byte[] buffer = EscPosCommands.setLineSpacing(rows);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetMotionUnit(long portHandle, int _one_inch_dots_horizontal, int _one_inch_dots_vertical) {
        try {
            // Both dot densities are passed to the builder in horizontal, vertical order.
            byte[] buffer = EscPosCommands.setMotionUnits(_one_inch_dots_horizontal, _one_inch_dots_vertical);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetPrintAreaLeftMargin(long portHandle, int margin) {
        try {
            byte[] buffer = EscPosCommands.buildLeftMarginCommand(margin);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean ESC_SetPrintAreaWidth(long portHandle, int width) {
        try {
            // The width goes to the builder unchanged; like the other ESC_ methods, true means
            // only that every byte was accepted by the port.
            byte[] buffer = EscPosCommands.buildPrintAreaWidthCommand(width);

            if (Port_WriteBytes(portHandle, buffer) == buffer.length) {
                return true;
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }
}
