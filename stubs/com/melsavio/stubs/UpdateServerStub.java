/*
 * Stand-in for the update server (it can't be had here), on the JDK's HTTP server. It answers
 * POST /v1/os/updates from the packages in a folder, named by version ("2.1.0.5.zip", with an
 * optional changelog "2.1.0.5.txt" and an optional delta "2.0.9.1-2.1.0.5.zip"), and serves those
 * files under /files/.
 */
package com.melsavio.stubs;

import com.melsavio.update.CryptUtil;
import com.melsavio.update.SystemUpdateUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServerStub {

    private static final String AES = "AES/CBC/PKCS5Padding";

    private final HttpServer server;
    private final String appKey;
    private final String secret;
    private final File folder;
    private final String base;

    public UpdateServerStub(int port, String appKey, String secret, File folder) throws IOException {
        this.appKey = appKey;
        this.secret = secret;
        this.folder = folder.getAbsoluteFile();
        this.base = "http://localhost:" + port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/os/updates", this::check);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || !appKey.equals(ex.getRequestHeaders().getFirst("X-ApiKey"))) {
            send(ex, 401, new byte[0]);
            return;
        }
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String sign = params.remove("sign");
        try {
            if (sign == null || !sign.equals(CryptUtil.sign(params, secret, body))) {
                send(ex, 403, new byte[0]);
                return;
            }
            JSONObject request = new JSONObject(new String(CryptUtil.decrypt(body, secret, AES), StandardCharsets.UTF_8));
            String answer = answer(request.optString("version")).toString();
            send(ex, 200, CryptUtil.encrypt(answer.getBytes(StandardCharsets.UTF_8), secret, AES));
        } catch (Exception e) {
            send(ex, 400, new byte[0]);
        }
    }

    /** The newest package above the device's version, or {} when there is none. */
    private JSONObject answer(String deviceVersion) throws Exception {
        String newest = null;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.matches("[0-9.]+\\.zip")) {
                String version = name.substring(0, name.length() - 4);
                if (compare(version, deviceVersion) > 0 && (newest == null || compare(version, newest) > 0)) {
                    newest = version;
                }
            }
        }
        JSONObject res = new JSONObject();
        if (newest == null) {
            return res;
        }
        res.put("version", newest);
        if (new File(folder, newest + ".txt").isFile()) {
            res.put("changelogs", base + "/files/" + newest + ".txt");
        }
        res.put("full", fileInfo(new File(folder, newest + ".zip")));
        File delta = new File(folder, deviceVersion + "-" + newest + ".zip");
        if (delta.isFile()) {
            res.put("delta", fileInfo(delta));
        }
        return res;
    }

    private JSONObject fileInfo(File f) throws Exception {
        JSONObject info = new JSONObject();
        info.put("url", base + "/files/" + f.getName());
        info.put("md5", SystemUpdateUtil.getMD5(f));
        info.put("size", String.valueOf(f.length()));
        return info;
    }

    /** Compares dotted numbers part by part, a missing part counting as 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File f = new File(folder, ex.getRequestURI().getPath().substring("/files/".length()));
        if (!f.isFile() || !f.getParentFile().equals(folder)) {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
        ex.close();
    }
}
