/*
 * Android service that hosts the channel kernel. onCreate requires the service to be exported. It
 * then takes the kernel from the cached dynamic library when that is enabled and readable, or else
 * from the app's own classes, attaches itself and starts it. Bind, start-command and destroy calls
 * reach the kernel on the calling thread, and each registered ServiceListener is notified through
 * the single-thread pool. kernel is set only in onCreate; if loading fails it stays null and the
 * other callbacks skip it.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.cchannel.push.receiver.CPushServiceListener;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 通道SDK的服务容器，用于加载通道服务内核
 * 
 */
public class ServiceContainer extends Service {

    /**
     * 通道服务内核引用
     */
    private ServiceKernel      kernel;

    /**
     * 升级侦听器，主要用来更新内部SDK时使用
     */
    private VersionListener    versionListener = new ServiceContainerVersionListener(this);

    /**
     * 服务监听器，主要用于服务的相关回调，如onCreate/onDestroy等
     */
    private List<ServiceListener> listeners = new ArrayList<ServiceListener>();

    /**
     * 动态服务jar包的缓存目录。
     */
    File cachePath;

    public void onCreate() {
        if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
            Log.i("CCP:ServiceContainer", "ServiceContainer.onCreate");
        }

        // 验证服务自身必须为exported
        try {
            // This check sits outside the outer try, so a service that is not exported makes
            // onCreate throw; only a missing service info is tolerated and logged.
            ComponentName coms = new ComponentName(this, this.getClass());
            ServiceInfo info =
                    getPackageManager().getServiceInfo(coms,
                            PackageManager.GET_SERVICES);
            if (!info.exported) {
                throw new RuntimeException("service exported must be true");
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CCP:ServiceContainer", "cant find serviceInfo");
        }

        try {
            Context context = getApplicationContext();
            // cachePath is kept in a field because ServiceContainerVersionListener downloads into
            // it, and it is read here even when dynamic loading is off.
            cachePath =
                    DynamicLibLoaderUtils.getSDKCachePath(context);
            // 如果允许外部加载lib，则从外部加载
            if (CloudChannelConstants.isEnableDynamicLib()
                    && cachePath != null && cachePath.canRead()) {
                if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
                    Log.i("CCP:ServiceContainer", "ServiceContainer:  load lib from external ...");
                }
                // Reached only when dynamic loading is enabled and the cache path is readable;
                // loadKernel returns null instead of throwing on a bad library.
                kernel = KernelLoader.loadKernel(context, cachePath,
                        "com.alibaba.cchannel.kernel.ChannelService");
                // A cached kernel that fails to load gives way to the built-in one.
                if (kernel == null) {
                    // If this reflective load also throws, the outer catch logs it and the service
                    // goes on with kernel null.
                    kernel = (ServiceKernel) Class.forName(
                            "com.alibaba.cchannel.kernel.ChannelService").newInstance();
                }

                // 外部内核版本过低时，从内部lib更新
                if (kernel != null
                        && CloudPushServiceImpl.SDK_VERSION > kernel.getVersion()) {
                    // Example: with SDK_VERSION 5 and a cached kernel that reports 3, the bundled
                    // library is written back to the cache and onCreate returns here. The kernel
                    // field stays set, so later bind and start-command calls still reach it, but
                    // it was never attached, started, given the version listener or given
                    // listeners.
                    DynamicLibLoaderUtils.updateSDKKernelFromInnerLib(context, true);
                    return;
                }
            } else {
                if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
                    Log.i("CCP:ServiceContainer", "ServiceContainer:  load lib from internal ...");
                }
                // 不允许外部加载，直接从内部加载
                try {
                    // The outer catch catches the RuntimeException thrown below, so onCreate
                    // itself returns normally with kernel left null.
                    kernel = (ServiceKernel) Class.forName(
                            "com.alibaba.cchannel.kernel.ChannelService").newInstance();
                } catch (Throwable e) {
                    // 无法从application内部加载Kernel
                    throw new RuntimeException("can't load CloudPush sdk kernel.");
                }
            }

            if (kernel != null) {
                // The listener is added before the pool task is submitted, so that task always
                // sees it; this is the only place the list is filled.
                listeners.add(new CPushServiceListener(context, kernel));
                kernel.attachService(this);
                // Without dynamic loading the kernel gets no version listener and so has no path
                // to trigger a download.
                if(CloudChannelConstants.isEnableDynamicLib()){
                    kernel.setVersionListener(versionListener);
                }
                kernel.start();
            }
            // 抛在一个线程中执行，不阻塞本线程。
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    for (ServiceListener listener : listeners) {
                        try {
                            listener.onCreate();
                        } catch (Exception e) {
                            Log.e("CCP:ServiceContainer", "fail to onCreate listener:" + listener, e);
                        }
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("CCP:ServiceContainer", "fail to create channel service!", e);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        if (kernel != null) {
            IBinder result = kernel.onBind(intent);
            if (result != null) {
                try {
                    // The death recipient only logs; nothing is reloaded or bound again when the
                    // binder dies.
                    result.linkToDeath(new IBinder.DeathRecipient() {
                        public void binderDied() {
                            Log.w("CCP:ServiceContainer", "ServiceContainer: binderDied");
                        }
                    }, 0);
                } catch (RemoteException e) {
                    Log.d("CCP:ServiceContainer", "ServiceContainer: binderDied", e);
                }
            }
            return result;
        }
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (kernel != null) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // The system passes a null intent when it restarts a sticky service that has no pending
        // command; returning START_NOT_STICKY here avoids another restart from that path.
        if (intent == null) {
            Log.e("CCP:ServiceContainer", "intent is null on onStartCommand!");
            return START_NOT_STICKY;
        }

        try {
            if (kernel != null) {
                kernel.onStartCommand(intent);
            }
            // 抛在一个线程中执行，不阻塞本线程。
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    // The captured final parameters are read later on the pool thread; failures
                    // here are dropped without logging.
                    for (ServiceListener listener : listeners) {
                        try {
                            listener.onStartCommand(intent, flags, startId);
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("CCP:ServiceContainer", "fail to onStartCommand ", e);
        }

        // 最终都认为START_STICKY
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("CCP:ServiceContainer", "ServiceContainer: onDestroy");
        if (kernel != null) {
            // The kernel stops synchronously, but the listeners' onDestroy calls run later on the
            // pool and may finish after this service is gone.
            kernel.stop();
        }
        // 抛在一个线程中执行，不阻塞本线程。
        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                for (ServiceListener listener : listeners) {
                    try {
                        listener.onDestroy();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (kernel != null) {
        }
    }

    @Override
    public void onLowMemory() {
        if (kernel != null) {
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (kernel != null) {
            return false;
        }
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        if (kernel != null) {
        }
    }

}
