/*
 * Singleton that binds the app to a channel service through an AIDL proxy and forwards push
 * operations to it. init must run first to create the main-looper handler, the task manager and
 * the ChannelHelper. register then works on a single background thread: it waits for external
 * storage and binds through SharedServiceManager. On connection it stores remoteService and gives
 * it to the task manager. It then either upgrades and restarts an older service or binds the saved
 * account and tracks app start. Most operations run on the shared single-thread pool and report
 * through ChannelHelper's postSuccess or postFailure.
 */
package com.alibaba.cchannel.plugin.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.ServiceConnectionInfo;
import com.alibaba.cchannel.core.SharedServiceManager;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.core.task.RunnableTask;
import com.alibaba.cchannel.core.task.RunnableTaskManager;
import com.alibaba.cchannel.lrpc.impl.TCPBasedRPCServiceClient;
import com.alibaba.cchannel.plugin.CloudPushService;
import com.alibaba.cchannel.push.receiver.CPushNotificationBuilder;
import com.alibaba.cchannel.rpc.RPCServiceClient;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.tracking.AppTracker;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.alibaba.cchannel.utils.SystemUtils;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.util.concurrent.TimeoutException;

public class CloudPushServiceImpl implements CloudPushService {

    private static final String TAG = "CCP:CloudChannel";

    public static final byte SDK_VERSION = 17;
    private static CloudPushServiceImpl instance = new CloudPushServiceImpl();

    /**
     * Created on the first register and reused afterwards; it supplies the sid and platform key
     * for bindAccount and rebinds after binder death.
     */
    SharedServiceManager sharedServiceManager;
    /**
     * Null before the first connection and again after a disconnect or binder death; callers
     * either null-check it or catch the exception that follows.
     */
    IChannelService remoteService;
    ChannelHelper cloudChannelHelper;
    /**
     * init creates it, and doRegister replaces it with one on the application context's main
     * looper.
     */
    Handler handler;
    private Context context;
    /**
     * Package reported by the remote service. It stays null until a connection succeeds, so
     * isMaster returns false until then because equals(null) is false.
     */
    String mainPackageName;
    private CPushNotificationBuilder notificationBuilder;
    private RPCServiceClient tcpBasedRPCServiceClient;
    /**
     * Created in init, shared with TCPBasedRPCServiceClient, and given the remote service on each
     * connection.
     */
    RunnableTaskManager runnableTaskManager;

    private CloudPushServiceImpl() {

    }

    /**
     * Must run before register or any task-based call, since those use runnableTaskManager and
     * cloudChannelHelper without null checks.
     */
    @Override
    public void init(Context initContext) {
        handler = new Handler(Looper.getMainLooper());
        runnableTaskManager = new RunnableTaskManager();
        context = initContext;
        cloudChannelHelper = new ChannelHelper(context, handler);
    }

    public static CloudPushServiceImpl getInstance() {
        return instance;
    }

    public synchronized void register(final Context context) {
        register(context, null);
    }

    /**
     * Returns at once: doRegister runs on the shared single-thread pool because it may sleep while
     * storage is checked. synchronized covers only queuing the work, not the registration.
     */
    public synchronized void register(final Context context, final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                doRegister(context, callback);
            }
        });
    }

    public void unregister() {
        unregister(null);
    }

    /**
     * Receivers are removed on the calling thread straight away, while the remote unregister runs
     * later on the pool; the callback reports only the remote step.
     */
    public void unregister(final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteService.unregister();
                    cloudChannelHelper.postSuccess(callback);
                } catch (Throwable t) {
                    cloudChannelHelper.postFailure(callback, new Exception(t));
                    Log.e("CCP", "unregister : ", t);
                }
            }
        });
        cloudChannelHelper.unregisterReceivers();
    }

    /**
     * Any failure, including a null remoteService, yields null instead of an exception.
     */
    public String getDeviceID() {
        try {
            return remoteService.getDeviceID();
        } catch (Throwable e) {
            return null;
        }
    }

    public void onAppStart() {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int appId = remoteService.getAppId();
                    AppTracker.trackAppStart(context, appId);
                } catch (Exception e) {// also a service that is not connected yet
                    Log.e("CCP", "onAppStart : ", e);
                }
            }
        });
    }

    /**
     * Goes through the task manager, so the result reaches callback via submitTask with the main
     * handler, unlike the pool-based methods that report through ChannelHelper.
     */
    public void addTag(final String tag, final RunnableCallback<Boolean> callback) {
        runnableTaskManager.submitTask(handler, new RunnableTask<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                return remoteService.addTag(tag);
            }
        }, callback);
    }

    /**
     * Blocking variant: TimeoutException or RunnableException from executeTask reach the caller
     * directly.
     */
    public boolean addTag(final String tag) throws TimeoutException, RunnableException {
        return runnableTaskManager.executeTask(new RunnableTask<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                return remoteService.addTag(tag);
            }
        });
    }

    public void removeTag(final String tag, final RunnableCallback<Boolean> callback) {
        runnableTaskManager.submitTask(handler, new RunnableTask<Boolean>() {
            @Override
            public Boolean execute() throws Exception {
                return remoteService.removeTag(tag);
            }
        }, callback);
    }

    public void bindAccount(String account) {
        bindAccount(account, null);
    }

    /**
     * The account is saved locally before the remote call, so it is kept even if binding fails,
     * and onServiceConnected binds it again in a non-master app.
     */
    public void bindAccount(final String account, final RunnableCallback<Void> callback) {
        final RunnableCallback<Void> wrapperCallback = new RunnableCallback<Void>() {
            @Override
            public void onFailed(Exception e) {
                if (callback != null) {
                    callback.onFailed(e);
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
                runnableTaskManager.dispatchPending(handler);
            }
        };

        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cloudChannelHelper.saveAccount(account);
                    String sid = sharedServiceManager.getSid();
                    remoteService.bindAccountWithSID(sharedServiceManager.getPlatformKey(), sid, account);
                    cloudChannelHelper.postSuccess(wrapperCallback);
                } catch (Throwable t) {
                    cloudChannelHelper.postFailure(wrapperCallback, new Exception(t));
                    Log.e("CCP", "bindAccount : ", t);
                }
            }
        });
    }

    public void unbindAccount() {
        unbindAccount(null);
    }

    /**
     * The local account is cleared first. When the session service is not initialised the remote
     * unbind is skipped, yet success is still reported.
     */
    public void unbindAccount(final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cloudChannelHelper.clearAccount();
                    SessionService sessionService = (SessionService) SessionContext.appContext.getService(SessionService.class, null);
                    if (sessionService != null && sessionService.isInit()) {
                        String sid = sessionService.getSid(true, null);
                        remoteService.unbindAccount(sid, CloudChannelConstants.getPlatformId());
                    }
                    cloudChannelHelper.postSuccess(callback);
                } catch (Throwable t) {
                    cloudChannelHelper.postFailure(callback, new Exception(t));
                    Log.e("CCP", "unbindAccount : ", t);
                }
            }
        });
    }

    /**
     * Argument order differs from the four-argument overload: here status comes before type, and
     * they are swapped when forwarded.
     */
    public void report(long msgId, boolean status, byte type) {
        report(msgId, type, status, null);
    }

    public void report(final long msgId, final byte type, final boolean status, final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteService.reportMessage(msgId, type, status);
                    cloudChannelHelper.postSuccess(callback);
                } catch (Exception t) {
                    cloudChannelHelper.postFailure(callback, t);
                    Log.e("CCP", "report : ", t);
                }
            }
        });
    }

    public void setAcceptTime(int startHour, int startMinute, int endHour, int endMinute) {
        setAcceptTime(startHour, startMinute, endHour, endMinute, null);
    }

    public void setAcceptTime(final int startHour, final int startMinute, final int endHour, final int endMinute, final RunnableCallback<Void> callback) {
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteService.setAcceptTime(startHour, startMinute, endHour, endMinute);
                    cloudChannelHelper.postSuccess(callback);
                } catch (Throwable t) {
                    cloudChannelHelper.postFailure(callback, new Exception(t));
                    Log.e("CCP", "setAcceptTime : ", t);
                }
            }
        });

    }

    /**
     * Created on the first request and reused afterwards.
     */
    public RPCServiceClient getTcpServiceClient() {
        if (tcpBasedRPCServiceClient == null) {
            tcpBasedRPCServiceClient = new TCPBasedRPCServiceClient();
        }
        return tcpBasedRPCServiceClient;
    }

    /**
     * Does nothing when no service is connected; the null check runs on the caller's thread before
     * the task is queued.
     */
    public void wakeup() {
        if (remoteService != null) {
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        remoteService.wakeup();
                    } catch (RemoteException e) {
                        Log.e("CCP", "fail to wakeup : ", e);
                    }
                }
            });
        }
    }

    public CPushNotificationBuilder getCustomNotificationBuilder() {
        return notificationBuilder;
    }

    public void setCustomNotificationBuilder(CPushNotificationBuilder builder) {
        this.notificationBuilder = builder;
    }

    /**
     * A master app broadcasts a forced sid invalidation and clears only the local account; any
     * other app unbinds its account through the remote service.
     */
    public void logout() {
        if (isMaster(context)) {
            Log.d("CCP", "master logout, force update sid");
            Intent intent = new Intent();
            intent.setAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
            intent.putExtra("force", true);
            context.sendBroadcast(intent);
            cloudChannelHelper.clearAccount();
        } else {
            unbindAccount();
        }
    }

    /**
     * Any remote exception counts as not ready.
     */
    public boolean isReadyForCommunicate() {
        try {
            return (remoteService != null && remoteService.isReadyForCommunicate());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null sid is ignored. Otherwise it is always stored in the SecurityBox, and only a master
     * app asks the remote service to reconnect with it.
     */
    public void updateSID(final String sid) {
        if (sid != null) {
            SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
            securityBox.storeSID(sid);

            if (context != null && isMaster(context)) {
                ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            remoteService.reconnect(sid);
                        } catch (Exception re) {// also a service that is not connected
                            Log.e("CCP", "reconnect : ", re);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the pool thread. It switches context and handler to the application context and
     * builds the connection callbacks, then binds only when SystemUtils.shouldInit allows it.
     */
    private void doRegister(final Context context, final RunnableCallback<Void> callback) {
        Context applicationContext = context.getApplicationContext();
        if (!SystemUtils.shouldInit(applicationContext) && Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "start service out of main thread !");
        }

        // wait while the external storage is still being checked
        while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
            try {
                // Polls once per second; an interrupt is swallowed and the loop goes on.
                Thread.sleep(1000);
                Log.d("CCP", "StorageState : " + Environment.getExternalStorageState());
            } catch (InterruptedException e) {
            }
        }

        this.context = applicationContext;
        this.handler = new Handler(this.context.getMainLooper());

        // Reused across repeated register calls, so the same manager owns the binding.
        if (sharedServiceManager == null) {
            sharedServiceManager = new SharedServiceManager(this.context);
        }

        final SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
        final ServiceConnectionInfo serviceConnection = new ServiceConnectionInfo() {
            @Override
            public String getAction() {
                return "com.alibaba.cchannel.action.SERVICE_CONTAINER";
            }

            @Override
            public int getPlatformKey() {
                // The platform key read here is also the one sent with every TCP RPC request.
                return (Integer) securityBox.readCustomState("platformKey", Integer.class);
            }

            // an empty string while the session service is not ready
            @Override
            public String getSid() {
                SessionService sessionService = (SessionService) SessionContext.appContext.getService(SessionService.class, null);
                if (sessionService != null && sessionService.isInit()) {
                    return sessionService.getSid(false, null);
                }
                Log.d("CCP", "SessionService not init, so cant get sid");
                return "";
            }

            // Order matters: remoteService and the task manager are set before the version check,
            // and callback succeeds only after the version and account steps. An older remote
            // kernel causes an update and restart, and the method returns without notifying
            // callback.
            public void onServiceConnected(ComponentName name, final IBinder service) {
                try {
                    // Kept so the death handler can rebind with this same connection object.
                    final ServiceConnectionInfo self = this;
                    final String packageName = context.getPackageName();
                    if (Log.isLoggable("CCP", Log.DEBUG)) {
                        Log.d("CCP", "Local service connected (" + packageName + ")");
                    }
                    remoteService = IChannelService.Stub.asInterface(service);
                    // A null proxy leaves callback uncalled.
                    if (remoteService != null) {
                        mainPackageName = remoteService.getMainPackageName();
                        sharedServiceManager.setTargetPackage(mainPackageName);
                        runnableTaskManager.setChannelService(remoteService);

                        // Only non-master apps watch for binder death, so only they rebind from
                        // here.
                        if (!context.getPackageName().equals(mainPackageName)) {
                            service.linkToDeath(new IBinder.DeathRecipient() {
                                @Override
                                public void binderDied() {
                                    Log.d("CCP", String.format("Local service died (%s)", packageName));
                                    if (sharedServiceManager != null) {
                                        // The manager is marked stopped and rebinds with the same
                                        // callbacks. Clearing remoteService makes pool tasks fail
                                        // into their callbacks until a new connection arrives.
                                        sharedServiceManager.markStopped();
                                        sharedServiceManager.bind(self);
                                    }
                                    remoteService = null;
                                }
                            }, 0);
                        }

                        // Example: if the remote service reports version 16, 17 > 16, so the
                        // bundled kernel is installed and the service restarted; a version of 17
                        // or more continues.
                        if (SDK_VERSION > remoteService.getSDKVersion()) {
                            // update sdk kernel
                            DynamicLibLoaderUtils.updateSDKKernelFromInnerLib(context, false);
                            try {
                                // A failing restart is ignored; the method still returns right
                                // after.
                                remoteService.restart();
                            } catch (Throwable t) {
                            }
                            return;
                        }

                        // Non-master apps rebind the saved account and track with the service's
                        // app id; the master uses the app id held in its SecurityBox.
                        if (!context.getPackageName().equals(mainPackageName)) {
                            bindAccount(cloudChannelHelper.getAccount(), null);
                            int appId = remoteService.getAppId();
                            track(appId);
                        } else {
                            track(securityBox.getAppID());
                        }

                        cloudChannelHelper.postSuccess(callback);
                    }
                } catch (Throwable t) {
                    // Any failure, including remote exceptions, is logged and reported to
                    // callback.
                    Log.e("CCP", "fail to onServiceConnected -- " + t.getMessage(), t);
                    cloudChannelHelper.postFailure(callback, new Exception(t));
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                if (Log.isLoggable("CCP", Log.DEBUG)) {
                    Log.d("CCP", "Local service disconnected!");
                }
                remoteService = null;
            }
        };

        // When shouldInit is false, registration ends here without binding, registering receivers
        // or notifying callback.
        if (!SystemUtils.shouldInit(context)) {
            Log.i(TAG, "current thread:" + Thread.currentThread() + " isn't main thread!");
        } else {
            cloudChannelHelper.registerReceivers();
            sharedServiceManager.bind(serviceConnection);
        }
    }

    /**
     * App ids of zero or below are skipped; otherwise start and info tracking run in that order on
     * the pool.
     */
    final void track(final int appId) {
        if (appId > 0) {
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    AppTracker.trackAppStart(context, appId);
                    AppTracker.trackAppInfo(context, appId);
                }
            });
        }
    }


    public RunnableTaskManager getRunnableTaskManager() {
        return runnableTaskManager;
    }


    boolean isMaster(Context context) {
        return context.getPackageName().equals(mainPackageName);
    }

    public IChannelService getRemoteService() {
        return remoteService;
    }

}
