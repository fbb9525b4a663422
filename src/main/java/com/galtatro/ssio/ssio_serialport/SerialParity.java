package com.galtatro.ssio.ssio_serialport;

/**
 * Parity of a serial line. value is what SSSerialPort.open takes.
 */
public enum SerialParity {
  Parity_None(0),
  Parity_Odd(1),
  Parity_Even(2),
  Parity_Mark(3),
  Parity_Space(4);

  public final int value;

  SerialParity(int value) {
    this.value = value;
  }

  /**
   * Throws IllegalArgumentException for a value no constant has.
   */
  public static SerialParity fromValue(int value) {
    for (SerialParity parity : values()) {
      if (parity.value == value) return parity;
    }
    throw new IllegalArgumentException("parity " + value);
  }
}
