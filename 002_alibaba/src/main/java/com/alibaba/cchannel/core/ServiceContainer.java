/*
 * Android Service that hosts a ServiceKernel and forwards bind and start commands to it. onCreate
 * reads the production model from the service's meta-data. It then either loads the kernel from
 * the newest external SDK file (RELEASE mode with dynamic libs enabled) or instantiates the
 * built-in class, and then attaches, configures and starts it. Push-service and wakeup listeners
 * are created along with the kernel and notified of onCreate, onStartCommand and onDestroy on the
 * single-thread pool, off the main thread. With a null kernel, every forwarding method does
 * nothing.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.support.ServerConfig;
import com.alibaba.cchannel.push.receiver.CPushServiceListener;
import com.alibaba.cchannel.push.receiver.ChannelWakeupListener;
import com.alibaba.cchannel.utils.DynamicLibLoader;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送服务的容器
 */
public class ServiceContainer extends Service {
    /**
     * Package-visible so SdkVersionListener can download into it; set in onCreate.
     */
    File libFile;

    private ServiceKernel kernel;

    /**
     * Created with this during field initialization. It only stores the reference and asks it for
     * the context later.
     */
    private VersionListener versionListener = new SdkVersionListener(this);

    /**
     * Replaced in onCreate by the meta-data value, which itself defaults to RELEASE.
     */
    private ProductionModel model = ProductionModel.DEV;

    private List<ServiceListener> listeners = new ArrayList<ServiceListener>();

    /**
     * Only the exact string "DEV" under the "production" key selects DEV. A value of "dev", any
     * other value or a missing key yields RELEASE.
     */
    public static ProductionModel readProductionModel(Context context, Class<? extends Service> cls) {
        ProductionModel model = ProductionModel.RELEASE;
        Bundle meta = readMetaData(context, cls);
        if (meta == null) {
            return model;
        }

        String productionModel = meta.getString("production");

        if (ProductionModel.DEV.name().equals(productionModel)) {
            model = ProductionModel.DEV;
        } else {
            model = ProductionModel.RELEASE;
        }
        return model;
    }

    /**
     * Returns null when the component is not found or declares no meta-data.
     */
    private static Bundle readMetaData(Context context, Class<? extends Service> cls) {
        ComponentName cn = new ComponentName(context, cls);
        Bundle metaData = null;
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return metaData;
    }

    @Override
    public void onCreate() {
        if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
            Log.i("CCP:ServiceContainer", "ServiceContainer.onCreate");
        }
        try {
            Context context = this.getApplicationContext();
            this.model = readProductionModel(context, getClass());

            // lib file
            this.libFile = DynamicLibLoader.getLatestSdkFile(context);
            // The same class name is used for both external and built-in loading.
            String serviceCls = "com.alibaba.cchannel.kernel.ChannelService";

            // load sdk from external
            if (CloudChannelConstants.isEnableDynamicLib()
                    && this.model == ProductionModel.RELEASE && this.libFile != null && this.libFile.canRead()) {

                if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
                    Log.i("CCP:ServiceContainer", "ServiceContainer:  load lib from external ...");
                }
                // A null result leaves kernel null, so the service stays up without a kernel and
                // the later forwarding methods do nothing.
                kernel = DynamicLoader.loadService(context, libFile, serviceCls);

                // 外部内核类型低于17时更新SDK内核
                if (kernel != null && CloudChannel.SDK_VERSION > kernel.getType()) {
                    // Returning here skips attach, config, start and the listeners, leaving
                    // updateSdkKernel to replace the external kernel.
                    DynamicLibLoader.updateSdkKernel(context, true);
                    return;
                }

            } else {
                if (Log.isLoggable("CCP:ServiceContainer", Log.INFO)) {
                    Log.i("CCP:ServiceContainer", "ServiceContainer:  load lib from internal ...");
                }
                try {
                    // A failure here becomes a RuntimeException that the outer catch only logs, so
                    // onCreate never throws.
                    this.kernel = (ServiceKernel) Class.forName(serviceCls).newInstance();
                } catch (Throwable e) {
                    throw new RuntimeException("can't load CloudPush sdk kernel.");
                }
            }

            if (this.kernel != null) {
                this.listeners.add(new CPushServiceListener(context, this.kernel));
                this.listeners.add(new ChannelWakeupListener(context, this.kernel));
                // attach and setConfig come before start, so the kernel already has its host
                // service and config when it starts. The version listener is set only when dynamic
                // libs are enabled, so otherwise no SDK download is triggered.
                this.kernel.attach(this);
                if (CloudChannelConstants.isEnableDynamicLib()) {
                    this.kernel.setVersionListener(versionListener);
                }
                this.kernel.setConfig(getServerConfig(context, this, this.model));
                this.kernel.start();
            }

            // Listener callbacks run in turn on the pool thread. A listener that throws is logged,
            // and the rest still run.
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    for (ServiceListener listener : ServiceContainer.this.listeners) {
                        try {
                            listener.onCreate();
                        } catch (Exception e) {
                            Log.e("CCP:ServiceContainer", "fail to onCreate listener:" + listener, e);
                        }
                    }
                }
            });

        } catch (Throwable e) {
            // Any failure is logged and swallowed, so Android still sees a created service.
            Log.e("CCP:ServiceContainer", "fail to create channel service!", e);
            return;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (this.kernel != null) {
            // The death recipient only logs, and a RemoteException from linkToDeath is ignored, so
            // the binder is returned either way.
            IBinder binder = this.kernel.onBind(intent);
            try {
                if (binder != null) {
                    binder.linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            Log.w("CCP:ServiceContainer", "ServiceContainer: binderDied");
                        }
                    }, 0);
                }
            } catch (RemoteException ignore) {
                Log.d("CCP:ServiceContainer", "ServiceContainer: binderDied", ignore);
            }
            return binder;
        }
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (this.kernel != null) {
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Android can deliver a null intent when it restarts a service; such calls are dropped
        // here.
        if (intent == null) {
            Log.e("CCP:ServiceContainer", "intent is null on onStartCommand!");
            return START_NOT_STICKY;
        }
        try {
            if (this.kernel != null) {
                // The kernel's return value is ignored. The container always answers
                // START_NOT_STICKY, so Android does not recreate the service after killing its
                // process.
                this.kernel.handleCommand(intent);
            }
            ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    for (ServiceListener listener : ServiceContainer.this.listeners) {
                        try {
                            listener.onStartCommand(intent, flags, startId);
                        } catch (Exception ignore) {
                            // ignore
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("CCP:ServiceContainer", "fail to onStartCommand ", e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("CCP:ServiceContainer", "ServiceContainer: onDestroy");
        if(this.kernel != null){
            // The kernel stops first, and the listeners' onDestroy runs later on the pool thread.
            this.kernel.stop();
        }

        ThreadPoolFactory.getSingleThreadPool().execute(new Runnable() {

            @Override
            public void run() {
                for (ServiceListener listener : ServiceContainer.this.listeners) {
                    try {
                        listener.onDestroy();
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (this.kernel != null) {
        }
    }

    @Override
    public void onLowMemory() {
        if (this.kernel != null) {
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (this.kernel != null) {
            // Both paths return false, so Android never calls onRebind for this service.
            return false;
        }
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        if (this.kernel != null) {
        }
    }

    /**
     * 根据生产模式和meta-data中的vipServerURL生成服务配置
     */
    private static ServerConfig getServerConfig(Context context, ServiceContainer container, ProductionModel model) {
        // The production model is always set. url is only overwritten when the "vipServerURL"
        // meta-data is non-blank; otherwise ServerConfig's default stays.
        ServerConfig config = new ServerConfig();
        config.productionModel = model;
        Bundle meta = readMetaData(context, container.getClass());
        if (meta != null) {
            String url = meta.getString("vipServerURL");
            if (url != null && !url.trim().equals("")) {
                config.url = url;
            }
        }
        return config;
    }

    /**
     * ServiceContainer的生产模式
     */
    public enum ProductionModel {
        /**
         * DEV turns off external kernel loading in onCreate and makes BaseChannelService.isDev
         * return true.
         */
        DEV, RELEASE
    }

}
