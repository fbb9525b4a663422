package com.galtatro.ixlalor.ixlalor_unimodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each ESC_ method on a TCP port, checked by the bytes the printer receives.
 */
@RunWith(RobolectricTestRunner.class)
public class EscPosTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IxlaLorUniModule module = Printer.module();
    private Printer printer;
    private long handle;

    @Before
    public void openPort() throws Exception {
        printer = new Printer();
        handle = printer.open(module);
    }

    @After
    public void closePort() throws Exception {
        module.Port_Close(handle);
        printer.close();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    private void assertReceived(byte[] expected) throws Exception {
        assertArrayEquals(expected, printer.read(expected.length));
    }

    @Test
    public void printerCommandsSendTheirStandardBytes() throws Exception {
        assertTrue(module.ESC_InitializePrinter(handle));
        assertTrue(module.ESC_PrintAndFeedPaperOneLine(handle));
        assertTrue(module.ESC_PrintAndFeedPaperMultipleLines(handle, 3));
        assertTrue(module.ESC_PrintAndFeedPaperMultipleDots(handle, 24));
        assertTrue(module.ESC_FeedsPaperToCuttingPositionAndPartialCut(handle));
        assertTrue(module.ESC_FeedsPaperToCuttingPositionAndFullCut(handle));
        assertTrue(module.ESC_KickOutDrawer(handle));
        assertTrue(module.ESC_SelectJustification(handle, 1));
        assertTrue(module.ESC_SetLineHeight(handle, 30));
        assertTrue(module.ESC_SetMotionUnit(handle, 180, 200));
        assertReceived(bytes(0x1B, 0x40, 0x0A, 0x1B, 'd', 3, 0x1B, 'J', 24,
                0x1D, 'V', 66, 0, 0x1D, 'V', 65, 0,
                0x1B, 'p', 0, 100, 100, 0x1B, 'p', 1, 100, 100,
                0x1B, 'a', 1, 0x1B, '3', 30, 0x1D, 'P', 180, 200));
    }

    @Test
    public void printPositionAndAreaTakeLowByteFirst() throws Exception {
        assertTrue(module.ESC_SetHorizontalRelativePrintPosition(handle, 300));
        assertTrue(module.ESC_SetHorizontalRelativePrintPosition(handle, -10));
        assertTrue(module.ESC_SetHorizontalAbsolutePrintPosition(handle, 300));
        assertTrue(module.ESC_SetPrintAreaLeftMargin(handle, 20));
        assertTrue(module.ESC_SetPrintAreaWidth(handle, 512));
        assertReceived(bytes(0x1B, '\\', 0x2C, 0x01, 0x1B, '\\', 0xF6, 0xFF, 0x1B, '$', 0x2C, 0x01,
                0x1D, 'L', 20, 0, 0x1D, 'W', 0, 2));
    }

    @Test
    public void printTextSendsStyleAlignmentUnderlineTextAndLineEnd() throws Exception {
        assertTrue(module.ESC_PrintText(handle, "价1", "GBK", 0x08, 1, true, true));
        assertTrue(module.ESC_PrintText(handle, "a", "UTF-8", 0, 0, false, false));
        assertFalse(module.ESC_PrintText(handle, "a", "no-such-code-page", 0, 0, false, false));
        assertReceived(bytes(0x1B, '!', 0x08, 0x1B, 'a', 1, 0x1B, '-', 1, 0x1C, '-', 1, 0xBC, 0xDB, '1', 0x0A,
                0x1B, '!', 0, 0x1B, 'a', 0, 0x1B, '-', 0, 0x1C, '-', 0, 'a'));
    }

    @Test
    public void printBarcodeSetsEachArgumentThenPrints() throws Exception {
        assertTrue(module.ESC_PrintBarcode(handle, "12345", 73, 80, 2, 2, 1));
        assertTrue(module.ESC_PrintBarcode(handle, "12", 4, 60, 3, 0, 0));
        assertReceived(bytes(0x1D, 'w', 2, 0x1D, 'h', 80, 0x1D, 'f', 1, 0x1D, 'H', 2,
                0x1D, 'k', 73, 5, '1', '2', '3', '4', '5',
                0x1D, 'w', 3, 0x1D, 'h', 60, 0x1D, 'f', 0, 0x1D, 'H', 0,
                0x1D, 'k', 4, '1', '2', 0));
    }

    @Test
    public void printQrCodeSetsSizeAndLevelStoresAndPrints() throws Exception {
        assertTrue(module.ESC_PrintQRCode(handle, "AB", 6, 49));
        assertReceived(bytes(0x1D, '(', 'k', 3, 0, 0x31, 'C', 6,
                0x1D, '(', 'k', 3, 0, 0x31, 'E', 49,
                0x1D, '(', 'k', 5, 0, 0x31, 'P', 0x30, 'A', 'B',
                0x1D, '(', 'k', 3, 0, 0x31, 'Q', 0x30));
    }

    @Test
    public void printImageSendsTheDitheredRaster() throws Exception {
        // 20 x 10 white with a black square at x 4..11, y 2..7.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 2; y < 8; y++) for (int x = 4; x < 12; x++) bitmap.setPixel(x, y, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = folder.newFile("square.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png.toByteArray());
        }

        byte[] raster = new byte[8 + 3 * 10];
        System.arraycopy(bytes(0x1D, 'v', '0', 0, 3, 0, 10, 0), 0, raster, 0, 8);
        for (int y = 2; y < 8; y++) {
            raster[8 + y * 3] = 0x0F;
            raster[8 + y * 3 + 1] = (byte) 0xF0;
        }
        assertTrue(module.ESC_PrintImage(handle, "file://" + file.getPath(), 0));
        assertReceived(raster);
        assertTrue(module.ESC_PrintImageWithFileDataBase64String(handle, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 0));
        byte[] twice = Arrays.copyOf(raster, raster.length * 2);
        System.arraycopy(raster, 0, twice, raster.length, raster.length);
        assertArrayEquals(twice, printer.read(raster.length));

        assertFalse(module.ESC_PrintImage(handle, folder.newFile("not-an-image.png").getPath(), 0));
    }

    @Test
    public void textImageDrawsEachItemAtItsOffset() throws Exception {
        Map<String, String> left = new HashMap<>();
        left.put("text", "WWW");
        left.put("width", "100");
        Map<String, String> right = new HashMap<>(left);
        right.put("offsetX", "200");
        assertTrue(module.ESC_PrintTextImageUsingHorizontalLinearLayout(handle, 384, 0, 0, List.of(left, right)));

        byte[] header = printer.read(8);
        assertArrayEquals(bytes(0x1D, 'v', '0', 0, 48, 0), Arrays.copyOf(header, 6));
        int height = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
        assertTrue(height > 0);
        byte[] rows = Arrays.copyOfRange(printer.read(48 * height), 8, 8 + 48 * height);
        boolean[] inkInColumnByte = new boolean[48];
        for (int i = 0; i < rows.length; i++) if (rows[i] != 0) inkInColumnByte[i % 48] = true;
        for (int column = 0; column < 48; column++) {
            int x = column * 8;
            boolean insideItem = x < 100 || (x >= 200 && x < 300);
            if (!insideItem) assertFalse("ink at x " + x, inkInColumnByte[column]);
        }
        assertTrue(inkInColumnByte[0] || inkInColumnByte[1]);
        assertTrue(inkInColumnByte[25] || inkInColumnByte[26]);
        assertEquals(8 + 48 * height, printer.received.size());
    }
}
