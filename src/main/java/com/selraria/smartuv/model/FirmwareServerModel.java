/*
 * Fetches firmware metadata from a support server and downloads the chosen firmware binary to
 * external storage. Public request methods build HTTPControl calls tagged with a URL type.
 * mHTTPControlListener routes each response by that type: it parses JSON into Firmware objects for
 * onReceiveFirmwareList, or reads a file URL and starts FirmwareDownloadThread. That thread
 * streams the file to SAVE_PATH plus DOWNLOAD_FILE and reports onReceiveFile or onError. One
 * shared instance holds the application context and the most recently supplied Callback, so
 * results go to whoever called getInstance last.
 */
package com.selraria.smartuv.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.selraria.smartuv.net.Firmware;
import com.selraria.smartuv.net.HTTPControl;
import com.selraria.smartuv.net.HTTPControlListener;
import com.selraria.smartuv.net.PairObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirmwareServerModel {

    static FirmwareServerModel firmwareServerModel;

    public interface Callback {
        /**
         * Codes passed to onError are 1 for a list failure, including a latest-info parse failure,
         * 2 for an info request transport failure or info parse failure, and 3 for the file
         * download itself.
         */
        int NETWORK_GET_FIRMWARE_LIST_FAIL = 1;
        int NETWORK_GET_FIRMWARE_INFO_FAIL = 2;
        int NETWORK_GET_FIRMWARE_FAIL = 3;

        void onReceiveFirmwareList(ArrayList<Firmware> list);
        void onReceiveFile(File file);
        void onError(int error);
    }

    /**
     * Read from the system property smartuv.server.url, with a built-in fallback; it must end with
     * a slash because request paths are appended to it directly.
     */
    private String SERVER_URL = System.getProperty("smartuv.server.url", "https://firmware.example:8443/support-api/");

    final String DOWNLOAD_FILE = "/firmware.bin";
    /**
     * Resolved when the instance is created; doInBackground creates this directory if it is
     * absent.
     */
    final String SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/smartuv";

    /**
     * Both values are in milliseconds and are used only by the download connection in
     * doInBackground.
     */
    final int READ_TIMEOUT = 3000;
    final int CONNECT_TIMEOUT = 3000;

    private Context mContext;
    private Callback callback;

    /**
     * The first call keeps the application context rather than the caller's own context. Every
     * call replaces the callback, and passing null silences all later results.
     */
    public static FirmwareServerModel getInstance(Context context, Callback callback) {
        if(firmwareServerModel==null) {
            firmwareServerModel = new FirmwareServerModel(context.getApplicationContext());
        }
        firmwareServerModel.setCallback(callback);

        return firmwareServerModel;
    }

    private FirmwareServerModel(Context context) {
        this.mContext = context;
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * One listener is shared by all requests. It reads the callback field when a response arrives,
     * so a response started for one caller is delivered to whichever callback is current at that
     * moment.
     */
    private HTTPControlListener mHTTPControlListener = new HTTPControlListener() {
        @Override
        public void onResponse(int id, Object response) {
            String result = (String)response;
            switch(id) {
                case HTTPControlListener.TYPE_API_FIRMWARE_LIST:
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing list key or a value that is not an array throws and is
                        // reported as NETWORK_GET_FIRMWARE_LIST_FAIL; missing fields inside an
                        // item become empty strings through optString.
                        JSONArray array = jsonObject.getJSONArray("list");
                        ArrayList<Firmware> results = new ArrayList<>();
                        for(int i=0; i<array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            results.add(new Firmware(
                                    item.optString("prdtcode"),
                                    item.optString("prdtname"),

                                    item.optString("version"),
                                    item.optString("build"),

                                    item.optString("custmcode"),
                                    item.optString("custmname"),

                                    item.optString("filename"),
                                    item.optString("regdt")));
                        }
                        // An empty array still produces a callback, carrying an empty list.
                        if(callback!=null) callback.onReceiveFirmwareList(results);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_LIST_FAIL);
                    }
                    break;

                case HTTPControlListener.TYPE_API_FIRMWARE_INFO:
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing filename yields null; the download thread then fails when
                        // building the URL and reports NETWORK_GET_FIRMWARE_FAIL, not an info
                        // failure.
                        String fileUrl = jsonObject.optString("filename", null);
                        // The thread captures the callback current at this moment, unlike the
                        // listener, which reads the field later.
                        new FirmwareDownloadThread(fileUrl, callback).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_INFO_FAIL);
                    }
                    break;

                case HTTPControlListener.TYPE_API_LASTEST_FIRMWARE_INFO:
                    try {
                        ArrayList<Firmware> results = new ArrayList<>();
                        // This response is a single object, not a list; it is wrapped in a
                        // one-item list so callers reuse onReceiveFirmwareList.
                        JSONObject item = new JSONObject(result);
                        results.add(new Firmware(
                                item.optString("prdtcode"),
                                item.optString("prdtname"),

                                item.optString("version"),
                                item.optString("build"),

                                item.optString("custmcode"),
                                item.optString("custmname"),

                                item.optString("filename"),
                                item.optString("regdt")));

                        if(callback!=null) callback.onReceiveFirmwareList(results);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure here reports the list code, while a transport error for
                        // the same request, handled below, reports the info code.
                        if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_LIST_FAIL);
                    }
                    break;
            }
        }

        @Override
        public void onErrorResponse(int id, Object result) {
            // Transport failures are mapped by request type; an id not listed here is ignored and
            // no callback is made.
            switch(id) {
                case HTTPControlListener.TYPE_API_FIRMWARE_LIST:
                    if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_LIST_FAIL);
                    break;

                case HTTPControlListener.TYPE_API_FIRMWARE_INFO:
                    if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_INFO_FAIL);
                    break;

                case HTTPControlListener.TYPE_API_LASTEST_FIRMWARE_INFO:
                    if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_INFO_FAIL);
                    break;
            }
        }
    };

    public void getFirmwareList() {
        String target = SERVER_URL+"firmwares?prdtcode=smtuv";
        // The URL type set here becomes the id that mHTTPControlListener switches on, which
        // decides how the response is parsed.
        HTTPControl httpControl = new HTTPControl.Builder(mContext, target, HTTPControl.HTTP_GET)
                .setURLType(HTTPControlListener.TYPE_API_FIRMWARE_LIST)
                .setHTTPControlListener(mHTTPControlListener)
                .build();
        httpControl.execute();
    }

    /**
     * Same as getFirmwareList, with a custmcode=test filter added to the query.
     */
    public void getFirmwareListForTest() {
        String target = SERVER_URL+"firmwares?prdtcode=smtuv&custmcode=test";
        HTTPControl httpControl = new HTTPControl.Builder(mContext, target, HTTPControl.HTTP_GET)
                .setURLType(HTTPControlListener.TYPE_API_FIRMWARE_LIST)
                .setHTTPControlListener(mHTTPControlListener)
                .build();
        httpControl.execute();
    }

    /**
     * Asks the server for the entry matching this firmware's version and build. The reply supplies
     * the file URL, which the listener hands to FirmwareDownloadThread, so the binary arrives
     * later through onReceiveFile.
     */
    public void downloadFirmware(Firmware firmware) {
        String target = SERVER_URL+"firmwares/get";
        List<PairObject> params = new ArrayList<>(3);
        params.add(new PairObject("prdtcode", "smtuv"));
        params.add(new PairObject("version", firmware.getVersion()));
        params.add(new PairObject("build", firmware.getBuild()));

        HTTPControl httpControl = new HTTPControl.Builder(mContext, target, HTTPControl.HTTP_POST)
                .setURLType(HTTPControlListener.TYPE_API_FIRMWARE_INFO)
                .setParam(params)
                .setHTTPControlListener(mHTTPControlListener)
                .build();
        httpControl.execute();
    }

    /**
     * Same request as downloadFirmware, with custmcode=test as an extra parameter.
     */
    public void downloadFirmwareForTest(Firmware firmware) {
        String target = SERVER_URL+"firmwares/get";
        List<PairObject> params = new ArrayList<>(4);
        params.add(new PairObject("prdtcode", "smtuv"));
        params.add(new PairObject("custmcode", "test"));
        params.add(new PairObject("version", firmware.getVersion()));
        params.add(new PairObject("build", firmware.getBuild()));

        HTTPControl httpControl = new HTTPControl.Builder(mContext, target, HTTPControl.HTTP_POST)
                .setURLType(HTTPControlListener.TYPE_API_FIRMWARE_INFO)
                .setParam(params)
                .setHTTPControlListener(mHTTPControlListener)
                .build();
        httpControl.execute();
    }

    /**
     * A POST with the product code in the query string and no parameters set; the listener parses
     * the reply as one Firmware object.
     */
    public void getLastestFirmwareInfo() {
        String target = SERVER_URL+"firmwares/get?prdtcode=smtuv";
        HTTPControl httpControl = new HTTPControl.Builder(mContext, target, HTTPControl.HTTP_POST)
                .setURLType(HTTPControlListener.TYPE_API_LASTEST_FIRMWARE_INFO)
                .setHTTPControlListener(mHTTPControlListener)
                .build();
        httpControl.execute();
    }

    /**
     * Runs the download on the AsyncTask worker thread and calls the callback from there, so
     * receivers must switch to the UI thread before touching views. The execute arguments are
     * ignored; the URL comes from the constructor.
     */
    private class FirmwareDownloadThread extends AsyncTask<String, String, String> {
        String url;
        Callback callback;

        FirmwareDownloadThread(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            BufferedInputStream input = null;
            BufferedOutputStream output = null;
            try {
                File dir = new File(SAVE_PATH);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(SAVE_PATH+DOWNLOAD_FILE);
                // Any earlier download at this path is deleted before connecting, so the earlier
                // image is gone even if this download fails.
                if(file.exists()) {
                    file.delete();
                }

                URL dlUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) dlUrl.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECT_TIMEOUT);

                input = new BufferedInputStream(connection.getInputStream());

                output = new BufferedOutputStream(new FileOutputStream(SAVE_PATH+DOWNLOAD_FILE));

                byte data[] = new byte[1024];

                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream; for
                // example, a 2500-byte file may be written as 1024, 1024 and 452.
                while ((count = input.read(data, 0, 1024)) != -1) {
                    output.write(data, 0, count);
                }

                // Flushed before onReceiveFile, so the buffered tail has reached the file when the
                // callback reads it; the finally block closes the streams again, and a repeated
                // close is harmless.
                output.flush();

                input.close();

                if(callback!=null) callback.onReceiveFile(file);

            } catch (Exception e) {
                // Any exception, from building the URL through writing the file, is reported as
                // NETWORK_GET_FIRMWARE_FAIL.
                if(callback!=null) callback.onError(Callback.NETWORK_GET_FIRMWARE_FAIL);
                e.printStackTrace();
            } finally {
                try {
                    if(input!=null)
                        input.close();
                    if(output!=null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The result is unused; outcomes are reported only through the callback.
            return null;
        }

    }

}
