/*
 * Contract for a session service that is initialised once and then supplies session IDs.
 */
package com.alibaba.cchannel.session.plugin;

import java.util.Map;

public interface SessionService {

    void init();

    String getSid(boolean force, Map<String, String> sessionFilter);

    boolean isInit();

}
