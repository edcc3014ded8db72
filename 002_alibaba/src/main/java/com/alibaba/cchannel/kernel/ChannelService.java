/*
 * Keeps a push connection alive from inside an Android service. start loads identity and
 * environment from the "connection_info" preferences and builds the security box, registry,
 * dispatcher, alarms, handler thread and receivers. handleCommand then turns intents into setup,
 * keep-alive or reconnect work. Opening runs initOrOpenChannel (config fetch), then
 * doInitOrOpenChannel (new ChannelClientImpl plus listener), then tryToOpenChannel (connect),
 * after which the listener logs in or, when a reconnect token is held, resumes. Listener
 * callbacks, alarms and receivers share the channel, the token, three AtomicBoolean flags and the
 * retry counters, and every failure path ends in scheduleRetry.
 */
package com.alibaba.cchannel.kernel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.CloudChannelEnv;
import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.core.BaseChannelService;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.config.ConfigManager.CloudConfig;
import com.alibaba.cchannel.core.config.ConfigManager.ConfigType;
import com.alibaba.cchannel.core.security.SecurityBoxImpl;
import com.alibaba.cchannel.kernel.support.AppRegistry;
import com.alibaba.cchannel.kernel.support.ChannelMessage;
import com.alibaba.cchannel.kernel.support.ConnectionIdHelper;
import com.alibaba.cchannel.kernel.support.MessageDispatcher;
import com.alibaba.cchannel.kernel.support.MessageReport;
import com.alibaba.cchannel.kernel.support.NetworkUtils;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.utils.AlarmUtils;
import com.alibaba.cpush.client.ChannelClient;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PushPacket;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.StatusCode;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.support.NetworkInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelService extends BaseChannelService {

    /**
     * Action of the keep-alive alarm intent. handleCommand answers it with a connect when the
     * client is disconnected, or with a ping-and-wait heartbeat when it is connected.
     */
    public final static String              CONNECT_ACTION                = "com.alibaba.cpush.KEEP_ALIVE";
    /**
     * Action of the reconnect alarm that scheduleRetry arms. handleCommand answers it with
     * initChannelIfNeeded.
     */
    public final static String              RECONNECT_ACTION              = "com.alibaba.cpush.RECONNECT_ACTION";
    /**
     * Retry budget per round. scheduleRetry arms the alarm while retryCount is at most 4, so a
     * round holds five alarm retries before the sixth call starts the next round.
     */
    private final static int                MAX_RETRIES                   = 4;
    /**
     * Number of rounds before scheduleRetry clears autoReconnect and stops retrying. Retrying
     * resumes only after a network change or a successful login or reconnect sets the flag again.
     */
    private final static int                RETRY_ROUND                   = 2;
    /**
     * Delay handed to AlarmUtils.setAlarm for each reconnect alarm.
     */
    private final static int                RETRY_INTERVAL_IN_SECONDS     = 3;

    private final static IntentFilter       connectivityFilter            = new IntentFilter(
                                                                              ConnectivityManager.CONNECTIVITY_ACTION);
    private final static IntentFilter       detachFilter                  = new IntentFilter(
                                                                              "com.alibaba.cchannel.app.detach");
    private final static String             TAG                           = "CCP:ChannelService";
    /**
     * Milliseconds a keep-alive or fast-resume task blocks on replyLock waiting for onPong before
     * it treats the network as down. It is public and static, so changing it affects every
     * instance.
     */
    public static int                       replyTimeout                  = 15000;

    /**
     * Used only to number timeout log lines.
     */
    int                                     timeoutEventCount;

    /**
     * Volatile because the init task replaces it while listener callbacks, alarm handlers and the
     * handler thread read it. It stays null until the first doInitOrOpenChannel.
     */
    volatile ChannelClient                  channel;

    SecurityBox                             securityBox;
    private ConfigManager                   configManager;

    /**
     * IP of the first configured server as seen at the last reconnect. It is compared with the
     * current one to set the ipSwitched flag.
     */
    String                                  lastIp;

    MessageDispatcher                       dispatcher;

    AppRegistry                             appRegistry;

    /**
     * Time of the last connect, login or ping, used only to log how long the matching reply took.
     */
    long                                    lastActionTime;

    /**
     * Server list from the last loaded config. Only the first entry is ever used, both to build
     * the client and to compute ipSwitched.
     */
    List<ServerInfo>                           channelConfigs;

    /**
     * Filled only by fetchConfig, so it is still null when start logs it.
     */
    String                                  deviceId;
    /**
     * Cleared by scheduleRetry after the last retry round, and set again by the connectivity
     * receiver and by a successful login or reconnect ack. While it is false, scheduleRetry only
     * cancels the keep-alive alarm.
     */
    AtomicBoolean                           autoReconnect                 = new AtomicBoolean(
                                                                              true);
    /**
     * True once the server accepted a login or reconnect, or once any pong or push arrived. It is
     * cleared on opening, breakage, open failure and unknown session.
     */
    AtomicBoolean                           channelOpened                 = new AtomicBoolean(
                                                                              false);
    /**
     * Lets only one initOrOpenChannel task run its setup at a time. It is claimed there by
     * compareAndSet and released by the listener callbacks that end an attempt, or on config and
     * setup failures.
     */
    AtomicBoolean                           initializing                  = new AtomicBoolean(
                                                                              false);
    /**
     * Receives status changes and pushed messages. It is built in start over all registered app
     * configs and the dispatcher.
     */
    ChannelEventListener                    statusNotifier;
    /**
     * Every network operation in this class is submitted through this helper as a NetworkTask
     * paired with its own onError recovery.
     */
    NetworkTaskHelper                       lockExecutor;
    private int                             retryCount                    = 0;
    private int                             retryRound                    = 0;
    int                                     timeoutCount                  = 0;

    private HandlerThread                   handlerThread;
    /**
     * Bound to handlerThread's looper. Keep-alive work and direct report sends are posted here.
     */
    Handler                                 handler;
    private IChannelService.Stub            binder;

    /**
     * Monitor that keep-alive tasks wait on and onPong notifies. It is paired with lastHeartbeat.
     */
    final Object                            replyLock                     = new Object();
    /**
     * Cleared just before each ping so that only a pong arriving after it counts. Volatile because
     * onPong writes it on a different thread from the one that waits and reads it.
     */
    volatile MessagePacket                  lastHeartbeat;
    NetworkInfo                             networkInfo;
    /**
     * When non-null, onChannelOpened resumes with sendReconnect instead of a full login. It is
     * cleared on forced re-init and whenever the server rejects the token, the data or the
     * session.
     */
    String                                  reconnectToken;
    /**
     * Set to 17 in start and sent with every login and reconnect. getType returns the same value.
     */
    byte                                    protocolVersion;

    /**
     * PendingIntents built in start for the keep-alive and reconnect actions. stop cancels both
     * alarms.
     */
    PendingIntent                           keepAliveIntent;
    PendingIntent                           reconnectIntent;

    /**
     * Handles the broadcast matched by detachFilter. Removal from appRegistry happens only in the
     * catch branch, that is, when getApplicationInfo throws NameNotFoundException for the named
     * package.
     */
    private final BroadcastReceiver         detachReceiver                = new BroadcastReceiver() {

                                                                              @Override
                                                                              public final void onReceive(
                                                                                      Context context,
                                                                                      Intent intent) {
                                                                                  if (intent != null) {
                                                                                      String action = intent
                                                                                              .getAction();
                                                                                      if ("com.alibaba.cchannel.app.detach"
                                                                                              .equals(action)) {
                                                                                          String appPkgName = intent
                                                                                                  .getStringExtra("packageName");
                                                                                          // Any app may send this broadcast, so only a package that is gone is detached.
                                                                                          try {
                                                                                              context.getPackageManager().getApplicationInfo(appPkgName, 0);
                                                                                          } catch (PackageManager.NameNotFoundException gone) {
                                                                                              appRegistry
                                                                                                      .removeApp(appPkgName);
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              }
                                                                          };

    /**
     * Seeded from ConnectionIdHelper.getConnectionId in start and replaced by the interval carried
     * in a successful login or reconnect ack. Every keep-alive alarm is armed with it.
     */
    int                                     keepAliveInterval;
    private static final int                KEEP_ALIVE_STATE              = 1;
    /**
     * KEEP_ALIVE_STATE is the only value ever assigned in this class. Each server reply sets it
     * again before re-arming the keep-alive alarm.
     */
    int                                     pendingState                  = KEEP_ALIVE_STATE;
    private SharedPreferences               preferences;

    /**
     * These counters only number log lines with a six-digit prefix. For example, the third login
     * ack logs "000003".
     */
    int                                     connectAckCount;
    int                                     receiveCount;
    int                                     heartbeatCount;
    int                                     reconnectCount;
    int                                     unknownSessionCount;
    int                                     rejectCount;
    int                                     brokenCount;
    int                                     invalidPacketCount;
    int                                     openedCount;
    int                                     openFailedCount;

    /**
     * Starts at construction time, so connectivity changes reported within 8 seconds after the
     * object is created are ignored.
     */
    private long                            lastNetworkChangeTime         = System.currentTimeMillis();
    private final BroadcastReceiver         networkReceiver               = new BroadcastReceiver() {

                                                                              @Override
                                                                              public final void onReceive(
                                                                                      Context context,
                                                                                      Intent intent) {
                                                                                  if (intent != null) {
                                                                                      String action = intent
                                                                                              .getAction();
                                                                                      if (ConnectivityManager.CONNECTIVITY_ACTION
                                                                                              .equals(action)) {
                                                                                          long now = System
                                                                                                  .currentTimeMillis();
                                                                                          // Throttle: a change is acted on only if more than
                                                                                          // 8000 ms passed since the last accepted one. For
                                                                                          // example, with changes at t=0, t=5 s and t=9 s, the
                                                                                          // one at 5 s is dropped and the one at 9 s (9000 >
                                                                                          // 8000 from t=0) triggers again.
                                                                                          if (now
                                                                                                  - lastNetworkChangeTime > 8000) {
                                                                                              networkInfo = new NetworkInfo(
                                                                                                      NetworkUtils
                                                                                                              .getNetworkType(service),
                                                                                                      NetworkUtils
                                                                                                              .getNetworkSubtype(service));
                                                                                              if (Log.isLoggable(
                                                                                                      TAG,
                                                                                                      Log.WARN)) {
                                                                                                  Log.w("CCP",
                                                                                                          "network changed ("
                                                                                                                  + networkInfo.type
                                                                                                                          .name()
                                                                                                                  + ")");
                                                                                              }
                                                                                              // An UNKNOWN type returns before
                                                                                              // lastNetworkChangeTime is updated, so the next
                                                                                              // broadcast is not throttled by this one.
                                                                                              // networkInfo still keeps the UNKNOWN value.
                                                                                              if (NetworkInfo.NetworkType.UNKNOWN
                                                                                                      .equals(networkInfo.type)) {
                                                                                                  return;
                                                                                              }
                                                                                              // A real change resets the whole retry state and
                                                                                              // re-enables auto reconnect, so a device that gave
                                                                                              // up after two rounds tries again once the network
                                                                                              // returns.
                                                                                              lastNetworkChangeTime = now;
                                                                                              retryCount = 0;
                                                                                              retryDelay = 0;
                                                                                              retryLimit = 3;
                                                                                              retryRound = 0;
                                                                                              autoReconnect.set(true);
                                                                                              // An existing client only needs a new connect.
                                                                                              // Without one, the full config-and-build path runs.
                                                                                              if (channel != null) {
                                                                                                  tryToOpenChannel();
                                                                                              } else {
                                                                                                  initChannelIfNeeded();
                                                                                              }
                                                                                          }
                                                                                      }
                                                                                  }
                                                                              }

                                                                          };
    private int                             retryDelay                    = 0;
    private int                             retryLimit                    = 3;
    private final int                       maxRetries                    = MAX_RETRIES;

    /**
     * Must run before any other method, since it creates the handler, lockExecutor, dispatcher,
     * registry and alarm intents everything else uses. A missing platform id aborts it with
     * IllegalStateException.
     */
    @Override
    public final void start() {
        protocolVersion = 17;
        this.packageName = service.getApplicationContext().getPackageName();
        preferences = service.getSharedPreferences("connection_info", Context.MODE_PRIVATE);
        // -1 is the missing-value default and is rejected below before platformKey is set.
        int platformId = preferences.getInt("PLATFORM_CACHE_KEY", -1);
        //SharePreference中需要配置好配置好的Env，需要用户自己配置，默认值为ONLINE
        String env = preferences.getString("ENV", CloudChannelEnv.ONLINE.toString());
        //将用户在SharePreference中配置的Env映射成相应的枚举
        CloudChannelEnv cloudChannelEnv = CloudChannelEnv.valueOf(env.toUpperCase());
        //给常量池重新赋值
        CloudChannelConstants.ENV = cloudChannelEnv;

        if (platformId == -1) {
            throw new IllegalStateException("platformId is not set!");
        }
        this.platformKey = platformId;
        SecurityBox securityBox = null;
        // An IllegalStateException from the holder is logged and treated like an absent box, so a
        // new one is created and registered below.
        try {
            securityBox = SecurityBoxHolder.getSecurityBox();
        } catch (IllegalStateException e) {
            Log.i(TAG, e.getMessage());
        }
        if (null == securityBox) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "init SecurityBox on service.onCreate.");
            }
            // The new box is built from the platform id and the "AUTH_CODE" preference (null when
            // unset), then registered in SecurityBoxHolder.
            securityBox = new SecurityBoxImpl(service, Platform.from(platformId),
                    preferences.getString("AUTH_CODE",
                            null));
            SecurityBoxHolder.init(securityBox);
        }
        // sid and appId are taken from the box here. handleCommand reloads sid before each
        // container start, and a login ack overwrites appId.
        this.securityBox = securityBox;
        this.sid = securityBox.getSID();
        this.appId = securityBox.getAppID();
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder()
                    .append("service.onCreate by deviceId:")
                    .append(deviceId)
                    .append(",mainPlatformKey:")
                    .append(this.platformKey)
                    .append(",appKey:")
                    .append(securityBox.getAppKey())
                    .append(",mainAppSID:")
                    .append(sid)
                    .append(",mainAppID:")
                    .append(this.appId)
                    .append(",mainPackageName:")
                    .append(this.packageName)
                    .append(",configUrl:")
                    .append(CloudChannelConstants.get_CONFIG_FETCH_URL())
                    .append(',')
                    .append("Binder.getCallingUid():")
                    .append(Binder.getCallingUid())
                    .toString());
        }
        dispatcher = new MessageDispatcher(service.getApplicationContext());
        appRegistry = new AppRegistry(this, dispatcher);
        ChannelBroadcaster broadcaster = new ChannelBroadcaster();
        // Broadcaster is an inner class of ChannelBroadcaster, hence the qualified new.
        statusNotifier = broadcaster.new Broadcaster(AppRegistry.getAllConfigs(), dispatcher);
        this.keepAliveIntent = AlarmUtils.createServicePendingIntent(service, service.getClass(),
                CONNECT_ACTION);
        this.reconnectIntent = AlarmUtils.createServicePendingIntent(service, service.getClass(),
                RECONNECT_ACTION);

        // The thread must be started before getLooper is called, otherwise the Handler below has
        // no looper to bind.
        handlerThread = new HandlerThread("CloudChannelServiceThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.keepAliveInterval = ConnectionIdHelper.getConnectionId(service.getApplicationContext());
        // Both receivers are unregistered in stop, so stop must follow a completed start.
        service.registerReceiver(networkReceiver, connectivityFilter);
        service.registerReceiver(detachReceiver, detachFilter);
        binder = new IChannelServiceStub(this);
        lockExecutor = new NetworkTaskHelper(this);
        // Initial network snapshot. The connectivity receiver replaces it, and its subtype is sent
        // with every login and reconnect.
        networkInfo = new NetworkInfo(NetworkUtils.getNetworkType(service),
                NetworkUtils.getNetworkSubtype(service));
    }

    /**
     * Returns the IChannelServiceStub created in start; it is null if binding happens before start
     * has run.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder("onBind by intent:").append(intent).toString());
        }
        return binder;
    }

    /**
     * Chooses work by intent action and always returns START_NOT_STICKY. The intent must be
     * non-null, since getAction is called on it outside the logging guard.
     */
    @Override
    public final int handleCommand(final Intent intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder("onStartCommand action: ").append(intent.getAction())
                    .append(",mainPlatformKey:").append(this.platformKey).append(",mainAppID:")
                    .append(this.appId).append(",mainAppSID:").append(this.sid)
                    .append(",mainAppAccount:").append(this.account).append(',')
                    .append("Binder.getCallingUid():").append(Binder.getCallingUid()).append(',')
                    .append("intent.getPackage():").append(intent.getPackage())
                    .toString());
        }
        if ("com.alibaba.cchannel.action.SERVICE_CONTAINER".equals(intent.getAction())) {
            // A container start while the channel is already opened or opening is ignored, so
            // repeated starts do not launch a second setup.
            if (channelOpened.get() || initializing.get()) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder("Service is started by appId:")
                            .append(this.appId)
                            .toString());
                }
                return Service.START_NOT_STICKY;
            } else {
                String account = intent.getStringExtra("account");
                // A missing or blank "account" extra falls back to the stored preference, or to an
                // empty string when none is stored.
                if (account == null || account.trim().equals("")) {
                    account = preferences.getString("account", "");
                }
                // sid is reloaded from the security box each time, so the next login uses the
                // box's current SID.
                this.setSid(securityBox.getSID());
                this.setAccount(account);
                this.initChannelIfNeeded();
            }
        } else if (channel != null && CONNECT_ACTION.equals(intent.getAction())) {
            // Posted to the handler thread because the task may block up to replyTimeout waiting
            // for a pong.
            handler.post(new Runnable() {
                public final void run() {
                    lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                        public final void execute() throws ChannelException {
                            // A disconnected client is reconnected instead of pinged; the listener
                            // then logs in or resumes.
                            if (!channel.isConnected()) {
                                channel.connect();
                            } else {
                                lastHeartbeat = null;
                                lastActionTime = System.currentTimeMillis();
                                channel.sendPing();
                                try {
                                    synchronized (replyLock) {
                                        // Waits up to replyTimeout; onPong sets lastHeartbeat and
                                        // calls notifyAll to end the wait early. An interrupt or
                                        // other throwable is swallowed and falls through to the
                                        // check below.
                                        replyLock.wait(replyTimeout);
                                    }
                                } catch (Throwable e) {
                                }
                                // A null heartbeat after the wait means no pong arrived in time.
                                // The thrown exception reaches onError, which schedules a retry.
                                if (lastHeartbeat == null) {
                                    String errMsg = "network maybe not ok !";
                                    Log.e(TAG, errMsg);
                                    throw new ChannelException(errMsg, null);
                                }
                            }
                        }

                        public final void onError(ChannelException e) {
                            scheduleRetry();
                        }
                    }, "PushLock-onStartCommand");
                }
            });
        } else if (RECONNECT_ACTION.equals(intent.getAction())) {
            // Fired by the reconnect alarm. Whether the existing client is dropped first depends
            // on isDev().
            initChannelIfNeeded();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Quits the handler thread first so no posted keep-alive or report runs afterwards. A failing
     * disconnect is ignored so that both alarms are still cancelled.
     */
    @Override
    public final void stop() {
        handlerThread.quit();
        service.unregisterReceiver(networkReceiver);
        service.unregisterReceiver(detachReceiver);
        if (channel != null) {
            try {
                channel.disconnect();
            } catch (Throwable e) {
            }
        }
        this.cancelKeepAlive();
        AlarmUtils.cancelAlarm(service.getApplicationContext(), reconnectIntent);
    }

    /**
     * Installing a new sid always forces a full re-init. The reconnect token and old client are
     * dropped, so the next open sends a login carrying this sid.
     */
    public final void reconnectBySid(final String sid) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder("reconnect by sid:").append(sid).toString());
        }
        setSid(sid);
        this.initOrOpenChannel(null, true);
    }

    /**
     * forceReInit follows isDev(), so whether the current client is kept depends on that flag.
     */
    private void initChannelIfNeeded() {
        this.initOrOpenChannel(null, isDev());
    }

    /**
     * Queues one setup attempt. With a null sid it only asks the app for a new SID; otherwise it
     * loads config and either reconnects the existing client or builds a new one. configType
     * selects what ConfigManager loads, for example server after a version mismatch or pubkey
     * after an expired certificate.
     */
    final void initOrOpenChannel(final ConfigType configType, final boolean forceReInit) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder("initOrOpenChannel by type:").append(configType)
                    .append(",forceReInit:").append(forceReInit)
                    .toString());
        }
        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
            public final void execute() throws ChannelException {
                if (null == sid) {
                    Log.w(TAG, "sid is null and fetch new one!");
                    broadcastInvalidSid(false);
                    return;
                }
                // Only one attempt proceeds. After a successful hand-off the flag stays true until
                // a listener callback (login or reconnect result, breakage, open failure, timeout)
                // releases it, so triggers arriving in between are dropped.
                if (!initializing.compareAndSet(false, true)) {
                    Log.w(TAG, "Another worker is starting ...");
                    return;
                }
                try {
                    // Forcing clears the token so the next open logs in rather than resumes, and
                    // nulls the client so doInitOrOpenChannel builds a new one. A failing
                    // disconnect is ignored, and the field is cleared regardless.
                    if (forceReInit) {
                        reconnectToken = null;
                        if (channel != null) {
                            try {
                                channel.disconnect();
                            } catch (Throwable e) {
                            } finally {
                                channel = null;
                            }
                        }
                    }
                    CloudConfig config = ChannelService.this.fetchConfig(configType);
                    // Without a config there is no server to dial. The guard is released before
                    // the retry is scheduled so that the retry's attempt can claim it.
                    if (config == null) {
                        initializing.set(false);
                        Log.w(TAG, "the config is null!");
                        scheduleRetry();
                        return;
                    }
                    lastActionTime = System.currentTimeMillis();
                    // An existing client is reused: only connect is called, and onChannelOpened
                    // then chooses login or reconnect.
                    if (channel != null) {
                        channel.connect();
                        return;
                    }
                    doInitOrOpenChannel();
                } catch (Throwable e2) {
                    initializing.set(false);
                    Log.e(TAG, new StringBuilder("fail to doInitOrOpenChannel,error:").append(e2)
                            .toString(), e2);
                    // IOExceptions are only logged. Any other failure, including the
                    // IllegalArgumentException from doInitOrOpenChannel, is rethrown wrapped in
                    // IllegalArgumentException after the guard is released.
                    if (!(e2 instanceof IOException)) {
                        throw new IllegalArgumentException(e2);
                    }
                }
            }

            @Override
            public void onError(ChannelException e) {
                
            }

        }, "PushLock-initOrOpenChannel");
    }

    /**
     * Creates the ConfigManager lazily under the instance lock with a second null check, so
     * concurrent first calls build one manager. A loaded config updates the server list, device id
     * and the security box public key; a null result leaves the previous values in place and is
     * returned as is.
     */
    private CloudConfig fetchConfig(ConfigType configType) {
        if (configManager == null) {
            synchronized (this) {
                if (configManager == null) {
                    this.configManager = new ConfigManager(
                            service.getApplicationContext(),
                            CloudChannelConstants.get_CONFIG_FETCH_URL(), protocolVersion, platformKey,
                            securityBox.getAppKey(), securityBox);
                }
            }
        }
        CloudConfig config = configManager.loadConfig(configType);
        if (config != null) {
            this.channelConfigs = config.servers;
            this.deviceId = config.deviceId;
            securityBox.setPublicKey(config.publicKey);
        }
        return config;
    }

    /**
     * Tells the service's own package that its SID is unusable. force is false when no sid was
     * ever set and true when the server rejected the sid.
     */
    private void broadcastInvalidSid(boolean forceFetchSid) {
        Intent sidInvalid = new Intent();
        sidInvalid.setAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
        sidInvalid.setPackage(service.getPackageName());
        sidInvalid.putExtra("force", forceFetchSid);
        // From API 12 (HONEYCOMB_MR1) on, FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach
        // the package even while it is stopped. setFlags replaces any flags set before.
        if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT) {
            sidInvalid.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG,
                    new StringBuilder().append("broadcast event for invalid sid by force:")
                            .append(forceFetchSid).append(',')
                            .append("intent.getPackage():").append(sidInvalid.getPackage())
                            .toString());
        }
        service.sendBroadcast(sidInvalid);
    }

    /**
     * Replaces the client with a new ChannelClientImpl that dials the first configured server,
     * then connects it. Any failure while building, such as get(0) throwing on a null or empty
     * server list, is rethrown as IllegalArgumentException and the connect is skipped.
     */
    private void doInitOrOpenChannel() {
        try {
        ServerInfo address = this.channelConfigs.get(0);
        if (channel != null) {
            // The previous client is released before the field is overwritten.
            channel.release();
        }
        channel = new ChannelClientImpl(new ChannelListener() {

            // Marks the channel as not opened while connecting. Notifier exceptions are swallowed
            // so they cannot abort the open.
            public final void onChannelOpening() {
                channelOpened.set(false);
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "onChannelOpening ...");
                }
                try {
                    statusNotifier.onStatusChanged(service.getApplicationContext(),
                            ChannelStatus.CONNECTING);
                } catch (Exception e) {
                    // no process
                }
            }

            // After the socket opens, a held reconnectToken selects a resume via sendReconnect;
            // with no token, a full login is sent.
            public final void onChannelOpened() {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder(String.format("%06d", ++openedCount))
                            .append(" -- onChannelOpened (")
                            .append(System.currentTimeMillis()
                                    - lastActionTime)
                            .append(" ms) - ")
                            .append(keepAliveInterval)
                            .toString());
                }
                // Restarts the timing used to log how long the login or reconnect ack takes.
                lastActionTime = System.currentTimeMillis();
                if (reconnectToken == null) {
                    reconnectToken = null;
                    lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                        public final void execute() throws ChannelException {
                            // The account is re-read from the "account" preference and written
                            // back to the field before every login send.
                            account = preferences.getString("account", "");
                            Log.d("CCP", "try to connect with sid, account: " + account);
                            // send handshake
                            channel.sendLogin(protocolVersion,
                                    networkInfo.getSubtype(),
                                    platformKey,
                                    sid,
                                    account,
                                    packageName);
                        }

                        @Override
                        public void onError(ChannelException e) {
                            // A failed login send releases the guard and enters the retry
                            // schedule.
                            initializing.set(false);
                            ChannelService.this.scheduleRetry();
                        }

                    }, "PushLock-tryToConnect");
                    return;
                }
                // reconnect
                Log.i(TAG, "-- protocol: reconnect");
                lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                    public final void execute() throws ChannelException {
                        // ipSwitched is true only when a previous IP exists and differs. For
                        // example, lastIp "a" with current "b" gives true, while the first
                        // reconnect, with lastIp null, always sends false.
                        String current = channelConfigs.get(0).ip;
                        boolean ipSwitched = false;
                        if (lastIp != null) {
                            ipSwitched = !lastIp.equals(current);
                        }
                        lastIp = current;
                        channel.sendReconnect(protocolVersion, networkInfo.getSubtype(), deviceId,
                                reconnectToken, ipSwitched);
                    }

                    public final void onError(ChannelException e) {
                        Log.e(TAG, "fail to reconnect", e);
                        // A failed reconnect send drops the token and falls back to a full login
                        // on the same client.
                        reconnectToken = null;

                        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                            public final void execute() throws ChannelException {
                                account = preferences.getString("account", "");
                                Log.d("CCP", "try to connect with sid, account: " + account);
                                // send handshake
                                channel.sendLogin(protocolVersion,
                                        networkInfo.getSubtype(),
                                        platformKey,
                                        sid,
                                        account,
                                        packageName);
                            }

                            @Override
                            public void onError(ChannelException e) {
                                initializing.set(false);
                                ChannelService.this.scheduleRetry();
                            }

                        }, "PushLock-tryToConnect");
                    }
                }, "PushLock-onChannelOpened");
            }

            // Clears both flags, reports DISCONNECTED and schedules a retry. Notifier failures are
            // ignored so the retry still happens.
            public final void onChannelBroken(Throwable t) {
                initializing.set(false);
                channelOpened.set(false);
                Log.e(TAG, new StringBuilder(String.format("%06d", ++brokenCount))
                        .append(" -- onChannelBroken,cause by ").append(t).toString());
                try {
                    statusNotifier.onStatusChanged(service.getApplicationContext(),
                            ChannelStatus.DISCONNECTED);
                } catch (Exception e) {
                    // no process
                }
                ChannelService.this.scheduleRetry();
            }

            // Releases the init guard, then picks between a retry and a fast resume by ping. The
            // fast path runs only when timeoutCount is 0, a client exists and the channel is
            // opened. The counter is incremented after either branch, and only scheduleRetry
            // resets it, so a second timeout before any retry goes straight to scheduleRetry.
            public final void onTimeout() {
                initializing.set(false);
                if (timeoutCount > 0 || channel == null || !isChannelOpened()) {
                    Log.e(TAG, new StringBuilder(String.format("%06d", ++timeoutEventCount))
                            .append(" -- timeout ....").toString());
                    ChannelService.this.scheduleRetry();
                } else {
                    Log.w(TAG, "Fast resume after request timeout ....");
                    lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                        public final void execute() throws ChannelException {
                            lastHeartbeat = null;
                            lastActionTime = System.currentTimeMillis();
                            // may timeouted again!
                            channel.sendPing();
                            try {
                                synchronized (replyLock) {
                                    replyLock.wait(replyTimeout);
                                }
                            } catch (Throwable e) {
                            }
                            if (lastHeartbeat == null) {
                                String errMsg = "network maybe not ok !";
                                Log.e(TAG, errMsg);
                                throw new ChannelException(errMsg, null);
                            }
                        }

                        public final void onError(ChannelException e) {
                            ChannelService.this.scheduleRetry();
                        }
                    }, "PushLock-onSocketTimeout");
                }
                timeoutCount++;
            }

            // Same recovery as a broken channel, except that a notifier failure is logged.
            public void onChannelOpenFailed(Exception e) {
                initializing.set(false);
                channelOpened.set(false);
                Log.e(TAG,
                        new StringBuilder(String.format("%06d", ++openFailedCount)).append(
                                " -- onChannelOpenFailed").toString(), e);
                // no connection
                try {
                    statusNotifier.onStatusChanged(service.getApplicationContext(),
                            ChannelStatus.DISCONNECTED);
                } catch (Exception e2) {
                    Log.e(TAG, "fail to onChannelStatusChanged", e2);
                    // no process
                }
                ChannelService.this.scheduleRetry();
            }

            // On success it adopts the server's heartbeat interval, app id and token, registers
            // the main package, cancels the reconnect alarm, arms keep-alive and binds queued
            // packets to the channel. On rejection, an unknown error retries, an invalid identity
            // only disconnects, and a version mismatch forces a re-init with the server config.
            public final void onLoginResult(ConnectAckPacket ack) {
                boolean success = StatusCode.success == ack.statusCode;
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG,
                            new StringBuilder(String.format("%06d", ++connectAckCount))
                                    .append(" receive ConnectACK:")
                                    .append(ack)
                                    .append(",cost time:(")
                                    .append(System.currentTimeMillis() - lastActionTime)
                                    .append(" ms), mainAppID:")
                                    .append(ChannelService.this.appId)
                                    .toString());
                }
                if (success) {
                    ChannelService.this.keepAliveInterval = ack.heartbeatInterval;
                    try {
                        statusNotifier.onStatusChanged(service.getApplicationContext(),
                                ChannelStatus.CONNECTED);
                    } catch (Exception e) {
                        // no process
                    }
                    ChannelService.this.appId = ack.appID;
                    // The acked app id is kept in the field and also stored through the security
                    // box.
                    securityBox.storeAppID(ack.appID);
                    ChannelService.this.getAppRegistry().register(Binder.getCallingUid(),
                            ack.appID, ChannelService.this.getMainPackageName(), account);
                    channelOpened.set(true);
                    initializing.set(false);
                    // A null, empty or blank SDK path, or a missing versionListener, skips the
                    // notification; the path is trimmed before it is passed on.
                    if (ack.latestSDKPath != null && !ack.latestSDKPath.trim().equals("")
                            && ChannelService.this.versionListener != null) {
                        ChannelService.this.versionListener
                                .onVersionChanged(ack.latestSDKPath.trim());
                    }
                    // Saving the token makes the next onChannelOpened resume with sendReconnect
                    // instead of logging in again.
                    reconnectToken = ack.connectionToken;
                    AlarmUtils.cancelAlarm(service.getApplicationContext(), reconnectIntent);
                    pendingState = KEEP_ALIVE_STATE;
                    AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                            ChannelService.this.keepAliveInterval, true);

                    autoReconnect.set(true);
                    // start queued packets store
                    dispatcher.bindChannel(channel, handler);
                } else {
                    if (StatusCode.reject_unknow_error == ack.statusCode) {
                        initializing.set(false);
                        ChannelService.this.scheduleRetry();
                        return;
                    }
                    if (StatusCode.reject_identity_invalid == ack.statusCode) {
                        initializing.set(false);
                        try {
                            Log.e(TAG,
                                    new StringBuilder(String.format("%06d", ++rejectCount))
                                            .append(" -- Invalid appID or appKey (")
                                            .append(ChannelService.this.appId)
                                            .append(")")
                                            .toString());
                            // Only the disconnect is done here; this branch schedules no retry.
                            channel.disconnect();
                        } catch (ChannelException e) {
                            // do nothing
                        }
                        return;
                    }
                    if (StatusCode.reject_version_mismatch == ack.statusCode) {
                        initializing.set(false);
                        // Re-fetches the server config and forces a new client before another
                        // login.
                        ChannelService.this.initOrOpenChannel(ConfigType.server, true);
                    }
                }
            }

            // Mirrors onLoginResult for a resumed session, using ack.interval as the keep-alive
            // interval. It does not re-register the app. An invalid token falls back to a full
            // login on the same client.
            @Override
            public void onReconnectResult(ReconnectAck ack) {
                boolean success = StatusCode.success == ack.statusCode;
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder()
                            .append(String.format("%06d", ++reconnectCount))
                            .append(",receive onReconnect:")
                            .append(ack)
                            .append(" ,cost time:")
                            .append(System.currentTimeMillis()
                                    - lastActionTime)
                            .append(" ms.")
                            .toString());
                }
                if (success) {
                    ChannelService.this.keepAliveInterval = ack.interval;
                    try {
                        statusNotifier.onStatusChanged(service.getApplicationContext(),
                                ChannelStatus.CONNECTED);
                    } catch (Exception e) {
                        // no process
                    }
                    channelOpened.set(true);
                    initializing.set(false);
                    reconnectToken = ack.connectionToken;
                    AlarmUtils.cancelAlarm(service.getApplicationContext(), reconnectIntent);
                    pendingState = KEEP_ALIVE_STATE;
                    AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                            ChannelService.this.keepAliveInterval, true);

                    autoReconnect.set(true);
                    // start queued packets store
                    dispatcher.bindChannel(channel, handler);
                } else {
                    if (StatusCode.reject_unknow_error == ack.statusCode) {
                        initializing.set(false);
                        ChannelService.this.scheduleRetry();
                        return;
                    }
                    if (StatusCode.reject_invalid_token == ack.statusCode) {
                        Log.i(TAG,
                                new StringBuilder(String.format("%06d", ++rejectCount))
                                        .append(" -- onReconnect (token invalid)")
                                        .toString());
                        reconnectToken = null;
                        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                            public final void execute() throws ChannelException {
                                account = preferences.getString("account", "");
                                Log.d("CCP", "try to connect with sid, account: " + account);
                                // send handshake
                                channel.sendLogin(protocolVersion,
                                        networkInfo.getSubtype(),
                                        platformKey,
                                        sid,
                                        account,
                                        packageName);
                            }

                            @Override
                            public void onError(ChannelException e) {
                                initializing.set(false);
                                ChannelService.this.scheduleRetry();
                            }

                        }, "PushLock-tryToConnect");
                        return;
                    }
                    if (StatusCode.reject_version_mismatch == ack.statusCode) {
                        initializing.set(false);
                        ChannelService.this.initOrOpenChannel(ConfigType.server, true);
                    }
                }
            }

            // Like the other reply handlers, it re-arms the keep-alive alarm with
            // keepAliveInterval on every reply.
            public final void onAttachResult(AttachAckPacket ack) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG,
                            new StringBuilder("receive attachACK:").append(ack).toString());
                }
                // reset keep alive state!
                pendingState = KEEP_ALIVE_STATE;
                AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                        ChannelService.this.keepAliveInterval, true);
            }

            // Re-arms keep-alive on every detach reply; the registry is changed only below.
            @Override
            public void onDetachResult(DetachAckPacket detachACK) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder()
                            .append("receive detachACK:")
                            .append(detachACK)
                            .toString());
                }
                // reset keep alive state!
                pendingState = KEEP_ALIVE_STATE;
                AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                        ChannelService.this.keepAliveInterval, true);
                // Only a successful detach removes the app from the registry.
                if (detachACK.statusCode == StatusCode.success) {
                    appRegistry.removeApp(detachACK.appID);
                }
            }

            // Records the pong and wakes any keep-alive or fast-resume task waiting on replyLock.
            // A pong also counts as proof that the channel is open.
            public final void onPong(MessagePacket pong) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder().append(String.format("%06d", ++heartbeatCount))
                            .append(" -- Real heartbeat (")
                            .append(System.currentTimeMillis() - lastActionTime).append(" ms)")
                            .toString());
                }
                channelOpened.set(true);
                lastHeartbeat = pong;
                try {
                    synchronized (replyLock) {
                        replyLock.notifyAll();
                    }
                } catch (Throwable t) {
                    // Ignored
                    // Resume thread to continue!
                }
            }

            // Marks the channel open, re-arms keep-alive and hands the message with the channel to
            // statusNotifier. Unlike the status notifications, exceptions from onMessage are not
            // caught here.
            public final void onPush(PushPacket msg) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG,
                            new StringBuilder().append(String.format("%06d", ++receiveCount))
                                    .append(" -- Receive msg (")
                                    .append(msg.appID).append(" - ").append(msg.messageID)
                                    .append(")").toString());
                }
                channelOpened.set(true);
                pendingState = KEEP_ALIVE_STATE;
                AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                        ChannelService.this.keepAliveInterval, true);
                statusNotifier.onMessage(msg, service.getApplicationContext(), channel);
            }

            public final void onInnerResponse(InnerResponse response) {
                // reset keep alive state!
                pendingState = KEEP_ALIVE_STATE;
                AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                        ChannelService.this.keepAliveInterval, true);
            }

            public final void onResponse(Response response) {
                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, new StringBuilder("receive response:").append(response).toString());
                }
                // reset keep alive state!
                pendingState = KEEP_ALIVE_STATE;
                AlarmUtils.setAlarm(service.getApplicationContext(), keepAliveIntent,
                        ChannelService.this.keepAliveInterval, true);
            }

            // The server no longer recognises this session, so the client is released and
            // keep-alive stopped, and the status code then picks the recovery. Codes not listed
            // leave the switch without any retry.
            public final void onUnknownSession(UnknownSession unknown) {
                channel.release();
                cancelKeepAlive();
                channelOpened.set(false);
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, new StringBuilder()
                            .append(String.format("%06d", ++unknownSessionCount))
                            .append(",receive onUnknownSession:")
                            .append(unknown)
                            .toString());
                }
                switch (unknown.statusCode) {
                    // For untrusted data or an expired token, the token is dropped and the client
                    // reconnected, which leads to a fresh login in onChannelOpened.
                    case reject_untrust_data:
                    case reject_token_expired:
                        reconnectToken = null;
                        ChannelService.this.tryToOpenChannel();
                        return;
                    // An expired certificate reloads the public key config and forces a new
                    // client.
                    case reject_ca_expired:
                        initOrOpenChannel(ConfigType.pubkey, true);
                        return;
                    // The token is rejected outright, so a full login is sent without reconnecting
                    // the socket first.
                    case reject_invalid_token:
                        reconnectToken = null;

                        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                            public final void execute() throws ChannelException {
                                account = preferences.getString("account", "");
                                Log.d("CCP", "try to connect with sid, account: " + account);
                                // send handshake
                                channel.sendLogin(protocolVersion,
                                        networkInfo.getSubtype(),
                                        platformKey,
                                        sid,
                                        account,
                                        packageName);
                            }

                            @Override
                            public void onError(ChannelException e) {
                                initializing.set(false);
                                ChannelService.this.scheduleRetry();
                            }

                        }, "PushLock-tryToConnect");
                        return;
                    // An invalid sid cannot be recovered here, so the app is asked, with force
                    // set, to fetch a new one.
                    case reject_invalid_sid:
                        reconnectToken = null;
                        broadcastInvalidSid(true);
                        return;
                }
            }

            // A packet that failed validation discards the resume token and restarts the handshake
            // with a full login.
            @Override
            public void onInvalidPacket(InvalidDataPacket invalidPacket) {
                Log.w(TAG,
                        new StringBuilder(String.format("%06d", ++invalidPacketCount))
                                .append(" -- onInvalidDataPacket")
                                .toString());
                reconnectToken = null;

                lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
                    public final void execute() throws ChannelException {
                        account = preferences.getString("account", "");
                        Log.d("CCP", "try to connect with sid, account: " + account);
                        // send handshake
                        channel.sendLogin(protocolVersion,
                                networkInfo.getSubtype(),
                                platformKey,
                                sid,
                                account,
                                packageName);
                    }

                    @Override
                    public void onError(ChannelException e) {
                        initializing.set(false);
                        ChannelService.this.scheduleRetry();
                    }

                }, "PushLock-tryToConnect");
            }
        }, new ServerInfo(address.ip, address.port));
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
        // Connects only after the client and its listener exist.
        this.tryToOpenChannel();
    }

    /**
     * Connects the current client as a queued task, and any ChannelException schedules a retry.
     * channel must be non-null when the task runs.
     */
    final void tryToOpenChannel() {
        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
            public final void execute() throws ChannelException {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "tryToOpenChannel ....");
                }
                lastActionTime = System.currentTimeMillis();
                channel.connect();
            }

            public final void onError(ChannelException e) {
                ChannelService.this.scheduleRetry();
            }
        }, "PushLock-tryToOpenChannel");
    }

    /**
     * Shared by scheduleRetry, onUnknownSession and stop.
     */
    final void cancelKeepAlive() {
        AlarmUtils.cancelAlarm(service.getApplicationContext(), keepAliveIntent);
    }

    /**
     * Each call resets timeoutCount and cancels keep-alive, and does nothing more when auto
     * reconnect is off or the network is down. Calls one to five raise retryCount from 0 to 5 and
     * arm the reconnect alarm each time. The sixth finds 5 > 4, resets the count, moves to round 1
     * and forces a re-init; the next cycle's sixth call reaches round 2, equal to RETRY_ROUND, and
     * stops retrying.
     */
    public final void scheduleRetry() {
        timeoutCount = 0;
        this.cancelKeepAlive();
        if (!autoReconnect.get()
                || !NetworkUtils.isNetworkAvailable(service.getApplicationContext())) {
            return;
        }
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG,
                    new StringBuilder().append("Retry to connect (").append(retryCount + 1)
                            .append("/").append(retryRound + 1).append(")").toString());
        }
        if (retryCount > maxRetries) {
            retryDelay = 0;
            retryCount = 0;
            retryRound++;
            if (retryRound >= RETRY_ROUND) {
                autoReconnect.set(false);
                return;
            }
            initOrOpenChannel(ConfigType.server, true);
            return;
        }
        retryCount = retryCount + 1;
        retryDelay = RETRY_INTERVAL_IN_SECONDS;
        AlarmUtils.setAlarm(service.getApplicationContext(), reconnectIntent, retryDelay, false);

    }

    public final ChannelClient getChannel() {
        return channel;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * Hands the message to the dispatcher; notifyEvent uses this as its fallback path.
     */
    public final void sendMessage(ChannelMessage msg) {
        dispatcher.dispatch(msg);
    }

    /**
     * Starts a non-forced attempt only when the network is up and there is no opened channel. An
     * existing client is then reconnected rather than rebuilt.
     */
    @Override
    public final void reset() {
        if (NetworkUtils.isNetworkAvailable(service.getApplicationContext())
                && (channel == null || !channelOpened.get())) {
            // network is available
            this.initOrOpenChannel(null, false);
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.i(TAG, "cancel to init channel!");
            }
        }
    }

    /**
     * Returns 17, the same value start assigns to protocolVersion.
     */
    @Override
    public final byte getType() {
        return 17;
    }

    /**
     * Acknowledges a push on the current channel. A send failure is only logged, with no retry and
     * no queueing.
     */
    public final void ackMessage(final int appId, final long messageId, final byte msgType) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder("ackMessage by  appID:").append(appId)
                    .append(",messageID:")
                    .append(messageId)
                    .append(",type:").append(msgType)
                    .toString());
        }
        lockExecutor.execute(new NetworkTaskHelper.NetworkTask() {
            public final void execute() throws ChannelException {
                channel.sendPushAck(messageId, appId, msgType);
            }

            public final void onError(ChannelException e) {
                Log.e(TAG, "pushAck error", e);
            }
        }, "PushLock-ackMessage");
    }

    /**
     * Builds a report for the given message and event. It is sent directly from the handler thread
     * when the channel is opened; otherwise, or when the direct send throws, it goes to the
     * dispatcher instead.
     */
    @Override
    public final void notifyEvent(final int appId, final long messageID, final byte eventType) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, new StringBuilder().append("reportMessage by  appID:").append(appId)
                    .append(",messageID:").append(messageID).append(",type:").append(eventType)
                    .append(",persistence:true").toString());
        }
        final MessageReport report = new MessageReport();
        report.setAppId(appId);
        report.setMessageId(messageID);
        report.setType(eventType);
        // The opened flag is read once here; a channel that breaks before the posted send runs
        // makes report.send throw, and the catch then queues the report.
        if (channelOpened.get()) {
            handler.post(new Runnable() {
                public final void run() {
                    try {
                        report.send(channel);
                    } catch (Throwable e) {
                        Log.e(TAG, "report error", e);
                        ChannelService.this.sendMessage(report);
                    }
                }
            });
        } else {
            this.sendMessage(report);
        }
    }

    /**
     * onTimeout consults this to choose between a fast resume and a retry.
     */
    public final boolean isChannelOpened() {
        return channelOpened.get();
    }

    public final String getMainPackageName() {
        return packageName;
    }

    /**
     * Static pass-through to the same AppRegistry map that start hands to the broadcaster.
     */
    public static Map<String, Map<String, String>> getAllConfigs() {
        return AppRegistry.getAllConfigs();
    }

    public final AppRegistry getAppRegistry() {
        return appRegistry;
    }

}
