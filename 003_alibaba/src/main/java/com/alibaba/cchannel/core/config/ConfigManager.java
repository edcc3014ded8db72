/*
 * Loads the channel configuration (app id, public key, server list and device id) by checking an
 * in-memory copy first, then a JSON file in the cache directory, then a signed POST to the config
 * URL. loadConfig is the single synchronized entry point. It merges a partial remote answer into
 * the local copy, writes the result back through saveConfig, and keeps it in cacheConfig so later
 * calls skip both disk and network. Config converts the server list to and from the
 * "ip:port;ip:port" text that is stored in the JSON.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.ta.utdid2.device.UTDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static final String TAG = "CCP:ConfigManager";
    
    private Context context;
    private String configUrl;    
    private String appKey;
    
    private int platformId;   
    private byte version;
    
    private SecurityBox securityBox;
    
    /**
     * The constant's name is sent as the "type" request parameter; all also adds gendeviceId=true,
     * and loadConfig replaces the whole config only for all, merging field by field for the
     * others.
     */
    public static enum ConfigType{
        all,//get all info
        server,//only servers
        pubkey//only public key
    }
    
    public static class Config{
        public int appId;
        public String publicKey;
        public List<ServerInfo> servers = new ArrayList<ServerInfo>();
        public String deviceId;
        @Override
        public String toString() {
            return "{appId:"+appId+",servers:"+servers+",publicKey:"+publicKey+",deviceId:"+deviceId+"}";
        }
        public void setServerInfo(String ips){
            if(ips == null) return ;
            String[] ipAndPortList = ips.split(";");
            if(ipAndPortList == null || ipAndPortList.length <= 0) return ;

            for(String ipAndPort : ipAndPortList){                
                if(ipAndPort==null || ipAndPort.trim().equals("")){
                    continue;
                }
                String[] ipPort = ipAndPort.trim().split(":");
                if(ipPort.length <= 1) {//port not included
                    continue;
                }
                if(ipPort[1].contains("|")){//several ports separated by '|'
                    String portRange = ipPort[1];
                    String[] ports = portRange.trim().split("\\|");
                        
                    for(String port : ports){
                        ServerInfo ipInfo = new ServerInfo(ipPort[0], Integer.valueOf(port));
                        // servers.contains is consulted only in this multi-port branch; the
                        // single-port branch below adds without checking.
                        if(servers.contains(ipInfo)){
                            continue;
                        }
                        servers.add(ipInfo);
                    }
                }else{
                    servers.add(new ServerInfo(ipPort[0],Integer.valueOf(ipPort[1])));
                }
            }
        }
        
        /**
         * Writes one port per entry, so an input of "h:80|443" comes back as "h:80;h:443", which
         * setServerInfo reads into the same list; an empty list gives "".
         */
        public String getServerInfo(){
            StringBuilder sb = new StringBuilder();
            if(servers != null){
                for(int i=0;i<servers.size();i++){
                    ServerInfo info = servers.get(i);
                    sb.append(info.ip).append(":").append(info.port);
                    if(i < (servers.size()-1)){
                        sb.append(";");
                    }
                }
            }
            return sb.toString();
        }
    }
    
    public ConfigManager(Context context, String configUrl, byte version, int platformId, String appKey, SecurityBox securityBox ){
        this.context = context;
        this.configUrl = configUrl;
        
        this.version = version;
        this.platformId = platformId;        
        this.appKey = appKey;
        this.securityBox = securityBox;
    }

    
    /**
     * Set only by loadConfig. Once it is non-null, every later call returns it at once, whatever
     * the type argument.
     */
    private Config cacheConfig;
    
    public static final String UTF_8 = "utf-8";

    /**
     * load the config info, reading sequence: memory cache -> local file -> remote request
     */
    public synchronized Config loadConfig(ConfigType type) {
        if(Log.isLoggable(TAG, Log.INFO)){
            Log.i(TAG, "loadConfig by type:"+type+",cacheConfig.deviceId:"+(cacheConfig==null?null:cacheConfig.deviceId));
        }
        Config config = cacheConfig;
        if(config != null ){
            return config;
        }
        
        //load from local
        config = loadConfigFromLocal();
        
        // Without a valid local file there is nothing to merge a partial answer into, so a full
        // fetch is forced; this also keeps the merge branch from dereferencing a null config.
        if(config == null){
            type = ConfigType.all;
        }
        
        // type is null only when the caller passes null and a valid local file exists; in that
        // case the remote request is skipped and the local copy is used.
        if(type != null){
            //load from remote 
            Config newConfig = loadConfigFromRemote(type);
            
            if(newConfig != null){
                if(ConfigType.all.equals(type)){
                    config = newConfig;
                }else{
                    // Only non-empty remote fields overwrite local ones, so a pubkey reply with an
                    // empty server list keeps the local servers.
                    if(newConfig.publicKey != null && !newConfig.publicKey.trim().equals("")){
                        config.publicKey = newConfig.publicKey;
                    }
                    
                    if(newConfig.appId != 0){
                        config.appId = newConfig.appId;
                    }
                    
                    if(newConfig.servers != null && !newConfig.servers.isEmpty()){
                        config.servers = newConfig.servers;
                    }
                    
                    if(newConfig.deviceId != null && !newConfig.deviceId.equals("")){
                        config.deviceId = newConfig.deviceId;
                    }
                }
                // Runs only when the remote call returned something; saveConfig may still refuse
                // to write an incomplete config.
                saveConfig(config);
            }
        }
        
        // When both local and remote fail, this stores null, so the next call tries disk and
        // network again.
        cacheConfig = config;
        return config;
    }
    
    /**
     * Returns null on a null connection, a non-200 status or any exception, and logs the failure.
     */
    private Config loadConfigFromRemote(ConfigType type){
        Config config = null;
        
        HttpURLConnection connection = null;
        try{
            Map<String, String> systemInfo = new HashMap<String, String>();
            systemInfo.put("appKey", appKey);
            systemInfo.put("deviceType", "2");
            systemInfo.put("type", type.name());
            systemInfo.put("deviceId", UTDevice.getUtdid(context));
            systemInfo.put("platformId", String.valueOf(platformId));
            systemInfo.put("version", String.valueOf(version));
            systemInfo.put("utdid", UTDevice.getUtdid(context));
            systemInfo.put("dpa", "1");
            // deviceInfo must be added before signing so the signature covers it.
            systemInfo = SysInfo.getSysInfo(context, systemInfo);
            
            if(ConfigType.all.equals(type)){
                //query new deviceId
                systemInfo.put("gendeviceId", "true");
            }
            
            //generate request parameters:1.imei,mac,2.sign
            systemInfo = SignUtils.generateRequestParameters(context, systemInfo);
            
            if(Log.isLoggable(TAG, Log.INFO)){
                Log.i(TAG, "loadConfigFromRemote by type:"+type.name()+",config_url:"+configUrl+",parameters:"+systemInfo);
            }
            connection = HttpConnectionManager.openConnection(configUrl, systemInfo, "POST", context);
            if(connection != null){
                if(Log.isLoggable(TAG, Log.INFO)){
                    Log.i(TAG, "fetch remote config status code:"+connection.getResponseCode());
                }

                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){

                    InputStream in = connection.getInputStream();
                    byte[] receivedBytes = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    int byteLen = 0;
                    // Thread.interrupted() clears the interrupt flag; on interrupt the loop stops
                    // with whatever bytes have arrived, and parseJson may then reject them.
                    while(!Thread.interrupted()){
                        byteLen = in.read(receivedBytes);
                        if(byteLen == -1) break;
                        baos.write(receivedBytes,0,byteLen);
                    }
                    String jsonProfile = new String(baos.toByteArray(), UTF_8);
                    
                    config = parseJson(jsonProfile);
                    
                    return config;
                }
            }else{
                Log.e(TAG, "failed to  loadConfigFromRemote!");
            }
        }catch(Exception e){
            if(e instanceof ConnectException){
                Log.e(TAG, "loadConfigFromRemote failed! (network not available ...)", e);
            }else{
                Log.e(TAG, "loadConfigFromRemote failed! error:"+e , e);
            }
        }finally{
            // Runs on every path, including the early return inside the try.
            if(connection != null){
                connection.disconnect();
            }
        }
        return config;
    }
    
    /**
     * Returns null when the file is missing, or when appId is not positive or pubkey, servers or
     * deviceId is empty. Any read or parse exception deletes the file, so the next load goes
     * remote with type all.
     */
    private Config loadConfigFromLocal() {
        Config config = null;
        FileInputStream fis = null;
        try{
            File file = getConfigFile();
           
            if(Log.isLoggable(TAG, Log.INFO)){
               Log.i(TAG, "loadConfig from local file:"+file+",exists:"+file.exists());
            }
            
            if(!file.exists()){
                return null;
            }                    
            
            byte[] buffer = new byte[(int) file.length()];                    
            
            fis = new FileInputStream(file);
            int len = fis.read(buffer);
            
            // For an empty file, read returns -1, this constructor throws, and the catch block
            // deletes the file.
            String jsonProfile = new String(buffer,0,len,UTF_8);
            config = parseJson(jsonProfile);
            
            // Content that parses but is incomplete leaves the file in place; only exceptions
            // delete it.
            if(config.appId <= 0 || config.publicKey == null || config.publicKey.trim().equals("") || config.servers == null || config.servers.isEmpty() || config.deviceId == null || config.deviceId.equals("")){
                return null;
            }
        } catch (Exception e) {    
            Log.e(TAG, "fail to loadConfigFromLocal", e);
            
            File file = getConfigFile();
            if(file != null && file.exists()){
                boolean result  = file.delete();//delete the invalid config information.                        
                Log.w(TAG, "success :"+result+" delete configFile:"+file);
            }
        }finally{
            if(fis != null ){
                try {
                    fis.close();
                } catch (IOException e) {}
            }
        }
        return config;
    }

    private File getConfigFile(){
        File configPath = DynamicLibLoaderUtils.getCachePath(context);        
        // The name combines ENV, version and platformId; for example, version 1 and platform 2
        // give "<ENV>_1_2_new.cfg", so changing any of these reads a different file.
        File file = new File(configPath.getAbsolutePath()+File.separator+CloudChannelConstants.ENV+"_"+version+"_"+platformId+"_new"+".cfg");
        return file;
    }

    /**
     * optInt and optString return 0 or "" for missing keys, which is why callers test for empty
     * strings as well as null. A positive appId is also stored in securityBox, including during
     * local loads. Only malformed JSON throws.
     */
    private Config parseJson(String jsonProfile) throws JSONException{
        JSONObject jsonObj = new JSONObject(jsonProfile);
        
        Config config = new Config();
        config.appId = jsonObj.optInt("appId");
        if(securityBox != null && config.appId >0 ){
            securityBox.storeAppID(config.appId);
        }
        config.setServerInfo(jsonObj.optString("servers"));
        config.publicKey = jsonObj.optString("pubkey");
        config.deviceId = jsonObj.optString("deviceId");
        
        return config;
    }
    /**
     * appId is not checked here, while loadConfigFromLocal also requires appId > 0.
     */
    private void saveConfig(Config config) {
        // A rejected config is logged and not written, so the previous file stays as it was.
        if(config == null 
                || config.deviceId == null || config.deviceId.trim().equals("") 
                || config.publicKey == null || config.publicKey.equals("") 
                || config.servers == null || config.servers.isEmpty()){
            Log.e(TAG, "the config:"+config+" is illegal!");
            return ;
        }
        JSONObject jsonObj = new JSONObject();
        FileOutputStream fos = null;
        try{
            jsonObj.put("appId",config.appId);
            // Saved in the ';'-joined form that setServerInfo parses back on the next local load.
            jsonObj.put("servers",config.getServerInfo());
            jsonObj.put("pubkey",config.publicKey);
            jsonObj.put("deviceId",config.deviceId);
            
            File file = getConfigFile();
            
            // Passing false truncates and overwrites the existing file.
            fos = new FileOutputStream(file,false);
            fos.write(jsonObj.toString().getBytes(UTF_8));
            fos.flush();
            
        }catch(Exception e){
            Log.e(TAG,"fail to save config to local!",e);
        }finally{
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "fail to close!");
                }
            }
        }
    }

}
