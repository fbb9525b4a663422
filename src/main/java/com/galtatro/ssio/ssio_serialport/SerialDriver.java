/*
 * Lists the entries directly under /dev whose absolute path starts with one driver's path prefix,
 * which is read from the kernel's driver table.
 */
package com.galtatro.ssio.ssio_serialport;

import android.util.Log;

import java.io.File;
import java.util.Vector;

public final class SerialDriver {
  public final String pathPrefix;

  public SerialDriver(String path) {
    this.pathPrefix = path;
  }

  public final Vector listDevices() {
    Vector devices = new Vector();
    try {
      {
        File dev = new File("/dev");
        File[] files = dev.listFiles();
        // listFiles returns null when /dev cannot be read, and the vector is then returned empty.
        if (files != null) {
          int i;
          for (i = 0; i < files.length; ++i) {
            // This is a plain prefix test, so /dev/ttyS matches both /dev/ttyS0 and /dev/ttyS10.
            if (files[i].getAbsolutePath().startsWith(pathPrefix)) {
              Log.d("SSSerialPortFinder", "Found new device: " + files[i]);
              devices.add(files[i]);
            }
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return devices;
  }

}
