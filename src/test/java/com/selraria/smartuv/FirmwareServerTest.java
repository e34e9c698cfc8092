/*
 * Gives each test a firmware server over a temporary folder. serve writes the named files, starts
 * a FirmwareServer on that folder and publishes its URL in the smartuv.server.url system property.
 * stopServer undoes both after each test.
 */
package com.selraria.smartuv;

import com.selraria.smartuv.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The app against the firmware server stand-in, over a folder of firmware files. */
public abstract class FirmwareServerTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FirmwareServer server;

    /** Starts the server over files named PRDTCODE_VERSION_BUILD[_CUSTMCODE].bin of 40000 bytes. */
    public void serve(String... names) throws IOException {
        for (String name : names) {
            byte[] firmware = new byte[40000];
            for (int i = 0; i < firmware.length; i++) {
                // Each byte is i*31 plus the name's length, truncated to a byte. Names of
                // different lengths therefore give different contents, so a test can tell which
                // file was written.
                firmware[i] = (byte) (i * 31 + name.length());
            }
            Files.write(new File(folder.getRoot(), name).toPath(), firmware);
        }
        server = new FirmwareServer(folder.getRoot(), 0);
        // Set before the test opens any screen or model that contacts the server, which is why
        // tests call serve first.
        System.setProperty("smartuv.server.url", server.url());
    }

    public File file(String name) {
        return new File(folder.getRoot(), name);
    }

    @After
    public void stopServer() {
        // The server is null when a test never called serve. The property is cleared anyway so it
        // cannot leak into the next test.
        if (server != null) {
            server.stop();
        }
        System.clearProperty("smartuv.server.url");
    }
}
