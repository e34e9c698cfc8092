/*
 * Holds one battery reading as a raw status code and a voltage, exposed read-only to callers; the
 * package-private constructor and protected setters keep creation and updates within the SDK
 * package or subclasses.
 */
package com.selraria.smartuv.sdk;

public class Battery {
    public enum BATTERY_STATUS {
        ERROR(0), FULL(1), HIGH(2), MID(3), LOW(4), WARNNING(5), ZERO(6), CHARGING(7);

        private final int value;

        BATTERY_STATUS(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        };
    }

    /**
     * A plain int, not tied to BATTERY_STATUS; compare it with a constant's value(), e.g.
     * CHARGING.value() is 7.
     */
    private int status;
    private int volt;

    Battery(int status, int volt) {
        this.status = status;
        this.volt = volt;
    }

    public int getStatus() {
        return status;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    public int getVolt() {
        return volt;
    }

    protected  void setVolt(int volt) {
        this.volt = volt;
    }
}
