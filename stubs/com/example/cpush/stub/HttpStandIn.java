/*
 * Stand-in for the platform's HTTP servers, on 127.0.0.1: the config, the SID exchange, the
 * tracking reports, the RPC gateway, and a host of images and kernel packages. Each answer is computed from the request.
 */
package com.example.cpush.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class HttpStandIn {
    private final PushPlatform platform;
    private final HttpServer server;
    private final int pushPort;

    public HttpStandIn(PushPlatform platform, int pushPort) throws IOException {
        this.platform = platform;
        this.pushPort = pushPort;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] answer;
        try {
            if (path.equals("/config.html")) {
                answer = checkSign(params) ? config(params) : null;
            } else if (path.equals("/getsid.html")) {
                answer = sid(params);
            } else if (path.equals("/g")) {
                PushPlatform.Session session = platform.sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("sid")));
                platform.received.add("gateway " + (session != null && !platform.rejectNextRpc));
                if (platform.rejectNextRpc) {
                    platform.rejectNextRpc = false;
                    session = null;
                }
                answer = session == null ? null
                        : PushPlatform.aes(true, platform.answerRpc(PushPlatform.aes(false, body, session.seed)), session.seed);
                status = session == null ? 401 : 200;
            } else if (path.endsWith(".apk")) {
                answer = Files.readAllBytes(Paths.get("stubs/latest_sdk.apk"));
                platform.received.add("download " + path);
            } else if (path.endsWith(".png")) {
                answer = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
                platform.received.add("image " + path);
            } else {
                answer = checkSign(params) ? "ok".getBytes(StandardCharsets.UTF_8) : null;
                platform.received.add("track " + path + (answer == null ? " unsigned" : " signed"));
            }
        } catch (Exception e) {
            answer = null;
        }
        if (answer == null && status == 200) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** The app's config: its id, this machine's push server, this stand-in's certificate. */
    private byte[] config(Map<String, String> params) throws Exception {
        JSONObject config = new JSONObject();
        config.put("appId", PushPlatform.APP_ID);
        config.put("servers", "127.0.0.1:" + pushPort);
        config.put("pubkey", platform.certificatePem);
        config.put("deviceId", "D" + md5(params.get("appKey") + params.get("utdid")).substring(0, 16));
        platform.received.add("config " + params.get("type"));
        return config.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Opens a session under the client's seed and returns its new sid, encrypted with that seed. */
    private byte[] sid(Map<String, String> params) throws Exception {
        byte[] rawSeed = platform.decryptRsa(Base64.getDecoder().decode(params.get("seedKey")));
        String seed = String.format("%0" + rawSeed.length * 2 + "X", new BigInteger(1, rawSeed));
        JSONObject data = new JSONObject(new String(PushPlatform.aes(false,
                Base64.getDecoder().decode(params.get("data")), seed), StandardCharsets.UTF_8));
        if (!PushPlatform.APP_KEY.equals(data.optString("appKey"))
                || !md5(PushPlatform.APP_KEY + PushPlatform.APP_SECRET + seed).equals(params.get("sign"))) {
            return null;
        }
        String sid = UUID.randomUUID().toString();
        platform.sessions.put(sid, new PushPlatform.Session(seed, data.getString("deviceId")));
        platform.received.add("sid " + sid);
        JSONObject answer = new JSONObject();
        answer.put("sid", Base64.getEncoder().encodeToString(
                PushPlatform.aes(true, sid.getBytes(StandardCharsets.ISO_8859_1), seed)));
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The sign rule: md5 over each key and value, sorted by key, the app secret among them. */
    private static boolean checkSign(Map<String, String> params) throws Exception {
        Map<String, String> signed = new HashMap<String, String>(params);
        String sign = signed.remove("sign");
        signed.put("appSecret", PushPlatform.APP_SECRET);
        List<String> keys = new ArrayList<String>(signed.keySet());
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(key).append(signed.get(key));
        }
        return md5(text.toString()).equals(sign);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
