/*
 * Watches for other apps being uninstalled and relays each removal as a detach broadcast, and
 * starts and binds the channel service for a given connection. The constructor registers the
 * package-removal receiver at once and close unregisters it, so each instance should be closed
 * when no longer needed. connect must run before getPlatformId, getSid or getAppId, which forward
 * to the connection it stores. Before starting the service, connect unpacks the bundled SDK when
 * dynamic loading is on, the production model is RELEASE and no readable SDK file exists.
 */
package com.alibaba.cchannel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.utils.DynamicLibLoader;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service manager <br>
 */
public final class ServiceManager {

    private static final String TAG = "CCP:ServiceManager";

    private Context context;

    private ConnectionInfo connection;

    private String targetPackage;

    /**
     * Registered in the constructor and unregistered in close; it is kept in a field so close can
     * pass the same instance back to the context.
     */
    private final BroadcastReceiver receiver;

    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Constructor
     *
     * @param context application context
     */
    public ServiceManager(final Context context) {
        this.context = context;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                final String dataString = intent.getDataString();
                // The data is a package URI such as package:com.example.app, so removing the
                // scheme leaves the bare package name com.example.app.
                final String dataPackage = dataString.replace("package:", "");
                final String pkgName = context.getPackageName();
                // An update also removes the package first; it stays installed.
                if (dataPackage.equals(pkgName) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }

                // Other receivers learn which app went away from the packageName extra set below.
                Intent detachIntent = new Intent("com.alibaba.cpush.app.detach");
                try {
                    detachIntent.putExtra("packageName", dataPackage);
                    // The flag lets the broadcast also reach apps in the stopped state, whose
                    // receivers would otherwise not get it; the constant exists only from this API
                    // level on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        detachIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    }
                    context.sendBroadcast(detachIntent);
                } catch (Exception e) {
                    // A failed send is only logged, so the receiver callback never throws.
                    Log.e("CCP", "detachIntent" + e);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        this.context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Connect to service
     *
     * @param connectionInfo connection info
     */
    public final void connect(ConnectionInfo connectionInfo) {
        final ServiceContainer.ProductionModel mode = ServiceContainer.readProductionModel(context,
            ServiceContainer.class);
        final File file = DynamicLibLoader.getLatestSdkFile(context);
        // Extraction runs only when all three conditions hold; if it fails, the failure is logged
        // and connect still starts the service.
        if (CloudChannelConstants.isEnableDynamicLib()
            && mode == ServiceContainer.ProductionModel.RELEASE && (file == null || !file.canRead())) {
            try {
                DynamicLibLoader.extractBundledSdk(file);
            } catch (Exception e) {
                Log.w("CCP", "SharedServiceManager: extract sdk to (" + file + ")");
            }
        }

        // getPlatformId, getSid and getAppId read this field, so calling them before connect
        // throws NullPointerException.
        this.connection = connectionInfo;

        Intent intent = new Intent();
        intent.setAction(connectionInfo.getAction());
        intent.putExtra("account", connectionInfo.getAccount());
        intent.putExtra("action_from", context.getPackageName());
        // A service intent must name its package from Android 5.0 on.
        intent.setPackage(context.getPackageName());

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "start and bind service by intent:" + intent + ",account:"
                + connectionInfo.getAccount());
        }
        // startService keeps the service running after unbinding, while bindService with
        // BIND_AUTO_CREATE creates it if needed and delivers the binder to connectionInfo, which
        // serves as the ServiceConnection.
        context.startService(intent);
        context.bindService(intent, connectionInfo, Context.BIND_AUTO_CREATE);
    }

    /**
     * Set the package that runs the service
     *
     * @param targetPackage the service's package
     */
    public final void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    /**
     * Mark as closed
     */
    public final void close() {
        // The flag is set before unregistering. Throwable is swallowed because unregisterReceiver
        // throws IllegalArgumentException when the receiver is no longer registered, for example
        // on a second close.
        this.closed.set(true);
        try {
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
        }
    }

    /**
     * Get platform id
     *
     * @return platform id
     */
    public final int getPlatformId() {
        return connection.getPlatformId();
    }

    /**
     * Get sid
     *
     * @return sid
     */
    public final String getSid() {
        return connection.getSid();
    }

    /**
     * Get app id
     *
     * @return app id
     */
    public final int getAppId() {
        return connection.getAppId();
    }
}
