/*
 * Sets up and keeps up the cloud channel session for the owning component. initSession loads
 * configuration through initConfig and asks the provider for a session ID. It stores that ID in
 * the shared SecurityBox and reports the outcome through callbacks posted to the handler.
 * registerReceivers listens for channel status broadcasts, running queued tasks once connected,
 * and for session-invalid broadcasts, fetching a fresh ID on a background thread. The account is
 * kept on its own in a private preferences file.
 */
package com.alibaba.cchannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.core.ServiceContainer;
import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.push.receiver.CPushMessageReceiver;
import com.alibaba.cchannel.push.receiver.ChannelStatus;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

class CloudChannelHelper {
    
    private Context context;
    
    /**
     * Every success and failure callback is posted here, so callbacks run on this handler's thread
     * rather than on the worker.
     */
    private Handler handler;
    
    /**
     * Supplies session IDs; when it is null, initSession and the session-invalid refresh both do
     * nothing.
     */
    private CloudChannelInitializeProvider provider;
    
    /**
     * Both receivers are built on the first registration and then reused by later registrations
     * and by unregisterReceivers.
     */
    private BroadcastReceiver systemReceiver;
    
    private CPushMessageReceiver messageReceiver;
    
    CloudChannelHelper(Context context, Handler handler, CloudChannelInitializeProvider provider) {
        this.context = context;
        this.handler = handler;
        this.provider = provider;
    }
    
    /**
     * A null account is ignored rather than clearing the stored one; commit writes synchronously,
     * so the value is on disk when this returns.
     */
    void saveAccount(final String account) {
        if (account == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        sp.edit().putString("account", account).commit();
    }
    
    public void removeAccount() {
        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        sp.edit().remove("account").commit();
    }
    
    void invokeSuccessCallback(final RunnableCallback callback, final Object result) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }
    
    /** Without a callback the failure is rethrown. */
    void invokeFailedCallback(final RunnableCallback callback, final Exception exception) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(exception);
                }
            });
        } else {
            throw new RuntimeException(exception);
        }
    }
    
    /**
     * With no callback the request runs on the caller's thread and any failure reaches the caller
     * as a RuntimeException. With a callback it runs on the shared single-thread pool and the
     * outcome arrives through the handler. A null provider means no work and no callback.
     */
    void initSession(final Context context, final RunnableCallback<String> callback) {
        if (provider != null) {
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the built-in provider asks for the full configuration, which
                        // initConfig requires to carry a public key; any other provider gets the
                        // server part alone.
                        ConfigManager.ConfigType configType = provider instanceof DefaultCloudChannelInitializeProvider?ConfigManager.ConfigType.all : ConfigManager.ConfigType.server;
                        initConfig(context, configType);
                        String sid = provider.init(false);
                        // A provider signals failure by returning null; turning that into an
                        // exception sends it down the same failure path as thrown errors.
                        if (sid == null) {
                            throw new Exception(" init sid failed .");
                        }
                        SecurityBoxHolder.getSecurityBox().storeSID(sid);
                        invokeSuccessCallback(callback, sid);
                    } catch (Exception e) {
                        invokeFailedCallback(callback, e);
                        Log.e("CloudChannel", "initSession : ", e);
                    }
                }
            };
            if (callback == null) {
                request.run();
            } else {
                ThreadPoolFactory.getSingleThreadPool().execute(request);
            }
        }
    }
    
    /**
     * Builds a ConfigManager from the fetch URL and the stored platformKey, which must already
     * exist because it is unboxed. It loads the requested configuration and copies its public key
     * and app ID into the SecurityBox before returning it.
     */
    ConfigManager.Config initConfig(Context context, ConfigManager.ConfigType configType) throws Exception {
        SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
        ConfigManager configManager = new ConfigManager(context, 
                CloudChannelConstants.get_CONFIG_FETCH_URL(), (byte) 17,
                SecurityBoxHolder.getSecurityBox().readCustomState("platformKey", Integer.class).intValue());
                
        
        // DEV passes forceReload true to loadConfig; every other production model passes false.
        boolean forceReload = ServiceContainer.ProductionModel.DEV == ServiceContainer.getProductionModel(context, ServiceContainer.class);
        ConfigManager.Config config = configManager.loadConfig(configType, forceReload);
        // A missing public key is fatal only when the full configuration was requested; a
        // server-only load may lack it.
        if (config == null || (ConfigManager.ConfigType.all == configType && config.publicKey == null)) {
            throw new Exception("faield to init system config .");
        }
        if (config.publicKey != null) {
            securityBox.setPublicKey(config.publicKey);
        }
        // An app ID of zero or less counts as absent and leaves the stored one unchanged.
        if (config.appId > 0) {
            securityBox.storeAppID(config.appId);
        }
        return config;
    }
    
    void registerReceivers() {
        if (messageReceiver == null) {
            messageReceiver = new CPushMessageReceiver() {
                @Override
                protected void onChannelStatusChanged(Context context,
                        ChannelStatus channelStatus) {
                    if (channelStatus == ChannelStatus.CONNECTED) {
                        // Tasks queued while disconnected run once the channel reports CONNECTED;
                        // other status values are ignored.
                        CloudChannel.getInstance().getRunnableTaskManager().executeAsyncTasks(handler);
                    }
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_STATUS");
        intentFilter.addAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
        context.registerReceiver(messageReceiver, intentFilter);
        
        if (systemReceiver == null) {
            systemReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.alibaba.cchannel.action.CHANNEL_SID_INVALID"
                            .equals(intent.getAction())) {
                        final CloudChannel cloudChannel = CloudChannel.getInstance();
                        // Only the master process refreshes the session; other processes receiving
                        // the same broadcast return at once.
                        if (!cloudChannel.isMaster(context)) {
                            return;
                        }
                        if (provider != null) {
                            // The fetch goes over the network, so it runs off the receiver's thread.
                            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // true marks this as a refresh; a null result becomes an
                                        // exception so it is logged like other failures, and the
                                        // stored ID stays as it was.
                                        String sid = provider.init(true);
                                        if (sid != null) {
                                            cloudChannel.updateSID(sid);
                                        } else {
                                            throw new IllegalArgumentException("sid is null.");
                                        }
                                    } catch (Exception e) {
                                        Log.e("CloudChannel", "Failed to fetch sid. CloudChannel will be disabled!", e);
                                    }
                                }
                            });
                        }
                    }
                }
            };
        }
        IntentFilter systemIntentFilter = new IntentFilter();
        systemIntentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
        context.registerReceiver(systemReceiver, systemIntentFilter);
    }
    
    /**
     * Only unregisters receivers that were created, so it does nothing if registerReceivers was
     * never called.
     */
    void unregisterReceivers() {
        if (messageReceiver != null) {
            context.unregisterReceiver(messageReceiver);
        }
        if (systemReceiver != null) {
            context.unregisterReceiver(systemReceiver);
        }
    }
    
}
