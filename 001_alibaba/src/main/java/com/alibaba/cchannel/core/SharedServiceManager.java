/*
 * Client-side manager that starts and binds the channel service and keeps the
 * ServiceConnectionInfo used for the bind. The constructor registers a package-removed receiver on
 * the given context, which broadcasts a detach intent naming each uninstalled package. bind first
 * extracts the bundled library when dynamic loading is on and the cache is unreadable. It then
 * targets the service package that ServiceProcessFinder reports or, if none is found, this app.
 */
package com.alibaba.cchannel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.util.ServiceProcessFinder;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * 类SharedServiceManager的描述: 服务Service的连接管理器。
 * 
 */
public final class SharedServiceManager {
    private AtomicBoolean       stopped = new AtomicBoolean(false);
    private Context             context;
    private String              targetPackage;
    // 保存连接回调。
    private ServiceConnectionInfo connection;

    private final BroadcastReceiver packageReceiver;

    public SharedServiceManager(final Context ctx) {
        context = ctx;

        // 其他应用被卸载时，通知撤销对应APP的相关服务。
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The data string has the form package:name, so stripping the prefix turns
                // package:com.example.app into com.example.app; removal of this app itself is
                // ignored.
                String packageName = intent.getDataString().replace("package:", "");
                // An update also removes the package first; it stays installed.
                if (packageName.equals(ctx.getPackageName()) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                // 通知对应的通道绑定服务。
                Intent detachIntent = new Intent("com.alibaba.cchannel.app.detach");
                try {
                    detachIntent.putExtra("packageName", packageName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        // From API 12 on, broadcasts skip stopped apps by default; this flag lets
                        // the detach intent reach them too.
                        detachIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }

                    ctx.sendBroadcast(detachIntent);
                } catch (Exception e) {
                    Log.e("CCP", "detachIntent" + e);
                }
            }
        };

        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageFilter);
    }

    /**
     * 连接指定匹配到的Service。
     * 
     * @param info 连接结果回调。
     */
    public void bind(ServiceConnectionInfo info) {
        File cachePath = DynamicLibLoaderUtils.getSDKCachePath(context);
        // 不存在线下文件，则从application内部抽取一份
        if (CloudChannelConstants.isEnableDynamicLib() &&(cachePath == null || !cachePath.canRead())) {
            try {
                // A failure is only logged and binding still goes ahead; ServiceContainer then
                // loads its built-in kernel because the cache stays unreadable.
                DynamicLibLoaderUtils.extractInnerLib(cachePath);
            } catch (Exception e) {
                Log.w("CCP", "SharedServiceManager: extract sdk to (" + cachePath + ")");
            }
        }
        // 保存连接信息。
        this.connection = info;

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(info.getAction());
        String servicePackage= ServiceProcessFinder.findServicePackageName(context);
        //查找指定服务的时候，当无法确定服务进程时，查找自己进程的服务
        if(TextUtils.isEmpty(servicePackage)){
            serviceIntent.setPackage(context.getPackageName());
        }else{
            serviceIntent.setPackage(servicePackage);
        }
 

        // 启动绑定的Service进程。
        context.startService(serviceIntent);

        // Starting the service before binding keeps it running after the last client unbinds,
        // which BIND_AUTO_CREATE alone would not do.
        context.bindService(serviceIntent, info, Context.BIND_AUTO_CREATE);
    }

    public final void setTargetPackage(String pkg) {
        this.targetPackage = pkg;
    }

    public final void markStopped() {
        stopped.set(true);
    }

    /**
     * connection is set only by bind, so calling this or getPlatformKey before bind throws
     * NullPointerException.
     */
    public final String getSid() {
        return connection.getSid();
    }

    public final int getPlatformKey() {
        return connection.getPlatformKey();
    }

}
