/*
 * Keeps an ARGB pixel canvas. initCanvas sets its size and fills it white, and images are copied
 * onto it with clipping. printDraw then thresholds each pixel's gray value into a packed 1-bit
 * raster. initCanvas must run before any other call, because the pixel array is created there.
 */
package cn.com.bratetec.nzpos.hardware.common;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * 打印画布：把图片画上去，printDraw() 给出 GS v 0 光栅数据（1 为黑点，每行 width/8 字节）
 */
public class PrintPic {
    private int width;
    private int length;
    private int[] pixels;

    public void initCanvas(int w, int h) {
        width = w;
        length = h;
        pixels = new int[w * h];
        // White background, so undrawn areas print as blank paper.
        Arrays.fill(pixels, 0xFFFFFFFF);
    }

    public int getWidth() {
        return width;
    }

    public int getLength() {
        return length;
    }

    /**
     * 图片居中画在画布上
     */
    public void drawImageCenterVertival(Bitmap bitmap) {
        if (bitmap != null) {
            // Offsets are halved differences. A 300x100 bitmap on a 384x200 canvas lands at (42,
            // 50). A bitmap larger than the canvas gets negative offsets and is clipped on both
            // sides.
            drawImageByCanvas((width - bitmap.getWidth()) / 2, (length - bitmap.getHeight()) / 2, bitmap);
        }
    }

    /**
     * 图片左上角画在 (left, top)，超出画布的部分舍去
     */
    public void drawImageByCanvas(int left, int top, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int cx = left + x, cy = top + y;
                // Pixels outside the canvas are skipped, so any offset is accepted.
                if (cx >= 0 && cx < width && cy >= 0 && cy < length) {
                    pixels[cy * width + cx] = bitmap.getPixel(x, y);
                }
            }
        }
    }

    /**
     * 按灰度取黑白（不计 alpha，RGB_565 本无 alpha），高位在左
     */
    public byte[] printDraw() {
        // Integer division drops trailing columns that do not fill a byte: width 390 gives 48
        // bytes per row, and its last 6 columns are not sent.
        int rowBytes = width / 8;
        byte[] data = new byte[rowBytes * length];
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                int c = pixels[y * width + x];
                // Plain mean of R, G and B. 0xFF808080 averages to 128 and stays white; 0xFF7F7F7F
                // averages to 127 and prints black.
                int gray = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
                if (gray < 128) {
                    // Column x sets bit 7-(x%8) of byte x/8; x = 10 sets 0x20 in byte 1 of its
                    // row.
                    data[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return data;
    }
}
