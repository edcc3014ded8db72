/*
 * Client-side entry point to the channel service, kept as one shared instance. init stores the
 * platform and auth code, builds the ChannelManager dispatcher and the security box, and starts
 * SidInitTask. register then binds to the channel service through ServiceManager and keeps the
 * returned IChannelService. Account, report, accept-time, unregister and wakeup calls are queued
 * on the pool from ThreadPoolFactory and report back through the dispatcher's
 * notifySuccess/notifyFailure. Remote requests go through a RunnableTaskManager, either blocking
 * or with the result posted via the main-looper handler. Call init first, because the other
 * methods read the dispatcher, provider, context and stored platform id; calls made before the
 * service connects meet a null channelService and end in the failure callback or a log line.
 */
package com.alibaba.cchannel;

import static com.alibaba.cchannel.CloudChannelConstants.CACHE_CONNECTION_INFO;
import static com.alibaba.cchannel.CloudChannelConstants.PLATFORM_KEY;
import static com.alibaba.cchannel.CloudChannelConstants.TAG;
import static com.alibaba.cchannel.CloudChannelConstants.forceKey;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.core.ConnectionInfo;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.ServiceManager;
import com.alibaba.cchannel.core.security.SecurityBoxImpl;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.core.task.RunnableTask;
import com.alibaba.cchannel.core.task.RunnableTaskManager;
import com.alibaba.cchannel.push.receiver.CPushNotificationBuilder;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.registry.metainfo.ResourceDomain;
import com.alibaba.cchannel.registry.store.FileResourceRegistry;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.ServiceResponseUtils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.utils.DynamicLibLoader;
import com.alibaba.cchannel.utils.FileUtils;
import com.alibaba.cchannel.utils.SystemUtils;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * 服务提供给客户端的入口
 */
public class CloudChannel {
    //SDK 版本编号
    public static final byte SDK_VERSION = 17;

    /**
     * Created eagerly and the constructor is private, so getInstance always returns this same
     * object.
     */
    private static CloudChannel sharedInstance = new CloudChannel();
    /**
     * Set in onServiceConnected and cleared on disconnect or binder death, so every use must
     * expect null; most callers reach it inside a catch block.
     */
    IChannelService channelService;

    /**
     * Created on the first register and reused after that; its target package is set from the main
     * package name that the connected service reports.
     */
    ServiceManager connector;
    private Context context;
    /**
     * Replaced in register by a handler on the application context's main looper; background task
     * results and queued task dispatch are posted through it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reported by the connected service; isMainPackage compares against it, so before connection
     * it is null and isMainPackage returns false.
     */
    String mainPackageName;
    /**
     * Receives the channel service on connect; a successful bindAccount calls dispatchAll on it.
     */
    RunnableTaskManager taskRunner = new RunnableTaskManager();
    CloudChannelInitializeProvider initializeProvider;
    ChannelManager dispatcher;

    /**
     * Stays null until enableMagicRPC runs; getResourceMeta returns null while it is unset.
     */
    public FileResourceRegistry resourceInfoManager;


    private CPushNotificationBuilder notificationBuilder;

    private CloudChannel() {
    }


    public static CloudChannel getInstance() {
        return sharedInstance;
    }


    /**
     * The shorter overloads all end in the five-argument init, defaulting to Platform.CCP with a
     * SidInitializeProvider, a null callback and a null auth code.
     */
    public void init(Context context) throws Exception {
        init(context, (RunnableCallback<String>) null);
    }


    public void init(Context context, RunnableCallback<String> callback) throws Exception {
        init(context, callback, (String) null);
    }


    public void init(Context context, RunnableCallback<String> callback, String authCode) throws Exception {
        init(context, Platform.CCP, new SidInitializeProvider(context), callback, authCode);
    }


    public void init(Context context, Platform platform, CloudChannelInitializeProvider initializeProvider) throws Exception {
        init(context, platform, initializeProvider, (RunnableCallback<String>) null);
    }


    public void init(Context context, Platform platform, CloudChannelInitializeProvider initializeProvider, RunnableCallback<String> callback) throws Exception {
        init(context, platform, initializeProvider, callback, (String) null);
    }


    /**
     * Persists the platform code, auth code and ENV with commit, so they are written before the
     * security box is built. SidInitTask, which gets the callback, is then handed to the pool, so
     * init returns before that task finishes.
     */
    public void init(Context context, Platform platform, CloudChannelInitializeProvider initializeProvider, RunnableCallback<String> callback, String authCode) {
        if (Log.isLoggable(TAG, Log.INFO))
            Log.i(TAG, new StringBuilder().append("Cloud Channel init platform:").append(platform).append(",provider:").append(initializeProvider).append(",callback:").append(callback).toString());

        this.initializeProvider = initializeProvider;
        this.context = context;
        this.dispatcher = new ChannelManager(context, mainHandler, initializeProvider);

        SharedPreferences settings = this.context.getSharedPreferences(CACHE_CONNECTION_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CloudChannelConstants.KEY_OF_PLATFORM, platform.code());
        editor.putString(CloudChannelConstants.KEY_OF_AUTH_CODE, authCode);
        editor.putString(CloudChannelConstants.KEY_OF_ENV, CloudChannelConstants.ENV.toString());
        editor.commit();

        // The security box must exist before storeCustomState; getPlatformId, createTask and the
        // ConnectionInfo later read this same platformKey back as an Integer.
        SecurityBoxHolder.init(new SecurityBoxImpl(context, platform, authCode));
        SecurityBoxHolder.getSecurityBox().storeCustomState(PLATFORM_KEY, platform.code());

        SidInitTask initTask = new SidInitTask(dispatcher, callback);
        ThreadPoolFactory.getSingleThreadPool().execute(initTask);
    }


    public synchronized void register(final Context context) {
        register(context, (RunnableCallback<Void>) null);
    }


    /**
     * Only the submission is synchronized; the storage wait, connector setup and connect run later
     * on the pool thread.
     */
    public synchronized void register(final Context context, final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                final Context appContext = context.getApplicationContext();

                // When shouldInit is false this only logs; the early return comes after the
                // ConnectionInfo is built.
                if ((!SystemUtils.shouldInit(appContext)) &&
                        (Log.isLoggable("CCP:CloudChannel", Log.INFO))) {
                    Log.i("CCP:CloudChannel", "start service out of main thread !");
                }

                // Polls once a second while external storage reports MEDIA_CHECKING; an interrupt
                // is swallowed and the loop keeps polling.
                while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING))
                    try {
                        Thread.sleep(1000L);
                        Log.d(TAG, new StringBuilder().append("StorageState : ").append(Environment.getExternalStorageState()).toString());
                    } catch (InterruptedException ignored) {
                    }
                CloudChannel.this.context = appContext;
                CloudChannel.this.mainHandler = new Handler(CloudChannel.this.context.getMainLooper());
                // The connector is kept across register calls, so a second register reuses it and
                // only connects again.
                if (CloudChannel.this.connector == null) {
                    CloudChannel.this.connector = new ServiceManager(CloudChannel.this.context);
                }
                final SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();


                // The getters are evaluated on each call, so ServiceManager sees the current
                // platform id, account and a fresh init(false) session id rather than values
                // captured at register time.
                ConnectionInfo connectionInfo = new ConnectionInfo() {
                    public final String getAction() {
                        return "com.alibaba.cchannel.action.SERVICE_CONTAINER";
                    }

                    public final int getPlatformId() {
                        return ((Integer) securityBox.readCustomState("platformKey", Integer.class)).intValue();
                    }

                    public final int getAppId() {
                        return securityBox.getAppID();
                    }

                    public final String getAccount() {
                        return CloudChannel.this.dispatcher.getAccount();
                    }

                    public final String getSid() {
                        return CloudChannel.this.initializeProvider.init(false);
                    }


                    // Order matters: the service reference, the connector's target package and the
                    // task runner are all set before any version check or account rebind uses
                    // them.
                    public final void onServiceConnected(ComponentName name, IBinder service) {
                        final ConnectionInfo self = this;
                        try {
                            final String packageName = context.getPackageName();
                            if (Log.isLoggable(CloudChannelConstants.TAG, Log.DEBUG)) {
                                Log.d(CloudChannelConstants.TAG, new StringBuilder().append("Local service connected (").append(packageName).append(")").toString());
                            }
                            CloudChannel.this.channelService = IChannelService.Stub.asInterface(service);
                            if (CloudChannel.this.channelService != null) {
                                CloudChannel.this.mainPackageName = CloudChannel.this.channelService.getMainPackageName();
                                CloudChannel.this.connector.setTargetPackage(CloudChannel.this.mainPackageName);
                                CloudChannel.this.taskRunner.setChannelService(CloudChannel.this.channelService);
                                // Only a non-main package watches for binder death; when it fires,
                                // the connector is closed and reconnected with this same
                                // ConnectionInfo, and channelService is cleared.
                                if (!context.getPackageName().equals(CloudChannel.this.mainPackageName)) {
                                    service.linkToDeath(new IBinder.DeathRecipient() {
                                        public final void binderDied() {
                                            Log.d(CloudChannelConstants.TAG, String.format("Local service died (%s)", packageName));
                                            if (CloudChannel.this.connector != null) {
                                                CloudChannel.this.connector.close();
                                                CloudChannel.this.connector.connect(self);
                                            }
                                            CloudChannel.this.channelService = null;
                                        }
                                    }, 0);
                                }


                                // If the service's SDK version is lower than SDK_VERSION (17), for
                                // example 16, the kernel is updated and the service restarted, and
                                // the method returns without rebinding or calling the callback; a
                                // version of 17 or above continues.
                                int version = CloudChannel.this.channelService.getSDKVersion();

                                if (SDK_VERSION > version) {

                                    DynamicLibLoader.updateSdkKernel(context, false);
                                    try {
                                        CloudChannel.this.channelService.restart();
                                    } catch (Throwable ignored) {
                                    }

                                    return;
                                }


                                // A non-main package rebinds the stored account each time it
                                // connects, with no callback.
                                if (!context.getPackageName().equals(CloudChannel.this.mainPackageName)) {
                                    CloudChannel.this.bindAccount(CloudChannel.this.dispatcher.getAccount(), null);
                                }
                                CloudChannel.this.dispatcher.notifySuccess(callback);
                            }
                        } catch (Throwable e) {
                            Log.e(TAG, new StringBuilder().append("fail to onServiceConnected -- ").append(e.getMessage()).toString(), e);
                            CloudChannel.this.dispatcher.notifyFailure(callback, new Exception(e));
                        }
                    }

                    public final void onServiceDisconnected(ComponentName name) {
                        if (Log.isLoggable(CloudChannelConstants.TAG, Log.DEBUG)) {
                            Log.d(CloudChannelConstants.TAG, "Local service disconnected!");
                        }
                        CloudChannel.this.channelService = null;
                    }
                };
                // When shouldInit is false, receivers are not registered, nothing connects and the
                // callback is never called.
                if (!SystemUtils.shouldInit(context)) {
                    Log.i("CCP:CloudChannel", new StringBuilder().append("current thread:").append(Thread.currentThread()).append(" isn't main thread!").toString());
                    return;
                }

                // Receivers are registered before connect, so they are in place before
                // onServiceConnected can run.
                CloudChannel.this.dispatcher.registerReceivers();
                CloudChannel.this.connector.connect(connectionInfo);
            }

        });
    }


    public void unregister() {
        unregister(null);
    }


    /**
     * The service-side unregister is queued on the pool, but unregisterReceivers runs at once on
     * the calling thread.
     */
    public void unregister(final RunnableCallback<Void> callback) {

        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                try {
                    CloudChannel.this.channelService.unregister();
                    CloudChannel.this.dispatcher.notifySuccess(callback);
                } catch (Throwable e) {
                    CloudChannel.this.dispatcher.notifyFailure(callback, new Exception(e));
                    Log.e(TAG, "unregister : ", e);
                }
            }
        });

        dispatcher.unregisterReceivers();
    }


    /**
     * Returns null when the service is not connected or the call throws.
     */
    public String getDeviceID() {
        String id = null;
        try {
            id = channelService.getDeviceID();
        } catch (Throwable e) {
        }

        return id;
    }


    public void bindAccount(String account) {

        bindAccount(account, null);
    }


    /**
     * The account is saved locally before the remote bind, so it is kept even if the remote call
     * fails. On success, the wrapper also calls dispatchAll so queued tasks go out through
     * mainHandler. The platform id, app id and session id come from the connector.
     */
    public void bindAccount(final String account, final RunnableCallback<Void> callback) {


        final RunnableCallback callbackWrapper = new RunnableCallback() {
            public final void onFailed(Exception e) {
                if (callback != null)
                    callback.onFailed(e);
            }


            public final void onSuccess(Object param) {
                if (callback != null)
                    callback.onSuccess((Void) param);
                CloudChannel.this.taskRunner.dispatchAll(CloudChannel.this.mainHandler);
            }
        };
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                try {
                    CloudChannel.this.dispatcher.saveAccount(account);
                    CloudChannel.this.channelService.bindAccountWithSID(CloudChannel.this.connector.getPlatformId(), CloudChannel.this.connector.getAppId(), CloudChannel.this.connector.getSid(), account);
                    CloudChannel.this.dispatcher.notifySuccess(callbackWrapper);
                } catch (Throwable e) {
                    CloudChannel.this.dispatcher.notifyFailure(callbackWrapper, new Exception(e));
                    Log.e(TAG, "bindAccount : ", e);
                }
            }
        });
    }


    public void unbindAccount() {

        unbindAccount(null);
    }


    /**
     * Clears the local account first, then forces a new session id with init(true) and unbinds it
     * on the service; with no provider set, only the local clear happens and success is reported.
     */
    public void unbindAccount(final RunnableCallback<Void> callback) {

        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                try {
                    CloudChannel.this.dispatcher.clearAccount();

                    if (CloudChannel.this.initializeProvider != null) {
                        String sid = CloudChannel.this.initializeProvider.init(true);
                        CloudChannel.this.channelService.unbindAccount(sid, CloudChannel.this.getPlatformId());
                    }
                    CloudChannel.this.dispatcher.notifySuccess(callback);
                } catch (Throwable e) {
                    CloudChannel.this.dispatcher.notifyFailure(callback, new Exception(e));
                    Log.e(TAG, "unbindAccount : ", e);
                }
            }
        });
    }


    /**
     * This overload takes viaChannel before type and reorders them for the four-argument form.
     */
    public void report(long messageId, boolean viaChannel, byte type) {

        report(messageId, type, viaChannel, null);
    }


    /**
     * Unlike the other service calls, only Exception is caught here, and it is passed to
     * notifyFailure unwrapped.
     */
    public void report(final long messageId, final byte type, final boolean viaChannel, final RunnableCallback<Void> callback) {


        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                try {
                    CloudChannel.this.channelService.reportMessage(messageId, type, viaChannel);
                    CloudChannel.this.dispatcher.notifySuccess(callback);
                } catch (Exception e) {
                    CloudChannel.this.dispatcher.notifyFailure(callback, e);
                    Log.e(TAG, "report : ", e);
                }
            }
        });
    }


    public void setAcceptTime(int startHour, int startMin, int endHour, int endMin) {

        setAcceptTime(startHour, startMin, endHour, endMin, null);
    }


    /**
     * The hours and minutes go to the service unchecked.
     */
    public void setAcceptTime(final int startHour, final int startMin, final int endHour, final int endMin, final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            public final void run() {
                try {
                    CloudChannel.this.channelService.setAcceptTime(startHour, startMin, endHour, endMin);
                    CloudChannel.this.dispatcher.notifySuccess(callback);
                } catch (Throwable e) {
                    CloudChannel.this.dispatcher.notifyFailure(callback, new Exception(e));
                    Log.e(TAG, "setAcceptTime : ", e);
                }
            }
        });
    }


    /**
     * The null check happens only when the task is submitted; if the service drops before the task
     * runs, the resulting exception is caught and logged.
     */
    public void wakeup() {
        if (this.channelService != null) {
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                public final void run() {
                    try {
                        CloudChannel.this.channelService.wakeup();
                    } catch (Exception e) {// also a service that disconnected meanwhile
                        Log.e(TAG, "fail to wakeup : ", e);
                    }
                }
            });
        }
    }


    public CPushNotificationBuilder getCustomNotificationBuilder() {
        return this.notificationBuilder;
    }


    public void setCustomNotificationBuilder(CPushNotificationBuilder builder) {
        this.notificationBuilder = builder;
    }


    /**
     * The main package forces a session id refresh by broadcasting CHANNEL_SID_INVALID_ACTION with
     * force=true and clears the local account; other packages go through unbindAccount.
     */
    public void logout() {
        if (isMainPackage(context)) {
            Log.d(TAG, "master logout, force update sid");
            Intent intent = new Intent();
            intent.setAction(CloudChannelConstants.CHANNEL_SID_INVALID_ACTION);
            intent.putExtra(forceKey, true);
            context.sendBroadcast(intent);
            this.dispatcher.clearAccount();
        } else {
            unbindAccount();
        }
    }


    /**
     * Returns false both when there is no connection and when the service call throws.
     */
    public boolean isReadyForCommunicate() {
        try {
            if ((this.channelService != null) && (this.channelService.isReadyForCommunicate())) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    /**
     * The looked-up resource meta, null unless enableMagicRPC ran, is attached to the request
     * before serialization and to the response before ServiceResponseUtils processes it. The
     * request is sent with type byte 1 and the stored platform id.
     */
    private RunnableTask<ServiceResponse> createTask(final ServiceRequest request) {
        return new RunnableTask() {
            public final Object execute() throws Exception {
                Resource meta = CloudChannel.getResourceMeta(request);
                request.setResourceMeta(meta);
                ServiceResponse serviceResponse = CloudChannel.this.channelService.request((byte) 1, ((Integer) SecurityBoxHolder.getSecurityBox().readCustomState("platformKey", Integer.class)).intValue(), request.getSid(), request.toBytes(false));
                if (serviceResponse != null) {
                    serviceResponse.setResourceMeta(meta);
                }
                return ServiceResponseUtils.processServiceResponse(serviceResponse, false);
            }
        };
    }


    /**
     * A null context is used as the sign that init has not run; the task then blocks the caller
     * inside executeBlocking, which may throw TimeoutException.
     */
    public ServiceResponse callRemote(ServiceRequest request) throws TimeoutException, RunnableException {
        if (this.context == null) {
            throw new RunnableException(new IllegalAccessException("Method 'CloudChannel.init()' must be called at first!"));
        }

        RunnableTask<ServiceResponse> task = createTask(request);
        return (ServiceResponse) this.taskRunner.executeBlocking(task);
    }


    /**
     * A null callback throws at once; a missing init is reported through the callback on the
     * caller's thread, and otherwise the result is posted via mainHandler.
     */
    public void callRemote(ServiceRequest request, RunnableCallback<ServiceResponse> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback can't be null.");
        }

        if (this.context == null) {
            callback.onFailed(new IllegalAccessException("Method 'CloudChannel.init()' must be called at first!"));
            return;
        }

        this.taskRunner.executeInBackground(this.mainHandler, createTask(request), callback);
    }


    final RunnableTaskManager getTaskRunner() {
        return this.taskRunner;
    }


    /**
     * Returns false until the service has reported its main package name.
     */
    final boolean isMainPackage(Context context) {
        return context.getPackageName().equals(this.mainPackageName);
    }


    /**
     * Needs context from init; the file is created in the cache directory if absent, and a
     * creation failure is rethrown as IllegalStateException.
     */
    public void enableMagicRPC() {
        File tempFile = new File(FileUtils.getCacheDirectory(this.context), "resource_meta_infos.db");
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        this.resourceInfoManager = FileResourceRegistry.getInstance(tempFile);
    }


    public CloudChannelInitializeProvider getInitializeProvider() {
        return this.initializeProvider;
    }


    /**
     * Works on the shared instance; the lookup key is the request's domain, resource and version.
     */
    public static Resource getResourceMeta(ServiceRequest request) {
        if (getInstance().resourceInfoManager == null) {
            return null;
        }
        return getInstance().resourceInfoManager.findResource(new ResourceDomain(request.getDomain()), request.getResource(), request.getVersion());
    }


    public int getPlatformId() {
        SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
        return ((Integer) securityBox.readCustomState("platformKey", Integer.class)).intValue();
    }

    /**
     * A null sid is ignored; otherwise it is always stored, but reconnect is requested only in the
     * main package, and a missing service there is caught and logged.
     */
    public void updateSID(String sid) {
        if (sid != null) {
            SecurityBoxHolder.getSecurityBox().storeSID(sid);

            if ((context != null) && (isMainPackage(context))) {
                ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                    public final void run() {
                        try {
                            CloudChannel.this.channelService.reconnect(sid);
                        } catch (Exception e) {// also a service that is not connected
                            Log.e(TAG, "reconnect : ", e);
                        }
                    }
                });
            }
        }
    }
}
