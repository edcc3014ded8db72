/*
 * Plays the part the host framework plays on a device. It starts the local push and HTTP servers,
 * writes their URLs into the SDK's custom config, starts the session, RPC and push plug-ins
 * against one AppContext, and binds ServiceContainer as Android would. Its await helpers spin the
 * Robolectric main looper while polling for a server line, broadcast, notification, receiver event
 * or started activity, so work posted to the main thread actually runs. A Host must be built
 * before any plug-in starts, and createContainer must run before kernel is called.
 */
package com.example.cpush;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Looper;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.ServiceContainer;
import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.plugin.lifecycle.PushLifecycleAdapter;
import com.alibaba.cchannel.rpc.plugin.lifecycle.RpcLifecycleAdapter;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.session.plugin.lifecycle.SessionLifecycleAdapter;
import com.alibaba.sdk.android.Environment;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.config.PluginConfigurations;
import com.example.cpush.stub.HttpStandIn;
import com.example.cpush.stub.PushPlatform;
import com.example.cpush.stub.PushStandIn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part, which the host framework does on a device: starts the stand-in servers,
 * points the SDK at them, starts the plug-ins, and binds the service container as Android would.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PushPlatform platform;
    public final PushStandIn pushServer;
    public final HttpStandIn httpServer;
    public final AppContext appContext;
    public ServiceController<ServiceContainer> container;

    public Host() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        platform = new PushPlatform();
        pushServer = new PushStandIn(platform);
        // The push server is created first because the HTTP server is handed its port.
        httpServer = new HttpStandIn(platform, pushServer.port());
        // These URLs are set before any plug-in starts, and they point config, sid, tracking and
        // the RPC gateway at the local HTTP server.
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_CONFIG_FETCH_URL, httpServer.url("/config.html"));
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_SID_FETCH_URL, httpServer.url("/getsid.html"));
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_APP_TRACK_URL, httpServer.url("/activeapp.html"));
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_APP_INFO_TRACK_URL, httpServer.url("/tagAndroid.html"));
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_RPC_HTTP_GATEWAY, httpServer.url("/g"));
        appContext = new AppContext(app, Environment.ONLINE);
    }

    public void startSession() throws Exception {
        new SessionLifecycleAdapter().start(appContext, plugin());
    }

    public void startPush() throws Exception {
        new PushLifecycleAdapter().start(appContext, plugin());
    }

    public void startRpc() throws Exception {
        new RpcLifecycleAdapter().start(appContext, plugin());
    }

    /** Starts the session and push plug-ins and registers, until the kernel has logged in. */
    public CloudPushService connect() throws Exception {
        // The session plug-in is started only when its service is missing, so connect also works
        // after startSession. The sid is then fetched before push starts.
        if (service(SessionService.class) == null) {
            startSession();
        }
        service(SessionService.class).getSid(false, null);
        startPush();
        createContainer();
        CloudPushService push = service(CloudPushService.class);
        push.register(app);
        // A failed login throws with every line the servers received, which shows how far the
        // handshake got.
        if (!await(push::isReadyForCommunicate, 20000)) {
            throw new IllegalStateException("not logged in: " + platform.received);
        }
        return push;
    }

    /** Creates the container that the SDK's bindService asks for, and hands its binder on. */
    public void createContainer() {
        // The service is created once, and its onBind(null) binder is registered with the shadow
        // application, so a later bindService for ServiceContainer connects to this instance.
        container = Robolectric.buildService(ServiceContainer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceContainer.class),
                container.get().onBind(null));
    }

    public <T> T service(Class<T> type) {
        // type.cast passes null through, so an unregistered service gives null, which connect and
        // ExampleApp test for.
        return type.cast(appContext.getService(type, null));
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Each pass idles the main looper so posted broadcasts and callbacks run, then checks the
        // condition, then sleeps 50 ms. A 20000 ms timeout thus allows about 400 passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The first line that the stand-in servers received with this prefix, waiting for it. */
    public String awaitReceived(String prefix) throws Exception {
        // The wait's result is ignored, so on timeout the scan finds no match and returns
        // "nothing". The first match wins, which is why callers clear received beforehand.
        await(() -> platform.has(prefix), 20000);
        for (String line : platform.received) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return "nothing";
    }

    /** The last broadcast with this action that the app was sent, waiting for it. */
    public Intent awaitBroadcast(String action) throws Exception {
        // Unlike awaitReceived, this returns the newest matching broadcast, and null after a
        // timeout.
        await(() -> broadcast(action) != null, 20000);
        return broadcast(action);
    }

    private Intent broadcast(String action) {
        Intent found = null;
        // Iterates over an array copy of the shadow's broadcast list and keeps overwriting found,
        // so the last match is returned.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The newest notification shown, waiting for one. */
    public Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 20000);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when nothing was shown within 20 seconds; otherwise the last notification in the
        // list.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The first callback of the app's receiver with this prefix, waiting for it. */
    public String awaitEvent(String prefix) throws Exception {
        await(() -> AppReceiver.EVENTS.stream().anyMatch(e -> e.startsWith(prefix)), 20000);
        return AppReceiver.EVENTS.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse("nothing");
    }

    /** The activity that the app was asked to start, waiting for one. */
    public Intent awaitStartedActivity() throws Exception {
        // peek leaves the intent queued, so the get that follows takes that same intent off the
        // queue.
        await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Attaches another app to the running kernel, as its own bindAccount would. */
    public void attachOtherApp(String packageName, int appId) throws Exception {
        // The first argument is derived from appId, so 8002 gives 28002.
        kernel().getTracker().attach(20000 + appId, appId, packageName, "");
    }

    /** The kernel that the container loaded. */
    public ChannelService kernel() {
        // Reads the container's private field named kernel by reflection. It needs createContainer
        // first and fails if that field is renamed.
        return (ChannelService) ReflectionHelpers.getField(container.get(), "kernel");
    }

    public void stop() throws Exception {
        pushServer.stop();
        httpServer.stop();
    }

    private static PluginContext plugin() {
        // Each plug-in gets a fresh, empty configuration.
        return new PluginContext(new PluginConfigurations(Collections.<String, String>emptyMap()));
    }
}
