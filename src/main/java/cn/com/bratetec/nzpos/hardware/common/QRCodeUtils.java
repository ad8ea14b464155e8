/*
 * Renders text as a QR code bitmap: ZXing encodes the content into a bit matrix at the requested
 * size, which is then copied pixel by pixel into an RGB_565 Android Bitmap.
 */
package cn.com.bratetec.nzpos.hardware.common;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 生成二维码工具<p>
 *  
 */
public class QRCodeUtils {


    public static Bitmap generateBitmap(String content, int width, int height){
        // Null or empty content is replaced by a fixed fallback link, so blank input still yields
        // a code.
        if(TextUtils.isEmpty(content)){
            content = "http://pos.example/trace/index.html?traceCode=010030679707625";
        }
        QRCodeWriter writer = new QRCodeWriter();

        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        // UTF-8 lets non-ASCII content, such as Chinese text, be encoded.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major buffer: pixel (x, y) sits at y * width + x, matching the stride of width
            // passed to createBitmap.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // 0 becomes black and -1, with all bits set, becomes white under RGB_565,
                        // which drops alpha.
                        pixels[y * width + x] = 0;
                    } else {
                        pixels[y * width + x] = -1;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

        } catch (WriterException e) {
            e.printStackTrace();
            // Callers get null when encoding fails and must check for it.
            return null;
        }
    }
}
