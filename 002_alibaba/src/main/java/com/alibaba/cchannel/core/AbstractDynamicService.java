/*
 * Provides a base DynamicService whose lifecycle callbacks do nothing and whose setters record the
 * main app's identity, session, host service, listener and settings in protected fields for
 * subclasses. onCreate reads the package name from the host service, so setHostService or the
 * two-argument constructor must come first.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.alibaba.cchannel.core.support.SystemSettings;

import java.util.concurrent.atomic.AtomicBoolean;

public class AbstractDynamicService implements DynamicService {

    /**
     * Starts false; nothing here changes it, so subclasses own the started state.
     */
    protected AtomicBoolean started = new AtomicBoolean(false);

    protected int mainAppID;

    protected int mainPlatformKey;

    protected String mainPackageName;

    protected String mainAppAccount;

    protected String mainAppSID;

    protected Service hostService;

    protected VersionListener versionListener;

    /**
     * Starts as a fresh SystemSettings so isDevelopModel has something to read before
     * setSystemSettings replaces it.
     */
    protected SystemSettings systemSettings = new SystemSettings();
    
    /**
     * Leaves hostService null; it lets an instance be created by reflection and set up through the
     * setters afterwards.
     */
    public AbstractDynamicService(){
        
    }
    
    public AbstractDynamicService(Service hostService,VersionListener versionListener) {
        this.hostService = hostService;
        this.versionListener = versionListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mainPackageName = hostService.getApplicationContext().getPackageName();
    }

    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // 0 equals Service.START_STICKY_COMPATIBILITY; subclasses override this to choose another
        // restart mode.
        return 0;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void setVersionListener(VersionListener listener) {
        this.versionListener = listener;
    }

    @Override
    public void setAppID(int appID) {
        this.mainAppID = appID;
    }

    @Override
    public void setAppAccount(String appAccount) {
        this.mainAppAccount = appAccount;
    }

    @Override
    public void setAppSID(String appSID) {
        this.mainAppSID = appSID;
    }

    @Override
    public void setPlatformKey(Integer platformKey) {
        // The Integer is unboxed, so a null platform key throws NullPointerException.
        this.mainPlatformKey = platformKey;
    }

    @Override
    public void reportMessage(int appKey, long mess, byte type, boolean smsFullEnabled) {

    }

    @Override
    public void wakeup() {

    }

    public boolean isDevelopModel(){
        // Calls equals on the settings' model, so a null productionModel throws here.
        return systemSettings.productionModel.equals(ServiceContainer.ProductionModel.DEV);
    }

    @Override
    public void setSystemSettings(SystemSettings setting) {
        this.systemSettings = setting;
    }

    public void setMainAppSID(String mainAppSID) {
        this.mainAppSID = mainAppSID;
    }

    @Override
    public byte getSDKVersion() {
        return 0;
    }

    public Service getHostService() {
        return hostService;
    }

    @Override
    public void setHostService(Service hostService) {
        this.hostService = hostService;
    }
}
