/*
 * Drives the kernel through its channel jobs after one connect, asserting on what the local
 * servers receive, the broadcasts the app is sent and the alarms the kernel sets. The steps run in
 * order on one live channel: keep-alive and reconnect, pushes for known and unknown apps, both
 * rejected-session cases, package removal, a network change, and last the reconnect retry
 * schedule. Received lines are cleared before each step so that awaitReceived, which returns the
 * first match, sees only new ones.
 */
package com.alibaba.cchannel.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.alibaba.cchannel.kernel.task.AttachManager;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cpush.codec.StatusCode;
import com.example.cpush.Host;
import com.example.cpush.stub.PushPlatform;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The channel service's kernel: keeping the channel (J13), what the server sends (J14, J15) and
 * apps that go away (J16).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    @Test
    public void theKernelKeepsTheChannelAndHandsOnWhatTheServerSends() throws Exception {
        Host host = new Host();
        host.connect();
        // The start time for the wait before the network change further down.
        long started = System.currentTimeMillis();
        // Every login line below is expected to carry this same sid.
        String sid = host.service(SessionService.class).getSid(false, null);

        host.platform.received.clear();
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.KEEP_ALIVE"), 0, 1);
        assertEquals("J13", "ping", host.awaitReceived("ping"));
        host.pushServer.ping();
        assertEquals("pong", host.awaitReceived("pong"));
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.RECONNECT_ACTION"), 0, 2);
        assertEquals("login com.example.cpush " + sid, host.awaitReceived("login "));

        // The notification broadcast must carry these three bytes unchanged as message_data.
        byte[] content = {0, '{', '}'};
        host.pushServer.push(PushPlatform.APP_ID, 7001, content);
        Intent notification = host.awaitBroadcast("com.alibaba.cchannel.action.NOTIFICATION");
        assertEquals("J14", "com.example.cpush", notification.getPackage());
        assertArrayEquals(content, notification.getByteArrayExtra("message_data"));
        assertEquals(PushPlatform.APP_ID, notification.getIntExtra("appID", -1));
        assertEquals(7001, notification.getLongExtra("messageId", -1));
        host.pushServer.push(9999, 7002, content);
        assertEquals("a push for an app that isn't here detaches it", "detach 9999", host.awaitReceived("detach "));

        host.platform.received.clear();
        host.pushServer.unknownSession(StatusCode.reject_invalid_token);
        assertEquals("J15", "login com.example.cpush " + sid, host.awaitReceived("login "));
        host.platform.received.clear();
        host.pushServer.unknownSession(StatusCode.reject_invalid_sid);
        assertEquals(true, host.awaitBroadcast("com.alibaba.cchannel.action.CHANNEL_SID_INVALID").getBooleanExtra("force", false));
        assertEquals("the app fetches the sid, and the kernel logs in with it",
                "login com.example.cpush " + sid, host.awaitReceived("login "));

        host.platform.received.clear();
        host.attachOtherApp("com.example.other", 8002);
        // A removal with EXTRA_REPLACING set counts as an update, and the detach broadcast names
        // this app's own installed package, so neither may detach anything.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        host.app.sendBroadcast(new Intent("com.alibaba.cchannel.app.detach").putExtra("packageName", "com.example.cpush"));
        // The condition is always false, so this only runs the main looper for 500 ms to let both
        // broadcasts be handled.
        Host.await(() -> false, 500);
        assertFalse("an update, or a detach that names an installed app, detaches nothing", host.platform.has("detach "));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other")));
        assertEquals("J16", "detach 8002", host.awaitReceived("detach "));
        // The removed package must also drop out of AttachManager's app map within 5 seconds.
        assertTrue(Host.await(() -> AttachManager.getApps().values().stream()
                .noneMatch(app -> "com.example.other".equals(app.get("packageName"))), 5000));
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.cpush")));
        Thread.sleep(300);
        assertFalse("the app's own package is not detached", host.platform.has("detach " + PushPlatform.APP_ID));

        // Sleeps until 8100 ms have passed since connect. If 3000 ms have already passed it sleeps
        // 5100, and Math.max keeps the delay from going negative.
        Thread.sleep(Math.max(0, started + 8100 - System.currentTimeMillis()));
        host.platform.received.clear();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("J13: after a network change the channel reopens with its token",
                "reconnect success", host.awaitReceived("reconnect "));
        // Exactly one thread may carry this name after the reopen.
        assertEquals("one loop thread serves the reopened socket", 1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> "CloudChannelSocket-Thread".equals(thread.getName())).count());

        // failed connects are retried in 3 seconds, five times, then the channel is opened anew
        ChannelService kernel = host.kernel();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, scheduleRetry must set no reconnect alarm. The network is then
        // restored for the retry loop.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull("no retry without a network", retry(alarms, kernel));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        host.platform.received.clear();
        int retries = 0;
        // Each pass calls scheduleRetry once, and every reconnect alarm it sets must fall 3
        // seconds after the call. For a call at 1000, the trigger must lie between 4000 and 4000
        // plus the call's own duration. The loop ends when no alarm is set, after at most five.
        while (true) {
            long now = System.currentTimeMillis();
            ShadowAlarmManager.ScheduledAlarm alarm = retry(alarms, kernel);
            if (alarm == null) {
                break;
            }
            assertTrue("a retry is due in 3 seconds", alarm.triggerAtTime >= now + 3000
                    && alarm.triggerAtTime <= System.currentTimeMillis() + 3000);
            assertTrue("five retries at most", ++retries <= 5);
        }
        // No login happens during the retries; the fresh login comes only after they run out.
        assertFalse(host.platform.has("login "));
        assertEquals("after five retries the channel is opened anew", "login com.example.cpush " + sid, host.awaitReceived("login "));
        host.stop();
    }

    /** Calls scheduleRetry; the reconnect alarm that it set, or null. */
    private static ShadowAlarmManager.ScheduledAlarm retry(ShadowAlarmManager alarms, ChannelService kernel) {
        // The snapshot is taken before scheduleRetry so that an alarm already pending is not taken
        // for a new one. Old alarms are compared by identity.
        List<ShadowAlarmManager.ScheduledAlarm> before = alarms.getScheduledAlarms();
        kernel.scheduleRetry();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (before.stream().noneMatch(old -> old == alarm)
                    && "com.alibaba.cpush.RECONNECT_ACTION".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
