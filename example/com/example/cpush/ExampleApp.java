package com.example.cpush;

import com.alibaba.cchannel.session.plugin.SessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (see Host), then calls each job and prints what it returned.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.startSession();
        SessionService session = host.service(SessionService.class);
        print("J1 session plug-in started, SessionService registered", session != null && session.isInit());
        print("J2 getSid", session.getSid(false, null));
        print("J2 getSid again (cached)", session.getSid(false, null));
        print("J2 getSid forced", session.getSid(true, null));
        host.stop();
    }

    private static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }
}
