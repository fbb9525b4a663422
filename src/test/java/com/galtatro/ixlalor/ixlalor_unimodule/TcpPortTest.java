package com.galtatro.ixlalor.ixlalor_unimodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TcpPortTest {

    @Test
    public void bytesGoBothWaysOverTcpUntilClosed() throws Exception {
        IxlaLorUniModule module = Printer.module();
        try (Printer printer = new Printer()) {
            long handle = printer.open(module);
            assertTrue(handle > 0);

            assertTrue(module.ESC_InitializePrinter(handle));
            assertArrayEquals(new byte[]{0x1B, 0x40}, printer.read(2));

            printer.peer.getOutputStream().write(new byte[]{0x12, 0x34});
            String status = null;
            for (int i = 0; i < 200 && status == null; i++) {
                Thread.sleep(10);
                status = module.Port_ReadBytesToBase64String(handle, 10);
            }
            assertArrayEquals(new byte[]{0x12, 0x34}, Base64.decode(status, Base64.DEFAULT));

            module.Port_Close(handle);
            assertFalse(module.Port_GetPortHandleList().contains(handle));
            assertFalse(module.Port_IsOpened(handle));
            assertEquals(-1, module.Port_WriteStringUsingUTF8Encoding(handle, "x"));
        }
    }

    @Test
    public void tcpPortNobodyListensOnGivesZero() throws Exception {
        int port;
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        assertEquals(0, Printer.module().Port_OpenTcp("127.0.0.1", port, null, 0, 1000));
    }
}
