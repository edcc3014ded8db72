/*
 * Keeps one long-lived push channel to a remote server alive inside an Android service and passes
 * its events on to attached apps. start() loads the platform key, security box, managers and
 * receivers, then initOrOpenChannel loads server config, picks a server and builds a
 * KernelChannel. That channel's listener callbacks drive login, token reconnect, heartbeats, push
 * delivery and error recovery. Every network step runs as a task through lockExecutor, while the
 * keep-alive and reconnect alarms come back in through onStartCommand. The atomic flags,
 * reconnectToken, the three server lists and the retry counters are state shared by those
 * callbacks, receivers and alarm handlers.
 */
package com.alibaba.cchannel.kernel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.alibaba.cchannel.common.ServiceFlags;
import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.ServiceKernelBase;
import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.security.ClientSideSecurityBoxForSecurityguard;
import com.alibaba.cchannel.kernel.task.AttachManager;
import com.alibaba.cchannel.kernel.task.ChannelMessage;
import com.alibaba.cchannel.kernel.task.ClickTask;
import com.alibaba.cchannel.kernel.support.NetworkUtils;
import com.alibaba.cchannel.kernel.task.OfflineTaskManager;
import com.alibaba.cchannel.kernel.task.ProcessIdResolver;
import com.alibaba.cchannel.security.encryption.InvalidDataPacket;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.util.AlarmHelper;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelListener;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.ProtocolClient;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.ConnectAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.Heartbeat;
import com.alibaba.cpush.codec.HeartbeatPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PushMessage;
import com.alibaba.cpush.codec.ReconnectAck;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.StatusCode;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.support.NetworkInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CloudChannel Service that is used to talk to remote server.
 *
 */
public class ChannelService extends ServiceKernelBase {

    private static final String LOG_TAG = "CCP:ChannelService";
    /**
     * Name of the private preferences file that holds PLATFORM_CACHE_KEY, ENV, AUTH_CODE and
     * account, read in start() and again in reconnectWithAuth.
     */
    private static final String PREF_NAME = "connection_info";

    /**
     * Longest wait, in milliseconds, for a pong after sendPing in sendKeepAlive and in the
     * fast-resume path of onTimeout. The field is public, static and non-final, so a change
     * affects every instance.
     */
    public static int waitTimeoutMs = 15000;
    /**
     * Monitor shared by the heartbeat senders, which wait on it, and by onPong, which calls
     * notifyAll on it after storing lastHeartbeat.
     */
    final Object waitLock = new Object();

    // ////////////////////////////////////////////////////////////////////////////
    // /////// service configuration & context

    // SP
    private SharedPreferences prefs;

    // ////////////////////////////////////////////////////////////////////////////
    // /////// Alarms

    //
    private static final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Matches the action that detachReceiver checks, and any sender of that action reaches the
     * receiver.
     */
    private static final IntentFilter detachFilter = new IntentFilter("com.alibaba.cchannel.app.detach");

    // 心跳与重连闹钟
    PendingIntent keepAliveIntent;
    /**
     * Both alarms are built in start() and come back to this service as KEEP_ALIVE and
     * RECONNECT_ACTION intents, which onStartCommand handles.
     */
    PendingIntent reconnectIntent;

    /**
     * Number of delayed retries scheduled in the current round; scheduleRetry starts a new round
     * once this passes maxFailures.
     */
    private int retryCount = 0;
    private int retryDelay = 0;
    /**
     * Number of rounds that ended in a forced re-init; when it reaches 2, scheduleRetry turns
     * retries off.
     */
    private int sidRetryCount = 0;
    private int retryLimit = 3;
    /**
     * Because the check is the strict retryCount > maxFailures, a round arms five reconnect alarms
     * before the sixth failure escalates.
     */
    private final int maxFailures = 4;

    // 是否重新连接
    AtomicBoolean retryEnabled = new AtomicBoolean(true);
    // 是否准备就绪
    AtomicBoolean channelReady = new AtomicBoolean(false);

    // 当前通道
    volatile ProtocolClient client;

    // ////////////////////////////////////////////////////////////////////////////
    // /////// message & data

    int keepAliveInterval;
    /**
     * Set only by reconnectWithAuth, at the moment a login is sent.
     */
    long reconnectStartTime;
    /**
     * Filled only by loadConfig from the fetched config, and sent in reconnect packets.
     */
    String deviceId;
    byte platformType;
    /**
     * Current carrier and network type, packed by toByte() into login and reconnect packets and
     * refreshed by networkReceiver.
     */
    NetworkInfo networkInfo;

    /**
     * On a connectivity change, resets the whole retry state and reopens the channel. It ignores
     * broadcasts that arrive within 8000 ms of the last accepted change, and any broadcast whose
     * network type is UNKNOWN.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // 上次网络变化时间
        private long lastNetworkChangeTime = System.currentTimeMillis();

        @Override
        public final void onReceive(Context context, Intent intent) {
            long currentTime;
            // currentTime is assigned inside the condition, so the clock is read only when the
            // action matches. lastNetworkChangeTime starts when the receiver is created, so a
            // broadcast 3000 ms after that is dropped, since 3000 is not above 8000.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && (currentTime = System.currentTimeMillis()) - lastNetworkChangeTime > 8000) {

                networkInfo = new NetworkInfo(NetworkUtils.getNetworkSP(service),
                        NetworkUtils.getNetworkType(service));

                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, new StringBuilder("network changed (").append(networkInfo.networkType.name())
                            .append(")").toString());
                }

                if (NetworkInfo.NetworkType.UNKNOWN.equals(networkInfo.networkType)) {// nothing to do
                } else {
                    // The timestamp moves only for a known network type, so UNKNOWN broadcasts do
                    // not restart the 8000 ms window.
                    lastNetworkChangeTime = currentTime;
                    // Clearing every counter and re-enabling retries undoes a stop reached in
                    // scheduleRetry, so a new network always gets a fresh set of attempts.
                    retryCount = 0;
                    retryDelay = 0;
                    retryLimit = 3;
                    sidRetryCount = 0;
                    retryEnabled.set(true);

                    // With an existing client only a reconnect is needed; without one, the full
                    // path that loads config and chooses a server has to run first.
                    if (client != null) {// Try to reconnect
                        tryToOpenChannel();
                    } else {// first to initOrOpenChannel.
                        initOrOpenChannel(null, false);
                    }
                }
            }
        }
    };

    // receive detach event and clear the app
    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null && "com.alibaba.cchannel.app.detach".equals(intent.getAction())) {
                // The package name comes from the sender's extra and is passed to the tracker
                // unchanged.
                String packageName = intent.getStringExtra("packageName");
                // Any app may send this broadcast, so only a package that is gone is detached.
                if (!tracker.isPackageInstalled(packageName)) {
                    tracker.detachByPackage(packageName);
                }
            }
        }
    };

    /**
     * Binder handed out by onBind, built in start() around this instance.
     */
    private IChannelService.Stub binder;
    private HandlerThread handlerThread;
    /**
     * Set to null before each ping and filled by onPong; a null after the wait means no pong
     * arrived.
     */
    volatile Heartbeat lastHeartbeat;

    // ////////////////////////////////////////////////////////////////////////////
    // data in monitor..
    String lastIp;
    /**
     * These counters only number log lines, printed as six digits, so the third broken channel
     * logs 000003. Only heartbeatCount has an explicit initializer; the others take the int
     * default of zero.
     */
    int connectAckCount, reconnectAckCount, rejectCount, timeoutLogCount, openedCount, unknownSessionCount, brokenCount,
            openFailedCount, invalidPacketCount, heartbeatCount = 0;
    /**
     * reconnectAlarmReset sets this to 1.
     */
    int keepAliveState = 1;

    // ////////////////////////////////////////////////////////////////////////////
    // list
    int messageCount = 0;
    /**
     * Counts timeouts since the last scheduleRetry, which resets it to zero; onTimeout tries a
     * fast resume only while it is zero.
     */
    int timeoutCount = 0;
    /**
     * Holds outgoing tasks, such as ClickTask reports, that could not be sent; dispatchAll drains
     * it after a successful login or reconnect.
     */
    OfflineTaskManager messageQueue;
    /**
     * Servers from the last loaded config. Entries leave this list for preferredServers when a
     * channel opens, or for fallbackServers when opening fails.
     */
    List<ServerInfo> serverList;
    /**
     * Servers that opened a channel before; initOrOpenChannel tries the first of these ahead of
     * anything else.
     */
    LinkedList<ServerInfo> preferredServers = new LinkedList<ServerInfo>();
    /**
     * Servers whose open failed; one is chosen at random only when both other lists are empty.
     */
    LinkedList<ServerInfo> fallbackServers = new LinkedList<ServerInfo>();
    private ConfigManager configManager;

    // 跟踪已绑定的应用程序
    AttachManager tracker;
    /**
     * Receives channel status changes and pushed messages and forwards them to apps.
     */
    MessageHandler statusListener;
    /**
     * Runs on handlerThread; it carries the keep-alive work from onStartCommand, ClickTask sends,
     * and the handler given to dispatchAll.
     */
    Handler handler;

    // 网络处理锁
    NetworkTaskHelper lockExecutor;
    // 初始化client
    AtomicBoolean initInProgress = new AtomicBoolean(false);
    // 是否打开
    AtomicBoolean opened = new AtomicBoolean(false);
    /**
     * Starts true and is cleared once the channel opens. onChannelBroken sets it again only after
     * a successful open; onTimeout and onChannelOpenFailed clear it.
     */
    AtomicBoolean openFailed = new AtomicBoolean(true);

    // 连接
    long connectStartTime;
    // 打开的时间
    long openedTime;
    // 打开完成的时间
    long openedAt;

    // 验证秘钥
    SecurityBox securityBox;

    // 重新连接令牌
    String reconnectToken;

    /**
     * Requires PLATFORM_CACHE_KEY in preferences and throws IllegalStateException without it. It
     * then builds the security box, managers, alarms, worker thread and receivers, and finally
     * starts the first channel open.
     */
    @Override
    public final void start() {
        /////////////////////////////////////////////////////////////////////////////
        // initialize properties
        platformType = 18;
        packageName = service.getApplicationContext().getPackageName();
        prefs = service.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final int platformKey = prefs.getInt("PLATFORM_CACHE_KEY", -1);
        // The stored name is upper-cased before valueOf, so "online" maps to ONLINE. An
        // unrecognized name makes valueOf throw IllegalArgumentException; with nothing stored,
        // ONLINE is used.
        CloudChannelConstants.ENV = CloudChannelEnv.valueOf(prefs.getString("ENV", CloudChannelEnv.ONLINE.toString()).toUpperCase());
        if (platformKey == -1) {
            throw new IllegalStateException("platformId is not set!");
        }
        this.platformKey = platformKey;

        // A security box already registered in SecurityBoxHolder is reused. If the holder throws
        // IllegalStateException, that is logged and treated as no box, and a new one is created
        // and registered.
        SecurityBox securityBox = null;
        try {
            securityBox = SecurityBoxHolder.getSecurityBox();
        } catch (IllegalStateException e) {
            Log.i(LOG_TAG, e.getMessage());
        }
        if (securityBox == null) {
            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                Log.i(LOG_TAG, "init SecurityBox on service.onCreate.");
            }
            // If AUTH_CODE is missing from preferences, null is passed here.
            securityBox = new ClientSideSecurityBoxForSecurityguard(service, Platform.from(platformKey),
                    prefs.getString("AUTH_CODE", null));
            SecurityBoxHolder.init(securityBox);
        }
        this.securityBox = securityBox;
        // sid and appId come from the box. sid may be null; initOrOpenChannel then broadcasts a
        // SID-invalid event instead of connecting.
        this.sid = securityBox.getSID();
        this.appId = securityBox.getAppID();
        this.account = prefs.getString("account", "");
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            // The sid is masked in the log. deviceId is still null here, because only loadConfig
            // assigns it.
            Log.i(LOG_TAG,
                    new StringBuilder("service.onCreate by ").append("deviceId:").append(deviceId).append(",")
                            .append("mainPlatformKey:").append(platformKey).append(",").append("appKey:")
                            .append(securityBox.getAppKey()).append(",").append("mainAppSID:")
                            .append(sid != null ? "******" : null)
                            .append(",").append("mainAppID:").append(appId).append(",").append("mainPackageName:")
                            .append(packageName).append(",").append("configUrl:")
                            .append(CloudChannelConstants.get_CONFIG_FETCH_URL()).append(",")
                            .append("Binder.getCallingUid():").append(Binder.getCallingUid()).toString());
        }

        /////////////////////////////////////////////////////////////////////////////
        // initialize manager, listener and receiver
        this.messageQueue = new OfflineTaskManager(service.getApplicationContext());
        // tracker and statusListener share messageQueue with this service, so tasks any of them
        // queue are drained by the same dispatchAll.
        this.tracker = new AttachManager(this, messageQueue);
        BroadcastHelper helper = new BroadcastHelper();
        // BroadcastMessageHandler is an inner class of BroadcastHelper, which is why a helper
        // instance is needed before new.
        this.statusListener = helper.new BroadcastMessageHandler(AttachManager.getApps(), messageQueue);
        this.keepAliveIntent = AlarmHelper.createServicePendingIntent(service, service.getClass(),
                "com.alibaba.cpush.KEEP_ALIVE");
        this.reconnectIntent = AlarmHelper.createServicePendingIntent(service, service.getClass(),
                "com.alibaba.cpush.RECONNECT_ACTION");
        // The thread has to be started before its looper is taken for the Handler.
        this.handlerThread = new HandlerThread("CloudChannelServiceThread");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // keepAliveInterval gets its first value here; a successful login or reconnect later
        // replaces it with the keepAlive field sent by the server.
        this.keepAliveInterval = ProcessIdResolver.resolveProcessId(service.getApplicationContext());

        // Both receivers are unregistered in stop(), so their lifetime runs from start to stop.
        service.registerReceiver(networkReceiver, connectivityFilter);
        service.registerReceiver(detachReceiver, detachFilter);

        this.binder = new IChannelServiceStub(this);
        this.lockExecutor = new NetworkTaskHelper(this);

        /////////////////////////////////////////////////////////////////////////////
        // network
        this.networkInfo = new NetworkInfo(NetworkUtils.getNetworkSP(service),
                NetworkUtils.getNetworkType(service));

        // ////////////////////////////////////////////////////////////////////////////
        // open channel
        initOrOpenChannel(null, false);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("onBind by intent:").append(intent).toString());
        }
        // Every bind gets the same binder.
        return binder;
    }

    @Override
    public final int onStartCommand(Intent intent) {
        // A null intent carries no action to run, and START_NOT_STICKY asks the system not to
        // restart the service for it.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("onStartCommand action: ").append(intent.getAction())
                    .append(",mainPlatformKey:").append(platformKey).append(",mainAppID:").append(appId)
                    .append(",mainAppSID:").append(sid != null ? "******" : null)
                    .append(",mainAppAccount:").append(account).append(",Binder.getCallingUid():")
                    .append(Binder.getCallingUid()).append(",intent.getPackage():").append(intent.getPackage())
                    .toString());
        }
        // A keep-alive alarm is ignored until a client exists. The work is posted to handler so
        // that it starts on handlerThread before going through the network executor.
        if (client != null && "com.alibaba.cpush.KEEP_ALIVE".equals(intent.getAction())) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
                        @Override
                        public final void execute() throws ChannelException {
                            // open the channel if it is not connected, else check it by a heartbeat
                            if (!client.isConnected()) {
                                // A disconnected client is reconnected rather than pinged, and the
                                // listener callbacks drive the rest.
                                client.connect();
                                return;
                            }
                            // Throws ChannelException when no pong arrives within waitTimeoutMs;
                            // onError below turns that into scheduleRetry.
                            sendKeepAlive();
                        }

                        @Override
                        public final void onError(ChannelException error) {
                            scheduleRetry();
                        }
                    }, "PushLock-onStartCommand");
                }
            });
        } else if ("com.alibaba.cpush.RECONNECT_ACTION".equals(intent.getAction())) {
            // A reconnect alarm always forces a full re-init: the token is dropped, the client is
            // disconnected and discarded, and config is reloaded.
            initOrOpenChannel(null, true);
        }
        // Any non-null intent, whether or not its action was handled, returns START_STICKY.
        return Service.START_STICKY;
    }

    @Override
    public final void stop() {
        Log.d(LOG_TAG, "service onDestroy");
        // Quits the worker thread, removes both receivers, closes the client while ignoring any
        // error, and cancels both alarms.
        handlerThread.quit();
        service.unregisterReceiver(networkReceiver);
        service.unregisterReceiver(detachReceiver);
        if (client != null) {
            try {
                client.disconnect();
            } catch (Throwable e) {
                ;
            }
        }
        cancelKeepAlive();
        AlarmHelper.cancelAlarm(service.getApplicationContext(), reconnectIntent);
        // restart the service 5 seconds later
        if (ServiceFlags.restartOnDestroy) {
            // When restartOnDestroy is set, an RTC_WAKEUP alarm five seconds from now starts this
            // service class again. FLAG_CANCEL_CURRENT replaces any earlier pending intent with
            // request code 0 for the same intent.
            Context applicationContext = service.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.SECOND, 5);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    PendingIntent.getService(applicationContext, 0,
                            new Intent(applicationContext, service.getClass()), PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Stores the new sid and forces a full re-init, so the next login uses it.
     */
    public final void reconnect(String sid) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("reconnect by sid:").append(sid != null ? "******" : null).toString());
        }
        setSid(sid);
        initOrOpenChannel(null, true);
    }

    // Initialize or open channel
    final void initOrOpenChannel(final ConfigManager.ConfigType type, final boolean forceReInit) {
        // Queues the open as a network task. Inside it, a null sid only triggers a broadcast, and
        // initInProgress lets one open run at a time. The listener callbacks, a config failure or
        // any exception clear that flag again. type selects what ConfigManager loads; forceReInit
        // drops the token and the current client first.
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("initOrOpenChannel by ").append("type:").append(type).append(",")
                    .append("forceReInit:").append(forceReInit).toString());
        }

        // 尝试获取锁打开(Try to acquire a lock for opening channel in network worker-thread.)
        lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
            @Override
            public final void execute() throws ChannelException {
                // ////////////////////////////////
                // check sid
                if (sid == null) {
                    // Returns before initInProgress is taken, so a later call can proceed once a
                    // sid has been set.
                    Log.w(LOG_TAG, "sid is null and fetch new one!");
                    broadcastInvalidSid(false);
                    return;
                }

                // 判断是否配置文件正在执行 (Check if some one is doing initOrOpenChannel.)
                if (!initInProgress.compareAndSet(false, true)) {
                    // A second caller returns without doing anything while the first one holds the
                    // flag.
                    Log.w(LOG_TAG, "Another worker is starting ...");
                    return;
                }

                try {
                    // ////////////////////////////////
                    // shutdown the current channel & clear reconnect-token.
                    if (forceReInit) {
                        // Clearing the token makes onChannelOpened send a fresh login instead of a
                        // reconnect.
                        reconnectToken = null;

                        if (client != null) {
                            try {
                                client.disconnect();
                            } catch (Throwable e) {
                                // Disconnect errors are ignored, and client is set to null in
                                // finally either way, so a new client is built below.
                                ;
                            } finally {
                                client = null;
                            }
                        }
                    }

                    ConfigManager.Config config;

                    // On a null config the flag is released before scheduleRetry, so that a later
                    // re-init can take it.
                    if ((config = loadConfig(type)) == null) {
                        initInProgress.set(false);
                        Log.w(LOG_TAG, "the config is null!");

                        scheduleRetry();
                    } else {
                        // info is final so the listener below can capture it; open and failure
                        // callbacks then move that same entry between the server lists.
                        final ServerInfo info;

                        // 保存连接时间
                        connectStartTime = System.currentTimeMillis();

                        // re-connect with the existing channel
                        if (client != null) {
                            // An existing client is reused and only reconnected; initInProgress
                            // stays set until a listener callback clears it.
                            client.connect();
                            return;
                        }

                        // Server order is the first preferred server, else the first configured
                        // server, else a random fallback. Example: with serverList [A, B] where A
                        // failed earlier, fallbackServers is [A] and serverList is [B], so B is
                        // tried. With all three lists empty, nextInt(0) throws
                        // IllegalArgumentException; the outer catch releases initInProgress and
                        // rethrows it.
                        if (!preferredServers.isEmpty()) {
                            info = preferredServers.get(0);
                        } else if (!serverList.isEmpty()) {
                            info = serverList.get(0);
                        } else {
                            Random random = new Random();
                            info = fallbackServers.get(random.nextInt(fallbackServers.size()));
                        }

                        // 设置链接
                        try {
                            // release the current channel
                            if (client != null) {
                                client.release();
                            }

                            // 创建client
                            client = new KernelChannel(//
                                    new ChannelListener() {

                                        // 链接
                                        @Override
                                        public final void onChannelOpening() {
                                            // Marks the channel as neither open nor ready before
                                            // telling apps it is CONNECTING; an exception from the
                                            // status listener is swallowed so the open continues.
                                            opened.set(false);
                                            openedTime = System.currentTimeMillis();
                                            channelReady.set(false);

                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG, "onChannelOpening ...");
                                            }

                                            try {
                                                statusListener.onChannelStatus(service.getApplicationContext(), ChannelStatus.CONNECTING);
                                            } catch (Exception e) {
                                                ;// could not propagate the connectionChanged
                                            }
                                        }

                                        // 通道已打开
                                        @Override
                                        public final void onChannelOpened() {
                                            // On open the server is promoted: it is added to
                                            // preferredServers and removed from the other lists,
                                            // so the next init tries it first. contains and remove
                                            // rely on ServerInfo equality.
                                            opened.set(true);
                                            openFailed.set(false);
                                            openedAt = System.currentTimeMillis();
                                            if (!preferredServers.contains(info)) {
                                                preferredServers.add(info);
                                                if (fallbackServers.contains(info)) {
                                                    fallbackServers.remove(info);
                                                }
                                                if (serverList.contains(info)) {
                                                    serverList.remove(info);
                                                }
                                            }

                                            // ////////////////////////////////////////////////////////////////////////////
                                            // update connectID & connectStartTime for push.
                                            {
                                                if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                    StringBuilder builder = new StringBuilder();
                                                    // (export)monitor-data
                                                    Log.i(LOG_TAG,
                                                            builder.append(String.format("%06d", ++openedCount))
                                                                    .append(" -- onChannelOpened (")
                                                                    .append(System.currentTimeMillis()
                                                                            - connectStartTime)
                                                                    .append(" ms) - ").append(keepAliveInterval)
                                                                    .toString());
                                                }
                                                // connectStartTime is reset here, so the timing
                                                // logged with the login or reconnect ack is measured
                                                // from this moment.
                                                connectStartTime = System.currentTimeMillis();
                                            }

                                            // With a token from an earlier successful login, the
                                            // lighter reconnect is tried; otherwise a full login
                                            // is sent.
                                            if (reconnectToken != null) {
                                                Log.i(LOG_TAG, "-- protocol: reconnect");

                                                lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
                                                    @Override
                                                    public final void execute()
                                                            throws ChannelException {
                                                        // updated is true only when an earlier IP is known
                                                        // and differs. lastIp null with ip "x" gives false;
                                                        // lastIp "x" with ip "y" gives true.
                                                        String ip = info.ip;
                                                        boolean updated = false;
                                                        if (lastIp != null) {
                                                            updated = !lastIp.equals(ip);
                                                        }
                                                        lastIp = ip;

                                                        // reconnect now
                                                        client.sendReconnect(platformType, //
                                                                networkInfo.toByte(), //
                                                                deviceId, //
                                                                reconnectToken,//
                                                                updated);
                                                    }

                                                    // //////////////////////////////////////////////////////
                                                    // 失败,重新链接
                                                    @Override
                                                    public final void onError(ChannelException error) {
                                                        // A failed reconnect falls back to a full login.
                                                        Log.e(LOG_TAG, "fail to reconnect", error);
                                                        reconnectWithAuth();
                                                    }
                                                }, "PushLock-onChannelOpened");
                                            } else {
                                                reconnectWithAuth();
                                            }
                                        }

                                        // 错误
                                        @Override
                                        public final void onChannelBroken(Throwable error) {
                                            // clear flags
                                            if (opened.get()) {
                                                // openFailed goes back to true only if the channel
                                                // had been open. The in-progress and ready flags are
                                                // always cleared, so the retry below can start a new
                                                // open.
                                                opened.set(false);
                                                openFailed.set(true);
                                            }
                                            initInProgress.set(false);
                                            channelReady.set(false);

                                            Log.e(LOG_TAG,
                                                    new StringBuilder().append(String.format("%06d", ++brokenCount))
                                                            .append(" -- onChannelBroken,cause by ").append(error)
                                                            .toString());

                                            // Status errors are swallowed so that the retry below
                                            // is always scheduled.
                                            try {
                                                statusListener.onChannelStatus(service.getApplicationContext(),
                                                        ChannelStatus.DISCONNECTED);
                                            } catch (Exception e) {
                                                ;// could not propagate the connectionChanged
                                            }

                                            // re-try later
                                            scheduleRetry();
                                        }

                                        // 超时
                                        @Override
                                        public final void onTimeout() {
                                            // clear flags
                                            if (openFailed.get()) {
                                                // Clears openFailed and the in-progress flag, then
                                                // chooses between a quick heartbeat check and a
                                                // delayed retry.
                                                openFailed.set(false);
                                            }
                                            initInProgress.set(false);

                                            // ////////////////////////////////////////
                                            // connection is established already, check it by a heartbeat
                                            if (timeoutCount <= 0 && client != null && isChannelReady()) {
                                                // This path runs only on the first timeout since the
                                                // last scheduleRetry, and only while the channel is
                                                // ready. timeoutCount rises after either branch.
                                                // Example: a first timeout on a ready channel sends
                                                // a ping; if that ping succeeds, the next timeout
                                                // finds timeoutCount at 1 and schedules a retry.
                                                Log.w(LOG_TAG, "Fast resume after request timeout ....");

                                                lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
                                                    @Override
                                                    public final void execute()
                                                            throws ChannelException {
                                                        // submit keep-alive request now
                                                        lastHeartbeat = null;
                                                        // Same steps as sendKeepAlive: clear lastHeartbeat,
                                                        // send a ping, then wait up to waitTimeoutMs for
                                                        // onPong to notify.
                                                        connectStartTime = System.currentTimeMillis();
                                                        client.sendPing();

                                                        // 等待
                                                        try {
                                                            synchronized (waitLock) {
                                                                waitLock.wait(waitTimeoutMs);
                                                            }
                                                        } catch (Throwable e) {
                                                            ;
                                                        }
                                                        // Success depends on lastHeartbeat, not on why wait
                                                        // returned, so a pong stored before the wait began
                                                        // still counts once the wait times out.
                                                        if (lastHeartbeat == null) {
                                                            String error = "network maybe not ok !";
                                                            Log.e(LOG_TAG, error);
                                                            throw new ChannelException(error, null);
                                                        }
                                                    }

                                                    @Override
                                                    public final void onError(ChannelException error) {
                                                        //
                                                        scheduleRetry();
                                                    }
                                                }, "PushLock-onSocketTimeout");
                                            } else {// re-try later
                                                Log.e(LOG_TAG,
                                                        new StringBuilder().append(String.format("%06d",
                                                                ++timeoutLogCount)).append(" -- timeout ....")
                                                                .toString());

                                                scheduleRetry();
                                            }

                                            // Raised after both branches, so the fast path is
                                            // skipped until scheduleRetry sets the count back to
                                            // zero.
                                            ++timeoutCount;
                                        }

                                        // 打开失败
                                        @Override
                                        public final void onChannelOpenFailed(Exception error) {
                                            // clear the flags
                                            if (openFailed.get()) {
                                                // On failure the server is demoted: it is added to
                                                // fallbackServers and removed from the preferred and
                                                // configured lists, so the next init avoids it while
                                                // other servers remain.
                                                openFailed.set(false);
                                            }
                                            if (!fallbackServers.contains(info)) {
                                                fallbackServers.add(info);
                                                if (preferredServers.contains(info)) {
                                                    preferredServers.remove(info);
                                                }
                                                if (serverList.contains(info)) {
                                                    serverList.remove(info);
                                                }
                                            }
                                            // The flags are cleared before scheduleRetry, so a
                                            // re-init started by that retry is not blocked by
                                            // initInProgress.
                                            initInProgress.set(false);
                                            channelReady.set(false);

                                            Log.e(LOG_TAG,
                                                    new StringBuilder().append(String.format("%06d", ++openFailedCount))
                                                            .append(" -- onChannelOpenFailed").toString(),
                                                    error);

                                            try {
                                                statusListener.onChannelStatus(service.getApplicationContext(),
                                                        ChannelStatus.DISCONNECTED);
                                            } catch (Exception e) {
                                                Log.e(LOG_TAG, "fail to onChannelStatusChanged", e);
                                            }

                                            // re-try later
                                            scheduleRetry();
                                        }

                                        // 登录返回,判断错误信息
                                        @Override
                                        public final void onLoginResult(ConnectAckPacket packet) {
                                            // On success this takes the server's keep-alive, appId
                                            // and token, attaches the main app, marks the channel
                                            // ready, stops the reconnect alarm, rearms keep-alive
                                            // and flushes the offline queue. The other handled
                                            // codes retry, disconnect or reload server config. Any
                                            // other code leaves all state unchanged.
                                            boolean success = StatusCode.success == packet.statusCode;

                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                StringBuilder builder = new StringBuilder();
                                                Log.i(LOG_TAG,
                                                        builder.append(String.format("%06d", ++connectAckCount))
                                                                .append(" receive ConnectACK:").append(packet)
                                                                .append(",cost time:(")
                                                                .append(System.currentTimeMillis() - connectStartTime)
                                                                .append(" ms), mainAppID:").append(appId).toString());
                                            }

                                            if (success) {// update flags
                                                // The server's interval replaces the startup value
                                                // and is used by every later reconnectAlarmReset.
                                                keepAliveInterval = packet.keepAlive;

                                                appId = packet.appID;
                                                securityBox.storeAppID(packet.appID);

                                                // The main app is attached under
                                                // Binder.getCallingUid(), with this service's
                                                // package name and the current account.
                                                getTracker().attach(Binder.getCallingUid(), packet.appID,
                                                        getPackageName(), account);
                                                channelReady.set(true);
                                                initInProgress.set(false);

                                                // connected is told once the main app is attached and the channel is ready
                                                try {
                                                    // CONNECTED is reported only after the attach is
                                                    // done and channelReady is set.
                                                    statusListener.onChannelStatus(service.getApplicationContext(),
                                                            ChannelStatus.CONNECTED);
                                                } catch (Exception e) {
                                                    ;// could not propagate the connectionChanged
                                                }

                                                // The version listener is called only for a
                                                // non-blank path, and the path is trimmed first.
                                                if (packet.latestSDKPath != null
                                                        && !packet.latestSDKPath.trim().equals("")
                                                        && versionListener != null) {
                                                    versionListener.onVersionChanged(packet.latestSDKPath.trim());
                                                }

                                                // reconnect immediately
                                                reconnectToken = packet.connectionToken;

                                                // 停掉重连闹钟
                                                AlarmHelper.cancelAlarm(
                                                        service.getApplicationContext(),
                                                        reconnectIntent);
                                                // The reconnect alarm is cancelled and the
                                                // keep-alive alarm rearmed with the new interval.
                                                // Retries are re-enabled in case scheduleRetry had
                                                // switched them off.
                                                reconnectAlarmReset();
                                                retryEnabled.set(true);

                                                // 发送消息
                                                messageQueue.dispatchAll(client, handler);
                                            } else if (StatusCode.reject_unknow_error == packet.statusCode) {
                                                // An unknown rejection releases the in-progress flag
                                                // and schedules a retry.
                                                initInProgress.set(false);
                                                scheduleRetry();
                                            } else if (StatusCode.reject_identity_invalid == packet.statusCode) {
                                                // An invalid identity ends this attempt: the client
                                                // is disconnected and no retry is scheduled here.
                                                initInProgress.set(false);
                                                try {
                                                    Log.e(LOG_TAG, new StringBuilder()
                                                            .append(String.format("%06d", ++rejectCount))
                                                            .append(" -- Invalid appID or appKey (").append(appId)
                                                            .append(")").toString());

                                                    client.disconnect();// disconnect latest
                                                } catch (ChannelException skip) {
                                                    ;
                                                }
                                            } else if (StatusCode.reject_version_mismatch == packet.statusCode) {
                                                initInProgress.set(false);

                                                // A version mismatch forces a re-init that loads the
                                                // server config type.
                                                initOrOpenChannel(ConfigManager.ConfigType.server, true);
                                            }
                                        }

                                        // 重新登录，判断错误信息
                                        @Override
                                        public final void onReconnectResult(ReconnectAck packet) {
                                            // The success steps match a login, except there is no
                                            // attach and no version check. A token the server
                                            // rejects leads to a full login.
                                            boolean success = StatusCode.success == packet.statusCode;

                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                StringBuilder builder = new StringBuilder();
                                                Log.i(LOG_TAG,
                                                        builder.append(String.format("%06d", ++reconnectAckCount))
                                                                .append("," + "receive onReconnect:")
                                                                .append(packet).append(" ,cost time:")
                                                                .append(System.currentTimeMillis() - connectStartTime)
                                                                .append(" ms.").toString());
                                            }

                                            if (success) {// update the flags
                                                keepAliveInterval = packet.keepAlive;
                                                try {
                                                    statusListener.onChannelStatus(service.getApplicationContext(),
                                                            ChannelStatus.CONNECTED);
                                                } catch (Exception e) {
                                                    ;// could not propagate the connectionChanged
                                                }
                                                channelReady.set(true);
                                                initInProgress.set(false);

                                                // reconnect
                                                reconnectToken = packet.connectionToken;

                                                // 停掉重连闹钟
                                                AlarmHelper.cancelAlarm(
                                                        service.getApplicationContext(),
                                                        reconnectIntent);
                                                reconnectAlarmReset();
                                                retryEnabled.set(true);

                                                messageQueue.dispatchAll(client, handler);
                                            } else if (StatusCode.reject_unknow_error == packet.statusCode) {
                                                initInProgress.set(false);
                                                scheduleRetry();
                                            } else if (StatusCode.reject_invalid_token == packet.statusCode) {// Reconnect with initial ConenctPacket
                                                Log.i(LOG_TAG,
                                                        new StringBuilder().append(
                                                                String.format("%06d", ++rejectCount)).append(
                                                                " -- onReconnect (token invalid)").toString());

                                                // reconnectWithAuth clears the token, so any later
                                                // open also sends a login.
                                                reconnectWithAuth();
                                            } else if (StatusCode.reject_version_mismatch == packet.statusCode) {
                                                initInProgress.set(false);

                                                initOrOpenChannel(ConfigManager.ConfigType.server, true);
                                            }
                                        }

                                        // attach 回执
                                        @Override
                                        public final void onAttachResult(AttachAckPacket packet) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG, new StringBuilder("receive attachACK:").append(
                                                        packet).toString());
                                            }

                                            // Any ack shows the channel is alive, so the
                                            // keep-alive alarm is set again from this moment.
                                            reconnectAlarmReset();
                                        }

                                        @Override
                                        public final void onDetachResult(DetachAckPacket packet) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG, new StringBuilder("receive detachACK:").append(
                                                        packet).toString());
                                            }

                                            reconnectAlarmReset();

                                            // The app is detached locally only when the server
                                            // confirms success.
                                            if (packet.statusCode == StatusCode.success) {
                                                tracker.detachByAppId(packet.appID);
                                            }
                                        }

                                        @Override
                                        public final void onPong(final Heartbeat packet) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                StringBuilder builder = new StringBuilder();
                                                Log.i(LOG_TAG,
                                                        builder.append(String.format("%06d", ++heartbeatCount))
                                                                .append(" -- Real heartbeat (")
                                                                .append(
                                                                        System.currentTimeMillis() - connectStartTime)
                                                                .append(" ms)").toString());
                                            }

                                            // A pong marks the channel ready, stores the heartbeat
                                            // and wakes any thread waiting in sendKeepAlive or in
                                            // the fast-resume path.
                                            channelReady.set(true);

                                            // get ping
                                            lastHeartbeat = packet;

                                            try {
                                                synchronized (waitLock) {
                                                    waitLock.notifyAll();
                                                }
                                            } catch (Throwable e) {
                                                ;
                                            }
                                        }

                                        @Override
                                        public final void onPing(HeartbeatPacket packet) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG,
                                                        new StringBuilder("receive pingRequest:").append(packet)
                                                                .toString());
                                            }
                                            // answer the ping
                                            lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
                                                // A server ping is answered with a pong through the
                                                // network executor; if sending fails, a retry is
                                                // scheduled.
                                                @Override
                                                public final void execute()
                                                        throws ChannelException {
                                                    client.sendPong();
                                                }

                                                @Override
                                                public final void onError(ChannelException error) {
                                                    scheduleRetry();
                                                }
                                            }, "PushLock-onPing");
                                        }

                                        @Override
                                        public final void onResponse(Response response) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                Log.i(LOG_TAG, new StringBuilder("receive response:")
                                                        .append(response).toString());
                                            }

                                            // A response counts as traffic, so the keep-alive
                                            // alarm is rearmed.
                                            reconnectAlarmReset();
                                        }

                                        // 未知会话
                                        @Override
                                        public final void onUnknownSession(final UnknownSession unknownSession) {
                                            // force to release client
                                            client.release();

                                            // stop alarm
                                            cancelKeepAlive();

                                            // By this point the client has been released and
                                            // keep-alive stopped; the status code then picks the
                                            // recovery, and codes not listed get nothing more.
                                            channelReady.set(false);

                                            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                                                StringBuilder builder = new StringBuilder();
                                                Log.w(LOG_TAG,
                                                        builder.append(String.format("%06d", ++unknownSessionCount))
                                                                .append(",receive onUnknownSession:")
                                                                .append(unknownSession).toString());
                                            }

                                            switch (unknownSession.statusCode) {
                                                // For an expired token or untrusted data, the token
                                                // is dropped and the existing client reconnects, so
                                                // onChannelOpened sends a full login.
                                                case reject_token_expired: // close firstly and then open a new one
                                                case reject_untrust_data:
                                                    reconnectToken = null;

                                                    // reconnect with the CONNECT packet
                                                    tryToOpenChannel();
                                                    break;
                                                // An invalid sid is reported to apps with force set
                                                // to true, and no reconnect is started here.
                                                case reject_invalid_sid:
                                                    reconnectToken = null;

                                                    // broadcast first
                                                    broadcastInvalidSid(true);
                                                    break;
                                                case reject_invalid_token: // Reconnect with initial ConenctPacket
                                                    reconnectToken = null;

                                                    reconnectWithAuth();
                                                    break;
                                                // An expired certificate reloads config of type
                                                // pubkey and rebuilds the client.
                                                case reject_ca_expired:// Fetch config form server
                                                    initOrOpenChannel(ConfigManager.ConfigType.pubkey, true);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public final void onPush(final PushMessage packet) {
                                            if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                                                StringBuilder builder = new StringBuilder();
                                                Log.i(LOG_TAG,
                                                        builder.append(String.format("%06d", ++messageCount))
                                                                .append(" -- Receive msg (").append(packet.appID)
                                                                .append(" - ").append(packet.messageID).append(")")
                                                                .toString());
                                            }

                                            // a message is received, the channel is ready
                                            channelReady.set(true);
                                            // An incoming push counts as liveness: ready is set
                                            // and keep-alive rearmed before the message goes on,
                                            // together with the client used for acking.
                                            reconnectAlarmReset();

                                            // dispatch messages && ack message right now
                                            statusListener.onMessage(packet, service.getApplicationContext(), client);
                                        }

                                        @Override
                                        public final void onInnerResponse(InnerResponse response) {
                                            // reset keep-alive
                                            reconnectAlarmReset();
                                        }

                                        //////////////////////////////////////////////////////////////////////
                                        // invalid data packet
                                        @Override
                                        public final void onInvalidPacket(
                                                InvalidDataPacket invalidDataPacket) {
                                            // An invalid packet drops the token and sends a fresh
                                            // login on the same client.
                                            ++invalidPacketCount;
                                            StringBuilder builder = new StringBuilder();
                                            Log.w(LOG_TAG,
                                                    builder.append(String.format("%06d", invalidPacketCount)).append(
                                                            " -- onInvalidDataPacket").toString());

                                            // Reconnect with initial ConenctPacket
                                            reconnectToken = null;
                                            reconnectWithAuth();
                                        }
                                    }
                                    //////////////////////////////////////////////////////////////////////
                                    , new ServerInfo(info.ip, info.port));
                        } catch (Throwable e) {
                            // Any failure while building the client is wrapped and reaches the
                            // outer catch below.
                            throw new IllegalArgumentException(e);
                        }

                        // open connection now
                        tryToOpenChannel();
                    }
                } catch (Throwable ok) {
                    // IOExceptions are logged and swallowed; anything else is rethrown as
                    // IllegalArgumentException after initInProgress has been released.
                    initInProgress.set(false);
                    Log.e(LOG_TAG, "fail to doInitOrOpenChannel,error:" + ok, ok);
                    if (ok instanceof IOException) {// ignore the io failure
                        ;
                    } else {
                        throw new IllegalArgumentException(ok);
                    }
                }
            }

            @Override
            public final void onError(ChannelException error) {
                // This onError does nothing, so a failure of this task does not schedule a retry.
                ;
            }
        }, "PushLock-initOrOpenChannel");
    }

    /**
     * Creates ConfigManager lazily under a lock on this, then loads config. A non-null result
     * replaces serverList, deviceId and appId and sets the public key on the security box; a null
     * result leaves all of them unchanged.
     */
    private ConfigManager.Config loadConfig(ConfigManager.ConfigType type) {
        // /////////////////////////////
        // initialize configure-manager
        if (this.configManager == null) {
            synchronized (this) {
                if (this.configManager == null) {
                    this.configManager = new ConfigManager(service.getApplicationContext(),
                            CloudChannelConstants.get_CONFIG_FETCH_URL(), platformType, platformKey,
                            securityBox.getAppKey(), securityBox);
                }
            }
        }
        ConfigManager.Config config;
        if ((config = configManager.loadConfig(type)) != null) {
            this.serverList = config.servers;
            this.deviceId = config.deviceId;
            this.appId = config.appId;
            securityBox.setPublicKey(config.publicKey);
        }

        return config;
    }

    /**
     * Sends CHANNEL_SID_INVALID only to this app's own package. force is true when the server
     * rejected the sid and false when no sid was present.
     */
    private void broadcastInvalidSid(boolean force) {
        Intent intent = new Intent();
        intent.setAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
        intent.setPackage(service.getPackageName());
        intent.putExtra("force", force);
        // include stopped packages (API 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // setFlags replaces the intent's flags. On API 12 and later,
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the package even while it is
            // stopped.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("broadcast event for invalid sid by ").append("force:")
                    .append(force).append(",").append("intent.getPackage():").append(intent.getPackage())
                    .toString());
        }

        service.sendBroadcast(intent);
    }

    // 重新连接
    final void tryToOpenChannel() {
        // Reconnects the current client without reloading config or changing server, and schedules
        // a retry on failure. It expects client to be set.
        lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
            @Override
            public final void execute() throws ChannelException {
                if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                    Log.w(LOG_TAG, "tryToOpenChannel ....");
                }

                // save opening start-time
                connectStartTime = System.currentTimeMillis();

                // reconnect immediately and directly
                client.connect();
            }

            @Override
            public final void onError(ChannelException error) {
                scheduleRetry();
            }
        }, "PushLock-tryToOpenChannel");
    }

    final void cancelKeepAlive() {
        AlarmHelper.cancelAlarm(service.getApplicationContext(), keepAliveIntent);
    }

    // 稍后重连
    public final void scheduleRetry() {//
        // Always cancels keep-alive and resets timeoutCount, then retries only when retries are
        // enabled and the network is up. Example with maxFailures 4: calls one to five raise
        // retryCount to 1 through 5, each arming the reconnect alarm. Call six sees 5 > 4, resets,
        // raises sidRetryCount to 1 and forces a server-config re-init. The sixth call of the next
        // round raises it to 2 and disables retries until a network change or successful login
        // turns them back on.
        timeoutCount = 0;
        cancelKeepAlive();
        if (!retryEnabled.get() || !NetworkUtils.isNetworkAvailable(service.getApplicationContext())) {
            return;// skip to retry
        }

        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            // Both counters are logged one-based, so "(2/1)" is the second retry of the first
            // round.
            Log.w(LOG_TAG, new StringBuilder("Retry to connect (").append(retryCount + 1).append("/")
                    .append(sidRetryCount + 1).append(")").toString());
        }

        if (retryCount > maxFailures) {
            retryDelay = 0;
            retryCount = 0;

            ++sidRetryCount;
            if (sidRetryCount >= 2) {// stop the retry now.
                retryEnabled.set(false);
                return;
            }

            // Escalation rebuilds the client from freshly loaded server config instead of
            // reconnecting to the same server.
            initOrOpenChannel(ConfigManager.ConfigType.server, true);
            return;
        } else {
            ++retryCount;
            // The delay passed to AlarmHelper in this path is always 3. The alarm comes back as
            // RECONNECT_ACTION, which forces a full re-init.
            retryDelay = 3;

            // reset the reconnect alarm
            AlarmHelper.scheduleAlarm(service.getApplicationContext(), reconnectIntent, retryDelay,
                    false);
        }
    }

    /**
     * May be null before the first open, or while a forced re-init is rebuilding the client.
     */
    public final ProtocolClient getChannel() {
        return client;
    }

    public final String getDeviceId() {
        // Stays null until loadConfig succeeds.
        return deviceId;
    }

    public final void addOfflineTask(ChannelMessage task) {
        // Queued tasks are sent by dispatchAll after the next successful login or reconnect.
        messageQueue.addTask(task);
    }

    @Override
    public final void reset() {
        // Starts an open only when the network is available and there is either no client or no
        // ready channel; a ready channel is left alone.
        if (NetworkUtils.isNetworkAvailable(service.getApplicationContext())
                && (client == null || !channelReady.get())) {
            initOrOpenChannel(null, false);
            return;
        }
        if (Log.isLoggable(LOG_TAG, Log.WARN)) {
            Log.w(LOG_TAG, "cancel to init channel!");
        }
    }

    @Override
    public final byte getVersion() {
        return CloudChannelConstants.SDK_VERSION;
    }

    /**
     * Sends a push ack through the network executor. On failure the error is only logged; there is
     * no retry and nothing is queued.
     */
    public final void ackMessage(final int appId, final long messageId, final byte type) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("ackMessage by  appID:").append(appId).append(",messageID:")
                    .append(messageId).append(",type:").append(type).toString());
        }
        lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
            @Override
            public final void execute() throws ChannelException {
                client.sendPushAck(messageId, appId, type);
            }

            @Override
            public final void onError(ChannelException error) {
                Log.e(LOG_TAG, "pushAck error", error);
            }
        }, "PushLock-ackMessage");
    }

    @Override
    public final void onEvent(int appId, long messageId, byte type) {
        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
            Log.i(LOG_TAG, new StringBuilder("reportMessage by  appID:").append(appId).append(",messageID:")
                    .append(messageId).append(",type:").append(type).append(",persistence:true").toString());
        }
        // When the channel is ready, the task is sent on handlerThread and queued if sending
        // throws; otherwise it is queued at once for the next dispatchAll.
        final ClickTask task = new ClickTask();
        task.setAppId(appId);
        task.setMessageId(messageId);
        task.setType(type);
        if (channelReady.get()) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The runnable reads client when it runs, not when it was posted.
                        task.execute(client);
                    } catch (Throwable e) {
                        Log.e(LOG_TAG, "report error", e);
                        // keep it for later delivery
                        addOfflineTask(task);
                    }
                }
            });
            // Returning here keeps a task that was handed to the handler from also being queued.
            return;
        }
        addOfflineTask(task);
    }

    public final boolean isChannelReady() {
        return channelReady.get();
    }

    public final String getPackageName() {
        return packageName;
    }

    public static Map<String, Map<String, String>> getApps() {
        // Static pass-through to AttachManager's app map.
        return AttachManager.getApps();
    }

    public final AttachManager getTracker() {
        return tracker;
    }

    // send a heartbeat and wait for its answer
    private void sendKeepAlive() throws ChannelException {
        // Runs inside a network task and blocks for up to waitTimeoutMs. lastHeartbeat is cleared
        // first, so only a pong after this ping counts. A missing pong throws ChannelException,
        // which the KEEP_ALIVE task's onError turns into scheduleRetry; interrupts and other wait
        // errors are ignored.
        lastHeartbeat = null;
        connectStartTime = System.currentTimeMillis();
        client.sendPing();
        try {
            synchronized (waitLock) {
                waitLock.wait(waitTimeoutMs);
            }
        } catch (Throwable e) {
            ;
        }
        if (lastHeartbeat == null) {
            String error = "network maybe not ok !";
            Log.e(LOG_TAG, error);
            throw new ChannelException(error, null);
        }
    }

    // connect again with the sid and account
    private void reconnectWithAuth() {
        // Drops the token and sends a full login with the sid, account and package name. account
        // is re-read from preferences every time, so a changed account is picked up. A send
        // failure releases initInProgress and schedules a retry.
        reconnectStartTime = System.currentTimeMillis();
        reconnectToken = null;
        lockExecutor.executeNetworkTask(new NetworkTaskHelper.NetworkTask() {
            @Override
            public final void execute() throws ChannelException {
                account = prefs.getString("account", "");
                Log.d("CCP", new StringBuilder("try to connect with sid, account: ").append(account).toString());
                client.sendLogin(platformType, networkInfo.toByte(), platformKey, sid, account, packageName);
            }

            @Override
            public final void onError(ChannelException error) {
                initInProgress.set(false);
                scheduleRetry();
            }
        }, "PushLock-tryToConnect");
    }

    // reschedule the keep-alive alarm
    private void reconnectAlarmReset() {
        // Rearms the keep-alive alarm with keepAliveInterval. It is called on each ack, response,
        // push and successful login, so the KEEP_ALIVE alarm is set again from the time of the
        // latest such traffic.
        keepAliveState = 1;
        AlarmHelper.scheduleAlarm(service.getApplicationContext(), keepAliveIntent, keepAliveInterval, true);
    }

}
