/*
 * Copies a BitMatrix into an ARGB_8888 bitmap, one pixel per module. It fills a row-major int
 * array first and hands it to setPixels in a single call, instead of setting pixels one at a time.
 */
package qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;

/**
 * Turns a ZXing bit matrix into a bitmap of the same size: set modules black, the rest white.
 */
public class QrBitmapRenderer {

    public Bitmap render(BitMatrix bitMatrix) {
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Start of the row in the row-major array: in a 1000-wide matrix, row 2 starts at
            // index 2000. The same width is passed to setPixels as the stride.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
