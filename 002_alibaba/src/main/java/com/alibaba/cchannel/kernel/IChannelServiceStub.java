/*
 * Binder-side implementation of IChannelService that client apps call over IPC. Each call
 * identifies its caller by getCallingUid, then maps that uid to a package through PackageManager
 * and to an app record through ChannelService.getAllConfigs, which is keyed by the uid as a
 * string. Requests either go straight to the connected ChannelClient or pass through
 * dispatchToService. dispatchToService runs a ChannelMessage at once when the channel is open and
 * otherwise hands it to channelService.sendMessage. Every reply future is awaited for
 * REQUEST_TIMEOUT seconds, and failures reach the caller as RemoteException with the original
 * exception as its cause.
 */
package com.alibaba.cchannel.kernel;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.kernel.support.AppRegistry;
import com.alibaba.cchannel.kernel.support.ChannelMessage;
import com.alibaba.cchannel.kernel.support.MessageReport;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.utils.SystemUtils;
import com.alibaba.cpush.client.ChannelClient;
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

public class IChannelServiceStub
  extends IChannelService.Stub
{
  private ChannelService channelService;
  /**
   * In seconds; every future.get in this class waits this long.
   */
  public static final int REQUEST_TIMEOUT = 15;
  
  public IChannelServiceStub(ChannelService channelService)
  {
    this.channelService = channelService;
  }
  
  public String getDeviceID()
    throws RemoteException
  {
    return channelService.getDeviceId();
  }
  
  public boolean addTag(String tag)
    throws RemoteException
  {
    return sendTagRequest(tag, "/putTagOnDevice");
  }
  
  public boolean removeTag(String tag)
    throws RemoteException
  {
    return sendTagRequest(tag, "/delTagOnDevice");
  }
  
  public void bindAccountWithSID(int appId, int sidAppId, String sid, String account)
    throws RemoteException
  {
    // getCallingUid names the app making the current binder call, so it is read here, while the
    // call is still in progress.
    int callerUid = getCallingUid();
    String packageName = getCallerPackage(callerUid);
    if (packageName == null)
    {
      Log.e("CCP:IChannelServiceStub", "bindAccount (invalid caller ...)");
      return;
    }
    // An invalid account ends the call silently, with no error returned to the caller.
    if (!AppRegistry.isAccountValid(callerUid, account)) {
      return;
    }
    // A non-null sid makes bindOrUnbind use the sid-based attach with sidAppId as the platform id.
    bindOrUnbind(callerUid, Integer.valueOf(appId), null, Integer.valueOf(sidAppId), sid, account, packageName, true);
  }
  
  @Deprecated
  public void bindAccount(int appId, String accountName, String appKey)
    throws RemoteException
  {
    int callerUid = getCallingUid();
    String packageName = getCallerPackage(callerUid);
    if (packageName == null)
    {
      Log.e("CCP:IChannelServiceStub", "bindAccount (invalid caller ...)");
      return;
    }
    if (!AppRegistry.isAccountValid(callerUid, appKey)) {
      return;
    }
    // With sid null the legacy attach is used, and appKey travels as the account.
    bindOrUnbind(callerUid, Integer.valueOf(appId), accountName, null, null, appKey, packageName, true);
  }
  

  public void _mappingMaster(int appId, final String appKey)
  {
    final int callerUid = getCallingUid();
    String packageName = getCallerPackage(callerUid);
    // Only the main package may register itself directly, with no server round trip. A caller with
    // no package name gives equals(null) == false and is rejected.
    if (!channelService.getMainPackageName().equals(packageName))
    {
      Log.e("CCP:IChannelServiceStub", "mappingMaster (invalid caller ...)");
      return;
    }
    channelService.getAppRegistry().bindApp(callerUid, appId, packageName, appKey);
  }
  


  public void reconnect(String sid)
    throws RemoteException
  {
    channelService.reconnectBySid(sid);
  }
  
  @Override
  public ServiceResponse request(byte version, int platformId, String sid, byte[] payload) throws RemoteException {
    ChannelClient channelClient = channelService.getChannel();
    
    if ((channelClient != null) && (channelClient.isConnected())) {
      try {
        Future future = channelClient.sendRequest(version, platformId, sid, payload);
        Response response = (Response)future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        if (response == null) {
          return null;
        }
        ServiceResponse serviceResponse = new ServiceResponse();
        // Only these three codes are mapped, to 0, 9 and 10. Any other status leaves
        // channelStatusCode as ServiceResponse initialises it, and the payload is copied only for
        // 0.
        switch (response.statusCode) {
          case success: 
            serviceResponse.channelStatusCode = 0;
            break;
          case reject_rpc_invoke_fail: 
            serviceResponse.channelStatusCode = 9;
            break;
          case reject_invalid_sid: 
            serviceResponse.channelStatusCode = 10;
            break;
        }
        if (serviceResponse.channelStatusCode == 0) {
          serviceResponse.payload = response.payload;
        }
        return serviceResponse;
      }
      catch (Exception ex) {
        // A timeout or a send failure is wrapped, so the IPC caller always sees a RemoteException.
        RemoteException re = new RemoteException();
        re.initCause(ex);
        throw re;
      }
    }
    RemoteException re = new RemoteException();
    re.initCause(new RuntimeException("Channel is not opened!"));
    throw re;
  }
  
  public void unbindAccount(String sid, int platformId)
    throws RemoteException
  {
    int callerUid = getCallingUid();
    Map<String, String> appInfo = getAppInfo(callerUid);
    if (appInfo == null) {
      return;
    }
    // A missing or non-numeric appID makes parseInt throw here.
    int appId = Integer.parseInt((String)appInfo.get("appID"));
    
    String packageName = getCallerPackage(getCallingUid());
    // Uses the same attach request as binding, with an empty account. The bind flag only changes
    // the label in the debug log.
    bindOrUnbind(callerUid, Integer.valueOf(appId), "", Integer.valueOf(platformId), sid, "", packageName, false);
  }
  

  public void unregister()
    throws RemoteException
  {
    // Captured now because execute may run later from channelService.sendMessage, after this
    // binder call has returned.
    final int callerUid = getCallingUid();
    dispatchToService(new ChannelMessage()
    {


      public final void execute(final ChannelClient client)
        throws Exception
      {
        final Map<String, String> app;
        if ((app = getAppInfo(callerUid)) == null) {
          return;
        }
        Future future = client.sendDetach(Integer.parseInt((String)app.get("appID")));
        
        DetachAckPacket ack = (DetachAckPacket)future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        if ((ack == null) || (ack.statusCode == StatusCode.reject_identity_invalid)) {
          Log.e("CCP:IChannelServiceStub", "unregister (" + "Invalid appID or appKey" + ")");
        }
        // The local record is removed even when the ack is missing or rejected. A 15 s timeout
        // throws before this point, so in that case the record stays.
        channelService.getAppRegistry().removeApp(callerUid);
      }
    });
  }
  

  public String innerRequest(String url, String content)
    throws RemoteException
  {
    ChannelClient channelClient = channelService.getChannel();
    
    if ((channelClient != null) && (channelClient.isConnected())) {
      try {
        Future future = channelClient.sendInnerRequest(url, content);
        InnerResponse innerResponse = (InnerResponse)future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        // A future that yields null gives null rather than an error.
        if (innerResponse == null) {
          return null;
        }
        return innerResponse.responseBody;
      }
      catch (Exception ex) {
        RemoteException re = new RemoteException();
        re.initCause(ex);
        throw re;
      }
    }
    
    RemoteException re = new RemoteException();
    re.initCause(new RuntimeException("Channel is not opened!"));
    throw re;
  }
  

  public void wakeup()
    throws RemoteException
  {
    channelService.wakeup();
  }
  

  public void reportMessage(long messageid, byte messageStatus, boolean viaChannel)
    throws RemoteException
  {
    int appId = getAppId();
    // -1 means the caller has no usable app record, so nothing is reported.
    if (appId == -1) {
      return;
    }
    if (viaChannel) {
      MessageReport messageReport = new MessageReport();
      messageReport.setAppId(appId);
      messageReport.setMessageId(messageid);
      messageReport.setStatus(messageStatus);
      // The report goes through dispatchToService, so it is sent now or handed over for later. The
      // other branch acknowledges the message through the service directly.
      dispatchToService(messageReport);
    } else {
      this.channelService.ackMessage(appId, messageid, messageStatus);
    }
  }
  

  public void setAcceptTime(final int startHour, final int startMinute, final int endHour, final int endMinute)
    throws RemoteException
  {
    dispatchToService(new ChannelMessage()
    {

      public final void execute(final ChannelClient client)
        throws Exception
      {
        int appId = getAppId();
        if (appId == -1) {
          return;
        }
        try
        {
          int acceptType = 1;
          // Maps the window to acceptType. All zeros or start equal to end gives 0, for example
          // 9:30 to 9:30. Exactly 0:00 to 23:59 gives 2. Anything else gives 1, for example 8:00
          // to 22:00.
          if (((startHour == 0) && (startMinute == 0) && (endHour == 0) && (endMinute == 0)) || ((startHour == endHour) && (startMinute == endMinute)))
          {

            acceptType = 0;
          }
          else if ((startHour == 0) && (startMinute == 0) && (endHour == 23) && (endMinute == 59))
          {

            acceptType = 2;
          }
          Log.d("CCP:IChannelServiceStub", "startH:" + startHour + ", startMS:" + startMinute + ", endH:" + endHour + ", endMS:" + endMinute + ", acceptType:" + acceptType);
          

          JSONObject json = new JSONObject();
          json.put("appId", appId);
          json.put("deviceId", channelService.getDeviceId());
          json.put("acceptType", acceptType);
          json.put("startHour", startHour);
          json.put("startMinute", startMinute);
          json.put("endHour", endHour);
          json.put("endMinute", endMinute);
          
          Future future = client.sendInnerRequest("/alipushManagerService/setAppDeviceAcceptConfig", json.toString());
          
          InnerResponse resp = (InnerResponse)future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
          if (resp == null) {
            return;
          }
        } catch (Exception e) {
          // Failures, including a reply timeout, are only logged here, so dispatchToService never
          // wraps them.
          Log.e("CCP:IChannelServiceStub", e.getMessage());
        }
      }
    });
  }
  

  public String getMainPackageName()
    throws RemoteException
  {
    return channelService.getMainPackageName();
  }
  


  public List<String> getAttachedApplications()
    throws RemoteException
  {
    List<String> apps = new ArrayList<String>();
    // One entry per stored config, in the map's iteration order. An entry with no packageName key
    // adds null.
    for (Map.Entry<String, Map<String, String>> entry : ChannelService.getAllConfigs().entrySet()) {
      Map<String, String> appInfo = (Map<String, String>)entry.getValue();
      apps.add(appInfo.get("packageName"));
    }
    return apps;
  }
  

  public byte getSDKVersion()
  {
    return channelService.getSdkVersion();
  }
  
  public void restart()
    throws RemoteException
  {
    SystemUtils.restartSelf(channelService.getContext());
  }
  


  public boolean isReadyForCommunicate()
    throws RemoteException
  {
    int callerUid = getCallingUid();
    boolean isReady = channelService.isChannelOpened();
    
    // The main package gets the raw channel state, while other callers must also have an app
    // record.
    if (isMainPackageUid(callerUid)) {
      return isReady;
    }
    if (isReady) {
      Map<String, String> appInfo = getAppInfo(callerUid);
      if (appInfo != null) {
        return true;
      }
    }
    return false;
  }
  







  private void dispatchToService(ChannelMessage message)
    throws RemoteException
  {
    ChannelClient channelClient = channelService.getChannel();
    // An open channel runs the message now on the binder thread and turns its exceptions into
    // RemoteException. A closed channel passes the message to channelService.sendMessage instead,
    // and the caller gets no error.
    if (channelService.isChannelOpened())
    {
      try {
        message.execute(channelClient);
      } catch (Exception ex) {
        RemoteException re = new RemoteException();
        re.initCause(ex);
        throw re;
      }
    }
    else
    {
      channelService.sendMessage(message);
    }
  }
  




  private void bindOrUnbind(final int callerUid, final Integer appId, final String accountName, final Integer platformId, final String sid, final String account, final String packageName, final boolean bind)
    throws RemoteException
  {
    dispatchToService(new ChannelMessage()
    {





      public final void execute(final ChannelClient channelClient)
        throws Exception
      {

        Future responseFuture;

        // The sid decides the protocol: sendAttach with platformId, or sendLegacyAttach with appId
        // and accountName.
        if (sid != null) {
          Log.d("CCP:IChannelServiceStub", "sid is :" + sid);
          

          responseFuture = channelClient.sendAttach(platformId.intValue(), sid, account, packageName);
        } else {
          Log.d("CCP:IChannelServiceStub", "sid is null");
          

          responseFuture = channelClient.sendLegacyAttach(appId.intValue(), accountName, account, packageName);
        }
        
        AttachAckPacket attachAckPacket = (AttachAckPacket)responseFuture.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
        
        // No ack or an identity rejection is only logged, and the registry is left unchanged.
        if ((attachAckPacket == null) || (attachAckPacket.statusCode == StatusCode.reject_identity_invalid))
        {
          Log.e("CCP:IChannelServiceStub", "bindAccount (" + "Invalid appKey" + ")");

        }
        else
        {

          // Registers the caller under the appID returned in the ack, not the appId that was
          // requested.
          channelService.getAppRegistry().bindApp(callerUid, attachAckPacket.appID, packageName, account);
          
          Log.d("CCP:IChannelServiceStub", String.format("%s (%s) : %s , master(%s)", bind ? "bindAccount" : "unbindAccount", appId, attachAckPacket.statusCode, channelService.getMainPackageName()));

        }
        

      }
    });
  }
  

  /**
   * Returns the first package that PackageManager lists for the uid, or null when there is none.
   * When several packages share a uid, the others are ignored.
   */
  private String getCallerPackage(int uid)
  {
    PackageManager pkgMgr = channelService.getContext().getPackageManager();
    
    String[] packageNames;
    if ((packageNames = pkgMgr.getPackagesForUid(uid)) == null) {
      return null;
    }
    
    if ((packageNames != null) && (packageNames.length > 0)) {
      return packageNames[0];
    }
    return null;
  }
  

  private Map<String, String> getAppInfo(int callerUid)
  {
    // A missing or empty record both count as unbound; either case is logged and returns null.
    Map<String, String> appInfo = ChannelService.getAllConfigs().get(String.valueOf(callerUid));
    if ((appInfo == null) || (appInfo.isEmpty())) {
      Log.e("CCP:IChannelServiceStub", "App ('" + getCallerPackage(callerUid) + "' is not bind.)");
      return null;
    }
    
    return appInfo;
  }
  

  private int getAppId()
  {
    Map<String, String> appInfo = getAppInfo(getCallingUid());
    if (Log.isLoggable("CCP:IChannelServiceStub", Log.INFO)) {
      Log.i("CCP:IChannelServiceStub", "appInfo:" + appInfo + ",getCallingUid():" + getCallingUid());
    }
    // Returns -1 both when appID is absent and when it does not parse as an int.
    if ((appInfo == null) || (!appInfo.containsKey("appID"))) {
      return -1;
    }
    try
    {
      return Integer.parseInt((String)appInfo.get("appID")); } catch (Exception e) {}
    return -1;
  }
  









  private boolean sendTagRequest(String tag, String path)
    throws RemoteException
  {
    Map<String, String> appInfo = getAppInfo(getCallingUid());
    if (appInfo == null) {
      return false;
    }
    // There is no connection check here, so a null channel, a send failure or a timeout all land
    // in the catch and return false. The result is true only when a non-null reply arrives within
    // 15 s.
    try {
      JSONObject json = new JSONObject();
      json.put("appId", appInfo.get("appID"));
      json.put("tagName", tag);
      Future future = this.channelService.getChannel().sendInnerRequest(path, json.toString());
      InnerResponse resp = (InnerResponse)future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
      if (resp == null) {
        return false;
      }
      return true;
    } catch (Exception e) {}
    return false;
  }
  
  /**
   * False when the package lookup fails or the names differ.
   */
  private boolean isMainPackageUid(int uid) {
    try {
      return getMainPackageName().equals(getCallerPackage(uid));
    }
    catch (RemoteException ignored) {}
    return false;
  }
}
