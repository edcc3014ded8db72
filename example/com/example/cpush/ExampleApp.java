/*
 * Runs every job of the push SDK once, in order, against local servers, and prints one line per
 * job rather than asserting. The session plug-in starts first, then RPC, whose first calls go over
 * the HTTP gateway, then push, whose registration logs the kernel in; later RPC calls go over the
 * push channel. Host drives the Android side and records what the servers received, and most steps
 * wait on Host for a server line, a broadcast or a receiver event. The order matters, because each
 * job needs the login, sid and registration that earlier jobs set up.
 */
package com.example.cpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.push.receiver.CPushMessageCodec;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.plugin.RpcService;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cpush.codec.StatusCode;
import com.example.cpush.stub.PushPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (see Host), then calls each job and prints what it returned.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.startSession();
        SessionService session = host.service(SessionService.class);
        print("J1 session plug-in started, SessionService registered", session != null && session.isInit());
        print("J2 getSid", session.getSid(false, null));
        print("J2 getSid again (cached)", session.getSid(false, null));
        print("J2 getSid forced (within a minute of the last fetch, the same sid)", session.getSid(true, null));

        host.startRpc();
        RpcService rpc = host.service(RpcService.class);
        print("J21 RPC plug-in started, RpcService registered", rpc != null);
        // Push has not started yet, so this call goes to the HTTP gateway URL, and awaitReceived
        // shows the server's "rpc " line ahead of the echoed text.
        ServiceResponse overHttp = rpc.call(new ServiceRequest().setResource("echo").addParameters("text", "blocking"));
        print("J22 RPC call, blocking, over HTTP", host.awaitReceived("rpc ") + " -> " + new String(overHttp.getServiceRawResult(), "UTF-8"));
        RpcOutcome withCallback = new RpcOutcome();
        // The callback form returns at once, and RpcOutcome polls the main looper until one of its
        // methods fires.
        rpc.call(new ServiceRequest().setResource("echo").addParameters("text", "callback"), withCallback);
        print("J22 RPC call with callback, over HTTP", withCallback.await());

        host.startPush();
        CloudPushService push = host.service(CloudPushService.class);
        print("J3 push plug-in started, CloudPushService registered", push != null);
        // The container must be bound before register, since the SDK binds to ServiceContainer and
        // Robolectric hands out only the binder set up here.
        host.createContainer();
        Outcome<Void> registered = new Outcome<Void>();
        push.register(host.app, registered);
        print("J4 register", registered.await());
        // The login is checked on its own by polling isReadyForCommunicate for up to 20 seconds,
        // and the received lines are printed either way.
        print("J4 logged in to the push server", Host.await(() -> push.isReadyForCommunicate(), 20000) + " " + host.platform.received);
        print("J5 getDeviceID", push.getDeviceID());
        Outcome<Void> bound = new Outcome<Void>();
        push.bindAccount("alice", bound);
        print("J6 bindAccount", bound.await() + ", server: " + host.awaitReceived("attach "));
        Outcome<Void> unbound = new Outcome<Void>();
        push.unbindAccount(unbound);
        print("J6 unbindAccount", unbound.await());
        Outcome<Boolean> tagged = new Outcome<Boolean>();
        push.addTag("sports", tagged);
        print("J7 addTag with callback", tagged.await() + ", server: " + host.awaitReceived("inner /putTagOnDevice"));
        print("J7 addTag blocking", push.addTag("news"));
        Outcome<Boolean> untagged = new Outcome<Boolean>();
        push.removeTag("sports", untagged);
        print("J7 removeTag", untagged.await() + ", server: " + host.awaitReceived("inner /delTagOnDevice"));
        Outcome<Void> reported = new Outcome<Void>();
        push.report(42L, (byte) 1, true, reported);
        print("J8 report", reported.await() + ", server: " + host.awaitReceived("ack 42"));
        Outcome<Void> acceptTime = new Outcome<Void>();
        push.setAcceptTime(8, 0, 22, 30, acceptTime);
        print("J9 setAcceptTime", acceptTime.await() + ", server: " + host.awaitReceived("inner /alipushManagerService"));
        push.onAppStart();
        print("J12 onAppStart (the app start is reported once a day, the app info once per install)", host.awaitReceived("track /activeapp.html") + " " + host.awaitReceived("track /tagAndroid.html"));

        // Received lines are cleared before each group because awaitReceived returns the first
        // matching line, which could otherwise be an older one.
        host.platform.received.clear();
        // startCommand gives the container its first start, and each later onStartCommand passes
        // the next start id, 2 through 5.
        host.container.startCommand(0, 1);
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.KEEP_ALIVE"), 0, 2);
        print("J13 KEEP_ALIVE", host.awaitReceived("ping"));
        host.pushServer.ping();
        print("J13 server ping", host.awaitReceived("pong"));
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.RECONNECT_ACTION"), 0, 3);
        print("J13 RECONNECT_ACTION", host.awaitReceived("login "));

        host.platform.received.clear();
        // The text LARGE is replaced by an HTTP URL on the local server, so showing the
        // notification fetches the icon there and logs an "image " line.
        byte[] note = CPushMessageCodec.encodeNotication(
                "{\"title\":\"Hello\",\"summary\":\"First push\",\"largeIcon\":\"LARGE\",\"extraMap\":{\"k\":\"v\"}}"
                        .replace("LARGE", host.httpServer.url("/large.png")).getBytes("UTF-8"), CPushMessageCodec.CHAR_SET_UTF8);
        host.pushServer.push(PushPlatform.APP_ID, 7001, note);
        print("J14 push becomes a NOTIFICATION broadcast", host.awaitBroadcast("com.alibaba.cchannel.action.NOTIFICATION"));
        print("J17 acked as received", host.awaitReceived("ack 7001"));
        Notification shown = host.awaitNotification();
        print("J17 notification shown", shown.extras.getString(Notification.EXTRA_TITLE) + ", large icon from "
                + host.awaitReceived("image ") + ": " + (shown.getLargeIcon() != null));
        print("J17 onNotification", host.awaitEvent("notification "));
        // Message id 7001 is pushed again. Once an "ack 7001 3" line arrives, the count of
        // "notification " events should still be 1.
        host.pushServer.push(PushPlatform.APP_ID, 7001, note);
        host.awaitReceived("ack 7001 3");
        print("J17 the same message again is dropped", AppReceiver.EVENTS.stream().filter(e -> e.startsWith("notification ")).count());

        byte[] message = CPushMessageCodec.encodeMessage("Hi".getBytes("UTF-8"), "plain text".getBytes("UTF-8"), CPushMessageCodec.CHAR_SET_UTF8);
        host.pushServer.push(PushPlatform.APP_ID, 7003, message);
        print("J18 plain message", host.awaitEvent("message "));
        // The first byte is rewritten with the charset in its upper four bits and the
        // system-message type in the lower ones, so the same bytes now arrive as a SYSTEM_MSG
        // broadcast.
        message[0] = (byte) (CPushMessageCodec.CHAR_SET_UTF8 << 4 | CPushMessageCodec.SYSTEM_MESSAGE);
        host.pushServer.push(PushPlatform.APP_ID, 7004, message);
        print("J18 system message", host.awaitBroadcast("com.alibaba.cchannel.action.SYSTEM_MSG"));

        // The saved intents of the shown notification's content and delete PendingIntents are
        // passed straight to the container, first to open the notification and then to remove it.
        host.container.get().onStartCommand(shadowOf(shown.contentIntent).getSavedIntent(), 0, 4);
        print("J19 notification opened", host.awaitEvent("opened ") + ", started: " + host.awaitStartedActivity()
                + ", click report: " + host.awaitReceived("ack 7001 1"));
        host.container.get().onStartCommand(shadowOf(shown.deleteIntent).getSavedIntent(), 0, 5);
        print("J19 notification removed", host.awaitEvent("removed ") + ", report: " + host.awaitReceived("ack 7001 2"));
        print("J20 CHANNEL_STATUS", host.awaitEvent("status "));
        print("J20 APP_INFO_SYNC", host.app.getSharedPreferences("attach_list", 0).getString("attach_list", null));
        // App id 9999 is not attached here, so the kernel should answer with a detach for it.
        host.pushServer.push(9999, 7002, note);
        print("J14 push for an unknown app id", host.awaitReceived("detach 9999"));

        host.platform.received.clear();
        // With the kernel logged in, the call should go over the push channel, and has("gateway")
        // shows whether the HTTP gateway was touched.
        ServiceResponse overTcp = rpc.call(new ServiceRequest().setResource("echo").addParameters("text", "tcp"));
        print("J23 RPC call over the push channel", new String(overTcp.getServiceRawResult(), "UTF-8")
                + ", gateway used: " + host.platform.has("gateway"));
        host.platform.received.clear();
        // rejectNextRpc refuses one RPC. Counting the received "rpc " lines shows whether the call
        // was sent again before the echo came back.
        host.platform.rejectNextRpc = true;
        ServiceResponse retried = rpc.call(new ServiceRequest().setResource("echo").addParameters("text", "retry"));
        print("J24 invalid SID, retried once", host.platform.received.stream().filter(l -> l.startsWith("rpc ")).count()
                + " requests (" + host.platform.received + ") -> " + new String(retried.getServiceRawResult(), "UTF-8"));

        host.platform.received.clear();
        // An invalid token should only make the kernel log in again, while an invalid sid first
        // broadcasts CHANNEL_SID_INVALID to the app.
        host.pushServer.unknownSession(StatusCode.reject_invalid_token);
        print("J15 UnknownSession, invalid token: logs in again", host.awaitReceived("login "));
        host.platform.received.clear();
        host.pushServer.unknownSession(StatusCode.reject_invalid_sid);
        print("J15 UnknownSession, invalid sid", host.awaitBroadcast("com.alibaba.cchannel.action.CHANNEL_SID_INVALID")
                + " -> " + host.awaitReceived("login "));

        host.platform.received.clear();
        push.logout();
        print("J11 logout", host.awaitBroadcast("com.alibaba.cchannel.action.CHANNEL_SID_INVALID") + " -> " + host.awaitReceived("login "));
        host.platform.received.clear();
        // updateSID is handed the cached sid and should lead to a fresh login.
        push.updateSID(session.getSid(false, null));
        print("J11 updateSID", host.awaitReceived("login "));

        host.platform.received.clear();
        // Another package is attached directly on the kernel's tracker, so that removing that
        // package leaves an app to detach.
        host.attachOtherApp("com.example.other", 8002);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"));
        host.app.sendBroadcast(removed);
        print("J16 another app removed", host.awaitReceived("detach "));

        host.platform.received.clear();
        Outcome<Void> unregistered = new Outcome<Void>();
        push.unregister(unregistered);
        print("J10 unregister", unregistered.await() + ", server: " + host.awaitReceived("detach "));
        // Only reports the flag; the download path itself runs in KernelUpdateTest.
        print("J25 kernel update, on only with ENABLE_DYNAMIC_LIB (KernelUpdateTest turns it on)",
                CloudChannelConstants.isEnableDynamicLib());
        // Only the servers stop, and the container and kernel are left as they are.
        host.stop();
    }

    /**
     * Every line starts with "[example] ", and the result goes through string concatenation, so
     * null prints as "null".
     */
    private static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }
}
