package com.galtatro.ssio.ssio_serialport;

/**
 * Flow control of a serial line. value is what SSSerialPort.open takes.
 */
public enum SerialFlowControl {
  FlowControl_None(0),
  FlowControl_RtsCts(1),
  FlowControl_XonXoff(2);

  public final int value;

  SerialFlowControl(int value) {
    this.value = value;
  }

  /**
   * Throws IllegalArgumentException for a value no constant has.
   */
  public static SerialFlowControl fromValue(int value) {
    for (SerialFlowControl flowControl : values()) {
      if (flowControl.value == value) return flowControl;
    }
    throw new IllegalArgumentException("flow control " + value);
  }
}
