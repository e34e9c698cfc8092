/*
 * Shows the app's SDK version, the connected camera's firmware version and a firmware list from
 * the server, and writes a chosen build to the camera. onCreate asks FirmwareServerModel for the
 * list: the test list when the "debug" extra is set, otherwise the latest release info. Each
 * onResume opens a new SmartUVManager connection and onPause closes it, and the connected flag
 * tracks the link in between. A confirmed tap downloads the file, onReceiveFile passes it to
 * upgradeFirmware, and a successful write resets the device. Device, upgrade and server errors all
 * pass through showError.
 */
package com.selraria.smartuv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selraria.smartuv.base.BaseActivity;
import com.selraria.smartuv.model.FirmwareServerModel;
import com.selraria.smartuv.model.PreferenceModel;
import com.selraria.smartuv.net.Firmware;
import com.selraria.smartuv.sdk.Battery;
import com.selraria.smartuv.sdk.SmartUVManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the app's and the camera's versions and the firmware on the server. A tapped firmware is
 * downloaded and written to the camera, which is then reset to run it. With the "debug" extra the
 * test builds are listed and downloaded instead of the release ones.
 */
public class SettingsActivity extends BaseActivity {
    private TextView tvAppVersion;
    private TextView tvFirmwareVersion;
    private ListView lvFirmware;
    private ArrayAdapter<String> firmwareAdapter;
    /**
     * Kept in the same order as the adapter's rows, so a tapped position picks the matching
     * Firmware. Each received list replaces it.
     */
    ArrayList<Firmware> firmwareList = new ArrayList<>();
    /**
     * Read from the intent in onCreate. It selects the test list and the test download, and it
     * stops the latest release version from being stored.
     */
    boolean debug = false;
    /**
     * True only between onConnected and a disconnect or pause, and confirmUpgrade refuses to
     * proceed while it is false. onResume and onPause both reset it, so a value from an earlier
     * connection does not carry over.
     */
    boolean connected = false;

    /**
     * Replaced on every onResume. The callbacks read this field rather than capturing a manager,
     * so they always reach the current connection.
     */
    SmartUVManager smartUVManager;
    FirmwareServerModel firmwareServerModel;

    SmartUVManager.DeviceCallback deviceCallback = new SmartUVManager.DeviceCallback() {
        @Override
        public void onConnected() {
            connected = true;
            // Read on the callback's thread and captured as final, so only the text update goes to
            // the UI thread. Index 0 is shown as the version and index 1 as the build, for example
            // "1.05 build 7".
            final String[] version = smartUVManager.getFirmwareVersion();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvFirmwareVersion.setText(getString(R.string.firmware) + " " + version[0] + " build " + version[1]);
                }
            });
        }

        @Override
        public void onReceiveBatteryStatus(Battery battery) {
        }

        @Override
        public void onError(int errorCode) {
            showError(errorCode);
        }

        @Override
        public void onDisConnected(int errorCode) {
            // Cleared first, so a tap that arrives after the link drops is refused by
            // confirmUpgrade.
            connected = false;
            // Defaults to the detached text. A permission denial and a failed device search each
            // replace it with their own message.
            int message = R.string.msg_detached_device;
            if (errorCode == SmartUVManager.ERROR_CODE.USB_PERMISSION_DENY) {
                message = R.string.msg_permission_denied;
            } else if (errorCode == SmartUVManager.ERROR_CODE.DEVICE_FIND_FAIL) {
                message = R.string.msg_not_found_device;
            }
            showDialog(null, getString(message), null, null, getString(R.string.ok), null, null, null);
        }
    };

    SmartUVManager.FirmwareUpgradeCallback firmwareUpgradeCallback = new SmartUVManager.FirmwareUpgradeCallback() {
        @Override
        public void onSuccess() {
            // The camera restarts on the new firmware.
            smartUVManager.resetDevice();
            // The loading indicator shown by the confirm dialog's OK button stays up through the
            // download and the write. It is hidden only here or in showError.
            hideLoading();
            showDialog(getString(R.string.firmware), getString(R.string.msg_update_done), null, null, getString(R.string.ok), null, null, null);
        }

        @Override
        public void onError(int errorCode) {
            showError(errorCode);
        }
    };

    FirmwareServerModel.Callback firmwareCallback = new FirmwareServerModel.Callback() {
        @Override
        public void onReceiveFirmwareList(ArrayList<Firmware> list) {
            // Replaced before the adapter is refilled, so row i and firmwareList element i
            // describe the same build.
            firmwareList = list;
            // Cleared so that a repeated callback does not append duplicate rows.
            firmwareAdapter.clear();
            for (Firmware firmware : list) {
                firmwareAdapter.add(firmware.getVersion() + " build " + firmware.getBuild());
            }
            // Only the release list holds the latest version that MainActivity checks on connect.
            if (!debug && !list.isEmpty()) {
                // Stores the first entry's version. An empty list leaves the previously stored
                // value untouched.
                PreferenceModel.getInstance(SettingsActivity.this).setLastestVersion(list.get(0).getVersion());
            }
        }

        @Override
        public void onReceiveFile(File file) {
            // Set on the current manager each time, because onResume creates a new manager that
            // has no upgrade callback.
            smartUVManager.setFirmwareUpgradeCallback(firmwareUpgradeCallback);
            smartUVManager.upgradeFirmware(file);
        }

        @Override
        public void onError(int error) {
            showError(error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Read before the list request below, which depends on it.
        debug = getIntent().getBooleanExtra("debug", false);

        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvFirmwareVersion = findViewById(R.id.tvFirmwareVersion);
        lvFirmware = findViewById(R.id.lvFirmware);
        // Rows are plain strings. The matching Firmware objects are kept in firmwareList by
        // position.
        firmwareAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lvFirmware.setAdapter(firmwareAdapter);
        lvFirmware.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmUpgrade(firmwareList.get(position));
            }
        });

        // The model is obtained with this screen's callback, so list, file and error results all
        // return through firmwareCallback.
        firmwareServerModel = FirmwareServerModel.getInstance(this, firmwareCallback);
        if (debug) {
            firmwareServerModel.getFirmwareListForTest();
        } else {
            firmwareServerModel.getLastestFirmwareInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        connected = false;
        // A new manager on each resume pairs with disconnectDevice in onPause. Its device callback
        // is set before connectDevice so the connection result reaches this screen.
        smartUVManager = new SmartUVManager(this);
        smartUVManager.setDeviceCallback(deviceCallback);
        tvAppVersion.setText(getString(R.string.app_name) + " " + smartUVManager.getSDKVersion());
        smartUVManager.connectDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        connected = false;
        smartUVManager.disconnectDevice();
    }

    void confirmUpgrade(final Firmware firmware) {
        // With no live connection there is nothing to write to, so the user sees the not-found
        // message and no download starts.
        if (!connected) {
            showDialog(null, getString(R.string.msg_not_found_device), null, null, getString(R.string.ok), null, null, null);
            return;
        }
        showDialog(getString(R.string.firmware), firmware.getVersion() + " build " + firmware.getBuild(),
                getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shown before the asynchronous download. It is hidden by onSuccess or by
                        // showError.
                        showLoading();
                        // Chooses the download path that matches the list the firmware came from.
                        if (debug) {
                            firmwareServerModel.downloadFirmwareForTest(firmware);
                        } else {
                            firmwareServerModel.downloadFirmware(firmware);
                        }
                    }
                }, null, null, getString(android.R.string.cancel), null);
    }

    void showError(int errorCode) {
        // Hides loading first, so an error during a download or write does not leave the indicator
        // up. The code is shown in brackets; for example, error 2 gives msg_error followed by
        // "[2]".
        hideLoading();
        showDialog(null, getString(R.string.msg_error) + "[" + errorCode + "]", null, null, getString(R.string.ok), null, null, null);
    }
}
