/*
 * Polls the native read for one open SerialPortIo until its handle returns to -1. Each chunk goes
 * into the port's ring buffer and then to its data listener.
 */
package com.galtatro.ssio.ssio_serialport;

import com.ixlalor.escpos.DataListener;

public final class SerialReadTask implements Runnable {
  public final SerialPortIo port;

  public SerialReadTask(SerialPortIo port) {
    this.port = port;
  }

  @Override
  public final void run() {
    byte[] readbuf = new byte[4096];
    while (port.isConnected()) {
      try {
        // The request is capped by free space, so a full buffer makes the read ask for zero bytes.
        int len = Math.min(4096, SerialPortIo.getBuffer(port).free());
        len = SSSerialPort.read(port.handle, readbuf, 0, len);
        if (len > 0) {
          SerialPortIo.getBuffer(port).write(readbuf, 0, len);
          DataListener l = port.dataListener;
          if (l != null) l.onDataReceived(port, readbuf, 0, len);
        } else {
          // A zero or negative result sleeps 1 ms rather than spinning.
          Thread.sleep(1);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
