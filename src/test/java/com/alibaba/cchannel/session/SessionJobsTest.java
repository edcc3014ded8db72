/*
 * Checks the session plug-in. Starting it records the platform and installs the security box, and
 * the first getSid fetches the config and then a sid. Later calls and new session objects reuse
 * what was saved instead of asking again, and the record of platform requests shows how many
 * fetches each step caused. The second test covers parsing the server list held in the config.
 */
package com.alibaba.cchannel.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.config.ServerInfo;
import com.alibaba.cchannel.core.config.ConfigManager;
import com.alibaba.cchannel.core.security.ClientSideSecurityBoxForSecurityguard;
import com.alibaba.cchannel.security.encryption.SecurityBoxHolder;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.session.plugin.impl.SessionServiceImpl;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.example.cpush.Host;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session plug-in: its start (J1) and the SID (J2), with the config that the SID rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Test
    public void thePlugInStartsThenFetchesTheSidOnceAndCachesIt() throws Exception {
        Host host = new Host();
        host.startSession();
        SharedPreferences info = host.app.getSharedPreferences(CloudChannelConstants.CACHE_CONNECTION_INFO, 0);
        assertEquals("J1", Platform.ALIYUN.code(), info.getInt(CloudChannelConstants.KEY_OF_PLATFORM, -1));
        assertTrue(SecurityBoxHolder.getSecurityBox() instanceof ClientSideSecurityBoxForSecurityguard);
        SessionService session = host.service(SessionService.class);
        assertTrue(session.isInit());

        String sid = session.getSid(false, null);
        assertTrue("J2: the stand-in opened a session for it", host.platform.sessions.containsKey(sid));
        // A first getSid makes exactly two requests, config then sid, and stores the sid in the
        // security box.
        assertEquals(Arrays.asList("config all", "sid " + sid), host.platform.received);
        assertEquals(sid, SecurityBoxHolder.getSecurityBox().getSID());
        assertEquals(sid, session.getSid(false, null));
        // Even a forced refresh keeps the sid within a minute of the last fetch, so the request
        // count stays at 2.
        assertEquals("a refresh within a minute of the last keeps the sid", sid, session.getSid(true, null));
        assertEquals(2, host.platform.received.size());

        SessionService another = new SessionServiceImpl();
        another.init();
        assertEquals("a new session reads the saved config and the stored sid", sid, another.getSid(false, null));
        assertEquals(2, host.platform.received.size());

        // The saved config is overwritten with one that lacks a public key, and the phone-state
        // permission is withdrawn. A third session must then fetch the config again while keeping
        // the sid, and the file afterwards holds a certificate.
        File saved = new File(DynamicLibLoaderUtils.getCachePath(host.app), "online_18_2_new.cfg");
        assertTrue(saved.exists());
        try (FileWriter out = new FileWriter(saved)) {
            out.write("{\"appId\":1,\"servers\":\"127.0.0.1:1\",\"pubkey\":\"\",\"deviceId\":\"d\"}");
        }
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        SessionService third = new SessionServiceImpl();
        third.init();
        assertEquals(sid, third.getSid(false, null));
        assertEquals("an incomplete saved config is fetched again, without the phone-state permission too",
                "config all", host.platform.received.get(2));
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("BEGIN CERTIFICATE"));
        host.stop();
    }

    @Test
    public void serversAreParsedFromTheirListForm() {
        ConfigManager.Config config = new ConfigManager.Config();
        config.setServerInfo("10.0.0.1:80|443; ;10.0.0.2;10.0.0.3:90");
        assertEquals(Arrays.asList(new ServerInfo("10.0.0.1", 80), new ServerInfo("10.0.0.1", 443),
                new ServerInfo("10.0.0.3", 90)), config.servers);
        assertEquals("10.0.0.1:80;10.0.0.1:443;10.0.0.3:90", config.getServerInfo());

        ConfigManager.Config repeated = new ConfigManager.Config();
        // The list "80|80" yields port 80 only once.
        repeated.setServerInfo("10.0.0.1:80|80;10.0.0.3:90");
        assertEquals("a port listed twice is kept once", Arrays.asList(new ServerInfo("10.0.0.1", 80),
                new ServerInfo("10.0.0.3", 90)), repeated.servers);
    }
}
