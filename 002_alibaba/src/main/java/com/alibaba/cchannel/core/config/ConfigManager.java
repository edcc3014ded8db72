/*
 * Resolves the channel's cloud configuration (app id, server list, public key and device id) once
 * per instance and keeps it in memory. loadConfig first tries the JSON file in the SDK directory,
 * then asks the config URL for the requested part, and forces a full download when no valid local
 * file exists. A remote result either replaces the local one or fills in only its non-empty
 * fields. The merged result is written back to the file only when device id, key and servers are
 * all present. loadConfig is synchronized, so the cache and the file are used by one caller at a
 * time.
 */
package com.alibaba.cchannel.core.config;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.utils.DynamicLibLoader;
import com.alibaba.cchannel.utils.SystemUtils;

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

public final class ConfigManager {
	/**
	 * Supplies the stored device id sent as the deviceId request parameter; signing uses the box
	 * from SecurityBoxHolder instead.
	 */
	private SecurityBox securityBox;
	private Context context;
	private String appKey;
	private String configUrl;
	/**
	 * version and platformId go both into the request and into the config file name, so each pair
	 * keeps its own file.
	 */
	private byte version;
	private int platformId;
	/**
	 * Once non-null, every later loadConfig returns it without touching the file or the network; a
	 * null result is stored too but causes a retry on the next call.
	 */
	private CloudConfig cachedConfig;

	public ConfigManager(Context context, String configUrl, byte version, int platformId, String appKey,
			SecurityBox securityBox) {
		this.context = context;
		this.configUrl = configUrl;
		this.version = version;
		this.platformId = platformId;
		this.appKey = appKey;
		this.securityBox = securityBox;
	}

	/**
	 * configType picks what to fetch remotely; null means use the local file only, unless that
	 * file is missing or invalid, in which case everything is fetched.
	 */
	public final synchronized CloudConfig loadConfig(ConfigType configType) {

		if (Log.isLoggable("CCP:ConfigManager", Log.INFO)) {
			Log.i("CCP:ConfigManager", "loadConfig by type:" + configType + ",cacheConfig.deviceId:" + (cachedConfig == null ? null : cachedConfig.deviceId));
		}

		if (cachedConfig != null) {
			return cachedConfig;
		}

		CloudConfig localConfig = loadLocalConfig();
		if (localConfig == null) { // 本地没有配置，则需要为全部下载
			configType = ConfigType.all;
		}

		if (configType != null) {
			CloudConfig remoteConfig = loadRemoteConfig(configType);
			if (remoteConfig != null) {
				if (ConfigType.all.equals(configType)) {
					localConfig = remoteConfig;
				} else {
					// The merge branch is reached only when the local file was valid and
					// configType was server or pubkey, so localConfig is non-null here; an empty
					// pubkey from the server keeps the stored key.
					if (remoteConfig.publicKey != null && !remoteConfig.publicKey.trim().equals("")) {
						localConfig.publicKey = remoteConfig.publicKey;
					}

					// parseConfig uses optInt, so 0 means the server sent no appId.
					if (remoteConfig.appId != 0) {
						localConfig.appId = remoteConfig.appId;
					}

					if (remoteConfig.servers != null && !remoteConfig.servers.isEmpty()) {
						localConfig.servers = remoteConfig.servers;
					}

					if (remoteConfig.deviceId != null && !remoteConfig.deviceId.equals("")) {
						localConfig.deviceId = remoteConfig.deviceId;
					}
				}

				// 先保存配置
				if (localConfig != null && localConfig.deviceId != null && !localConfig.deviceId.trim().equals("") &&
					localConfig.publicKey != null && !localConfig.publicKey.equals("") &&
					localConfig.servers != null && !localConfig.servers.isEmpty()) {

					// Keys and the "ip:port;ip:port" server format must match what parseConfig
					// reads back.
					JSONObject json = new JSONObject();
					FileOutputStream fos = null;
					try {
						json.put("appId", localConfig.appId);
						json.put("servers", localConfig.formatServers());
						json.put("pubkey", localConfig.publicKey);
						json.put("deviceId", localConfig.deviceId);
						File configFile = getConfigFile();
						// Overwrites the whole file rather than appending.
						fos = new FileOutputStream(configFile, false);
						fos.write(json.toString().getBytes("utf-8"));
						fos.flush();
					} catch (Exception e) {
						Log.e("CCP:ConfigManager", "fail to save config to local!", e);
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								Log.e("CCP:ConfigManager", "fail to close!");
							}
						}
					}
				} else { // 不保存配置
					// The save check does not require appId, but loadLocalConfig rejects appId 0,
					// so such a file leads to a full download next time.
					Log.e("CCP:ConfigManager", "the config:" + localConfig + " is illegal!");
				}
			}
		}

		// Cached even when not saved; if the remote fetch fails, the valid local config is what
		// gets cached and returned.
		cachedConfig = localConfig;
		return localConfig;
	}

	public static final class CloudConfig {
		public int appId;
		public List<ServerInfo> servers = new ArrayList<ServerInfo>();
		public String publicKey;
		public String deviceId;

		@Override
		public final String toString() {
			return new StringBuilder().append("{").append("appId:").append(appId).append(",servers:").append(servers).append(",publicKey:").append(publicKey).append(",deviceId:").append(deviceId).append("}").toString();
		}

		/**
		 * Appends to servers rather than replacing them; "a:80; b:81" gives two entries, an entry
		 * without a colon is skipped, and a non-numeric port throws NumberFormatException, which
		 * both loaders catch as a failure.
		 */
		public final void parseServers(String servers) {
			if (servers == null) {
				return;
			}

			String[] addresses = servers.split(";");
			if (addresses != null && addresses.length > 0) {
				for (String address : addresses) {
					if (address != null && !address.trim().equals("")) {
						String[] ipPort = address.trim().split(":");
						if (ipPort.length > 1) {
							this.servers.add(new ServerInfo(ipPort[0], Integer.parseInt(ipPort[1])));
						}
					}
				}
			}
		}

		/**
		 * Inverse of parseServers: two servers give "a:80;b:81", with no trailing separator.
		 */
		public final String formatServers() {
			StringBuilder builder = new StringBuilder();
			if (this.servers != null) {
				for (int index = 0; index < this.servers.size(); index++) {
					ServerInfo address = servers.get(index);
					builder.append(address.ip).append(":").append(address.port);
					if (index < servers.size() - 1) {
						builder.append(";");
					}
				}
			}
			return builder.toString();
		}
	}

	/**
	 * name() is sent as the type request parameter; all also adds gendeviceId=true.
	 */
	public static enum ConfigType {
		all,
		server,
		pubkey
	}

	/**
	 * Returns null on a failed connection, a non-200 status or any exception, logging the cause
	 * instead of throwing.
	 */
	private CloudConfig loadRemoteConfig(ConfigType configType) {
		CloudConfig cloudConfig = null;

		HttpURLConnection httpURLConnection = null;
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("appKey", appKey);
			parameters.put("deviceType", "2");
			parameters.put("type", configType.name());
			parameters.put("deviceId", securityBox.getDeviceID(false));
			parameters.put("platformId", String.valueOf(platformId));
			parameters.put("version", String.valueOf(version));
			if (ConfigType.all.equals(configType)) {
				parameters.put("gendeviceId", "true");
			}

			// collect device information for the request
			RequestInfo requestInfo = new RequestInfo();
			DeviceInfo deviceInfo = new DeviceInfo();
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceInfo.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
			// Without the phone-state permission the identifiers stay out of the request.
			try {
				deviceInfo.deviceId = telephonyManager.getDeviceId();
			} catch (SecurityException denied) {
			}
			requestInfo.deviceInfo = deviceInfo;
			requestInfo.macAddress = SystemUtils.getWifiMacAddress(context);
			try {
				requestInfo.mobile = telephonyManager.getLine1Number();
			} catch (SecurityException denied) {
			}

			// The base parameters plus each optional identifier only when it is non-blank.
			Map<String, String> signedParameters = new HashMap<String, String>();
			signedParameters.putAll(parameters);
			if (requestInfo.deviceInfo.deviceId != null && !requestInfo.deviceInfo.deviceId.trim().equals("")) {
				signedParameters.put("imei", requestInfo.deviceInfo.deviceId);
			}
			if (requestInfo.macAddress != null && !requestInfo.macAddress.trim().equals("")) {
				signedParameters.put("mac", requestInfo.macAddress);
			}
			if (requestInfo.mobile != null && !requestInfo.mobile.trim().equals("")) {
				signedParameters.put("mob", requestInfo.mobile);
			}
			if (requestInfo.location != null && !requestInfo.location.trim().equals("")) {
				signedParameters.put("location", requestInfo.location);
			}

			// sign the parameters with a temporary seed key
			String seedKey = SecurityBoxHolder.getSecurityBox().generateTempSeedKey("TMP_SEED_KEY");
			// The sign is computed before seedKey and sign are added, so neither is part of the
			// signed set.
			String sign = SecurityBoxHolder.getSecurityBox().generateSign(signedParameters, "TMP_SEED_KEY");
			signedParameters.put("seedKey", seedKey);
			signedParameters.put("sign", sign);
			parameters = signedParameters;

			if (Log.isLoggable("CCP:ConfigManager", Log.INFO)) {
				Log.i("CCP:ConfigManager", "loadConfigFromRemote by type:" + configType.name() + ",config_url:" + configUrl + ",parameters:" + parameters);
			}

			// Redirects are followed inside openConnection; the connection that comes back may
			// still carry a non-200 status.
			httpURLConnection = HttpConnectionManager.openConnection(configUrl, parameters, "GET");
			if (httpURLConnection == null) {
				Log.e("CCP:ConfigManager", "failed to  loadConfigFromRemote!");
				return null;
			}

			if (Log.isLoggable("CCP:ConfigManager", Log.INFO)) {
				Log.i("CCP:ConfigManager", "fetch remote config status code:" + httpURLConnection.getResponseCode());
			}

			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = httpURLConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				ByteArrayOutputStream baso = new ByteArrayOutputStream(1024);
				// An interrupt stops reading early, and parseConfig then gets only what was read
				// so far.
				while (!Thread.interrupted() && (len = is.read(buffer)) != -1) {
					baso.write(buffer, 0, len);
				}

				String configContent = new String(baso.toByteArray(), "utf-8");
				cloudConfig = parseConfig(configContent);
			}
		} catch (Exception e) {
			if (e instanceof ConnectException) {
				Log.e("CCP:ConfigManager", "loadConfigFromRemote failed! (network not available ...)", e);
			} else {
				Log.e("CCP:ConfigManager", "loadConfigFromRemote failed! error:" + e, e);
			}
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return cloudConfig;
	}

	/**
	 * Returns null when the file is missing or incomplete; on any read or parse exception it
	 * deletes the file so the next load fetches everything.
	 */
	private CloudConfig loadLocalConfig() {
		CloudConfig localConfig = null;
		FileInputStream fis = null;

		try {
			File configFile = getConfigFile();

			if (Log.isLoggable("CCP:ConfigManager", Log.INFO)) {
				Log.i("CCP:ConfigManager", "loadConfig from local file:" + configFile + ",exists:" + configFile.exists());
			}

			if (configFile.exists()) {
				// Sizes the buffer from the file length and reads it with a single read call.
				byte[] buffer = new byte[(int) configFile.length()];
				fis = new FileInputStream(configFile);
				int readLen = fis.read(buffer);
				localConfig = parseConfig(new String(buffer, 0, readLen, "utf-8"));

				// A local config counts only with a positive appId, non-blank key, at least one
				// server and a non-empty device id.
				if (!(localConfig.appId > 0 &&
					localConfig.publicKey != null && !localConfig.publicKey.trim().equals("") &&
					localConfig.servers != null && !localConfig.servers.isEmpty() &&
					localConfig.deviceId != null && !localConfig.deviceId.equals(""))
					) {
					localConfig = null;
				}
			}
		} catch (Exception e) {
			Log.e("CCP:ConfigManager", "fail to loadConfigFromLocal", e);

			File configFile = null;
			if ((configFile = getConfigFile()) != null && configFile.exists()) {
				boolean deleteSuccess = configFile.delete();
				Log.w("CCP:ConfigManager", "success :" + deleteSuccess + " delete configFile:" + configFile);
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return localConfig;
	}

	/**
	 * For example, version 1 and platform 2 give ENV + "_1_2.cfg" in the SDK directory.
	 */
	private File getConfigFile() {
		File sdkDir = DynamicLibLoader.getSdkDir(context);

		String fileName = CloudChannelConstants.ENV + "_" + version + "_" + platformId + ".cfg";
		return new File(sdkDir.getAbsolutePath() + File.separator + fileName);
	}

	/**
	 * Missing keys become 0 or "" through the opt getters, so only malformed JSON or a bad port
	 * makes this throw.
	 */
	private static CloudConfig parseConfig(String configContent) throws JSONException {
		JSONObject json = new JSONObject(configContent);

		CloudConfig config = new CloudConfig();
		config.appId = json.optInt("appId");
		config.parseServers(json.optString("servers"));
		config.publicKey = json.optString("pubkey");
		config.deviceId = json.optString("deviceId");
		return config;
	}
}
