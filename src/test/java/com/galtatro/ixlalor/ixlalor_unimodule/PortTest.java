package com.galtatro.ixlalor.ixlalor_unimodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortTest {

    @Test
    public void bytesGoBothWaysOverTcpUntilClosed() throws Exception {
        IxlaLorUniModule module = Printer.module();
        try (Printer printer = new Printer()) {
            long handle = printer.open(module);
            assertTrue(handle > 0);

            assertTrue(module.ESC_InitializePrinter(handle));
            assertArrayEquals(new byte[]{0x1B, 0x40}, printer.read(2));

            printer.peer.getOutputStream().write(new byte[]{0x12, 0x34});
            assertArrayEquals(new byte[]{0x12, 0x34}, Printer.readBack(module, handle));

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

    @Test
    public void udpDatagramsGoBothWays() throws Exception {
        IxlaLorUniModule module = Printer.module();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(2000);
            long handle = module.Port_OpenUdp("127.0.0.1", peer.getLocalPort(), "127.0.0.1", 0);
            assertTrue(handle > 0);
            Map<String, String> info = module.Port_GetPortInfoMap(handle);
            assertEquals("SSUdpClientIO", info.get("port_type"));
            int localPort = Integer.parseInt(info.get("bound_local_port"));

            assertEquals(3, module.Port_WriteBytesFromBase64String(handle, "AQID"));
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOf(packet.getData(), packet.getLength()));

            byte[] answer = {9, 8};
            peer.send(new DatagramPacket(answer, 2, new InetSocketAddress("127.0.0.1", localPort)));
            assertArrayEquals(answer, Printer.readBack(module, handle));
            module.Port_Close(handle);
        }
    }

    @Test
    public void handlesAreListedAndDescribedUntilClosed() throws Exception {
        IxlaLorUniModule module = Printer.module();
        try (Printer printer = new Printer(); DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            long tcp = printer.open(module);
            long udp = module.Port_OpenUdp("127.0.0.1", peer.getLocalPort(), null, 0);
            assertTrue(tcp != udp);
            assertTrue(module.Port_GetPortHandleList().containsAll(Arrays.asList(tcp, udp)));
            assertTrue(module.Port_IsOpened(tcp));
            Map<String, String> info = module.Port_GetPortInfoMap(tcp);
            assertEquals("SSTcpClientIO", info.get("port_type"));
            assertEquals("127.0.0.1", info.get("dest_ip"));
            assertEquals("" + printer.server.getLocalPort(), info.get("dest_port"));
            assertEquals("" + printer.peer.getPort(), info.get("bound_local_port"));

            module.Port_Close(tcp);
            module.Port_Close(udp);
            List<Long> handles = module.Port_GetPortHandleList();
            assertFalse(handles.contains(tcp) || handles.contains(udp));
            assertNull(module.Port_GetPortInfoMap(udp));
        }
    }

    @Test
    public void stringsReachThePortInTheChosenEncoding() throws Exception {
        IxlaLorUniModule module = Printer.module();
        try (Printer printer = new Printer()) {
            long handle = printer.open(module);
            assertEquals(2, module.Port_WriteBytesFromBase64String(handle, "G0A="));
            assertEquals(3, module.Port_WriteStringUsingUTF8Encoding(handle, "价"));
            assertEquals(2, module.Port_WriteStringUsingGBKEncoding(handle, "价"));
            assertEquals(2, module.Port_WriteStringUsingBig5Encoding(handle, "價"));
            assertEquals(1, module.Port_WriteStringUsingEncoding(handle, "é", "ISO-8859-1"));
            assertArrayEquals(new byte[]{0x1B, 0x40, (byte) 0xE4, (byte) 0xBB, (byte) 0xB7, (byte) 0xBC, (byte) 0xDB,
                    (byte) 0xBB, (byte) 0xF9, (byte) 0xE9}, printer.read(10));

            assertEquals(-1, module.Port_WriteStringUsingEncoding(handle, "x", "no-such-code-page"));
            assertEquals(-1, module.Port_WriteBytesFromBase64String(handle, "@@not base64@@"));
            assertTrue(module.Misc_GetAvailableEncodingList().containsAll(Arrays.asList("GBK", "Big5", "UTF-8")));
            module.Port_Close(handle);
        }
    }

    @Test
    public void unknownHandlesFail() {
        IxlaLorUniModule module = Printer.module();
        long unknown = 987654321L;
        assertFalse(module.Port_IsOpened(unknown));
        assertNull(module.Port_GetPortInfoMap(unknown));
        assertNull(module.Port_ReadBytesToBase64String(unknown, 10));
        assertNull(module.Port_SerialPort_GetModemStatus(unknown));
        assertEquals(-1, module.Port_WriteBytesFromBase64String(unknown, "AQID"));
        assertFalse(module.ESC_InitializePrinter(unknown));
        assertFalse(module.Port_BtBle_SetWriteCharacteristic(unknown, "0000ff02-0000-1000-8000-00805f9b34fb"));
        module.Port_Close(unknown);
    }

    @Test
    public void pluginReportsItsVersionAndSleeps() {
        IxlaLorUniModule module = Printer.module();
        assertEquals("1.0.2.20240716", module.Plugin_Version());
        long start = System.nanoTime();
        module.Misc_SleepMs(50);
        assertTrue(System.nanoTime() - start >= 50_000_000L);
    }
}
