/*
 * Fetches a session ID from the server. It packs the app key, device ID and a fixed platform ID
 * into JSON, encrypts that payload with the SecurityBox, and posts it with the encrypted seed key
 * to the SID fetch URL. It then decrypts the sid field of the reply. Any I/O or JSON failure is
 * logged and yields null, which callers treat as failure.
 */
package com.alibaba.cchannel;

import android.util.Log;

import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.security.encryption.Base64Utils;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.external.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultCloudChannelInitializeProvider implements CloudChannelInitializeProvider{

    @Override
    public String init(boolean sidRefresh) {
        String sid = null;
        try {
            String protocol = "POST";
            final SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
            Map<String, String> params = new HashMap<String, String>();
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "sid");
            data.put("appKey", securityBox.getAppKey()+"");
            data.put("deviceId", securityBox.getDeviceID(true));
            data.put("platformId", "0");
            // Binary values are Base64-encoded so they can travel as ordinary request parameters.
            params.put("seedKey", Base64Utils.encode(securityBox.getEncryptedSeedKey(false)));
            String plainData = new Gson().toJson(data);
            params.put(
                    "data",
                    Base64Utils.encode(securityBox
                            .encryptPayload(plainData.getBytes("UTF-8"))));
            HttpURLConnection connection = HttpConnectionManager.openConnection(
                    CloudChannelConstants.get_SID_FETCH_URL(), params,protocol);
            // A null connection or body skips parsing, and null is returned.
            if (connection != null) {
                String responseBody = HttpConnectionManager.readContent(connection);
                if (responseBody != null) {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(responseBody);
                        if (jsonObj != null) {
                            sid = jsonObj.getString("sid");
                            // The sid arrives Base64-encoded and encrypted; ISO-8859-1 maps each
                            // decrypted byte to one character, so any byte sequence converts
                            // without loss.
                            sid = new String (securityBox.decryptPayload(Base64Utils.decode(sid)), "ISO-8859-1");
                        }
                    } catch (JSONException e) {
                        Log.e("CloudChannel", "", e);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("CloudChannel", "", e);
        }
        return sid;
    }

}
