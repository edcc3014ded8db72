/*
 * Obtains and caches the session id used by the channel. The first call builds a ConfigManager,
 * hands the loaded public key to the security box and keeps the device id. Later calls answer from
 * the in-memory sid or the one in the security box unless a forced refresh is due. A refresh
 * encrypts a JSON request and signs it with an MD5 over the app key, app secret metadata and seed
 * key. It then posts the request and decrypts the returned sid. Because init is synchronized,
 * fetches never overlap.
 */
package com.alibaba.cchannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.security.encryption.Base64Utils;
import com.alibaba.cchannel.security.encryption.Md5Digest;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.utils.SystemUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DefaultCloudChannelInitializeProvider implements CloudChannelInitializeProvider {
	private final Context context;
	/**
	 * One minute: a forced call within this window of the last successful fetch still reuses the
	 * cached sid.
	 */
	public static final int MAX_WAITING_TIME = 1 * 60 * 1000;
	/**
	 * Set only after a successful fetch; it starts at 0, so the first forced call always goes to
	 * the network.
	 */
	private volatile long lastUpdateTime;
	private ConfigManager configManager;
	private String deviceId;
	private String sid;
	private static final String TAG = CloudChannelConstants.TAG + ":InitializeProvider";

	public DefaultCloudChannelInitializeProvider(Context context) {
		this.context = context;
	}

	/**
	 * 返回缓存的sid，需要时从服务端重新获取
	 */
	@Override
	public synchronized String init(boolean force, Map<String, String> option) {

		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "get new sid by DefaultCloudChannelInitializeProvider init");
		}
		SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
		if (configManager == null) {
			ConfigManager configManager = new ConfigManager(context, CloudChannelConstants.get_CONFIG_FETCH_URL(),
					CloudChannelConstants.SDK_VERSION, Platform.ALIYUN.code(), securityBox.getAppKey(), securityBox);
			ConfigManager.Config config = configManager.loadConfig(null);
			// Without a config, configManager stays null, so the next call retries the config
			// load; this call returns null.
			if (config == null) {
				return null;
			} else {
				securityBox.setPublicKey(config.publicKey);
			}
			this.configManager = configManager;
			deviceId = config.deviceId;
		}

		// 1 not forced, or forced within MAX_WAITING_TIME of the last update
		if ((!force || (force && System.currentTimeMillis() - lastUpdateTime < MAX_WAITING_TIME))) {
			// 2 local memory have sid
			if (!TextUtils.isEmpty(sid)) {
				return sid;
			}
			// 3 local secuty have sid
			String sidInSecurityBox = securityBox.getSID();
			// Falls back to the sid persisted in the security box and copies it into memory, so
			// the next call returns at the earlier check.
			if (!TextUtils.isEmpty(sidInSecurityBox)) {
				sid = sidInSecurityBox;
				return sid;
			}
		}

		HttpURLConnection connection = null;

		try {
			Map<String, String> dataParams = new HashMap<String, String>();
			dataParams.put("type", "sid");
			dataParams.put("appKey", "" + securityBox.getAppKey());
			dataParams.put("deviceId", deviceId);
			dataParams.put("platformId", Platform.ALIYUN.code() + "");
			JSONObject jsonObject = new JSONObject(dataParams);
			String data = jsonObject.toString();
			Map<String, String> params = new HashMap<String, String>();
			// The request carries the encrypted seed key and the encrypted JSON, both
			// Base64-encoded; the plain seed key only goes into the signature.
			String seedKey = Base64Utils.encode(securityBox.getEncryptedSeedKey(false));
			params.put("seedKey", seedKey);
			byte[] bytes = data.getBytes("UTF-8");
			String encryptedPayload = Base64Utils.encode(securityBox.encryptPayload(bytes));
			params.put("data", encryptedPayload);
			params.put("dpa", "1");

			String signSource = securityBox.getAppKey() + SystemUtils.getMetaValue(context, "com.alibaba.app.appsecret")
					+ securityBox.getSeedKey();
			String sign = Md5Digest.getInstance().digest(signSource);
			params.put("sign", sign);
			String method = "POST";
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "fetch sid by parameters:" + params + ", data:" + dataParams + ", url:"
						+ CloudChannelConstants.get_SID_FETCH_URL());
			}
			connection = HttpConnectionManager.openConnection(CloudChannelConstants.get_SID_FETCH_URL(), params,
					method, context);
			String content = HttpConnectionManager.readContent(connection);
			if (content != null) {
				JSONObject responseObj = new JSONObject(content);
				String payload = responseObj.getString("sid");
				byte[] decodePayload = Base64Utils.decode(payload);
				byte[] decryptPayload = securityBox.decryptPayload(decodePayload);
				// ISO-8859-1 maps each decrypted byte to one char, so the logged length equals the
				// byte count.
				String sid = new String(decryptPayload, "ISO-8859-1");
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "fetch sid result, length:" + sid.length());
				}
				// A blank sid is logged and left uncached, so the method falls through to return
				// null and a later call tries again.
				if (sid == null || sid.trim().equals("")) {
					Log.e(TAG, "fail to fetch sid:" + sid);
				} else {
					lastUpdateTime = System.currentTimeMillis();
					securityBox.storeSID(sid);
					this.sid = sid;
					return this.sid;
				}
			} else {
				Log.e(TAG, "fetch sid, but http response is null ,response's code:" + connection.getResponseCode());
			}
		} catch (Exception e) {
			// Any failure, including JSON parsing, a missing sid field or decryption, returns
			// null; the finally block still disconnects.
			Log.e(CloudChannelConstants.TAG, "fail to get sid by deviceId" + deviceId + ",appKey:" + securityBox.getAppKey(), e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
}
