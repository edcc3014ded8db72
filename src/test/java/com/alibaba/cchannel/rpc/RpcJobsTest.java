/*
 * Exercises the RPC plug-in through a Host whose platform records gateway and rpc requests as text
 * lines, so the transport used for each call can be read from the record. Before the push channel
 * connects, calls go through the HTTP gateway. After connect they go over the channel with no
 * gateway line, and in both cases a rejected sid is retried once. The second test feeds
 * ServiceResponseUtils hand-built responses to check how channel and service status codes become
 * exception types.
 */
package com.alibaba.cchannel.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.alibaba.cchannel.rpc.ServiceInvokeException.ServiceInvokeExceptionType;
import com.alibaba.cchannel.rpc.plugin.RpcService;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;
import com.alibaba.cpush.codec.support.ProtocolUtils;
import com.example.cpush.Host;
import com.example.cpush.RpcOutcome;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RPC plug-in (J21): calls over the HTTP gateway (J22) and over the push channel (J23), and
 * the retry on an invalid sid (J24).
 */
@RunWith(RobolectricTestRunner.class)
public class RpcJobsTest {

    /**
     * The echo service answers with JSON holding the resource, headers and body. Only the body,
     * itself the parameters as JSON text, is returned here.
     */
    private static String echo(ServiceResponse response) throws Exception {
        return new JSONObject(new String(response.getServiceRawResult(), StandardCharsets.UTF_8)).getString("body");
    }

    /**
     * Every request targets domain d and resource echo, and the platform logs it as "rpc
     * d;echo;1.0.0".
     */
    private static ServiceRequest request(String text) {
        return new ServiceRequest().setDomain("d").setResource("echo").addStringHeader("h", "v").addParameters("text", text);
    }

    @Test
    public void callsGoOverHttpUntilThePushChannelIsReady() throws Exception {
        Host host = new Host();
        host.startSession();
        host.startRpc();
        RpcService rpc = host.service(RpcService.class);
        assertNotNull("J21", rpc);

        String longName = new String(new char[200]).replace('\0', 'k');
        // A 200-byte header name checks that names longer than 127 bytes reach the server intact.
        ServiceResponse response = rpc.call(request("one").addStringHeader(longName, "w"));
        assertEquals("J22", "{\"text\":\"one\"}", echo(response));
        // The call's own lines are read from index 2, after the two recorded before it: a gateway
        // request first, then the rpc.
        assertEquals(Arrays.asList("gateway true", "rpc d;echo;1.0.0"), host.platform.received.subList(2, 4));
        JSONObject headers = new JSONObject(new String(response.getServiceRawResult(), StandardCharsets.UTF_8))
                .getJSONObject("headers");
        assertEquals("v", headers.getString("h"));
        assertEquals("a header name over 127 bytes", "w", headers.getString(longName));
        RpcOutcome outcome = new RpcOutcome();
        rpc.call(request("two"), outcome);
        assertEquals("ok: {\"resource\":\"d;echo;1.0.0\",\"headers\":{\"h\":\"v\"},\"body\":\"{\\\"text\\\":\\\"two\\\"}\"}", outcome.await());

        host.platform.received.clear();
        // The platform refuses the next rpc for its sid. Over HTTP this shows as a failed gateway
        // line, then a second gateway line and the rpc.
        host.platform.rejectNextRpc = true;
        assertEquals("J24: an invalid sid is retried once", "{\"text\":\"three\"}", echo(rpc.call(request("three"))));
        assertEquals(Arrays.asList("gateway false", "gateway true", "rpc d;echo;1.0.0"), host.platform.received);

        host.connect();
        // The registration reports are awaited before clearing so that they do not land in the
        // record checked next.
        host.awaitReceived("track /activeapp.html");
        host.awaitReceived("track /tagAndroid.html");
        host.platform.received.clear();
        assertEquals("J23", "{\"text\":\"four\"}", echo(rpc.call(request("four"))));
        assertEquals("no gateway", Arrays.asList("rpc d;echo;1.0.0"), host.platform.received);
        RpcOutcome overTcp = new RpcOutcome();
        rpc.call(request("five"), overTcp);
        assertEquals("ok: {\"resource\":\"d;echo;1.0.0\",\"headers\":{\"h\":\"v\"},\"body\":\"{\\\"text\\\":\\\"five\\\"}\"}", overTcp.await());

        host.platform.received.clear();
        host.platform.rejectNextRpc = true;
        // Over the channel the rejection is logged as "rpc rejected", and the retry goes through
        // without the gateway.
        assertEquals("{\"text\":\"six\"}", echo(rpc.call(request("six"))));
        assertEquals(Arrays.asList("rpc rejected", "rpc d;echo;1.0.0"), host.platform.received);
        host.stop();
    }

    /**
     * Builds a response body of the service status as a variable-length number followed by "why",
     * with the channel status set directly.
     */
    private static ServiceResponse answer(int channelStatus, int serviceStatus) {
        DynamicByteBuffer body = DynamicByteBuffer.allocate(8);
        ProtocolUtils.encodeVariableNumber(body, serviceStatus);
        ServiceResponse response = new ServiceResponse(body.put("why".getBytes()).array());
        response.channelStatusCode = (byte) channelStatus;
        return response;
    }

    /**
     * Returns the exception type that processServiceResponse throws and fails the test if it
     * returns normally. The final return only satisfies the compiler.
     */
    private static ServiceInvokeExceptionType failure(ServiceResponse response) throws Exception {
        try {
            ServiceResponseUtils.processServiceResponse(response, false, null);
        } catch (ServiceInvokeException e) {
            return e.getExceptionType();
        }
        fail("no exception");
        return null;
    }

    @Test
    public void statusCodesBecomeExceptions() throws Exception {
        // A nonzero channel status wins over the service status: 10 maps to INVALID_SID and 9 to
        // SYSTEM_ERROR. A null response is also a SYSTEM_ERROR.
        assertEquals(ServiceInvokeExceptionType.INVALID_SID, failure(answer(10, 200)));
        assertEquals(ServiceInvokeExceptionType.SYSTEM_ERROR, failure(answer(9, 200)));
        assertEquals(ServiceInvokeExceptionType.SYSTEM_ERROR, failure(null));
        assertEquals(ServiceInvokeExceptionType.SERVICE_NOT_FOUND, failure(answer(0, 404)));
        assertEquals(ServiceInvokeExceptionType.SERVICE_UNAVAILABLE, failure(answer(0, 503)));
        assertEquals(ServiceInvokeExceptionType.SERVICE_TIMEOUT, failure(answer(0, 504)));
        // Service statuses 1 and 2 are also treated as an invalid sid.
        assertEquals(ServiceInvokeExceptionType.INVALID_SID, failure(answer(0, 1)));
        assertEquals(ServiceInvokeExceptionType.INVALID_SID, failure(answer(0, 2)));
        // On 200 the status number is stripped, leaving "why" as the raw result.
        ServiceResponse ok = ServiceResponseUtils.processServiceResponse(answer(0, 200), false, null);
        assertEquals("why", new String(ok.getServiceRawResult()));
        assertEquals("other codes are the caller's to read", 302,
                ServiceResponseUtils.processServiceResponse(answer(0, 302), false, null).getServiceStatusCode());

        // Wrapping keeps an existing ServiceInvokeException as it is, maps TimeoutException to
        // SERVICE_TIMEOUT and maps anything else to SYSTEM_ERROR.
        assertEquals(ServiceInvokeExceptionType.SERVICE_TIMEOUT,
                ServiceResponseUtils.createServiceInvokeException(new TimeoutException()).getExceptionType());
        ServiceInvokeException known = new ServiceInvokeException(ServiceInvokeExceptionType.SERVICE_NOT_FOUND);
        assertSame(known, ServiceResponseUtils.createServiceInvokeException(known));
        assertEquals(ServiceInvokeExceptionType.SYSTEM_ERROR,
                ServiceResponseUtils.createServiceInvokeException(new IllegalStateException()).getExceptionType());
        // The body bytes passed in appear in the exception message.
        assertFalse(new ServiceInvokeException(ServiceInvokeExceptionType.SERVICE_NOT_FOUND, "gone".getBytes())
                .getMessage().indexOf("gone") < 0);
    }
}
