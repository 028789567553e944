/*
 * Encodes a text with each writer, draws the matrix into an RGB image with a white border, and
 * decodes it with the matching reader, expecting the same text back.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

import barcode.pdf417.Pdf417Reader;
import barcode.pdf417.Pdf417Writer;
import datamatrix.DataMatrixReader;
import datamatrix.DataMatrixWriter;
import qrcode.QrReader;
import qrcode.QrWriter;

/**
 * The barcode copies in the tree, built against ZXing: each reader reads what its writer wrote.
 */
public class BarcodeCopiesTest {

    private static String readBack(Writer writer, Reader reader, BarcodeFormat format, String text) throws Exception {
        // 200 by 200 is the requested size; the matrix's own width and height are used below.
        BitMatrix code = writer.encode(text, format, 200, 200);
        // A 10-pixel white margin goes on every side: a 200-pixel code makes a 220-pixel image,
        // and image pixel (10, 10) shows code module (0, 0).
        int margin = 10, width = code.getWidth() + 2 * margin, height = code.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean black = x >= margin && y >= margin && x < width - margin && y < height - margin && code.get(x - margin, y - margin);
                // Opaque black or white ARGB pixels, the form RGBLuminanceSource reads.
                pixels[y * width + x] = black ? 0xff000000 : 0xffffffff;
            }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER asks the reader to search more thoroughly.
        hints.put(DecodeHintType.TRY_HARDER, true);
        // A failed decode throws and so fails the test, rather than returning null.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
    }

    @Test
    public void eachReaderReadsWhatItsWriterWrote() throws Exception {
        assertEquals("QR 12345", readBack(new QrWriter(), new QrReader(), BarcodeFormat.QR_CODE, "QR 12345"));
        assertEquals("DM-67890", readBack(new DataMatrixWriter(), new DataMatrixReader(), BarcodeFormat.DATA_MATRIX, "DM-67890"));
        assertEquals("PDF417 text", readBack(new Pdf417Writer(), new Pdf417Reader(), BarcodeFormat.PDF_417, "PDF417 text"));
    }
}
