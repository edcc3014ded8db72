/*
 * Sends one ServiceRequest as a POST to the configured HTTP RPC gateway and turns the reply into a
 * ServiceResponse. The body is request.toBytes(true), and platformId and sid travel as headers.
 * Status 200 yields a response built from the whole body, 401 becomes an INVALID_SID
 * ServiceInvokeException, and any other status becomes an IOException.
 */
package com.alibaba.cchannel.rpc.impl;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * do rpc via http based channel
 * 
 */
final class HTTPRpcCaller {
    /**
     * Performs blocking network I/O on the calling thread, so on Android it cannot run on the main
     * thread.
     */
    public static ServiceResponse callRPC(ServiceRequest request) throws Exception {
        ServiceResponse serviceResponse = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(CloudChannelConstants.get_RPC_HTTP_GATEWAY())
                .openConnection();

        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        // The request's timeout, in milliseconds, bounds both the connect and each read.
        connection.setConnectTimeout(request.getTimeout());
        connection.setReadTimeout(request.getTimeout());
        connection.setDoOutput(true);
        connection.setDoInput(true);
        
        // The platform id is sent as returned, including -1. HttpRPCSerivceClient substitutes 1 in
        // that case.
        connection.setRequestProperty("platformId", CloudChannelConstants.getPlatformId() + "");
        connection.setRequestProperty("sid", request.getSid());

        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(request.toBytes(true));
        outputStream.flush();

        int responseCode = 0;
        try {
            // ask a second time if the first attempt fails
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // If this second query also throws, the IOException leaves the method.
            responseCode = connection.getResponseCode();
        }

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            FileUtils.copyStream(inputStream, bout, false);

            byte[] bytes = bout.toByteArray();
            if (null != bytes) {
                serviceResponse = new ServiceResponse(bytes);
            }

            bout.close();
            inputStream.close();
            outputStream.close();
            connection.disconnect();
        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 is mapped to INVALID_SID, which both RPC clients in this package answer by
            // calling assembleSid with true and retrying once.
            connection.disconnect();
            // probably means the sid is expired
            throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID);
        } else {
            connection.disconnect();
            throw new IOException("status code : " + responseCode);
        }
        return serviceResponse;
    }

}
