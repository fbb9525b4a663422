/*
 * Adapts the native serial calls to the BufferedStream contract. doOpen opens the port from the
 * SerialPortParams given as connection info and starts a SerialReadTask thread, which fills the
 * inherited receive buffer. write and the modem-status getters call SSSerialPort directly with the
 * stored handle. The handle is the shared state: -1 means closed, and resetting it in doClose is
 * what ends the read loop.
 */
package com.galtatro.ssio.ssio_serialport;

import com.ixlalor.escpos.BufferedStream;
import com.ixlalor.escpos.RingBuffer;

public final class SerialPortIo extends BufferedStream {
  /**
   * Volatile because the read thread polls it through isConnected while another thread may open or
   * close the port.
   */
  public volatile int handle = -1;

  public SerialPortIo(int rxBufferSize) {
    // Sets the receive ring buffer's capacity; the read task never asks for more bytes than the
    // buffer has free.
    buffer.allocate(rxBufferSize);
  }

  // Give the read task access to the inherited receive buffer.
  public static RingBuffer getBuffer(SerialPortIo port) {
    return port.buffer;
  }

  @Override
  public final int write(byte[] data, int offset, int length) {
    try {
      if (isConnected()) {
        return SSSerialPort.write(handle, data, offset, length);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  @Override
  public final boolean isConnected() {
    return handle != -1;
  }

  @Override
  public final void doClose() {
    if (handle != -1) {
      try {
        SSSerialPort.close(handle);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // The handle is cleared even when the native close throws, so the read loop still stops.
      handle = -1;
    }
  }

  @Override
  public final boolean doOpen() {
    try {
      // Connection info of any other type throws ClassCastException here, which is caught, so
      // doOpen returns false.
      SerialPortParams info = (SerialPortParams) getConnectionInfo();
      handle = SSSerialPort.open(info.device, info.baudRate, info.dataBits, info.parity.value, info.stopBits.value, info.flowControl.value);
      if (isConnected()) {
        // Each successful open starts its own read thread, which runs until the handle goes back
        // to -1.
        Thread thread = new Thread(new SerialReadTask(this));
        thread.start();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return isConnected();
  }

  public boolean drain() {
    try {
      if (isConnected()) {
        return SSSerialPort.drain(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Each status getter returns -1 when the port is closed or when the native call throws.
   */
  public int getCtsStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusCTS(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  public int getDcdStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusDCD(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  public int getDsrStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusDSR(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  public int getDtrStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusDTR(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  public int getRiStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusRI(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }

  public int getRtsStatus() {
    try {
      if (isConnected()) {
        return SSSerialPort.getModemStatusRTS(handle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return -1;
  }
}
