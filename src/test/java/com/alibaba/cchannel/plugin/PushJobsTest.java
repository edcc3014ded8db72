/*
 * Drives the push plug-in end to end through a Host that starts the session and push plug-ins. The
 * platform records every request it receives as a text line, and each API call is checked by the
 * line it produces. The first test follows one ordered lifecycle: calls made before the service is
 * bound, registration and login, account and tag calls, acks and accept time, then logout and a
 * new sid, app-start reporting and unregister. Each step relies on the session state left by the
 * one before. The second test checks the task manager's expiry order and its response timeout.
 */
package com.alibaba.cchannel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.task.RunnableTaskManager;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.example.cpush.Host;
import com.example.cpush.Outcome;
import com.example.cpush.stub.PushPlatform;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push plug-in's API, through CloudPushService as the plug-in registers it (J3 to J12).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void theApiReachesThePushServer() throws Exception {
        Host host = new Host();
        host.startSession();
        host.startPush();
        CloudPushService push = host.service(CloudPushService.class);
        assertTrue("J3", push instanceof CloudPushServiceImpl);

        // Nothing is bound before registration, so report must complete its outcome with a failure
        // rather than block or throw.
        Outcome<Void> early = new Outcome<Void>();
        push.report(1L, (byte) 1, true, early);
        assertTrue("a call before the service is bound fails", early.await().startsWith("failed"));
        // Any exception that onAppStart causes on another thread lands in this list through the
        // default handler. The 300 ms sleep gives background work time to fail before the handler
        // is removed again.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        push.onAppStart();
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("an app start before the service is bound is only logged", Collections.emptyList(), crashes);
        // This tag is only queued here, and its outcome completes later, once the channel reports
        // that it is ready.
        Outcome<Boolean> earlyTag = new Outcome<Boolean>();
        push.addTag("early", earlyTag);

        // The sid is fetched first so that the login line can be matched against it.
        String sid = host.service(SessionService.class).getSid(false, null);
        host.createContainer();
        Outcome<Void> registered = new Outcome<Void>();
        push.register(host.app, registered);
        assertEquals("J4", "ok", registered.await());
        // Registration completing does not mean the channel is up, so the test polls readiness and
        // then the connected status broadcast, each for up to 20 seconds.
        assertTrue(Host.await(push::isReadyForCommunicate, 20000));
        assertEquals("login com.example.cpush " + sid, host.awaitReceived("login "));
        assertTrue(Host.await(() -> "connected".equals(host.awaitBroadcast("com.alibaba.cchannel.action.CHANNEL_STATUS")
                .getStringExtra("channel_status")), 20000));
        assertEquals("a tag added before the channel was ready is sent once it is", "ok: true", earlyTag.await());
        assertTrue(host.awaitReceived("inner /putTagOnDevice").contains("early"));

        assertEquals("register reports the app start", "track /activeapp.html signed", host.awaitReceived("track /activeapp.html"));
        assertEquals("and the app info", "track /tagAndroid.html signed", host.awaitReceived("track /tagAndroid.html"));
        assertTrue("J5", push.getDeviceID().startsWith("D"));

        Outcome<Void> bound = new Outcome<Void>();
        push.bindAccount("alice", bound);
        assertEquals("J6", "ok", bound.await());
        assertEquals("attach com.example.cpush alice", host.awaitReceived("attach "));
        // Clearing the record means the next awaited "attach " line comes from unbind, not from
        // bind. Unbind sends attach with an empty account.
        host.platform.received.clear();
        Outcome<Void> unbound = new Outcome<Void>();
        push.unbindAccount(unbound);
        assertEquals("ok", unbound.await());
        assertEquals("attach com.example.cpush ", host.awaitReceived("attach "));

        Outcome<Boolean> tagged = new Outcome<Boolean>();
        push.addTag("sports", tagged);
        assertEquals("J7", "ok: true", tagged.await());
        assertEquals("inner /putTagOnDevice {\"appId\":\"" + PushPlatform.APP_ID + "\",\"tagName\":\"sports\"}",
                host.awaitReceived("inner /putTagOnDevice {\"appId\":\"" + PushPlatform.APP_ID + "\",\"tagName\":\"sports"));
        // The overload without an outcome returns its result directly.
        assertTrue(push.addTag("news"));
        Outcome<Boolean> untagged = new Outcome<Boolean>();
        push.removeTag("sports", untagged);
        assertEquals("ok: true", untagged.await());
        assertTrue(host.awaitReceived("inner /delTagOnDevice").contains("sports"));

        Outcome<Void> reported = new Outcome<Void>();
        push.report(42L, (byte) 1, true, reported);
        assertEquals("J8", "ok", reported.await());
        assertEquals("ack 42 1", host.awaitReceived("ack 42"));

        Outcome<Void> acceptTime = new Outcome<Void>();
        push.setAcceptTime(8, 0, 22, 30, acceptTime);
        assertEquals("J9", "ok", acceptTime.await());
        assertTrue(host.awaitReceived("inner /alipushManagerService/setAppDeviceAcceptConfig").contains("\"acceptType\":1,\"startHour\":8"));

        // Clearing the record means the awaited login is the relogin after logout, which reuses
        // the same sid once the invalid-sid broadcast has gone out.
        host.platform.received.clear();
        push.logout();
        assertNotNull("J11", host.awaitBroadcast("com.alibaba.cchannel.action.CHANNEL_SID_INVALID"));
        assertEquals("login com.example.cpush " + sid, host.awaitReceived("login "));
        // The platform only accepts sids it knows, so the session is copied under the new sid
        // before updateSID switches to it. The security box must then hold that sid.
        host.platform.sessions.put("sid-2", host.platform.sessions.get(sid));
        push.updateSID("sid-2");
        assertEquals("login com.example.cpush sid-2", host.awaitReceived("login com.example.cpush sid"));
        assertEquals("sid-2", SecurityBoxHolder.getSecurityBox().getSID());

        host.platform.received.clear();
        push.onAppStart();
        // The half-second wait lets any track request arrive, so its absence means onAppStart
        // skipped it because register already reported today's start.
        Thread.sleep(500);
        assertFalse("the app start is reported once a day, as register did", host.platform.has("track "));
        // Removing the stored launch mark makes the next onAppStart report again, while the app
        // info report stays once per install.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().remove("KEY_LAUNCH_MARK").commit();
        push.onAppStart();
        assertEquals("J12", "track /activeapp.html signed", host.awaitReceived("track /activeapp.html"));
        assertFalse("the app info is reported once per install", host.platform.has("track /tagAndroid.html"));

        Outcome<Void> unregistered = new Outcome<Void>();
        push.unregister(unregistered);
        assertEquals("J10", "ok", unregistered.await());
        assertEquals("detach " + PushPlatform.APP_ID, host.awaitReceived("detach "));
        host.stop();
    }

    @Test
    public void tasksTimeOutInTheOrderTheyExpireAndAnswerOnce() throws Exception {
        // Expiry is creation time plus delay. The longer task expires about 1000 ms after it was
        // made, the shorter one at about 50 + 990 = 1040 ms, so the task with the larger delay
        // must head the queue.
        DelayQueue<RunnableTaskManager.DelayedTask> queue = new DelayQueue<RunnableTaskManager.DelayedTask>();
        RunnableTaskManager.DelayedTask longer = new RunnableTaskManager.DelayedTask(null, null, 1000);
        Thread.sleep(50);
        RunnableTaskManager.DelayedTask shorter = new RunnableTaskManager.DelayedTask(null, null, 990);
        queue.add(longer);
        queue.add(shorter);
        assertSame("the first to expire heads the queue", longer, queue.peek());

        // A 200 ms response timeout against a task that sleeps 600 ms forces the timeout path.
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_DATA_RESPONSE_TIMEOUT, "200");
        RunnableTaskManager tasks = new RunnableTaskManager();
        Handler handler = new Handler(Looper.getMainLooper());
        Outcome<String> slow = new Outcome<String>();
        tasks.submitTask(handler, () -> {
            Thread.sleep(600);
            return "late";
        }, slow);
        // Submitted tasks only start once dispatchPending runs them on the handler.
        tasks.dispatchPending(handler);
        assertTrue(slow.await().contains("Timeout"));
        // The condition is never true, so this waits a full second, past the moment the task
        // returns "late". The result staying null shows that the late value was not delivered
        // after the timeout.
        Host.await(() -> false, 1000);
        assertNull("a task that timed out reports nothing more", slow.result);
        // Restoring the default timeout keeps later tests in the same process from being held to
        // 200 ms.
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_DATA_RESPONSE_TIMEOUT,
                String.valueOf(CloudChannelConstants.DATA_RESPONSE_TIMEOUT));
    }
}
