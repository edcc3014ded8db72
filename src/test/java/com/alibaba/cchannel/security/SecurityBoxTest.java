/*
 * Checks the client security box that SecurityBoxHolder serves, building a fresh box through the
 * holder in each test. The first test gives the box the public half of an RSA key pair made with
 * the JDK's keytool, so the seed it sends out can be decrypted and compared. That seed is the AES
 * key for payloads and for packets framed by PacketCodec. The other tests check the request sign
 * against an MD5 computed here, that the shared digest gives correct results on two threads at
 * once, and that custom state reads back with its stored type.
 */
package com.alibaba.cchannel.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.core.security.ClientSideSecurityBoxForSecurityguard;
import com.alibaba.cchannel.security.encryption.CipherUtils;
import com.alibaba.cchannel.security.encryption.Md5Digest;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.PushAck;
import com.alibaba.cpush.codec.crypto.PacketCodec;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.example.cpush.stub.PushPlatform;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client's security box: the RSA-wrapped seed, payload encryption with it, the request sign
 * and the stored state.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityBoxTest {

    /**
     * Each call initialises the holder with a new box and returns the box the holder then serves.
     */
    private static SecurityBox box() {
        SecurityBoxHolder.init(new ClientSideSecurityBoxForSecurityguard(RuntimeEnvironment.getApplication(), Platform.ALIYUN, "code"));
        return SecurityBoxHolder.getSecurityBox();
    }

    @Test
    public void theSeedGoesOutUnderRsaAndEncryptsPayloadsAndPackets() throws Exception {
        SecurityBox box = box();
        Path dir = Files.createTempDirectory("keys");
        String store = dir.resolve("test.p12").toString();
        // keytool from the running JDK makes a 1024-bit RSA pair in a PKCS12 store, then exports
        // its certificate as PEM, the form that setPublicKey takes.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=test",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "password");
        run(keytool, "-exportcert", "-rfc", "-alias", "test", "-keystore", store, "-storepass", "password",
                "-file", dir.resolve("test.pem").toString());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(Paths.get(store)), "password".toCharArray());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getKey("test", "password".toCharArray()));
        box.setPublicKey(new String(Files.readAllBytes(dir.resolve("test.pem")), StandardCharsets.US_ASCII));

        // Seeds are compared after decryption because PKCS#1 v1.5 padding is random, so two
        // encryptions of the same seed differ.
        byte[] seed = rsa.doFinal(box.getEncryptedSeedKey(false));
        assertEquals(16, seed.length);
        assertEquals(CipherUtils.bytesToHex(seed), box.getSeedKey());
        assertArrayEquals("the seed stays until a reset", seed, rsa.doFinal(box.getEncryptedSeedKey(false)));

        byte[] text = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = box.encryptPayload(text);
        // The changed length shows the payload was transformed, and AES with the seed key works in
        // both directions against CipherUtils.
        assertNotEquals(text.length, sealed.length);
        assertArrayEquals(text, CipherUtils.aesDecrypt(sealed, box.getSeedKey()));
        assertArrayEquals(text, box.decryptPayload(CipherUtils.aesEncrypt(text, box.getSeedKey())));
        // A temporary key passed to the two-argument overloads is the key they use instead of the
        // seed.
        String other = box.generateTempSeedKey("TMP_SEED_KEY");
        assertArrayEquals("a key given is the key used", text, CipherUtils.aesDecrypt(box.encryptPayload(text, other), other));
        assertArrayEquals(text, box.decryptPayload(CipherUtils.aesEncrypt(text, other), other));

        PushAck ack = new PushAck();
        ack.messageID = 7001;
        ack.appID = 8001;
        ack.type = 3;
        // The ack's encoded bytes are encrypted first, and the header is then built with the
        // encrypted length so that a reader can take the body that follows it.
        byte[] body = PacketCodec.encryptPayload(ack.encode());
        byte[] frame = DynamicByteBuffer.allocate(1).put(PacketCodec.encodeHeader(ack, body.length)).put(body).array();
        DynamicByteBuffer in = new DynamicByteBuffer(frame);
        // FixedHeader reads the header from the buffer, leaving the rest as the encrypted body
        // that decryptPayload turns back into the ack.
        FixedHeader header = new FixedHeader(in);
        PushAck read = new PushAck();
        read.decode(PacketCodec.decryptPayload(header, in, null));
        assertEquals(7001, read.messageID);
        assertEquals(8001, read.appID);
        assertEquals(3, read.type);

        // Passing true resets the seed, so the next wrapped seed decrypts to a different value.
        assertNotEquals("a reset makes a new seed", CipherUtils.bytesToHex(seed),
                CipherUtils.bytesToHex(rsa.doFinal(box.getEncryptedSeedKey(true))));
    }

    private static void run(String... command) throws Exception {
        // Runs a command with the test's console attached and fails unless it exits with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void theSignIsTheMd5OfSortedKeysAndValuesWithTheSecret() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("b", "2");
        params.put("appKey", "10001");
        params.put("z", "last");
        // The keys are sorted with appSecret added among them, and each key is followed by its
        // value. appKey, appSecret, b and z give "appKey10001appSecret…b2zlast", and the sign is
        // the MD5 of that string.
        assertEquals(md5("appKey10001appSecret" + PushPlatform.APP_SECRET + "b2zlast"), box().generateSign(params, "TMP_SEED_KEY"));
        assertEquals(PushPlatform.APP_KEY, box().getAppKey());

        // Each thread digests 3000 texts prefixed with its own name through the shared Md5Digest
        // instance. It counts results that differ from a fresh MessageDigest, and the sum over
        // both threads must be 0.
        Callable<Integer> signing = () -> {
            int wrong = 0;
            for (int i = 0; i < 3000; i++) {
                String text = Thread.currentThread().getName() + i;
                wrong += md5(text).equals(Md5Digest.getInstance().digest(text)) ? 0 : 1;
            }
            return wrong;
        };
        FutureTask<Integer> other = new FutureTask<Integer>(signing);
        new Thread(other).start();
        assertEquals("signs made at once on two threads", 0, signing.call() + other.get());
    }

    private static String md5(String text) throws Exception {
        // The signum of 1 keeps the digest positive, and %032x restores leading zeros that a
        // BigInteger drops, so the hex always has 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void customStateKeepsItsType() {
        SecurityBox box = box();
        box.storeCustomState("platformKey", 2);
        box.storeCustomState("flag", Boolean.TRUE);
        box.storeCustomState("time", 5L);
        box.storeCustomState("ratio", 0.5f);
        box.storeCustomState("name", "n");
        assertEquals(Integer.valueOf(2), box.readCustomState("platformKey", Integer.class));
        assertEquals(Boolean.TRUE, box.readCustomState("flag", Boolean.class));
        assertEquals(Long.valueOf(5L), box.readCustomState("time", Long.class));
        assertEquals(Float.valueOf(0.5f), box.readCustomState("ratio", Float.class));
        assertEquals("n", box.readCustomState("name", String.class));
        // A key that was never stored reads as an empty string rather than null.
        assertEquals("", box.readCustomState("absent", String.class));
    }
}
