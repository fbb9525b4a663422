/*
 * Exercises the module's USB side under Robolectric with two shadows. PrinterConnection sends bulk
 * transfers by endpoint direction: OUT bytes go into a static buffer and IN reads are answered
 * from a static queue. PermissionDialog holds permission requests until a test answers them.
 * attachPrinter registers one permitted device with a vendor-specific interface before its
 * printer-class interface and clears the static state left by earlier tests. The tests cover
 * listing, opening by device name or by vendor and product id plus interface class, the grant path
 * after a revoked permission, and lookups that match nothing.
 */
package com.galtatro.ixlalor.ixlalor_unimodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * USB jobs on a printer that Robolectric's UsbManager lists. The stock UsbDeviceConnection shadow
 * sends every bulk transfer out, whatever the endpoint's direction; the device here keeps OUT
 * transfers and answers IN transfers from a queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTest.PrinterConnection.class, UsbTest.PermissionDialog.class})
public class UsbTest {
    // The name is also the key of the device in UsbManager.getDeviceList(), which the permission
    // test uses.
    private static final String NAME = "/dev/bus/usb/001/004";

    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can read and fill them through the class without reaching the shadow
         * instance of the module's connection; attachPrinter clears both before each test.
         */
        static final ByteArrayOutputStream out = new ByteArrayOutputStream();
        static final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Direction comes from bit 7 of the endpoint address: 0x02 is OUT and lands in out,
            // 0x81 is IN and is served from in.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (out) {
                    out.write(buffer, 0, length);
                }
                return length;
            }
            try {
                // Waits up to the caller's own timeout; if nothing is queued the transfer returns
                // 0 bytes instead of blocking for good.
                byte[] data = in.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) return 0;
                // Copies the whole queued chunk in one transfer; the tests queue 2 bytes against
                // reads of up to 64.
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                // -1 is the failure value bulkTransfer returns, so an interrupted wait looks like
                // a failed transfer.
                return -1;
            }
        }
    }

    /** The system's permission dialog: each request waits here for the test to answer it. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        static final LinkedBlockingQueue<PendingIntent> requests = new LinkedBlockingQueue<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // The intent is only stored and never sent here, so the request stays pending until
            // the test sends it with its chosen answer.
            requests.add(pi);
        }
    }

    // JUnit makes a new test instance per test, so each test gets its own module and activity.
    private final IxlaLorUniModule module = Printer.module();

    @Before
    public void attachPrinter() {
        // Arguments are id, alternate setting, name, class, subclass and protocol: class 7
        // (printer), subclass 1 and protocol 2 reappear as "0x07", "0x01" and "0x02" in the
        // listing test.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // 0x81 is the bulk IN endpoint and 0x02 the bulk OUT one, each with 64-byte packets.
        printerInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface otherInterface = new UsbInterface(1, 0, "other", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        otherInterface.setEndpoints(new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        // The vendor interface comes first, so the printer interface is at index 1, and opening by
        // class "0x07" has to pass over interface 0.
        configuration.setInterfaces(new UsbInterface[]{otherInterface, printerInterface});
        // Answers "SN-1" for any package, so the serial number reads the same whoever asks.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN-1";
            }
        };
        // Vendor 0x0483 and product 0x5743 show up in the listing as "0x0483" and "0x5743": "0x"
        // plus four hex digits.
        UsbDevice device = new UsbDevice.Builder(NAME, 0x0483, 0x5743, 0, 0, 0, "Maker", "Receipt printer", "1.0",
                new UsbConfiguration[]{configuration}, "SN-1", false, false, false, false, false).build(serial);
        UsbManager manager = (UsbManager) module.mUniSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        // true attaches the device with permission already granted; only the permission test
        // revokes it.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        PrinterConnection.out.reset();
        PrinterConnection.in.clear();
        PermissionDialog.requests.clear();
    }

    @Test
    public void attachedDevicesAreListedWithTheirInterfaces() {
        List<Map<String, Object>> devices = module.UsbManager_GetUsbDevices();
        assertEquals(1, devices.size());
        Map<String, Object> device = devices.get(0);
        assertEquals(NAME, device.get("DeviceName"));
        assertEquals("0x0483", device.get("VendorId"));
        assertEquals("0x5743", device.get("ProductId"));
        assertEquals("Maker", device.get("ManufacturerName"));
        assertEquals("Receipt printer", device.get("ProductName"));
        assertEquals("SN-1", device.get("SerialNumber"));
        // The count is a string, like every other value in this map.
        assertEquals("2", device.get("InterfaceCount"));
        @SuppressWarnings("unchecked")
        Map<String, String> printer = ((List<Map<String, String>>) device.get("InterfaceList")).get(1);
        assertEquals("0x07", printer.get("InterfaceClass"));
        assertEquals("0x01", printer.get("InterfaceSubclass"));
        assertEquals("0x02", printer.get("InterfaceProtocol"));
    }

    // One path for every successful open: the port type is USB, ESC_InitializePrinter puts exactly
    // ESC @ on the OUT endpoint, a chunk queued for IN comes back through readBack, and after
    // closing the handle reports not opened.
    private void assertBytesGoBothWays(long handle) throws Exception {
        assertTrue(handle > 0);
        assertEquals("SSUsbDeviceIO", module.Port_GetPortInfoMap(handle).get("port_type"));
        assertTrue(module.ESC_InitializePrinter(handle));
        assertArrayEquals(new byte[]{0x1B, 0x40}, PrinterConnection.out.toByteArray());

        PrinterConnection.in.add(new byte[]{0x10, 0x12});
        assertArrayEquals(new byte[]{0x10, 0x12}, Printer.readBack(module, handle));
        module.Port_Close(handle);
        assertFalse(module.Port_IsOpened(handle));
    }

    @Test
    public void openByDeviceNameSendsAndReceivesBulkData() throws Exception {
        Map<String, String> info = new HashMap<>();
        info.put("DeviceName", NAME);
        info.put("InterfaceClass", "0x07");
        assertBytesGoBothWays(module.Port_OpenUsb(info));
    }

    @Test
    public void openByVendorProductAndInterfaceClass() throws Exception {
        Map<String, String> info = new HashMap<>();
        info.put("VendorId", "0x0483");
        info.put("ProductId", "0x5743");
        info.put("InterfaceClass", "0x07");
        assertBytesGoBothWays(module.Port_OpenUsb(info));
    }

    @Test
    public void withoutPermissionTheAppAsksAndTheGrantOpensThePort() throws Exception {
        Context context = module.mUniSDKInstance.getContext();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().get(NAME);
        // With permission revoked, opening has to ask for it and wait for the reply.
        shadowOf(manager).revokePermission(device, context.getPackageName());
        Map<String, String> info = new HashMap<>();
        info.put("DeviceName", NAME);
        info.put("InterfaceClass", "0x07");
        // The host calls the module off the main thread, where the request waits for its answer.
        FutureTask<Long> open = new FutureTask<>(() -> module.Port_OpenUsb(info));
        new Thread(open).start();

        // Waits up to 5 s for the open to ask for permission.
        PendingIntent request = PermissionDialog.requests.poll(5, TimeUnit.SECONDS);
        assertEquals(context.getPackageName(), shadowOf(request).getSavedIntent().getPackage());
        // Permission is granted in the manager before the reply is sent, so the module's check
        // after the reply succeeds.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // The reply carries the device and EXTRA_PERMISSION_GRANTED = true, as the system sends
        // after the user allows access.
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Keeps running the main looper's queued work, such as delivering the reply intent, until
        // the open on the other thread returns.
        while (!open.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertBytesGoBothWays(open.get());
    }

    @Test
    public void devicesThatMatchNothingGiveZero() {
        Map<String, String> info = new HashMap<>();
        // No attached device has this name.
        info.put("DeviceName", "/dev/bus/usb/009/009");
        assertEquals(0, module.Port_OpenUsb(info));
        info.clear();
        info.put("VendorId", "0x0483");
        // The vendor matches, but no interface has class 0x03.
        info.put("InterfaceClass", "0x03");
        assertEquals(0, module.Port_OpenUsb(info));
        // VendorId is still set, but "07" lacks the "0x" form, so even the printer class matches
        // nothing.
        info.put("InterfaceClass", "07");
        assertEquals(0, module.Port_OpenUsb(info));
    }
}
