/*
 * Stand-in for the push platform's servers, which can't be had: what the config, SID, push and
 * RPC stand-ins share. It knows the one app of this repository's manifest, keeps the sessions that
 * the SID exchange opens, and records what reaches the servers.
 */
package com.example.cpush.stub;

import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.MapCodec;
import com.alibaba.cpush.codec.support.ProtocolUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class PushPlatform {
    public static final String APP_KEY = "10001";
    public static final String APP_SECRET = "sample-app-secret";
    public static final int APP_ID = 8001;

    /** One opened session: the client's AES seed (upper-case hex) and who it is. */
    public static final class Session {
        public final String seed;
        public final String deviceId;

        Session(String seed, String deviceId) {
            this.seed = seed;
            this.deviceId = deviceId;
        }
    }

    public final String certificatePem;
    private final PrivateKey privateKey;
    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** What reached the servers, one line each, such as "track /activeapp.html" or "ack 7 3". */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    /** Set to answer the next RPC request as if its sid had expired. */
    public volatile boolean rejectNextRpc;

    public PushPlatform() throws Exception {
        certificatePem = new String(Files.readAllBytes(Paths.get("stubs/keys/server-cert.pem")), StandardCharsets.US_ASCII);
        String key = new String(Files.readAllBytes(Paths.get("stubs/keys/server-key.pem")), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    public byte[] decryptRsa(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /** The latest session of a device, or null. */
    public Session sessionOfDevice(String deviceId) {
        Session found = null;
        for (Session session : sessions.values()) {
            if (session.deviceId.equals(deviceId)) {
                found = session;
            }
        }
        return found;
    }

    public boolean has(String prefix) {
        for (String line : received) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers an RPC request in the request codec's layout: status 200, then a JSON echo of the
     * resource, the headers and the body that it names.
     */
    public byte[] answerRpc(byte[] request) throws Exception {
        DynamicByteBuffer in = new DynamicByteBuffer(request);
        byte type = in.get();
        String resource = type == 0 ? "#" + ProtocolUtils.decodeVariableNumber(in) : ProtocolUtils.decodeString(in);
        in.get();
        Map<String, Object> headers = MapCodec.decodeMap(in);
        byte[] body = new byte[in.remaining()];
        in.get(body);
        received.add("rpc " + resource);
        JSONObject result = new JSONObject();
        result.put("resource", resource);
        result.put("headers", new JSONObject(headers));
        result.put("body", new String(body, StandardCharsets.UTF_8));
        DynamicByteBuffer out = DynamicByteBuffer.allocate(64);
        ProtocolUtils.encodeVariableNumber(out, 200);
        out.put(result.toString().getBytes(StandardCharsets.UTF_8));
        return out.array();
    }

    static byte[] aes(boolean encrypt, byte[] data, String seed) throws IOException {
        try {
            return encrypt ? CipherUtils.aesEncrypt(data, seed) : CipherUtils.aesDecrypt(data, seed);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
