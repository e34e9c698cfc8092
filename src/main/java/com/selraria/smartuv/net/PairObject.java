package com.selraria.smartuv.net;

/**
 * One form field of a request: a name and its value.
 */
public class PairObject {
    private String name;
    private Object value;

    public PairObject(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
