/*
 * Produces the SID. On its first successful call, init loads the cloud config to install the
 * server public key and learn the device id. After that it returns the SID held in memory or in
 * the security box. It only goes to the server when nothing is stored, or when a forced call comes
 * at least 60 seconds after the last fetch. A fetch sends an encrypted JSON request, decrypts the
 * reply, stores the SID and records the time. Every failure yields null rather than an exception.
 */
package com.alibaba.cchannel;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.security.encryption.Base64Utils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取sid操作:
 * 
 *  1. 如果sid不为null, 直接返回. 
 *  2. 如果缓存中有sid，则将本地的sid的赋值给字段.
 *  3. 请求服务器获取sid.
 *  4. 保存sid.
 */
final class SidInitializeProvider implements CloudChannelInitializeProvider{
	/**
	 * 应用的内容
	 */
	private final Context context;

	/**
	 * 配置管理器
	 */
	private ConfigManager configManager;

	/**
	 * sid
	 */
	private String sid;

	/**
	 * 最近一次从服务端拉取SID的时间
	 */
	private volatile long lastFetchTime;

	/**
	 * Taken from the loaded config; stays null until loadConfig succeeds.
	 */
	private String deviceId;

	public SidInitializeProvider(Context context) {
		this.context = context;
	}

	@Override
	public synchronized String init(boolean force) {
		SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();

		if (this.configManager == null) {
			ConfigManager configManager = new ConfigManager(context, CloudChannelConstants.get_CONFIG_FETCH_URL(),
					(byte) 17, Platform.CCP.code(), securityBox.getAppKey(), securityBox);
			ConfigManager.CloudConfig config = configManager.loadConfig(null);
			if (config == null) {
				// configManager stays null here, so the next call tries loading the config again.
				return null;
			}

			securityBox.setPublicKey(config.publicKey);
			this.configManager = configManager;
			this.deviceId = config.deviceId;
		}

		// 非强制或距上次拉取不足60秒时, 优先使用已有的sid
		if (!force || (force && System.currentTimeMillis() - lastFetchTime < 60000L)) {
			// lastFetchTime starts at 0, so the first forced call always fetches. A forced call
			// 30000 ms after a fetch still takes this cached path, while one 90000 ms later goes
			// to the server.
			if (sid != null)
				return sid;

			String loadSid = securityBox.getSID();
			// A blank stored SID counts as missing, so execution falls through to a server fetch.
			if (loadSid != null && !loadSid.trim().equals("")) {
				this.sid = loadSid;
				return loadSid;
			}
		}

		HttpURLConnection conn = null;
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("type", "sid");
			data.put("appKey", securityBox.getAppKey() + "");
			data.put("deviceId", deviceId);
			data.put("platformId", Platform.CCP.code() + "");

			String content = new JSONObject(data).toString();

			Map<String, String> params = new HashMap<String, String>();
			// The request carries the encrypted seed key alongside the encrypted JSON payload,
			// both Base64-encoded.
			params.put("seedKey", Base64Utils.encode(securityBox.getEncryptedSeedKey(false)));
			params.put("data", Base64Utils.encode(securityBox.encryptPayload(content.getBytes("UTF-8"))));

			String method = "POST";

			if (Log.isLoggable("CCP:InitializeProvider", Log.INFO)) {
				Log.i("CCP:InitializeProvider",
						"fetch sid by parameters:" + params + ", data:" + data + ", url:" + CloudChannelConstants.get_SID_FETCH_URL());
			}

			conn = HttpConnectionManager.openConnection(CloudChannelConstants.get_SID_FETCH_URL(), params, method);
			String result = HttpConnectionManager.readContent(conn);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// ISO-8859-1 maps each decrypted byte to one char, so the logged length equals the
				// byte count.
				String loadSid = new String(securityBox.decryptPayload(Base64Utils.decode(json.getString("sid"))), "ISO-8859-1");
				if (Log.isLoggable("CCP:InitializeProvider", Log.INFO)) {
					Log.i("CCP:InitializeProvider", "fetch sid result length:" + loadSid.length());
				}

				if (loadSid.trim().equals("")) {
					Log.e("CCP:InitializeProvider", "fail to fetch sid:" + loadSid);
					return null;
				}

				// The fetch time is recorded only after a non-blank SID arrives, so a failed fetch
				// does not delay the next forced one.
				this.lastFetchTime = System.currentTimeMillis();
				securityBox.storeSID(loadSid);
				this.sid = loadSid;
				return loadSid;
			} else {
				Log.e("CCP:InitializeProvider", "fetch sid, but http response is null ," + "response's code:" + conn.getResponseCode());
				return null;
			}
		} catch (Exception e) {
			Log.e("CCP", "fail to get sid by deviceId" + deviceId + ",appKey:" + securityBox.getAppKey(), e);
			return null;
		} finally {
			// Runs on every exit path, including the early returns inside the try.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
