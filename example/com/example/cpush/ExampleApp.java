package com.example.cpush;

import android.content.Intent;

import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.push.receiver.CPushMessageCodec;
import com.alibaba.cchannel.session.plugin.SessionService;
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
        print("J2 getSid forced", session.getSid(true, null));

        host.startPush();
        CloudPushService push = host.service(CloudPushService.class);
        print("J3 push plug-in started, CloudPushService registered", push != null);
        host.createContainer();
        Outcome<Void> registered = new Outcome<Void>();
        push.register(host.app, registered);
        print("J4 register", registered.await());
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
        print("J12 onAppStart", host.awaitReceived("track /activeapp.html") + " " + host.awaitReceived("track /tagAndroid.html"));

        host.platform.received.clear();
        host.container.startCommand(0, 1);
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.KEEP_ALIVE"), 0, 2);
        print("J13 KEEP_ALIVE", host.awaitReceived("ping"));
        host.pushServer.ping();
        print("J13 server ping", host.awaitReceived("pong"));
        host.container.get().onStartCommand(new Intent("com.alibaba.cpush.RECONNECT_ACTION"), 0, 3);
        print("J13 RECONNECT_ACTION", host.awaitReceived("login "));

        host.platform.received.clear();
        byte[] note = CPushMessageCodec.encodeNotication(
                "{\"title\":\"Hello\",\"summary\":\"First push\",\"largeIcon\":\"LARGE\",\"extraMap\":{\"k\":\"v\"}}"
                        .replace("LARGE", host.httpServer.url("/large.png")).getBytes("UTF-8"), CPushMessageCodec.CHAR_SET_UTF8);
        host.pushServer.push(PushPlatform.APP_ID, 7001, note);
        print("J14 push becomes a NOTIFICATION broadcast", host.awaitBroadcast("com.alibaba.cchannel.action.NOTIFICATION"));
        print("J17 acked as received", host.awaitReceived("ack 7001"));
        print("J17 notification shown", host.awaitNotification());
        host.pushServer.push(9999, 7002, note);
        print("J14 push for an unknown app id", host.awaitReceived("detach 9999"));
        host.stop();
    }

    private static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }
}
