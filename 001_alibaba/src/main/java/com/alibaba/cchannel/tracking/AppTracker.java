/*
 * Reports two events for the app to tracking URLs: a launch at most once per calendar day, and
 * package details once for the install. Both methods put the device id, app id, app key and
 * platform id into a map, replace it with the result of SignUtils.generateRequestParameters, and
 * send it through HttpConnectionManager. A mark is stored in the default SharedPreferences only
 * after a non-empty response, and later calls check that mark and return early. Any exception is
 * swallowed, which leaves the mark unchanged, so the next call tries again.
 */
package com.alibaba.cchannel.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.core.config.DeviceConfig;
import com.alibaba.cchannel.core.config.SignUtils;
import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.plugin.impl.CloudPushServiceImpl;
import com.alibaba.cchannel.security.encryption.SecurityBox;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class AppTracker {

    /**
     * The stored launch time defaults to 0 when no launch has been recorded, which is the epoch,
     * so the first call never counts as the same day.
     */
    public static void trackAppStart(Context context, int cChannelAppId) {
        long lastTime = loadPreferenceLong(context, PREF_KEY_LAUNCH);
        Calendar calendarLastTime = Calendar.getInstance();
        calendarLastTime.setTimeInMillis(lastTime);

        Calendar calendarCurrent = Calendar.getInstance();

        // the launch is reported at most once per calendar day
        boolean sameDay = calendarLastTime.get(Calendar.DAY_OF_YEAR) == calendarCurrent.get(Calendar.DAY_OF_YEAR) &&
                calendarLastTime.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR);

        // Both day-of-year and year must match. For example, day 5 of one year and day 5 of the
        // next year share day-of-year 5 but differ in year, so the launch is reported again.
        if (sameDay) {
            return;
        }

        try {
            SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
            Map params = new HashMap();

            params.put(PARAM_KEY_DEVICE_ID, CloudPushServiceImpl.getInstance().getDeviceID());
            params.put(PARAM_KEY_CCHANNEL_APP_ID, String.valueOf(cChannelAppId));
            params.put(PARAM_KEY_APP_KEY, securityBox.getAppKey() + "");
            // Concatenating with "" turns a null state into the string "null" instead of throwing.
            params.put(PARAM_KEY_PLATFORM_ID, securityBox.readCustomState("platformKey", Integer.class) + "");

            params = SignUtils.generateRequestParameters(context, params);

            Log.i("CCP", "request by parameters:" + params + ", url:" + CloudChannelConstants.get_APP_START_TRACK_URL());

            // Launch tracking uses POST, while trackAppInfo sends its request with GET.
            HttpURLConnection connection = HttpConnectionManager.openConnection(CloudChannelConstants.get_APP_START_TRACK_URL(), params, "POST");
            String response = HttpConnectionManager.readContent(connection);

            // The mark is set to the time the response arrived, not the time the call started. An
            // empty response leaves the old value, so the launch is retried on the next call.
            if (!TextUtils.isEmpty(response)) {
                savePreferenceLong(context, PREF_KEY_LAUNCH, Calendar.getInstance().getTimeInMillis());
            }

            Log.d("CCP", response);
        } catch (Exception e) {

        }

    }

    /**
     * The flag is stored as a long. The default of 0 means the info has not been sent, and only
     * the value 1 stops the request.
     */
    public static void trackAppInfo(Context context, int cChannelAppId) {
        // the app info is reported only once
        long flag = loadPreferenceLong(context, PREF_KEY_APP_INFO_FLAG);
        if (flag == 1) {
            return;
        }

        try {
            SecurityBox securityBox = SecurityBoxHolder.getSecurityBox();
            Map params = new HashMap();
            params.put(PARAM_KEY_DEVICE_ID, CloudPushServiceImpl.getInstance().getDeviceID());
            params.put(PARAM_KEY_CCHANNEL_APP_ID, String.valueOf(cChannelAppId));


            params.put(PARAM_KEY_APP_PACKAGE_NAME, DeviceConfig.getPackageName(context));
            params.put(PARAM_KEY_APP_VERSION, DeviceConfig.getAppVersionName(context));
            // The "" suffix stores the channel as a string, and a null channel becomes "null".
            params.put(PARAM_KEY_APP_CHANNEL, DeviceConfig.getChannel(context) + "");


            params.put(PARAM_KEY_APP_KEY, securityBox.getAppKey() + "");
            params.put(PARAM_KEY_PLATFORM_ID, securityBox.readCustomState("platformKey", Integer.class) + "");

            params = SignUtils.generateRequestParameters(context, params);

            Log.i("CCP", "request by parameters:" + params + ", url:" + CloudChannelConstants.get_APP_INFO_TRACK_URL());

            HttpURLConnection connection = HttpConnectionManager.openConnection(CloudChannelConstants.get_APP_INFO_TRACK_URL(), params, "GET");
            String response = HttpConnectionManager.readContent(connection);

            if (!TextUtils.isEmpty(response)) {
                // Setting the flag to 1 after a non-empty reply makes every later call return at
                // the flag check.
                savePreferenceLong(context, PREF_KEY_APP_INFO_FLAG, 1);
            }

            Log.d("CCP", response);
        } catch (Exception e) {

        }
    }


    private static final String PARAM_KEY_DEVICE_ID = "deviceId";
    private static final String PARAM_KEY_CCHANNEL_APP_ID = "appId";
    private static final String PARAM_KEY_APP_KEY = "appKey";
    private static final String PARAM_KEY_PLATFORM_ID = "platformId";
    private static final String PARAM_KEY_APP_PACKAGE_NAME = "packageName";
    private static final String PARAM_KEY_APP_VERSION = "appVersion";
    private static final String PARAM_KEY_APP_CHANNEL = "channel";


    /**
     * These keys live in the app's default SharedPreferences file, so any other code that uses the
     * same names there shares these values.
     */
    private static final String PREF_KEY_LAUNCH = "KEY_LAUNCH_MARK";
    private static final String PREF_KEY_APP_INFO_FLAG = "KEY_APP_INFO_MARK";

    private static void savePreferenceLong(Context context, String key, long value) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preference.edit();
        // commit() writes to disk synchronously on the calling thread, and its success result is
        // ignored.
        editor.putLong(key, value).commit();
    }

    private static long loadPreferenceLong(Context context, String key) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields 0, and both callers read 0 as "not yet sent".
        return preference.getLong(key, 0);
    }

}
