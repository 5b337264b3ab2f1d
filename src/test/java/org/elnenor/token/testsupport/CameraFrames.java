/*
 * Builds camera frames for the QR analyzer without a camera. A frame is a YUV_420_888 ImageProxy
 * whose Y plane holds a greyscale copy of a bitmap and whose U and V planes are zero. showing()
 * draws the picture into a row-padded luma buffer, and blank() makes an all-white buffer with no
 * padding. Both hand the buffer to Frame, which wraps it as three planes. Frame records a close()
 * call in its public closed flag, so a test can check that the analyzer released each frame; it
 * returns null for image info and for the underlying Image.
 */
package org.elnenor.token.testsupport;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Camera frames for app.scanner.QrAnalyzer without a camera: a YUV_420_888 ImageProxy whose
 * luminance plane shows a picture (e.g. the QR code bitmap the app made), as the camera would.
 */
public final class CameraFrames {

    private CameraFrames() {
    }

    /** A frame showing the picture, scaled to 90% of the frame's shorter side, centred on white. */
    public static Frame showing(Bitmap picture, int width, int height) {
        // Each row is 16 bytes wider than the image, so row y starts at y*(width+16). A reader
        // that assumed width-sized rows would see the picture sheared.
        int rowStride = width + 16; // real cameras pad their rows
        byte[] luma = new byte[rowStride * height];
        // A luma of 0xFF is white, so everything outside the picture, including the quiet margin
        // around a QR code, stays white.
        java.util.Arrays.fill(luma, (byte) 0xFF);
        // The picture is drawn as a centred square. For 1280x720, side = 720*9/10 = 648, left =
        // (1280-648)/2 = 316 and top = (720-648)/2 = 36.
        int side = Math.min(width, height) * 9 / 10;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // This is nearest-neighbour sampling with flooring integer division. Since x <
                // side, x*pictureWidth/side always stays below the picture's width, and the same
                // holds for height.
                int color = picture.getPixel(x * picture.getWidth() / side, y * picture.getHeight() / side);
                // Integer luma uses weights of 299, 587 and 114 per thousand. Pure white gives
                // 255*1000/1000 = 255 and pure black gives 0.
                int grey = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                // The index uses rowStride rather than width, so the padding bytes at the end of
                // each row stay white.
                luma[(top + y) * rowStride + left + x] = (byte) grey;
            }
        }
        return new Frame(width, height, rowStride, luma);
    }

    /** A plain white frame (no code). */
    public static Frame blank(int width, int height) {
        // There is no row padding here, so the row stride passed below equals width.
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
        /**
         * Public and mutable so tests can read it directly; only close() sets it.
         */
        public boolean closed;

        Frame(int width, int height, final int rowStride, byte[] luma) {
            this.width = width;
            this.height = height;
            final ByteBuffer y = ByteBuffer.wrap(luma);
            // The chroma planes are quarter size with a half-width stride, as in 4:2:0
            // subsampling. A 1280x720 frame gets 640*360 = 230400 zero bytes in each.
            int chromaSize = (width / 2) * (height / 2);
            final ByteBuffer u = ByteBuffer.allocate(chromaSize);
            final ByteBuffer v = ByteBuffer.allocate(chromaSize);
            // Every plane has a pixel stride of 1, so U and V are separate planes, not
            // interleaved.
            this.planes = new PlaneProxy[]{plane(y, rowStride, 1), plane(u, width / 2, 1), plane(v, width / 2, 1)};
            // The crop starts as the whole frame, and setCropRect replaces it.
            this.cropRect = new Rect(0, 0, width, height);
        }

        /**
         * Returns the same captured ByteBuffer on every call, so a relative read by one consumer
         * moves the position every other consumer sees.
         */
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
