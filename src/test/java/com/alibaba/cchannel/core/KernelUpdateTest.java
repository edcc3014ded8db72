/*
 * Checks the kernel-update path end to end. With dynamic loading on and a connected Wi-Fi network
 * reported, the push server names a download URL and the kernel fetches it. The cache file must
 * then equal the local stubs/latest_sdk.apk byte for byte, and a stop of the service-container
 * action must follow, which the test takes as the restart.
 */
package com.alibaba.cchannel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.example.cpush.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The kernel update (J25), on only with ENABLE_DYNAMIC_LIB: a newer kernel that the server names
 * is downloaded into the cache path and the container restarts to load it.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelUpdateTest {

    @Test
    public void aNewerKernelIsDownloadedThenTheContainerRestarts() throws Exception {
        Host host = new Host();
        // Set after the Host constructor, which writes only the server URLs, and before connect
        // starts the plug-ins.
        CloudChannelConstants.setCustomConfig(CloudChannelConstants.KEY_OF_ENABLE_DYNAMIC_LIB, "true");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.pushServer.latestSdkPath = host.httpServer.url("/latest_sdk.apk");
        host.connect();

        assertEquals("download /latest_sdk.apk", host.awaitReceived("download "));
        File kernel = DynamicLibLoaderUtils.getSDKCachePath(host.app);
        // The download finishes asynchronously, so the file is polled until it has bytes before
        // the contents are compared.
        assertTrue(Host.await(() -> kernel.length() > 0, 20000));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/latest_sdk.apk")), Files.readAllBytes(kernel.toPath()));
        // A one-element array lets the lambda hand the stopped intent out.
        Intent[] stopped = new Intent[1];
        assertTrue(Host.await(() -> (stopped[0] = shadowOf(host.app).getNextStoppedService()) != null, 20000));
        assertEquals("the container restarts", "com.alibaba.cchannel.action.SERVICE_CONTAINER", stopped[0].getAction());
        host.stop();
    }
}
