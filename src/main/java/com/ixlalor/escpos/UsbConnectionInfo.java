/*
 * Describes which USB device to open and resolves it to a concrete device, interface and pair of
 * bulk endpoints. Callers fill either explicit objects (usb_device, usb_interface, endpoints) or
 * filter fields, then call matchDevice, which writes the matched_* fields and reports success.
 * Filters use -1 or null to mean any value. Explicit objects win over filters: a preset device
 * skips the device scan, and a preset interface skips the interface scan. application_context is
 * needed for the USB service and for any permission request.
 */
package com.ixlalor.escpos;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;

public final class UsbConnectionInfo extends ConnectionInfo
{
    /**
     * Every filter starts as -1 or null, so a fresh instance matches the first scanned device that
     * has any interface, and that device's first interface.
     */
    public UsbConnectionInfo()
    {
        this.application_context=null;
        this.usb_device=null;
        this.usb_interface=null;
        this.usb_endpoint_bulk_out=null;
        this.usb_endpoint_bulk_in=null;
        this.vendor_id=-1;
        this.product_id=-1;
        this.manufacturer_name=null;
        this.product_name=null;
        this.serial_number=null;
        this.interface_class=-1;
        this.interface_subclass=-1;
        this.interface_protocol=-1;
        this.matched_usb_device=null;
        this.matched_usb_interface=null;
        this.matched_usb_endpoint_bulk_out=null;
        this.matched_usb_endpoint_bulk_in=null;
    }

    public boolean matchDevice()
    {
        // Clears results first so that matches from an earlier call never carry over.
        this.matched_usb_device = null;
        this.matched_usb_interface = null;
        this.matched_usb_endpoint_bulk_out = null;
        this.matched_usb_endpoint_bulk_in = null;

        if (this.usb_device != null) {
            // A preset device is taken as is: the vendor, product, name and serial filters are not
            // checked against it.
            this.matched_usb_device = this.usb_device;

            if (this.usb_interface != null) {
                this.matched_usb_interface = this.usb_interface;
                // A preset interface brings its preset endpoints, which may be null and are then
                // searched for below.
                this.matched_usb_endpoint_bulk_out = this.usb_endpoint_bulk_out;
                this.matched_usb_endpoint_bulk_in = this.usb_endpoint_bulk_in;
            }
        }

        // application_context must be set here; the device list is read even when a device was
        // preset.
        UsbManager usbManager = (UsbManager) this.application_context.getSystemService(Context.USB_SERVICE);
        ArrayList<UsbDevice> deviceList = new ArrayList<UsbDevice>();
        deviceList.addAll(usbManager.getDeviceList().values());

        if(this.matched_usb_device==null) {
            // Scans in the order the manager's device map yields, stopping at the first device
            // that passes every filter and has a matching interface.
            for (UsbDevice device : deviceList) {
                int vendorId = 0;
                int productId = 0;
                String manufacturerName = null;
                String productName = null;
                String serialNumber = null;

                vendorId = device.getVendorId();
                productId = device.getProductId();

                try {
                    // Names and serial are read only on Lollipop and later; before that they stay
                    // null, so any name or serial filter rejects every device.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        manufacturerName = device.getManufacturerName();
                        productName = device.getProductName();
                        serialNumber = device.getSerialNumber();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // Each filter passes when unset or exactly equal; string matches are
                // case-sensitive, and a set name filter rejects devices that report no name.
                if ((this.vendor_id != -1 && this.vendor_id != vendorId) ||
                        (this.product_id != -1 && this.product_id != productId) ||
                        (this.manufacturer_name != null && (manufacturerName == null || this.manufacturer_name.compareTo(manufacturerName) != 0)) ||
                        (this.product_name != null && (productName == null || this.product_name.compareTo(productName) != 0))) {
                    continue;
                }

                if (this.serial_number != null) {
                    if (serialNumber == null) {
                        // On Android 10 and later reading the serial needs permission, so this may
                        // block up to 10 s for the user's answer when called off the main thread.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // 序列号需要设备权限才能读取
                            if (!usbManager.hasPermission(device)) {
                                UsbPermissionRequester.requestPermission(device, this.application_context, 10000);
                            }

                            if (usbManager.hasPermission(device)) {
                                try {
                                    serialNumber = device.getSerialNumber();
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    if (serialNumber == null) {
                        continue;
                    }

                    if (this.serial_number.compareTo(serialNumber) != 0) {
                        continue;
                    }
                }

                int interfaceCount = device.getInterfaceCount();

                for (int j = 0; j < interfaceCount; j++) {
                    UsbInterface iface = device.getInterface(j);

                    // Interface filters use the same -1 wildcard, e.g. interface_class 7 (the USB
                    // printer class) with the others at -1 takes the first class-7 interface.
                    if ((this.interface_class == -1 || this.interface_class == iface.getInterfaceClass()) &&
                            (this.interface_subclass == -1 || this.interface_subclass == iface.getInterfaceSubclass()) &&
                            (this.interface_protocol == -1 || this.interface_protocol == iface.getInterfaceProtocol())) {
                        this.matched_usb_device = device;
                        this.matched_usb_interface = iface;
                        break;
                    }
                }

                // A device with no matching interface is skipped and the scan goes on to the next
                // one.
                if (this.matched_usb_device != null) {
                    break;
                }
            }
        }

        if (this.matched_usb_device == null) {
            return false;
        }

        // Reached only for a preset device without a preset interface; the same interface filters
        // pick from its interfaces.
        if (this.matched_usb_interface == null) {
            int interfaceCount = this.matched_usb_device.getInterfaceCount();

            for (int j = 0; j < interfaceCount; j++) {
                UsbInterface iface = this.matched_usb_device.getInterface(j);

                if ((this.interface_class == -1 || this.interface_class == iface.getInterfaceClass()) &&
                        (this.interface_subclass == -1 || this.interface_subclass == iface.getInterfaceSubclass()) &&
                        (this.interface_protocol == -1 || this.interface_protocol == iface.getInterfaceProtocol())) {
                    this.matched_usb_interface = iface;
                    break;
                }
            }
        }

        if (this.matched_usb_interface == null) {
            return false;
        }

        // Only missing endpoints are filled, each with the first bulk endpoint of its direction on
        // the matched interface.
        if (this.matched_usb_endpoint_bulk_out == null || this.matched_usb_endpoint_bulk_in == null) {
            int endpointCount = this.matched_usb_interface.getEndpointCount();

            for (int i = 0; i < endpointCount; ++i) {
                UsbEndpoint ep = this.matched_usb_interface.getEndpoint(i);

                if (this.matched_usb_endpoint_bulk_out == null &&
                        ep.getDirection() == UsbConstants.USB_DIR_OUT &&
                        ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    this.matched_usb_endpoint_bulk_out = ep;
                }

                if (this.matched_usb_endpoint_bulk_in == null &&
                        ep.getDirection() == UsbConstants.USB_DIR_IN &&
                        ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    this.matched_usb_endpoint_bulk_in = ep;
                }
            }
        }

        // Success does not promise endpoints: either one can still be null when the interface
        // lacks a bulk endpoint in that direction.
        return true;
    }

    @Override
    public String toString() {
        return "SSUsbDeviceIOConnectionInfo{" +
                "application_context=" + application_context +
                ", usb_device=" + usb_device +
                ", usb_interface=" + usb_interface +
                ", usb_endpoint_bulk_out=" + usb_endpoint_bulk_out +
                ", usb_endpoint_bulk_in=" + usb_endpoint_bulk_in +
                ", vendor_id=" + vendor_id +
                ", product_id=" + product_id +
                ", manufacturer_name='" + manufacturer_name + '\'' +
                ", product_name='" + product_name + '\'' +
                ", serial_number='" + serial_number + '\'' +
                ", interface_class=" + interface_class +
                ", interface_subclass=" + interface_subclass +
                ", interface_protocol=" + interface_protocol +
                ", matched_usb_device=" + matched_usb_device +
                ", matched_usb_interface=" + matched_usb_interface +
                ", matched_usb_endpoint_bulk_out=" + matched_usb_endpoint_bulk_out +
                ", matched_usb_endpoint_bulk_in=" + matched_usb_endpoint_bulk_in +
                '}';
    }

    public Context application_context;
    /**
     * Explicit objects; when set they take priority over the filter fields below.
     */
    public UsbDevice usb_device;
    public UsbInterface usb_interface;
    public UsbEndpoint usb_endpoint_bulk_out;
    public UsbEndpoint usb_endpoint_bulk_in;
    /**
     * Filters for the device scan: -1 for the ints and null for the strings mean no constraint.
     */
    public int vendor_id;
    public int product_id;
    public String manufacturer_name;
    public String product_name;
    public String serial_number;
    /**
     * Interface filters for class, subclass and protocol, checked against each interface; -1 means
     * any.
     */
    public int interface_class;
    public int interface_subclass;
    public int interface_protocol;

    /**
     * Outputs of matchDevice, reset at the start of each call.
     */
    public UsbDevice matched_usb_device;
    public UsbInterface matched_usb_interface;
    public UsbEndpoint matched_usb_endpoint_bulk_out;
    public UsbEndpoint matched_usb_endpoint_bulk_in;
}
