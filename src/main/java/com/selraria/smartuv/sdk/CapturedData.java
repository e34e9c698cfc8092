package com.selraria.smartuv.sdk;

/**
 * One device frame: width*height grey bytes, row after row.
 */
public class CapturedData {
    private byte[] raw;
    private int width;
    private int height;

    public byte[] getRaw() {
        return raw;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Drops the frame bytes once the bitmap has been built from them.
     */
    public void release() {
        raw = null;
    }
}
