/*
 * Stand-in for the Gprinter SDK's EscCommand (not served): builds ESC/POS bytes (text in GBK,
 * justification, print modes, character size, feeds, raster images, CODE128 with HRI, the drawer
 * pulse, the status query).
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private static final Charset GBK = Charset.forName("GBK");

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1);

        final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }
    }

    public enum FONT {
        FONTA, FONTB
    }

    public enum ENABLE {
        OFF, ON
    }

    public enum WIDTH_ZOOM {
        MUL_1, MUL_2
    }

    public enum HEIGHT_ZOOM {
        MUL_1, MUL_2
    }

    public enum HRI_POSITION {
        BELOW(2);

        final byte value;

        HRI_POSITION(int value) {
            this.value = (byte) value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    private void add(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add((byte) 0x1B, (byte) 0x40);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION just) {
        add((byte) 0x1B, (byte) 0x61, just.value);
    }

    /** ESC ! n: font B bit 0, emphasized bit 3, double height bit 4, double width bit 5, underline bit 7 */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
                                    ENABLE underline) {
        int n = font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7;
        add((byte) 0x1B, (byte) 0x21, (byte) n);
    }

    /** GS ! n: width times in the high nibble, height times in the low */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add((byte) 0x1D, (byte) 0x21, (byte) (width.ordinal() << 4 | height.ordinal()));
    }

    public void addText(String text) {
        add(text.getBytes(GBK));
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add((byte) 0x0A);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte n) {
        add((byte) 0x1B, (byte) 0x64, n);
    }

    /** DLE EOT 1: the printer answers with its status byte */
    public void addQueryPrinterStatus() {
        add((byte) 0x10, (byte) 0x04, (byte) 0x01);
    }

    /**
     * GS v 0 m xL xH yL yH d...: the bitmap scaled to nWidth dots wide, a dot black when its grey
     * is below 128.
     */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int mode) {
        int rowBytes = (nWidth + 7) / 8;
        int height = bitmap.getHeight() * nWidth / bitmap.getWidth();
        add((byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) mode, (byte) (rowBytes % 256), (byte) (rowBytes / 256),
                (byte) (height % 256), (byte) (height / 256));
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < nWidth) {
                        int c = bitmap.getPixel(x * bitmap.getWidth() / nWidth, y * bitmap.getHeight() / height);
                        if ((((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3 < 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                add((byte) b);
            }
        }
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add((byte) 0x1D, (byte) 0x48, position.value);
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add((byte) 0x1D, (byte) 0x68, height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add((byte) 0x1D, (byte) 0x77, width);
    }

    /** Prefixes the content with the CODE128 code set B selector. */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /** GS k 73 n d...: CODE128 */
    public void addCODE128(String content) {
        byte[] data = content.getBytes(GBK);
        add((byte) 0x1D, (byte) 0x6B, (byte) 73, (byte) data.length);
        add(data);
    }

    /** ESC p m t1 t2: the drawer pulse on pin m, on for t1 * 2 ms, off for t2 * 2 ms */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add((byte) 0x1B, (byte) 0x70, foot.value, t1, t2);
    }
}
