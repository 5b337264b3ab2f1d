/*
 * Runs the whole QR pipeline in one call. ZXing's MultiFormatWriter encodes the text into a
 * BitMatrix using the hints below, and QrBitmapRenderer turns that matrix into a bitmap. An
 * optional drawable is then painted over the centre through a Canvas that writes into the same
 * bitmap. A resource id of zero skips the logo.
 */
package qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import org.elnenor.token.utils.AppLogger;

/**
 * Encodes text as a 1000x1000 QR code with a logo drawn in the centre. The high error-correction
 * level keeps the code readable under the logo. Any failure is logged and gives null.
 */
public class QrCodeGenerator {

    /**
     * Requested width and height in pixels; the writer scales the modules to fill this square.
     */
    private static final int QR_SIZE = 1000;

    public Bitmap generate(Context context, String content, int logoDrawableRes) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps the quiet zone around
            // the code narrow.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            Bitmap qrBitmap = new QrBitmapRenderer().render(bitMatrix);

            // The logo covers a fifth of each side, which level H error correction tolerates.
            Drawable logo = logoDrawableRes != 0 ? ContextCompat.getDrawable(context, logoDrawableRes) : null;
            if (logo != null) {
                Canvas canvas = new Canvas(qrBitmap);
                // For a 1000-pixel bitmap the logo is 200 pixels square, from (400, 400) to (600,
                // 600).
                int logoSize = qrBitmap.getWidth() / 5;
                int left = (qrBitmap.getWidth() - logoSize) / 2;
                int top = (qrBitmap.getHeight() - logoSize) / 2;
                logo.setBounds(left, top, left + logoSize, top + logoSize);
                logo.draw(canvas);
            }
            return qrBitmap;
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }
}
