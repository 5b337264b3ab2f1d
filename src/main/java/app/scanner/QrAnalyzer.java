/*
 * Turns camera frames into scan results. analyze copies the luminance out of each frame with
 * lumaBytes and wraps it as a ZXing luminance source. It then binarises that with HybridBinarizer
 * and decodes it with one QRCodeReader, using the hints set in the constructor. The reader and the
 * hints are instance state reused for every frame, and the reader is reset after each attempt so
 * nothing carries from one frame to the next.
 */
package app.scanner;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * CameraX analyzer that reads QR codes: the luminance (Y) plane of each YUV_420_888 frame goes
 * through ZXing's QRCodeReader. A decoded code goes to onScanSuccess; a code that is found but
 * cannot be read (checksum or format error) goes to onScanFailed; a frame without a code reports
 * nothing. Every frame is closed, so CameraX delivers the next one.
 */
public class QrAnalyzer implements ImageAnalysis.Analyzer {

    private final QrScanCallback callback;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public QrAnalyzer(QrScanCallback callback) {
        this.callback = callback;
        // Decoding looks only for QR codes; TRY_HARDER spends more time per frame to find codes in
        // harder images.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        String text = null;
        boolean unreadable = false;
        try {
            ImageProxy.PlaneProxy[] planes = image.getPlanes();
            // A frame with no planes returns here, but the finally block still resets the reader
            // and closes the frame, and nothing is reported.
            if (planes.length == 0) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            ImageProxy.PlaneProxy luminance = planes[0];
            int rowStride = luminance.getRowStride();
            int pixelStride = luminance.getPixelStride();
            byte[] data = lumaBytes(luminance.getBuffer(), width, height, rowStride, pixelStride);
            // After lumaBytes the rows are width bytes apart unless they could be kept as they are
            int dataWidth = pixelStride == 1 ? rowStride : width;
            // The crop is the whole frame (left 0, top 0, width by height), while dataWidth is the
            // row length in data. For example, a 640x480 frame with rowStride 704 and pixelStride
            // 1 gives dataWidth 704, so ZXing skips the 64 padding bytes at the end of each row.
            // The last argument, false, means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    data, dataWidth, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            text = result.getText();
        } catch (NotFoundException e) {
            // no QR code in this frame
        } catch (ChecksumException | FormatException e) {
            unreadable = true;
        } catch (RuntimeException e) {
            // a frame the reader cannot take (odd size or stride): skip it like a frame without a code
        } finally {
            // Runs on every path, including the early return and the caught exceptions, so the
            // callbacks below always run after the frame has been handed back.
            reader.reset();
            image.close();
        }
        // A decoded text wins. onScanFailed fires only when a code was found but unreadable.
        // NotFoundException or a runtime failure leaves both unset, so nothing is reported.
        if (text != null) {
            callback.onScanSuccess(text);
        } else if (unreadable) {
            callback.onScanFailed();
        }
    }

    /**
     * The Y plane as one byte per pixel. With a pixel stride of 1 the rows keep their row stride
     * (the last row may be shorter in the buffer); otherwise the pixels are packed to width.
     */
    private static byte[] lumaBytes(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
        // duplicate shares the bytes but has its own position, so rewinding and reading here leave
        // the frame buffer's own position untouched.
        ByteBuffer plane = buffer.duplicate();
        plane.rewind();
        if (pixelStride == 1) {
            // Sized for full rows. When the last row is shorter in the buffer, min copies only the
            // bytes that remain, and the tail of the array stays zero.
            byte[] data = new byte[rowStride * height];
            plane.get(data, 0, Math.min(plane.remaining(), data.length));
            return data;
        }
        byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int rowStart = y * rowStride;
            for (int x = 0; x < width; x++) {
                // For example, with rowStride 1280 and pixelStride 2, pixel (3, 1) is read at 1280
                // + 3 * 2 = 1286 and stored at 1 * width + 3.
                int index = rowStart + x * pixelStride;
                // An index past the buffer's limit leaves that pixel at zero instead of throwing.
                if (index < plane.limit()) {
                    data[y * width + x] = plane.get(index);
                }
            }
        }
        return data;
    }
}
