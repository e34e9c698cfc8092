/*
 * Checks ImageUtils.getBitmap on generated grey frames. A 640x480 frame becomes a 480x640 bitmap
 * turned a quarter turn clockwise, with each grey byte copied to red, green and blue and alpha set
 * to 0xFF. An 800x450 frame is turned the same way, and a 320x240 frame yields null.
 */
package com.selraria.smartuv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.selraria.smartuv.AppTest;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ImageUtilsTest extends AppTest {
    static CapturedData frame(int width, int height) {
        byte[] raw = new byte[width * height];
        for (int i = 0; i < raw.length; i++) {
            // Depends on both column and row so that a misplaced pixel is detected. The byte cast
            // keeps only the low eight bits.
            raw[i] = (byte) (i % width * 7 + i / width * 13);
        }
        CapturedData data = new CapturedData();
        data.setRaw(raw);
        data.setWidth(width);
        data.setHeight(height);
        return data;
    }

    @Test
    public void frameTurnsAQuarterClockwiseIntoOpaqueGrey() {
        CapturedData data = frame(640, 480);
        Bitmap bitmap = ImageUtils.getBitmap(data);
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());

        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Source pixel (x, y) lands at row x, column 479 - y of the 480-wide bitmap, four
                // bytes per pixel. For example, (0, 0) ends at byte offset 1916, the top-right
                // corner.
                int at = (x * 480 + 479 - y) * 4;
                byte grey = data.getRaw()[y * 640 + x];
                assertEquals(grey, pixels.get(at));
                assertEquals(grey, pixels.get(at + 1));
                assertEquals(grey, pixels.get(at + 2));
                assertEquals((byte) 0xFF, pixels.get(at + 3));
            }
        }

        Bitmap svga = ImageUtils.getBitmap(frame(800, 450));
        assertEquals(450, svga.getWidth());
        assertEquals(800, svga.getHeight());

        assertNull(ImageUtils.getBitmap(frame(320, 240)));
    }
}
