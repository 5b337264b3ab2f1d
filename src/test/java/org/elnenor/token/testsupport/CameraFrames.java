package org.elnenor.token.testsupport;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;

/**
 * Camera frames for app.scanner.QrAnalyzer without a camera: a YUV_420_888 ImageProxy whose
 * luminance plane shows a picture (e.g. a QR code BitMatrix, black on white with a quiet zone).
 */
public final class CameraFrames {

    private CameraFrames() {
    }

    /** A frame showing the matrix scaled by `scale`, centred on a white width x height frame. */
    public static Frame showing(BitMatrix matrix, int scale, int width, int height) {
        int rowStride = width + 16; // real cameras pad their rows
        byte[] luma = new byte[rowStride * height];
        java.util.Arrays.fill(luma, (byte) 0xFF);
        int left = (width - matrix.getWidth() * scale) / 2;
        int top = (height - matrix.getHeight() * scale) / 2;
        for (int y = 0; y < matrix.getHeight() * scale; y++) {
            for (int x = 0; x < matrix.getWidth() * scale; x++) {
                if (matrix.get(x / scale, y / scale)) {
                    luma[(top + y) * rowStride + left + x] = 0;
                }
            }
        }
        return new Frame(width, height, rowStride, luma);
    }

    /** A plain white frame (no code). */
    public static Frame blank(int width, int height) {
        byte[] luma = new byte[width * height];
        java.util.Arrays.fill(luma, (byte) 0xFF);
        return new Frame(width, height, width, luma);
    }

    /** The frame; closed tells whether the analyzer gave it back. */
    public static final class Frame implements ImageProxy {
        private final int width;
        private final int height;
        private final PlaneProxy[] planes;
        private Rect cropRect;
        public boolean closed;

        Frame(int width, int height, final int rowStride, byte[] luma) {
            this.width = width;
            this.height = height;
            final ByteBuffer y = ByteBuffer.wrap(luma);
            int chromaSize = (width / 2) * (height / 2);
            final ByteBuffer u = ByteBuffer.allocate(chromaSize);
            final ByteBuffer v = ByteBuffer.allocate(chromaSize);
            this.planes = new PlaneProxy[]{plane(y, rowStride, 1), plane(u, width / 2, 1), plane(v, width / 2, 1)};
            this.cropRect = new Rect(0, 0, width, height);
        }

        private static PlaneProxy plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
            return new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public Rect getCropRect() {
            return cropRect;
        }

        @Override
        public void setCropRect(Rect rect) {
            cropRect = rect;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return null;
        }

        @Override
        public Image getImage() {
            return null;
        }
    }
}
