/*
 * Callback contract for HTTPControl: urlType echoes the value set with Builder.setURLType, and the
 * result is the response String on success. On failure it is an error body String or an Integer
 * HTTP_CODE_* value. The TYPE_API_* ints are urlType values for tagging requests.
 */
package com.selraria.smartuv.net;

public interface HTTPControlListener {
    public final static String HTTP_CODE = "HTTP_CODE";
    public final static String HTTP_TYPE = "HTTP_TYPE";
    public final static String HTTP_URL = "HTTP_URL";
    public final static String HTTP_URL_TYPE = "HTTP_URL_TYPE";
    public final static String HTTP_FILE = "HTTP_FILE";
    public final static String HTTP_RESPONSE = "HTTP_RESPONSE";

    public static final String HTTP_OBJECT = "HTTP_OBJECT";

    static String HTTP_GET = "GET";
    static String HTTP_POST = "POST";
    static String HTTP_PUT = "PUT";
    static String HTTP_DELETE = "DELETE";


    public static final int TYPE_API_FIRMWARE_LIST = 1;
    public static final int TYPE_API_FIRMWARE_INFO = 2;
    public static final int TYPE_API_LASTEST_FIRMWARE_INFO = 3;

    public void onResponse(int urlType, Object result);
    public void onErrorResponse(int urlType,Object error);
}
