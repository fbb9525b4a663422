/*
 * Carries the settings that doOpen passes to the native open. The defaults are 9600 baud, 8 data
 * bits, no parity, one stop bit and no flow control.
 */
package com.galtatro.ssio.ssio_serialport;

import com.ixlalor.escpos.ConnectionInfo;

public final class SerialPortParams extends ConnectionInfo {
  /**
   * There is no default device; it must be set to a path before the port is opened.
   */
  public String device = null;
  public int baudRate = 9600;
  public int dataBits = 8;
  public SerialParity parity = SerialParity.Parity_None;
  public SerialStopBits stopBits = SerialStopBits.StopBits_One;
  public SerialFlowControl flowControl = SerialFlowControl.FlowControl_None;

  @Override
  public String toString() {
    return "SSSerialPortIOConnectionInfo{" +
        "device=" + device +
        ", baudrate=" + baudRate +
        ", databits=" + dataBits +
        ", parity=" + parity +
        ", stopbits=" + stopBits +
        ", flowcontrol=" + flowControl
        + '}';
  }
}
