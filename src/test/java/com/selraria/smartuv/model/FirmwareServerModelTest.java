/*
 * Tests FirmwareServerModel and HTTPControl directly. A single callback appends every list entry,
 * file and error code to received, so each test can wait for a count and check the order. The list
 * test expects the release list without test builds, sorted newest first by version and then
 * numerically by build, so build 10 comes before build 2. The network test expects a request made
 * with no active network to report HTTP_CODE_NETWORK to its listener.
 */
package com.selraria.smartuv.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selraria.smartuv.FirmwareServerTest;
import com.selraria.smartuv.net.Firmware;
import com.selraria.smartuv.net.HTTPControl;
import com.selraria.smartuv.net.HTTPControlListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FirmwareServerModelTest extends FirmwareServerTest {
    /**
     * Shared by all three callback methods, so entries and codes are kept in the order they
     * arrive.
     */
    final List<Object> received = new ArrayList<>();

    final FirmwareServerModel.Callback callback = new FirmwareServerModel.Callback() {
        @Override
        public void onReceiveFirmwareList(ArrayList<Firmware> list) {
            received.addAll(list);
        }

        @Override
        public void onReceiveFile(File file) {
            received.add(file);
        }

        @Override
        public void onError(int error) {
            received.add(error);
        }
    };

    @Test
    public void firmwareListParsesEveryRecord() throws Exception {
        serve("smtuv_1.05_7.bin", "smtuv_1.06_2.bin", "smtuv_1.06_10.bin", "smtuv_1.07_1_test.bin");
        FirmwareServerModel.getInstance(RuntimeEnvironment.getApplication(), callback).getFirmwareList();
        // Three entries, because the _test file is left out of the plain list.
        waitFor(() -> received.size() == 3);
        String[] expected = {"1.06/10", "1.06/2", "1.05/7"};
        for (int i = 0; i < 3; i++) {
            Firmware firmware = (Firmware) received.get(i);
            assertEquals(expected[i], firmware.getVersion() + "/" + firmware.getBuild());
        }
    }

    @Test
    public void noNetworkReportsNetworkCode() {
        Context context = RuntimeEnvironment.getApplication();
        // With the active network removed, the request must report HTTP_CODE_NETWORK rather than a
        // response.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new HTTPControl.Builder(context, "http://127.0.0.1:9/", HTTPControl.HTTP_GET)
                .setURLType(HTTPControlListener.TYPE_API_FIRMWARE_LIST)
                .setHTTPControlListener(new HTTPControlListener() {
                    @Override
                    public void onResponse(int urlType, Object result) {
                        received.add(result);
                    }

                    @Override
                    public void onErrorResponse(int urlType, Object error) {
                        received.add(error);
                    }
                })
                .build().execute();
        waitFor(() -> received.size() == 1);
        assertEquals(HTTPControl.HTTP_CODE_NETWORK, received.get(0));
    }
}
