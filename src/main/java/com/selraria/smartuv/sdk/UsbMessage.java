/*
 * Holds the buffers for one USB exchange with the camera: an 8-byte control setup, a 4-byte data
 * stage and a bulk buffer. The setCommand overloads fill the setup, and optionally the data, and
 * sendCommand sends them as one control transfer. setBulkData with sendBulk makes a blocking bulk
 * transfer, while sendBulkQueue queues the bulk buffer on a UsbRequest instead. All buffers are
 * little-endian, the byte order of USB fields.
 */
package com.selraria.smartuv.sdk;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class UsbMessage {
    /**
     * Size of a USB setup packet: request type, request, then 2-byte value, index and length
     * fields.
     */
    private static final byte COMMAND_REQ_VAL_LEN		= 0x8;
    private static final byte COMMAND_DATA_VAL_LEN		= 0x4;
    private static final int BULK_VAL_LEN				= 0x4000;
    /**
     * Default timeout, in milliseconds, for control and bulk transfers.
     */
    private static final int TRY_CONNECT_TIME			= 3000;

    private final ByteBuffer mCommandReqBuffer	= ByteBuffer.allocate(COMMAND_REQ_VAL_LEN);
    private final ByteBuffer mCommandDataBuffer;
    private final ByteBuffer mBulkBuffer;

    /**
     * Bytes 6 and 7 form the length field, fixed here at 4 with a zero high byte. For example,
     * setCommand((byte)0x40, (byte)0x01, (short)0x1234, (short)5) leaves 40 01 34 12 05 00 04 00.
     */
    protected void setCommand(byte bRequestType, byte bRequest, short wValue, short wIndex) {
        ((Buffer) mCommandReqBuffer).position(0);
        mCommandReqBuffer.put(bRequestType);
        mCommandReqBuffer.put(bRequest);
        mCommandReqBuffer.putShort(wValue);
        mCommandReqBuffer.putShort(wIndex);
        mCommandReqBuffer.put(COMMAND_DATA_VAL_LEN);
        mCommandReqBuffer.put((byte) 0x00);
    }

    /**
     * Same layout, but the value and index bytes come from four single bytes: grayLen and sameCnt
     * become the low and high byte of the value.
     */
    protected void setCommand(byte bRequestType, byte bRequest, byte grayLen, byte sameCnt, byte nonZeroCnt, byte moduleWidth) {
        ((Buffer) mCommandReqBuffer).position(0);
        mCommandReqBuffer.put(bRequestType);
        mCommandReqBuffer.put(bRequest);
        mCommandReqBuffer.put(grayLen);
        mCommandReqBuffer.put(sameCnt);
        mCommandReqBuffer.put(nonZeroCnt);
        mCommandReqBuffer.put(moduleWidth);
        mCommandReqBuffer.put(COMMAND_DATA_VAL_LEN);
        mCommandReqBuffer.put((byte) 0x00);
    }

    protected void setCommand(byte bRequestType, byte bRequest, short wValue, short wIndex, byte[] data, byte dataLen) {
        ((Buffer) mCommandReqBuffer).position(0);
        mCommandReqBuffer.put(bRequestType);
        mCommandReqBuffer.put(bRequest);
        mCommandReqBuffer.putShort(wValue);
        mCommandReqBuffer.putShort(wIndex);
        mCommandReqBuffer.put(dataLen);
        mCommandReqBuffer.put((byte) 0x00);
        // The data goes in at the start of the data buffer and must fit in its 4 bytes, otherwise
        // put throws BufferOverflowException.
        ((Buffer) mCommandDataBuffer).position(0);
        mCommandDataBuffer.put(data);
    }

    protected void setCommand(byte bRequestType, byte bRequest, byte grayLen, byte sameCnt, byte nonZeroCnt, byte moduleWidth, byte[] data,
                              byte dataLen) {
        ((Buffer) mCommandReqBuffer).position(0);
        mCommandReqBuffer.put(bRequestType);
        mCommandReqBuffer.put(bRequest);
        mCommandReqBuffer.put(grayLen);
        mCommandReqBuffer.put(sameCnt);
        mCommandReqBuffer.put(nonZeroCnt);
        mCommandReqBuffer.put(moduleWidth);
        mCommandReqBuffer.put(dataLen);
        mCommandReqBuffer.put((byte) 0x00);
        ((Buffer) mCommandDataBuffer).position(0);
        mCommandDataBuffer.put(data);
    }

    /**
     * Reads the type and request from bytes 0 and 1, and the value and index as little-endian
     * shorts at 2 and 4. These absolute gets ignore the position left by setCommand. The length
     * byte is not read; the data stage always spans the whole 4-byte array. A negative result from
     * controlTransfer counts as failure.
     */
    protected boolean sendCommand(UsbDeviceConnection connection, int timeout) {
        if (mCommandReqBuffer != null) {
            int retVal = connection.controlTransfer(mCommandReqBuffer.get(0),
                                                    mCommandReqBuffer.get(1),
                                                    mCommandReqBuffer.getShort(2),
                                                    mCommandReqBuffer.getShort(4),
                                                    mCommandDataBuffer.array(),
                                                    mCommandDataBuffer.array().length,
                                                    timeout);
            return retVal >= 0;
        } else {
            return false;
        }
    }

    protected boolean sendCommand(UsbDeviceConnection connection) {
        return sendCommand(connection, TRY_CONNECT_TIME);
    }

    /**
     * Returns the buffer itself, so callers read data that an IN control transfer wrote into its
     * backing array.
     */
    protected ByteBuffer getCommandData() {
        return mCommandDataBuffer;
    }

    /**
     * data must fit the bulk capacity (0x4000 = 16384 bytes by default) or put throws. Bytes past
     * the end of data keep their earlier content, and sendBulk still sends the full array.
     */
    protected void setBulkData(byte[] data) {
        ((Buffer) mBulkBuffer).position(0);
        mBulkBuffer.put(data);
    }

    protected boolean sendBulk(UsbDeviceConnection connection, UsbEndpoint endPoint, int timeout) {
        if (mBulkBuffer != null)
            return connection.bulkTransfer(endPoint, mBulkBuffer.array(), mBulkBuffer.array().length, timeout) >= 0;
        else
            return false;
    }

    protected boolean sendBulk(UsbDeviceConnection connection, UsbEndpoint endPoint) {
        return sendBulk(connection, endPoint, TRY_CONNECT_TIME);
    }

    /**
     * setClientData attaches this message to the request, so a completed request returned by
     * requestWait can be traced back to it. bufferMax caps the transfer length.
     */
    protected boolean sendBulkQueue(UsbRequest usbRequest, int bufferMax) {
        usbRequest.setClientData(this);
        return usbRequest.queue(mBulkBuffer, bufferMax);
    }

    protected boolean sendBulkQueue(UsbRequest usbRequest) {
        usbRequest.setClientData(this);
        return usbRequest.queue(mBulkBuffer, BULK_VAL_LEN);
    }

    /**
     * Returns the bulk buffer's backing array, not a copy.
     */
    protected byte[] getBulkData() {
        return mBulkBuffer.array();
    }

    /**
     * mCommandReqBuffer is allocated in its field initializer, which runs before this body, so
     * setting its order here works. bulkRxLen replaces the default 0x4000 as the bulk capacity.
     */
    UsbMessage(int bulkRxLen) {
        mCommandReqBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mCommandDataBuffer = ByteBuffer.allocate(COMMAND_DATA_VAL_LEN);
        mCommandDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBulkBuffer = ByteBuffer.allocate(bulkRxLen);
        mBulkBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    UsbMessage() {
        mCommandReqBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mCommandDataBuffer = ByteBuffer.allocate(COMMAND_DATA_VAL_LEN);
        mCommandDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBulkBuffer = ByteBuffer.allocate(BULK_VAL_LEN);
        mBulkBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }
}
