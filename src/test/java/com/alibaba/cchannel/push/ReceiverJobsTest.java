/*
 * Checks how pushes reach the app. The Host connects a push channel, and the test pushes encoded
 * payloads through its push server. Results are read from the notification manager's shadow, the
 * events AppReceiver records, broadcasts, and the ack lines the platform receives. Notifications
 * are opened and removed by replaying their saved pending intents into the container service, and
 * duplicate detection is checked both through the push server and by calling AppReceiver directly.
 * The last two tests cover the codec's framing and the size limits of the disk and memory image
 * caches.
 */
package com.alibaba.cchannel.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.cchannel.push.downloader.cache.disk.LimitedDiskCache;
import com.alibaba.cchannel.push.downloader.cache.memory.LruMemoryCache;
import com.alibaba.cchannel.push.receiver.CPushMessageCodec;
import com.example.cpush.AppReceiver;
import com.example.cpush.Host;
import com.example.cpush.stub.PushPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Pushes in the app: notifications (J17), messages (J18), opened and removed notifications (J19)
 * and the channel's broadcasts (J20), with the codec and the caches that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pushesBecomeNotificationsAndMessages() throws Exception {
        Host host = new Host();
        host.connect();
        // Notification counts are read from this manager's Robolectric shadow.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The large icon is a URL on the Host's HTTP server, so showing it makes an "image
        // /large.png" request. The smallIcon value "icon" resolves to the app's own icon.
        String json = "{\"title\":\"Hello\",\"summary\":\"First\",\"largeIcon\":\"" + host.httpServer.url("/large.png")
                + "\",\"smallIcon\":\"icon\",\"extraMap\":{\"k\":\"v\"}}";
        host.pushServer.push(PushPlatform.APP_ID, 7001, CPushMessageCodec.encodeNotication(json.getBytes(StandardCharsets.UTF_8), 0));
        // The receipt ack, type 3, is awaited before the notification is checked.
        assertEquals("J17: received is acked", "ack 7001 3", host.awaitReceived("ack 7001"));
        Notification shown = host.awaitNotification();
        assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("First", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(host.app.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals("image /large.png", host.awaitReceived("image "));
        assertNotNull(shown.getLargeIcon());
        // The extraMap reaches the app as a map, printed as {k=v}.
        assertEquals("notification Hello First {k=v}", host.awaitEvent("notification "));

        host.platform.received.clear();
        // The same message id is still acked, but after the half-second wait only one notification
        // has been posted.
        host.pushServer.push(PushPlatform.APP_ID, 7001, CPushMessageCodec.encodeNotication(json.getBytes(StandardCharsets.UTF_8), 0));
        host.awaitReceived("ack 7001 3");
        Host.await(() -> false, 500);
        assertEquals("a message seen before is dropped", 1, shadowOf(notifications).size());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Here largeIcon "icon" names a drawable, so no image request is made. The record was
        // cleared above, so any "image " line would come from this push.
        json = "{\"title\":\"Local\",\"summary\":\"icon\",\"largeIcon\":\"icon\"}";
        host.pushServer.push(PushPlatform.APP_ID, 7002, CPushMessageCodec.encodeNotication(json.getBytes(StandardCharsets.UTF_8), 0));
        assertTrue(Host.await(() -> shadowOf(notifications).size() == 2, 20000));
        assertNotNull("a large icon named by its drawable", host.awaitNotification().getLargeIcon());
        assertFalse(host.platform.has("image "));

        // The charset travels in the frame, so the GBK-encoded title and body decode back to "Hi"
        // and "text".
        byte[] message = CPushMessageCodec.encodeMessage("Hi".getBytes("GBK"), "text".getBytes("GBK"), CPushMessageCodec.CHAR_SET_GBK);
        host.pushServer.push(PushPlatform.APP_ID, 7003, message);
        assertEquals("J18", "message 7003 Hi: text", host.awaitEvent("message "));
        // The first byte packs the charset in its high four bits and the type in its low four.
        // Switching the type to a system message turns the same payload into a SYSTEM_MSG
        // broadcast limited to the app's package, with the body bytes left untouched.
        message[0] = (byte) (CPushMessageCodec.CHAR_SET_UTF8 << 4 | CPushMessageCodec.SYSTEM_MESSAGE);
        host.pushServer.push(PushPlatform.APP_ID, 7004, message);
        Intent system = host.awaitBroadcast("com.alibaba.cchannel.action.SYSTEM_MSG");
        assertEquals("com.example.cpush", system.getPackage());
        assertArrayEquals("text".getBytes("GBK"),
                ((CPushMessageCodec.PushMessage) system.getSerializableExtra("message_data")).getContextBody());

        // The content intent saved in the first notification's pending intent goes straight to the
        // container service. Opening reports the extras as JSON, launches the app's main activity
        // and sends an ack of type 1.
        host.container.get().onStartCommand(shadowOf(shown.contentIntent).getSavedIntent(), 0, 4);
        assertEquals("J19", "opened Hello First {\"k\":\"v\"}", host.awaitEvent("opened "));
        Intent started = host.awaitStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals("com.example.cpush", started.getPackage());
        assertEquals("the click is reported", "ack 7001 1", host.awaitReceived("ack 7001 1"));
        // Removing the notification through its delete intent sends an ack of type 2.
        host.container.get().onStartCommand(shadowOf(shown.deleteIntent).getSavedIntent(), 0, 5);
        assertEquals("removed 7001", host.awaitEvent("removed "));
        assertEquals("ack 7001 2", host.awaitReceived("ack 7001 2"));

        assertTrue("J20", AppReceiver.EVENTS.contains("status CONNECTED"));
        // The attach list sync is a broadcast aimed at the package, and the list itself is kept as
        // JSON in the attach_list preferences.
        assertEquals("the attached apps' list goes to them alone", "com.example.cpush",
                host.awaitBroadcast("com.alibaba.cchannel.action.APP_INFO_SYNC").getPackage());
        String synced = host.app.getSharedPreferences("attach_list", 0).getString("attach_list", "");
        assertTrue(synced, synced.contains("\"appID\":\"" + PushPlatform.APP_ID + "\""));
        // A remove sync for the only attached app leaves an empty JSON array.
        Intent removal = new Intent("com.alibaba.cchannel.action.APP_INFO_SYNC").putExtra("syncType", "remove")
                .putExtra("appID", PushPlatform.APP_ID);
        new AppReceiver().onReceive(host.app, removal);
        assertEquals("[]", host.app.getSharedPreferences("attach_list", 0).getString("attach_list", ""));

        // This payload has no largeIcon, so the large icon comes from the app icon. Here the app
        // icon is a drawable that is not a bitmap and must be drawn.
        host.app.getApplicationInfo().icon = android.R.drawable.screen_background_dark;
        json = "{\"title\":\"Drawn\",\"summary\":\"icon\"}";
        host.pushServer.push(PushPlatform.APP_ID, 7005, CPushMessageCodec.encodeNotication(json.getBytes(StandardCharsets.UTF_8), 0));
        assertTrue(Host.await(() -> shadowOf(notifications).size() == 3, 20000));
        assertNotNull("a large icon drawn from an app icon that is not a bitmap", host.awaitNotification().getLargeIcon());

        AppReceiver.EVENTS.clear();
        // Ids 8000 to 8098 are 99 distinct messages, giving 99 events, and 8000 sent again is
        // dropped as seen. Adding 8099 as the 100th id evicts 8000, so its next delivery counts:
        // 99 + 1 + 1 = 101.
        byte[] plain = CPushMessageCodec.encodeMessage("t".getBytes(), "b".getBytes(), CPushMessageCodec.CHAR_SET_UTF8);
        for (long id = 8000; id < 8099; id++) {
            deliver(host, id, plain);
        }
        deliver(host, 8000, plain);
        assertEquals("99 ids are remembered", 99, AppReceiver.EVENTS.size());
        deliver(host, 8099, plain);
        deliver(host, 8000, plain);
        assertEquals("the oldest is forgotten to keep the 100th", 101, AppReceiver.EVENTS.size());
        host.stop();
    }

    /**
     * Hands a notification intent straight to a new AppReceiver, skipping the push server, so only
     * the receiver's own duplicate check applies.
     */
    private static void deliver(Host host, long messageId, byte[] data) {
        new AppReceiver().onReceive(host.app, new Intent("com.alibaba.cchannel.action.NOTIFICATION")
                .putExtra("message_data", data).putExtra("messageId", messageId).putExtra("appID", PushPlatform.APP_ID));
    }

    @Test
    public void theCodecFramesCharsetTypeAndTitle() throws Exception {
        byte[] message = CPushMessageCodec.encodeMessage("标题".getBytes("GBK"), "正文".getBytes("GBK"), CPushMessageCodec.CHAR_SET_GBK);
        assertEquals(0x11, message[0]);
        assertEquals(5, message[1]);
        CPushMessageCodec.PushMessage read = CPushMessageCodec.decodeMessage(message);
        assertEquals(CPushMessageCodec.CHAR_SET_GBK, read.getCharSet());
        assertEquals(CPushMessageCodec.MESSAGE, read.getMsgType());
        assertEquals("标题", new String(read.getTitle(), "GBK"));
        assertEquals("正文", new String(read.getContextBody(), "GBK"));

        read = CPushMessageCodec.decodeMessage(CPushMessageCodec.encodeNotication("{}".getBytes(), CPushMessageCodec.CHAR_SET_UTF8));
        assertEquals(CPushMessageCodec.NOTIFCATION, read.getMsgType());
        assertEquals("{}", new String(read.getContextBody()));
        // A 200-byte title checks that a title length beyond 127 bytes still round-trips.
        byte[] title = new String(new char[200]).replace('\0', 't').getBytes();
        read = CPushMessageCodec.decodeMessage(CPushMessageCodec.encodeMessage(title, "b".getBytes(), CPushMessageCodec.CHAR_SET_UTF8));
        assertArrayEquals("a title over 127 bytes", title, read.getTitle());
        assertEquals("b", new String(read.getContextBody()));
        // Only UTF-8 and GBK are accepted as charsets, and any other value is rejected with
        // IllegalArgumentException.
        try {
            CPushMessageCodec.encodeNotication("{}".getBytes(), 7);
            fail("only utf-8 and gbk");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void theCachesKeepToTheirLimits() throws Exception {
        File dir = folder.newFolder();
        // The limit is 250 bytes. The third 100-byte file brings the total to 300, so save drops
        // the file with the oldest modification time, leaving files 1 and 2 at 200 bytes.
        LimitedDiskCache disk = new LimitedDiskCache(dir, 250);
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // getFile maps each URL to a file inside the cache directory. The caller writes that
            // file and then calls save.
            files[i] = disk.getFile("http://host/" + i);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                out.write(new byte[100]);
            }
            files[i].setLastModified(1000000L * (i + 1));
            disk.save(files[i]);
        }
        assertEquals(dir, files[0].getParentFile());
        assertFalse("the oldest file goes", files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
        assertArrayEquals(new byte[100], Files.readAllBytes(files[2].toPath()));

        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // There is room for exactly two 10×10 ARGB bitmaps. Reading "a" makes it the most recently
        // used, so putting "c" evicts "b".
        LruMemoryCache memory = new LruMemoryCache(bitmap.getByteCount() * 2);
        memory.put("a", bitmap);
        memory.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        memory.get("a");
        memory.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        assertEquals(bitmap, memory.get("a"));
        assertEquals("the least recently used goes", null, memory.get("b"));
    }
}
