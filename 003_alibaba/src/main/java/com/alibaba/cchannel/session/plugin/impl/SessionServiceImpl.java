/*
 * Builds the cloud-channel initialize provider, starts the CloudChannel singleton with it, and
 * answers session-ID requests through that provider. init must run first, because getSid
 * dereferences provider and isInit only reports whether provider has been set.
 */
package com.alibaba.cchannel.session.plugin.impl;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.CloudChannelInitializeProvider;
import com.alibaba.cchannel.DefaultCloudChannelInitializeProvider;
import com.alibaba.cchannel.Platform;
import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;

import java.util.Map;

public class SessionServiceImpl implements SessionService{


    private CloudChannelInitializeProvider provider;

    @Override
    public void init() {
        try {
            // Reads SessionContext.appContext, so SessionLifecycleAdapter.start must assign it
            // first. provider is set before the CloudChannel call, so isInit can report true even
            // if that call throws; any failure is rethrown as RuntimeException.
            this.provider = new DefaultCloudChannelInitializeProvider(
                    SessionContext.appContext.getAndroidContext());
            CloudChannel.getInstance().init(SessionContext.appContext.getAndroidContext(),
                                            Platform.ALIYUN, this.provider);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getSid(boolean force, Map<String, String> sessionFilter) {
        // force and sessionFilter are passed unchanged to the provider, which produces the session
        // ID.
        return this.provider.init(force, sessionFilter);
    }

    @Override
    public boolean isInit(){
        if(this.provider!=null){
            return true;
        }else{

            return false;
        }
    }
}
