/*
 * Stand-in for the firmware server. It serves the firmware files of one folder on 127.0.0.1,
 * reading the folder at each request. A file named PRDTCODE_VERSION_BUILD.bin is a release,
 * PRDTCODE_VERSION_BUILD_CUSTMCODE.bin a build for that customer. It answers what the app's
 * FirmwareServerModel asks:
 *   GET  firmwares?prdtcode=P[&custmcode=C]  {"list":[...]}, newest first
 *   POST firmwares/get?prdtcode=P            the newest release of P
 *   POST firmwares/get (form prdtcode, version, build[, custmcode])  that firmware, or 404
 *   GET  files/NAME                          the file's bytes
 * A record's filename is the URL where the file is served.
 */
package com.selraria.smartuv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirmwareServer {
    static final String BASE = "/support-api/";

    private final File folder;
    private final HttpServer server;

    /** Port 0 takes a free one. */
    public FirmwareServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** What smartuv.server.url is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("firmwares")) {
                JSONArray list = new JSONArray();
                for (JSONObject record : records(query.get("prdtcode"), query.get("custmcode"))) {
                    list.put(record);
                }
                send(exchange, 200, new JSONObject().put("list", list).toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("firmwares/get")) {
                for (JSONObject record : records(query.get("prdtcode"), query.get("custmcode"))) {
                    if (!query.containsKey("version") || record.getString("version").equals(query.get("version"))
                            && record.getString("build").equals(query.get("build"))) {
                        send(exchange, 200, record.toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                send(exchange, 404, "no such firmware".getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("files/") && new File(folder, path.substring(6)).isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(folder, path.substring(6)).toPath()));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The firmware of one product for one customer (null: the releases), newest first. */
    List<JSONObject> records(String prdtcode, String custmcode) throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String[] part = file.getName().replaceFirst("\\.bin$", "").split("_");
            String customer = part.length > 3 ? part[3] : null;
            if (part.length < 3 || !part[0].equals(prdtcode) || (customer == null ? custmcode != null : !customer.equals(custmcode))) {
                continue;
            }
            records.add(new JSONObject()
                    .put("prdtcode", part[0]).put("prdtname", "SmartUV")
                    .put("version", part[1]).put("build", part[2])
                    .put("custmcode", customer == null ? "" : customer).put("custmname", customer == null ? "" : customer)
                    .put("filename", url() + "files/" + file.getName())
                    .put("regdt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()))));
        }
        records.sort((a, b) -> compare(b, a));
        return records;
    }

    /** Version, then build, compared as numbers part by part. */
    static int compare(JSONObject a, JSONObject b) {
        String[] x = (a.optString("version") + "." + a.optString("build")).split("\\.");
        String[] y = (b.optString("version") + "." + b.optString("build")).split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
