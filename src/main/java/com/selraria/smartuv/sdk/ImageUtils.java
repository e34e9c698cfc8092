/*
 * Converts raw camera frames to Android bitmaps through a native routine and provides helpers to
 * stack, crop, rotate and flip bitmaps. getBitmap picks a resolution from the frame width and
 * delegates to one of four nearly identical converters, each keeping its own lazily created bitmap
 * and byte buffer in static fields. Only one resolution's cache is kept at a time: selecting one
 * nulls the other three so their memory can be reclaimed. Because these caches are static and
 * reused, the returned bitmap is overwritten by the next frame of the same width and calls must
 * not run concurrently.
 */
package com.selraria.smartuv.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageUtils {
    static {
        // Must succeed before Process can be called; a missing library fails class initialisation,
        // not a later call.
        System.loadLibrary("smartuvSdk");
    }

    /**
     * Per-resolution caches: the backing array, the wrapping ByteBuffer and the target bitmap for
     * each of the four supported widths.
     */
    static byte[]                   srcbufVGA;
    static byte[]                   srcbufSVGA;
    static byte[]                   srcbufHD720;
    static byte[]                   srcbufUXGA;
    static Bitmap                   capturedImageVGA;
    static Bitmap                   capturedImageSVGA;
    static Bitmap                   capturedImageHD720;
    static Bitmap                   capturedImageUXGA;
    static ByteBuffer               srcVGA;
    static ByteBuffer               srcSVGA;
    static ByteBuffer               srcHD720;
    static ByteBuffer               srcUXGA;

    /**
     * Native conversion that fills o_rgbaArray with width*height*4 bytes, which the converters
     * then copy into an ARGB_8888 bitmap.
     */
    private native static void Process(byte[] i_sourceArray, byte[] o_rgbaArray, int width, int height);

    /**
     * Returns the shared cached bitmap for the frame's resolution, or null when the width is
     * unsupported or conversion throws; callers that keep a frame past the next call should copy
     * it.
     */
    public static Bitmap getBitmap(CapturedData capturedData) {
        Bitmap capturedImage = null;
        switch(capturedData.getWidth()) {
            case 640:
                capturedImageSVGA = null;
                srcSVGA = null;
                srcbufSVGA = null;
                capturedImageHD720 = null;
                srcHD720 = null;
                srcbufHD720 = null;
                capturedImageUXGA = null;
                srcUXGA = null;
                srcbufUXGA = null;
                capturedImage = getVGABitmap(capturedData.getRaw(),
                        capturedData.getWidth(),
                        capturedData.getHeight());
                break;
            case 800:
                capturedImageVGA = null;
                srcVGA = null;
                srcbufVGA = null;
                capturedImageHD720 = null;
                srcHD720 = null;
                srcbufHD720 = null;
                capturedImageUXGA = null;
                srcUXGA = null;
                srcbufUXGA = null;
                capturedImage = getSVGABitmap(capturedData.getRaw(),
                        capturedData.getWidth(),
                        capturedData.getHeight());
                break;
            case 1280:
                capturedImageVGA = null;
                srcVGA = null;
                srcbufVGA = null;
                capturedImageSVGA = null;
                srcSVGA = null;
                srcbufSVGA = null;
                capturedImageUXGA = null;
                srcUXGA = null;
                srcbufUXGA = null;
                capturedImage = getHD720Bitmap(capturedData.getRaw(),
                        capturedData.getWidth(),
                        capturedData.getHeight());
                break;
            case 1600:
                capturedImageVGA = null;
                srcVGA = null;
                srcbufVGA = null;
                capturedImageSVGA = null;
                srcSVGA = null;
                srcbufSVGA = null;
                capturedImageHD720 = null;
                srcHD720 = null;
                srcbufHD720 = null;
                capturedImage = getUXGABitmap(capturedData.getRaw(),
                        capturedData.getWidth(),
                        capturedData.getHeight());
                break;
            // Any other width, e.g. 1920, leaves all caches untouched and returns null.
            default:
                break;
        }

        return capturedImage;
    }

    /**
     * Reuses its bitmap and buffer across calls; they are built only when null, so they follow the
     * size of the first frame seen since this resolution was last selected.
     */
    private static Bitmap getVGABitmap(byte[] raw, int width, int height) {
        Bitmap              bmp;

        try {
            if (capturedImageVGA == null)
                capturedImageVGA = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            if (srcVGA == null)
                srcVGA = ByteBuffer.allocate(width * height * 4);

            // Process writes into the buffer's backing array directly, so the bytes land in srcVGA
            // without a copy.
            srcbufVGA = srcVGA.array();

            Process(raw, srcbufVGA, width, height);

            // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound
            // first.
            srcVGA.position(0);
            capturedImageVGA.copyPixelsFromBuffer(srcVGA);

            bmp = capturedImageVGA;
        } catch (Exception e) {
            bmp = null;

            e.printStackTrace();
        }

        return  bmp;
    }

    /**
     * Same steps as getVGABitmap, using the SVGA cache fields.
     */
    private static Bitmap getSVGABitmap(byte[] raw, int width, int height) {
        Bitmap              bmp;

        try {
            if (capturedImageSVGA == null)
                capturedImageSVGA = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            if (srcSVGA == null)
                srcSVGA = ByteBuffer.allocate(width * height * 4);

            srcbufSVGA = srcSVGA.array();
            Process(raw, srcbufSVGA, width, height);

            srcSVGA.position(0);
            capturedImageSVGA.copyPixelsFromBuffer(srcSVGA);

            bmp = capturedImageSVGA;
        } catch (Exception e) {
            bmp = null;

            e.printStackTrace();
        }

        return  bmp;
    }

    /**
     * Same steps as getVGABitmap, using the HD720 cache fields.
     */
    private static Bitmap getHD720Bitmap(byte[] raw, int width, int height) {
        Bitmap              bmp;

        try {
            if (capturedImageHD720 == null)
                capturedImageHD720 = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            if (srcHD720 == null)
                srcHD720 = ByteBuffer.allocate(width * height * 4);

            srcbufHD720 = srcHD720.array();

            Process(raw, srcbufHD720, width, height);

            srcHD720.position(0);
            capturedImageHD720.copyPixelsFromBuffer(srcHD720);

            bmp = capturedImageHD720;
        } catch (Exception e) {
            bmp = null;

            e.printStackTrace();
        }

        return  bmp;
    }

    /**
     * Same steps as getVGABitmap, using the UXGA cache fields.
     */
    private static Bitmap getUXGABitmap(byte[] raw, int width, int height) {
        Bitmap              bmp;

        try {
            if (capturedImageUXGA == null)
                capturedImageUXGA = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
            if (srcUXGA == null)
                srcUXGA = ByteBuffer.allocate(width * height * 4);

            srcbufUXGA = srcUXGA.array();
            Process(raw, srcbufUXGA, width, height);

            srcUXGA.position(0);
            capturedImageUXGA.copyPixelsFromBuffer(srcUXGA);

            bmp = capturedImageUXGA;
        } catch (Exception e) {
            bmp = null;

            e.printStackTrace();
        }

        return  bmp;
    }

    /**
     * Stacks c above s in one bitmap of equal width: the narrower image is scaled up to the wider
     * width keeping its aspect ratio, then the taller one is centre-cropped to the other's height.
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s) {
        Bitmap cs = null;

        int height = 0;

        // Example: c 1000x500, s 500x400 gives ratio 2, so s becomes 1000x800; equal widths take
        // the else branch with ratio 1.
        if(c.getWidth() > s.getWidth()) {
            float ratio = (float) c.getWidth() / (float) s.getWidth();
            height = (int) (((float) s.getHeight()) * ratio);
            s = Bitmap.createScaledBitmap(s, c.getWidth(), height, true);
        } else {
            float ratio = (float) s.getWidth() / (float) c.getWidth();
            height = (int) (((float) c.getHeight()) * ratio);
            c = Bitmap.createScaledBitmap(c, s.getWidth(), height, true);
        }

        // Continuing the example, c is 500 high against 800, so s is cropped to 1000x500 starting
        // at y=150, giving a 1000x1000 result.
        if(c.getHeight() > s.getHeight()) {
            c = cropCenterBitmap(c, s.getWidth(), s.getHeight());
        } else {
            s = cropCenterBitmap(s, c.getWidth(), c.getHeight());
        }

        cs = Bitmap.createBitmap(c.getWidth(), c.getHeight() + s.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas comboImage = new Canvas(cs);
        comboImage.drawBitmap(c, 0, 0, null);
        comboImage.drawBitmap(s, 0, c.getHeight(), null);

        return cs;
    }

    /**
     * Returns src unchanged only when it is smaller than the target in both dimensions; otherwise
     * each dimension larger than the target is centred and trimmed, and any smaller one is kept
     * whole.
     */
    protected static Bitmap cropCenterBitmap(Bitmap src, int w, int h) {
        if(src == null)
            return null;

        int width = src.getWidth();
        int height = src.getHeight();
        if(width < w && height < h) {
            return src;
        }

        int x = 0;
        int y = 0;
        // Integer division rounds the offset down, e.g. cropping width 801 to 800 starts at x=0.
        if(width > w) {
            x = (width - w) / 2;
        }
        if(height > h) {
            y = (height - h) / 2;
        }

        // Clamping to the source size keeps createBitmap from reading past the edge when only one
        // dimension exceeds the target.
        int cw = w;
        int ch = h;
        if(w > width)
            cw = width;
        if(h > height)
            ch = height;

        return Bitmap.createBitmap(src, x, y, cw, ch);
    }

    /**
     * Rotates by angle degrees with filtering; for angles that are not multiples of 90 the result
     * grows to fit the rotated bounds.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Decodes an encoded image, rotates it and re-encodes it as JPEG, so PNG input comes back as
     * JPEG and any transparency is lost.
     */
    public static byte[] rotateBitmap(byte[] source, int angle) {
        Bitmap bmp = BitmapFactory.decodeByteArray(source, 0, source.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Quality 100 keeps the least loss, but each round trip still recompresses the image.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        return bos.toByteArray();
    }

    public static Bitmap mirrorBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        // Scaling y by -1 flips the image top to bottom; the x axis is left as is.
        matrix.preScale(1.0f,-1.0f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
