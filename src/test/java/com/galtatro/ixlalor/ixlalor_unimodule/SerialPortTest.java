/*
 * Exercises the module's serial port against a pseudo-terminal pair made by socat. The module
 * opens one end, and the test reads and writes the other end as a plain file, so bytes the module
 * sends appear at lineB and bytes written there come back through the module's read call. Each
 * test gets a fresh pair in its own temporary folder, and the socat process is killed after the
 * test. Other tests check that bad settings or devices give handle 0 and that the device list
 * matches the serial drivers in /proc/tty/drivers.
 */
package com.galtatro.ixlalor.ixlalor_unimodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The serial port over a pseudo-terminal pair that socat links to two paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process socat;
    private File lineA;
    private File lineB;

    @Before
    public void startPtyPair() throws Exception {
        lineA = new File(folder.getRoot(), "a");
        lineB = new File(folder.getRoot(), "b");
        // raw mode passes bytes through unaltered, and echo=0 stops bytes written on one end from
        // coming back to their own writer, which would corrupt both reads below; link= puts a
        // symlink to each pty at the given path.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + lineA, "pty,raw,echo=0,link=" + lineB)
                .redirectErrorStream(true).start();
        // socat makes the links some time after it starts, so this waits up to 500 × 10 ms = 5 s
        // for both to exist.
        for (int i = 0; i < 500 && !(lineA.exists() && lineB.exists()); i++) Thread.sleep(10);
        assertTrue("socat made no pty pair", lineA.exists() && lineB.exists());
    }

    @After
    public void stopPtyPair() {
        socat.destroy();
    }

    @Test
    public void bytesGoBothWaysOverTheSerialLine() throws Exception {
        IxlaLorUniModule module = Printer.module();
        // 9600 baud, 8 data bits, parity 0, 1 stop bit and flow control 0; the info map below
        // shows 0 read as Parity_None and FlowControl_None.
        long handle = module.Port_OpenSerialPort(lineA.getPath(), 9600, 8, 0, 1, 0);
        assertTrue(handle > 0);
        Map<String, String> info = module.Port_GetPortInfoMap(handle);
        assertEquals("SSSerialPortIO", info.get("port_type"));
        assertEquals(lineA.getPath(), info.get("device"));
        assertEquals("9600", info.get("baudrate"));
        assertEquals("8", info.get("databits"));
        assertEquals("Parity_None", info.get("parity"));
        assertEquals("StopBits_One", info.get("stopbits"));
        assertEquals("FlowControl_None", info.get("flowcontrol"));

        // The far end is opened twice, once to read what the module sends and once to write what
        // the module should receive.
        try (FileInputStream in = new FileInputStream(lineB); FileOutputStream out = new FileOutputStream(lineB)) {
            assertTrue(module.ESC_InitializePrinter(handle));
            byte[] got = new byte[2];
            // readNBytes blocks until both bytes arrive or the line ends, so a short count means
            // the module wrote less than ESC @.
            assertEquals(2, in.readNBytes(got, 0, 2));
            assertArrayEquals(new byte[]{0x1B, 0x40}, got);

            // readBack polls the module for up to 3 s, so these bytes must cross the pty within
            // that time.
            out.write(new byte[]{0x10, 0x04});
            assertArrayEquals(new byte[]{0x10, 0x04}, Printer.readBack(module, handle));
        }

        // A pseudo-terminal has no modem lines.
        Map<String, String> modem = module.Port_SerialPort_GetModemStatus(handle);
        for (String line : Arrays.asList("RTS", "CTS", "DTR", "DSR", "DCD", "RI")) {
            assertEquals(line, "-1", modem.get(line));
        }
        module.Port_Close(handle);
        // After Port_Close the handle no longer resolves, so the info map is null rather than
        // stale.
        assertTrue(module.Port_GetPortInfoMap(handle) == null);
    }

    @Test
    public void unknownSettingsOrDeviceGiveZero() {
        IxlaLorUniModule module = Printer.module();
        // Each call changes one argument from the valid set used above: parity 9, stop bits 7,
        // flow control 5, baud 12345, data bits 9, a missing path and a null path, and each must
        // give 0.
        assertEquals(0, module.Port_OpenSerialPort(lineA.getPath(), 9600, 8, 9, 1, 0));
        assertEquals(0, module.Port_OpenSerialPort(lineA.getPath(), 9600, 8, 0, 7, 0));
        assertEquals(0, module.Port_OpenSerialPort(lineA.getPath(), 9600, 8, 0, 1, 5));
        assertEquals(0, module.Port_OpenSerialPort(lineA.getPath(), 12345, 8, 0, 1, 0));
        assertEquals(0, module.Port_OpenSerialPort(lineA.getPath(), 9600, 9, 0, 1, 0));
        assertEquals(0, module.Port_OpenSerialPort(folder.getRoot() + "/none", 9600, 8, 0, 1, 0));
        assertEquals(0, module.Port_OpenSerialPort(null, 9600, 8, 0, 1, 0));
    }

    @Test
    public void deviceListHoldsTheDevicesOfTheSerialDrivers() throws Exception {
        List<String> prefixes = new ArrayList<>();
        // Each line reads name, node prefix, major, minor range, type; for "serial /dev/ttyS 4
        // 64-111 serial" the prefix is words[5 - 4] = "/dev/ttyS". Counting from the end keeps the
        // prefix column even when a driver name splits into several words.
        for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
            String[] words = line.split(" +");
            if (words.length >= 5 && words[words.length - 1].equals("serial")) prefixes.add(words[words.length - 4]);
        }
        TreeSet<String> expected = new TreeSet<>();
        // Only direct entries of /dev are matched, by path prefix, so /dev/ttyS0 counts under
        // /dev/ttyS.
        for (File device : new File("/dev").listFiles()) {
            for (String prefix : prefixes) if (device.getPath().startsWith(prefix)) expected.add(device.getPath());
        }
        // Both sides go into TreeSets, so the order and any duplicates in the module's list don't
        // matter.
        assertEquals(expected, new TreeSet<>(Printer.module().SerialPort_GetDeviceList()));
    }
}
