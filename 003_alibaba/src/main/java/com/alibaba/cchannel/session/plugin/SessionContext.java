/*
 * Holds session settings in mutable static fields that SessionLifecycleAdapter.start writes and
 * other code reads; they stay null until start runs.
 */
package com.alibaba.cchannel.session.plugin;

import com.alibaba.sdk.android.app.AppContext;

public class SessionContext {
    public static AppContext appContext;

    public static String topGateWayUrl;

    public static String rpcKeyOfConfigFetchUrl;

    public static String rpcKeyOfRpcHttpGateway;

    public static String rpcKeyOfSidFetchUrl;

    public static String refreshTokenUrl;

    public static String logoutUrl;

    public static String[] domains;
}
