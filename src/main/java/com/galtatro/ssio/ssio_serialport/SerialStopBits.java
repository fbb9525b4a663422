package com.galtatro.ssio.ssio_serialport;

/**
 * Stop bits of a serial line. value is what SSSerialPort.open takes.
 */
public enum SerialStopBits {
  StopBits_One(1),
  StopBits_Two(2),
  StopBits_OnePointFive(3);

  public final int value;

  SerialStopBits(int value) {
    this.value = value;
  }

  /**
   * Throws IllegalArgumentException for a value no constant has.
   */
  public static SerialStopBits fromValue(int value) {
    for (SerialStopBits stopBits : values()) {
      if (stopBits.value == value) return stopBits;
    }
    throw new IllegalArgumentException("stop bits " + value);
  }
}
