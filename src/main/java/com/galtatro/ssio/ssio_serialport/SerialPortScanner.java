/*
 * Finds serial device files in two steps. It reads /proc/tty/drivers and makes a SerialDriver for
 * each line whose type is serial, then collects each driver's matching /dev entries.
 * getDeviceFiles chains the two steps, and getDevicePaths turns the files into absolute paths.
 */
package com.galtatro.ssio.ssio_serialport;

import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SerialPortScanner {

  public static Vector getDrivers() {
    Vector drivers = new Vector();
    try {
      LineNumberReader r = new LineNumberReader(new FileReader("/proc/tty/drivers"));
      String l;
      while ((l = r.readLine()) != null) {
        // The first 21 characters are the driver name, which is used only in the log message.
        String driverName = l.substring(0, 0x15).trim();
        // Splitting on runs of spaces, a line with the fields name, /dev/ttyS, 4, 64-95, serial
        // gives length 5, so w[length-4] is /dev/ttyS, the prefix that is kept.
        String[] w = l.split(" +");
        if (w.length >= 5 && w[w.length - 1].equals("serial")) {
          Log.d("SSSerialPortFinder", "Found new driver " + driverName + " on " + w[w.length - 4]);
          drivers.add(new SerialDriver(w[w.length - 4]));
        }
      }
      r.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return drivers;
  }

  public static List<String> getDevicePaths() {
    List<String> devices = new ArrayList<String>();
    try {
      for (File f : getDeviceFiles()) {
        devices.add(f.getAbsolutePath());
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return devices;
  }

  public static List<File> getDeviceFiles() {
    Vector files = new Vector();
    try {
      Vector drivers = getDrivers();
      Iterator itdriv;
      for (itdriv = drivers.iterator(); itdriv.hasNext(); ) {
        SerialDriver driver = (SerialDriver) itdriv.next();
        Iterator itdev = driver.listDevices().iterator();
        while (itdev.hasNext()) {
          File dev = (File) itdev.next();
          files.add(dev);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return files;
  }

}
