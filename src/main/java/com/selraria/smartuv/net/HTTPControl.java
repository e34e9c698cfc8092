/*
 * Runs a single HTTP request on Android's AsyncTask and reports the outcome to an
 * HTTPControlListener. onPreExecute checks connectivity on the UI thread, doInBackground calls
 * requestConnection to open the connection, set the headers and write any form body, then reads
 * the status code and body, and onPostExecute passes the result to the listener. The jsonResult
 * field carries the outcome from the background step to the callback: a String body or an Integer
 * error code. Instances come from Builder, and an AsyncTask instance can be executed only once.
 */
package com.selraria.smartuv.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.selraria.smartuv.sdk.Trace;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The Boolean result only chooses the callback: true goes to onResponse, false to onErrorResponse.
 */
public class HTTPControl extends AsyncTask<Void, Void, Boolean> {
    /**
     * Timeouts are in milliseconds, so connecting and reading may each wait up to 5 seconds before
     * an IOException ends the attempt.
     */
    private static final int READ_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 5000;



    /**
     * When no request can be made, one of these ints is stored in jsonResult as an Integer, so on
     * failure the listener must check whether it got an Integer or a String.
     */
    public static String HTTP_CODE = "HTTP_CODE";
    public static int HTTP_CODE_CREATE_ERROR = 1;
    public static int HTTP_CODE_JSON_ERROR = 2;
    public static int HTTP_CODE_NETWORK = 3;
    public static int HTTP_CODE_UNKNOWN = 4;


    public static String HTTP_OBJECT = "HTTP_OBJECT";
    public static String HTTP_TYPE = "HTTP_TYPE";
    public static String HTTP_URL = "HTTP_URL";
    public static String HTTP_URL_TYPE = "HTTP_URL_TYPE";
    public static String HTTP_FILE = "HTTP_FILE";
    public static String HTTP_RESPONSE = "HTTP_RESPONSE";


    public static String HTTP_GET = "GET";
    public static String HTTP_POST = "POST";
    public static String HTTP_PUT = "PUT";
    public static String HTTP_DELETE = "DELETE";


    private String mHttpType = HTTP_GET;
    private String mUrl = "";
    private int mUrlType = 0;

    private List<PairObject> mObjects;

    private Context mContext;
    private HTTPControlListener mHTTPControlListener;
    private HttpURLConnection mHttpURLConnection;

    private OutputStreamWriter mOutputStreamWriter;
    /**
     * Set on the background thread and read in onPostExecute; it holds the response text as a
     * String or an HTTP_CODE_* value as an Integer.
     */
    private Object jsonResult;


    private DataOutputStream outputStream;

    private String boundary = "*****";
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    private int bytesRead, bytesAvailable, bufferSize;
    private int maxBufferSize = 1024*1024;




    private byte[] buffer;
    private String bToken = null;

    private Builder builder;

    /**
     * The constructor takes the required context, URL and method; the optional setters return this
     * so calls can be chained, and build() copies the settings into a new HTTPControl.
     */
    public static class Builder{
        private Context context;
        private String httpType = HTTP_GET;
        private String url = "";
        private int urlType = 0;
        private String bToken = null;

        private List<PairObject> objects;

        private HTTPControlListener httpControlListener;

        /**
         * The context must be non-null, because isAvailableNetwork calls getSystemService on it
         * before any request is made.
         */
        public Builder(Context context,String url,String httpType){
            this.context = context;
            this.url = url;
            this.httpType = httpType;
        }
        /**
         * An int that is handed back unchanged to both listener callbacks, so one listener can
         * tell its requests apart, for example by TYPE_API_FIRMWARE_INFO.
         */
        public Builder setURLType(int urlType){
            this.urlType = urlType;
            return this;
        }
        /**
         * Every value must be a String, because getURLQuery casts each one; the list is kept by
         * reference, not copied.
         */
        public Builder setParam(List<PairObject> objects){
            this.objects = objects;
            return this;
        }
        public Builder setHTTPControlListener(HTTPControlListener httpControlListener){
            this.httpControlListener = httpControlListener;
            return this;
        }
        /**
         * The header is sent only when the token is non-null and non-empty, so passing null or ""
         * sends no X-Auth-Token.
         */
        public Builder setToken(String token){
            this.bToken = token;
            return this;
        }
        public HTTPControl build(){
            return new HTTPControl(this);
        }
    }
    /**
     * Keeps the Builder so getBuilder can return it, and build() on it then makes a fresh task
     * with the same settings.
     */
    public HTTPControl(Builder builder){
        this.mContext = builder.context;
        this.mHttpType = builder.httpType;
        this.mUrl = builder.url;
        this.mUrlType = builder.urlType;
        this.mObjects = builder.objects;
        this.mHTTPControlListener = builder.httpControlListener;
        this.builder = builder;
        this.bToken = builder.bToken;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, and the flag it sets decides at once
        // whether any connection is tried.
        isAvailableNetwork = isAvailableNetwork();
    }
    boolean isAvailableNetwork = false;
    @Override
    protected Boolean doInBackground(Void... voids) {

        // With no usable network, the listener's onErrorResponse gets Integer 3 and no connection
        // is opened.
        if (!isAvailableNetwork) {
            jsonResult = HTTP_CODE_NETWORK;
            return false;
        }

        // On success the request headers and any body have already been sent; false means the URL,
        // connection or body write failed and leads to HTTP_CODE_CREATE_ERROR at the else branch.
        if (requestConnection()) {
            try {

                int responseCode;

                // retry once if the first attempt to read the response code fails
                try {
                    responseCode = mHttpURLConnection.getResponseCode();
                }catch (IOException e){
                    responseCode = mHttpURLConnection.getResponseCode();
                }

                Trace.d("Response responseCode :"+responseCode);
                StringBuilder builder = new StringBuilder();
                String line;
                String result;
                // Only 200 and 201 count as success, so for example 204 or 404 takes the error
                // branch.
                if(responseCode == HttpURLConnection.HTTP_OK||responseCode == HttpURLConnection.HTTP_CREATED) {

                    InputStream inputStream = mHttpURLConnection.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    // Each line is re-ended with "\n", so CRLF bodies come back with LF, and any
                    // non-empty result ends in a newline.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    result = builder.toString();
                    Trace.d("Response result :"+result);
                    reader.close();
                    jsonResult = result;
                    return true;
                }else{
                    // getErrorStream returns null when the server sent no error body; the reader
                    // then throws, the Exception handler catches it, and the result becomes
                    // HTTP_CODE_CREATE_ERROR.
                    InputStream inputStream = mHttpURLConnection.getErrorStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    result = builder.toString();
                    Trace.d("Response result :"+result);
                    reader.close();
                    jsonResult = result;
                    return false;
                }


            } catch (IOException e) {
                e.printStackTrace();
                jsonResult = HTTP_CODE_CREATE_ERROR;
            } catch (Exception e) {
                e.printStackTrace();
                jsonResult = HTTP_CODE_CREATE_ERROR;
            }finally {
                Trace.d("finally close");
                try {
                    if(mOutputStreamWriter!=null) {
                        mOutputStreamWriter.close();
                        mOutputStreamWriter = null;
                    }
                    if(outputStream!= null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (IOException e) {

                }
            }
        } else {
            jsonResult = HTTP_CODE_CREATE_ERROR;
        }

        // Reached only after one of the catch blocks, because both response branches return
        // earlier.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);

        if (mHTTPControlListener != null) {
            if (b) {
                mHTTPControlListener.onResponse(mUrlType, jsonResult);
            } else {
                mHTTPControlListener.onErrorResponse(mUrlType, jsonResult);
            }
        } else {
            Trace.e("mHTTPControlListener is null");
        }

    }


    /**
     * Header and doOutput settings must come before getOutputStream, because that call connects
     * and after that request properties can no longer be changed.
     */
    private boolean requestConnection() {
        try {

            URL url = new URL(mUrl);
            mHttpURLConnection = (HttpURLConnection) url.openConnection();

            mHttpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);

            mHttpURLConnection.setReadTimeout(READ_TIMEOUT);


            mHttpURLConnection.setRequestMethod(mHttpType);
            Trace.d("Request URL :" + mUrl+" TYPE : "+mHttpType);

            if(bToken!=null&&bToken.length()>0) {
                mHttpURLConnection.setRequestProperty("X-Auth-Token",bToken);
            }
            // POST, and any method other than GET or DELETE such as PUT, gets a form content type,
            // no-cache and output enabled; DELETE gets only the content type.
            if (mHttpType.equals(HTTP_POST)) {
                mHttpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");

                mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                mHttpURLConnection.setDoOutput(true);
            } else if(mHttpType.equals(HTTP_GET)) {
                // GET sends no body, so no extra headers are needed
            }else if(mHttpType.equals(HTTP_DELETE)) {
                mHttpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
            }else{
                mHttpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
                mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                mHttpURLConnection.setDoOutput(true);
            }
            // Logs every request header but prints the token as "****".
            for (String key : mHttpURLConnection.getRequestProperties().keySet()) {
                if (key != null) {
                    for (String value : mHttpURLConnection.getRequestProperties().get(key)) {
                        Trace.d("Request header:" + key + "  value:" + ("X-Auth-Token".equals(key) ? "****" : value));
                    }
                }
            }
            // Writing the body here connects and sends the request, and the response is read later
            // in doInBackground; the writer stays in a field so doInBackground's finally block can
            // close it.
            if(mObjects!=null) {
                Trace.d("Request Params "+mObjects.size());
                OutputStream outputStream = mHttpURLConnection.getOutputStream();
                mOutputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                mOutputStreamWriter.write(getURLQuery(mObjects));
                mOutputStreamWriter.flush();
            }
            // Also returns true when there are no params, in which case nothing has been sent yet
            // and getResponseCode makes the connection.
            return true;
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Joins the pairs as UTF-8 URL-encoded name=value parts separated by "&", for example ("a","1
     * 2") and ("b","x&y") give "a=1+2&b=x%26y"; null or empty input gives "".
     */
    private String getURLQuery(List<PairObject> objects) {


        if(objects == null){
            return "";
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (PairObject obj : objects) {
            // The flag puts "&" only between pairs, never before the first one.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            try {
                result.append(URLEncoder.encode(obj.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode((String)obj.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        Trace.d("Request :" + result.toString());
        return result.toString();
    }

    private void writeWithLog(DataOutputStream os, String content) throws IOException {
        Trace.d(content);
        os.write(content.getBytes("UTF-8"));
    }

    /**
     * Only Wi-Fi or mobile data counts as available, so other network types, such as Ethernet, are
     * treated as offline.
     */
    private boolean isAvailableNetwork() {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        // 네트워크 연결이 되지 않을 경우
        return false;
    }

    /**
     * Returns the Builder this task came from, so a caller can build a new task, since this one
     * cannot run twice.
     */
    public Builder getBuilder() {
        return builder;
    }
}
