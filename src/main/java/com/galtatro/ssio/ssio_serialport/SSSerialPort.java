/*
 * Declares the JNI entry points of the native serial-port library, which the static initializer
 * loads the first time the class is used. open returns an int handle that every other call takes.
 * SerialPortIo stores that handle and treats -1 as closed. Settings and modem lines pass as plain
 * ints; for parity, stop bits and flow control the caller passes the enum's value field.
 */
package com.galtatro.ssio.ssio_serialport;

public final class SSSerialPort {
  static {
    // If the library cannot be loaded, class initialization fails with an error. The SerialPortIo
    // wrappers catch Throwable, so they then return -1 or false.
    System.loadLibrary("ssio_serialport");
  }

  public static native int getBuildNumber();
  public static native int open(String portname, int baudrate, int databits, int parity, int stopbits, int flowControl);

  public static native void close(int handle);

  public static native int read(int handle, byte[] data, int offset, int length);

  public static native int write(int handle, byte[] data, int offset, int length);

  public static native boolean drain(int handle);

  public static native boolean flush(int handle, int queue);

  public static native boolean sendbreak(int handle, int duration);

  public static native int getBaudRate(int handle);

  public static native boolean setBaudRate(int handle, int baudrate);

  public static native int getDataBits(int handle);

  public static native boolean setDataBits(int handle, int databits);

  public static native int getParity(int handle);

  public static native boolean setParity(int handle, int parity);

  public static native int getStopBits(int handle);

  public static native boolean setStopBits(int handle, int stopbits);

  public static native int getFlowControl(int handle);

  public static native boolean setFlowControl(int handle, int flowcontrol);

  public static native boolean flow(int handle, int action);

  public static native int getModemStatusRTS(int handle);

  public static native boolean setModemStatusRTS(int handle, int rts);

  public static native int getModemStatusCTS(int handle);

  public static native int getModemStatusDSR(int handle);

  public static native int getModemStatusDTR(int handle);

  public static native boolean setModemStatusDTR(int handle, int dtr);

  public static native int getModemStatusDCD(int handle);

  public static native int getModemStatusRI(int handle);

}
