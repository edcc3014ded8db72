/*
 * Binder-side implementation of IChannelService that serves client apps over IPC by delegating to
 * ChannelService and its ProtocolClient channel. Every per-app call identifies its caller with
 * getCallingUid and looks up the caller's registration in ChannelService.getApps, keyed by the uid
 * as a decimal string. Channel operations either block on the binder thread for up to
 * REQUEST_TIMEOUT seconds on a Future, or go through runOnService, which queues them as offline
 * tasks while the channel is not ready. Server replies become return values, TcpResponse status
 * codes, or RemoteExceptions that carry the original cause.
 */
package com.alibaba.cchannel.kernel;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.kernel.task.AttachManager;
import com.alibaba.cchannel.kernel.task.ChannelMessage;
import com.alibaba.cchannel.kernel.task.ClickTask;
import com.alibaba.cchannel.lrpc.TcpResponse;
import com.alibaba.cchannel.utils.SystemUtils;
import com.alibaba.cpush.client.ProtocolClient;
import com.alibaba.cpush.codec.AttachAckPacket;
import com.alibaba.cpush.codec.DetachAckPacket;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.Response;
import com.alibaba.cpush.codec.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class IChannelServiceStub extends IChannelService.Stub {
    private ChannelService service;
    /**
     * Seconds to wait on each Future returned by the channel; every wait in this class uses it.
     */
    public static final int REQUEST_TIMEOUT = 15;

    public IChannelServiceStub(ChannelService service) {
        this.service = service;
    }

    /**
     * get the did .
     */
    @Override
    public String getDeviceID() throws RemoteException {
        return service.getDeviceId();
    }

    /**
     * addTag
     */
    @Override
    public boolean addTag(String tagName) throws RemoteException {
        // Returns false when the caller is not bound, the request fails, or no reply arrives
        // within REQUEST_TIMEOUT.
        return sendTagRequest(tagName, "/putTagOnDevice");
    }

    /**
     * removeTag
     */
    @Override
    public boolean removeTag(String tagName) throws RemoteException {
        return sendTagRequest(tagName, "/delTagOnDevice");
    }

    /**
     * get the appid
     */
    @Override
    public int getAppId() throws RemoteException {
        // Returns -1 when the caller is not bound or its appID entry is not a number.
        return getAppIdForCaller();
    }

    /**
     * bind the calling package's account with the given sid.
     */
    @Override
    public void bindAccountWithSID(int platformId, String sid, String account)
        throws RemoteException {

        // The caller's uid is available only on the binder thread, so it is read before anything
        // is queued.
        final int uid = getCallingUid();
        String packageName;
        // Only the first package for the uid is used; a uid with no packages is rejected with
        // nothing sent.
        if ((packageName = getPackageNameForUid(uid)) == null) {
            Log.e("CCP:IChannelServiceStub", "bindAccount (invalid caller ...)");
            return;
        }

        // When AttachManager.needsUpdate returns false for this uid and account, no attach request
        // is sent at all.
        if (!AttachManager.needsUpdate(uid, account)) {
            return;
        }

        // register=true only changes the label in the success log line.
        registerChannelInternal(uid, platformId, sid, account, packageName, true);
    }

    /**
     * attach a package to the service; only the main package may call this.
     * @param appId       the appid
     * @param packageName       the packagename
     */
    @Override
    public void _mappingMaster(int appId, String packageName) {

        final int uid = getCallingUid();
        String actualPkg = getPackageNameForUid(uid);
        // Only the service's own package passes. An unknown uid yields null, which never equals
        // the package name, so it is rejected too.
        if (!service.getPackageName().equals(actualPkg)) {
            Log.e("CCP:IChannelServiceStub", "mappingMaster (invalid caller ...)");
            return;
        }

        service.getTracker()
            .attach(uid, appId, actualPkg, packageName);
    }

    @Override
    public void reconnect(String sid) throws RemoteException {
        service.reconnect(sid);
    }

    /**
     * send a request to the tcp server.
     * @param version    the request's version
     * @param platformId the platform id
     * @param sid        the session id
     * @param seedKey    the seed key that encrypts the request
     * @param payload  the payload
     * @return  the TcpResponse
     * @throws RemoteException
     */
    @Override
    public TcpResponse request(byte version, int platformId, String sid, String seedKey,
                               byte[] payload) throws RemoteException {

        ProtocolClient channel = service.getChannel();
        // The call fails fast with a RemoteException when there is no connected channel, rather
        // than waiting for a timeout.
        if (channel == null || !channel.isConnected()) {
            RemoteException remoteException = new RemoteException();
            remoteException.initCause(new RuntimeException("Channel is not opened!"));
            throw remoteException;
        }
        try {

            Future<?> future = channel.sendRequest(version, platformId, sid, seedKey,
                                                payload);
            // A missing reply within 15 seconds throws TimeoutException, which the catch below
            // turns into a RemoteException.
            Response tcpResponse = (Response) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
            if (tcpResponse == null) {
                return null;
            }

            TcpResponse response = new TcpResponse();
            // Maps codec statuses to channel codes: invalid sid becomes 10, a failed RPC becomes
            // 9, and success becomes 0. Any other status leaves channelStatusCode as TcpResponse
            // sets it.
            switch (tcpResponse.statusCode) {
                case reject_invalid_sid:
                    response.channelStatusCode = 10;
                    break;
                case reject_rpc_invoke_fail:
                    response.channelStatusCode = 9;
                    break;
                case success:
                    response.channelStatusCode = 0;
                    break;
                default:
                    break;
            }
            if (response.channelStatusCode == 0) {
                // The payload is copied only for status 0; for example, a reject_invalid_sid reply
                // returns code 10 with no payload.
                response.payload = tcpResponse.payload;
            }
            return response;
        } catch (Exception e) {
            // Any failure, including a timeout, a failed send or an unexpected reply type, reaches
            // the caller as a RemoteException whose cause is the original exception.
            RemoteException remoteException = new RemoteException();
            remoteException.initCause(e);
            throw remoteException;
        }

    }

    /**
     * unbindAccount
     * @param sid
     * @param platformId
     */
    @Override
    public void unbindAccount(String sid, int platformId) throws RemoteException {

        final int uid = getCallingUid();
        Map<String, String> info = getAppInfo(uid);
        // An unbound caller is ignored silently.
        if (info == null) {
            // register first.
            return;
        }

        String packageNameCaller = getPackageNameForUid(getCallingUid());

        // Unbinding reuses the attach path with an empty account and register=false, so an attach
        // is sent with no account.
        registerChannelInternal(uid, platformId, sid, "", packageNameCaller, false);

    }

    /**
     * unregister channel
     * @throws RemoteException
     */
    @Override
    public void unregister() throws RemoteException {

        // The uid is captured here because the message may run later from the offline queue, off
        // the binder thread.
        final int uid = getCallingUid();
        runOnService(new ChannelMessage() {
            @Override
            public void execute(ProtocolClient client) throws Exception {
                // App info is looked up when the message runs, so a registration removed in the
                // meantime makes it a no-op.
                Map<String, String> info = getAppInfo(uid);
                if (info == null) {
                    // register first.
                    return;
                }

                // A non-numeric appID throws here; when the message runs immediately, runOnService
                // wraps that exception in a RemoteException.
                Future<?> future = client.sendDetach(Integer
                                                            .parseInt(info.get("appID")));
                DetachAckPacket ackPacket = (DetachAckPacket) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);

                if (ackPacket == null
                    || ackPacket.statusCode == StatusCode.reject_identity_invalid) {
                    Log.e("CCP:IChannelServiceStub", "unregister (" + "Invalid appID or appKey" + ")");
                }

                service.getTracker().detach(uid);

            }
        });

    }

    /**
     * send an inner request over the channel.
     * @param url     the channel url
     * @param content Json body
     * @return the response body
     * @throws RemoteException
     */
    @Override
    public String innerRequest(String url, String content) throws RemoteException {

        ProtocolClient channel = service.getChannel();
        // Same fail-fast guard as request.
        if (channel == null || !channel.isConnected()) {
            RemoteException remoteException = new RemoteException();
            remoteException.initCause(new RuntimeException("Channel is not opened!"));
            throw remoteException;
        }
        try {
            Future<?> future = channel.sendInnerRequest(url, content);
            InnerResponse tcpResponse = (InnerResponse) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);

            // A null reply is returned to the caller as a null body.
            if (tcpResponse == null)
                return null;

            return tcpResponse.responseBody;
        } catch (Exception e) {
            RemoteException remoteException = new RemoteException();
            remoteException.initCause(e);
            throw remoteException;
        }
    }

    @Override
    public void wakeup() throws RemoteException {
        service.reset();
    }

    /**
     * if accept is true send a click report through the channel, else acknowledge the message through the service
     * @param msgId  the messageId
     * @param type   the report's type
     * @param accept whether a package which invoke this method accept
     * @throws RemoteException
     */
    @Override
    public void reportMessage(long msgId, byte type, boolean accept) throws RemoteException {
        int appId;
        // A caller that is not bound gets no report and no error.
        if ((appId = getAppIdForCaller()) == -1) {
            return;
        }

        // Accepted messages send a click report through runOnService, which runs it now or queues
        // it; declined ones are acknowledged through the service directly.
        if (accept) {
            final ClickTask task = new ClickTask();
            task.setAppId(appId);
            task.setMessageId(msgId);
            task.setType(type);
            runOnService(task);
        } else {
            service.ackMessage(appId, msgId, type);
        }
    }

    /**
     * sends the caller's accept time window to the server through the channel
     * @throws RemoteException
     */
    @Override
    public void setAcceptTime(final int startHour, final int startMinute, final int endHour,
                              final int endMinute) throws RemoteException {
        // The caller is known only on the binder thread, not when a queued task runs later.
        final int appId = getAppIdForCaller();
        runOnService(new ChannelMessage() {
            @Override
            public void execute(ProtocolClient client) throws Exception {
                // The check happens when the message runs, so a queued message for an unbound
                // caller does nothing.
                if (appId == -1) {
                    return; // No appdId
                }

                try {
                    int acceptType = 0;
                    // Choosing acceptType: all zeros gives 0; equal start and end, e.g. 9:15 to
                    // 9:15, gives 0; 0:00 to 23:59 gives 2; any other window, e.g. 8:30 to 22:00,
                    // gives 1.
                    if (startHour == 0 && startMinute == 0 && endHour == 0 && endMinute == 0) {
                        acceptType = 0;
                    } else if (startHour == endHour && startMinute == endMinute) {
                        acceptType = 0;
                    } else if (startHour == 0 && startMinute == 0 && endHour == 23
                               && endMinute == 59) {
                        acceptType = 2;
                    } else {
                        acceptType = 1;
                    }
                    Log.d("CCP:IChannelServiceStub", "startH:" + startHour + ", startMS:" + startMinute + ", endH:"
                               + endHour + ", endMS:" + endMinute + ", acceptType:" + acceptType);
                    JSONObject json = new JSONObject();
                    json.put("appId", appId);
                    json.put("deviceId", service.getDeviceId());
                    json.put("acceptType", acceptType);
                    json.put("startHour", startHour);
                    json.put("startMinute", startMinute);
                    json.put("endHour", endHour);
                    json.put("endMinute", endMinute);
                    Future<?> future = client
                        .sendInnerRequest("/alipushManagerService/setAppDeviceAcceptConfig",
                                      json.toString());
                    InnerResponse tcpResponse = (InnerResponse) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
                    // Only a missing reply is checked; the contents of a reply are not read.
                    if (tcpResponse == null) {
                        return;
                    }
                } catch (Exception e) {
                    // Failures are logged here and not rethrown, so runOnService never sees them
                    // and the caller gets no error.
                    Log.e("CCP:IChannelServiceStub", e.getMessage());
                }
            }
        });

    }

    /**
     * get the mainPackageName
     * @throws RemoteException
     */
    @Override
    public String getMainPackageName() throws RemoteException {
        return service.getPackageName();
    }

    @Override
    public List<String> getAttachedApplications() throws RemoteException {
        List<String> result = new ArrayList<String>();
        // Lists the packageName of every registered app in the map's iteration order, whichever
        // uid calls.
        for (Map.Entry<String, Map<String, String>> i : ChannelService.getApps().entrySet()) {
            result.add(i.getValue().get("packageName"));
        }
        return result;
    }

    @Override
    public byte getSDKVersion() {
        return this.service.getVersion();
    }

    /**
     * restart the channel service
     * @throws RemoteException
     */
    @Override
    public void restart() throws RemoteException {
        SystemUtils.restartSelf(this.service.getService());
    }

    /**
     * check is the isReady of the caller and service(according to the caller).
     * @throws RemoteException
     */
    @Override
    public boolean isReadyForCommunicate() throws RemoteException {
        int uid = getCallingUid();

        boolean isReady = service.isChannelReady();
        // The main package needs only a ready channel; any other caller must also be bound. For an
        // unbound caller, getAppInfo logs an error on every check.
        if (isMainPackageCaller(uid)) {
            return isReady;
        }
        return isReady && getAppInfo(uid) != null;
    }

    /**
     * run the task right away when the channel is ready, else hand it to the service
     * @param run
     * @throws RemoteException
     */
    private void runOnService(ChannelMessage run) throws RemoteException {
        // The channel is fetched before the readiness check and is passed to the message only when
        // the service reports ready.
        ProtocolClient channel = service.getChannel();

        if (service.isChannelReady()) {
            try {
                // Runs synchronously on the calling binder thread, so the caller blocks for as
                // long as the message waits on its Futures.
                run.execute(channel);
            } catch (Exception e) {
                RemoteException ex = new RemoteException();
                ex.initCause(e);
                throw ex;
            }
        } else {
            // When the channel is not ready, the message is handed to the service and the caller
            // returns at once without an error.
            service.addOfflineTask(run);
        }
    }

    /**
     * bind the sid and the account with the packageName and uid
     * @param uid         caller's uid
     * @param platformId  the platform id
     * @param sid         the seesionID
     * @param account     the account
     * @param packageName the caller's packageName
     * @param register    whether this is a bind (used for logging)
     * @throws RemoteException
     */
    private void registerChannelInternal(final int uid, final int platformId, final String sid,
                                         final String account, final String packageName,
                                         final boolean register) throws RemoteException {

        runOnService(new ChannelMessage() {
            @Override
            public void execute(ProtocolClient client) throws Exception {
                // A null or empty sid sends nothing and leaves the tracker unchanged.
                if (!TextUtils.isEmpty(sid)) {
                    Log.d("CCP:IChannelServiceStub", "sid is :" + sid);
                    Future<?> future = client.sendAttach(platformId, sid, account,
                                                          packageName);
                    AttachAckPacket ackPacket = (AttachAckPacket) future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);

                    if (ackPacket == null
                        || ackPacket.statusCode == StatusCode.reject_identity_invalid) {
                        Log.e("CCP:IChannelServiceStub", "bindAccount (" + "Invalid appKey" + ")");
                        return;
                    }

                    // The appID recorded for the uid comes from the server's ack, not from the
                    // caller.
                    service.getTracker().attach(uid, ackPacket.appID, packageName,
                                                account);
                    Log.d("CCP:IChannelServiceStub", String.format("%s (%s) : %s , master(%s)",
                                             register ? "bindAccount" : "unbindAccount",
                                             ackPacket.appID, ackPacket.statusCode,
                                             service.getPackageName()));

                } else {
                    Log.d("CCP:IChannelServiceStub", "sid is null so return;");
                }
            }
        });
    }

    private String getPackageNameForUid(int uid) {
        String[] packages;
        // A uid shared by several packages resolves to the first one only.
        if ((packages = service.getService().getPackageManager().getPackagesForUid(uid)) != null
            && packages.length > 0) {
            return packages[0];
        }
        return null;
    }

    private Map<String, String> getAppInfo(int uid) {
        Map<String, String> info;
        // The apps map is keyed by the uid in decimal; an empty entry counts as unbound, and each
        // miss logs an error.
        if ((info = ChannelService.getApps().get(String.valueOf(uid))) == null
            || info.isEmpty()) {
            Log.e("CCP:IChannelServiceStub", "App ('" + getPackageNameForUid(uid) + "' is not bind.)");
            return null;
        }

        return info;
    }

    private int getAppIdForCaller() {
        Map<String, String> info = getAppInfo(getCallingUid());

        // The call logs the app info only when INFO logging is enabled for this tag.
        if (Log.isLoggable("CCP:IChannelServiceStub", Log.INFO)) {
            Log.i("CCP:IChannelServiceStub", "appInfo:" + info + ",getCallingUid():" + getCallingUid());
        }

        // A missing or unparseable appID gives -1, which callers treat as not bound.
        if( info!= null && info.containsKey("appID")){
            try {
                return Integer.parseInt(info.get("appID"));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * addTag or deleteTag
     * @param tagName
     * @param uri
     * @throws RemoteException
     */
    private boolean sendTagRequest(String tagName, String uri) throws RemoteException {
        Map<String, String> info = getAppInfo(getCallingUid());
        if (info == null) {
            // An unbound caller gets false without anything being sent on the channel.
            return false;
        }
        String appId = info.get("appID");

        // Unlike request, this method does not check whether the channel is connected. A null
        // channel throws inside the try block, and the catch turns that into false.
        ProtocolClient channel = service.getChannel();

        try {
            JSONObject json = new JSONObject();
            json.put("appId", appId);
            json.put("tagName", tagName);

            Future<?> future = channel.sendInnerRequest(uri, json.toString());
            // A request that got no reply is not a success.
            if (future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS) == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean isMainPackageCaller(int uid) {
        try {
            // Compares the main package name with the first package of the uid; a RemoteException
            // counts as not the main package.
            if (getMainPackageName().equals(getPackageNameForUid(uid))) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }
}
