/*
 * Performs one HTTP POST of a serialized ServiceRequest to the gateway URL from
 * CloudChannelConstants and turns a 200 reply body into a ServiceResponse. The platform id and
 * session id travel as request headers. A 401 becomes ServiceInvokeException INVALID_SID, and any
 * other non-200 status becomes an IOException carrying the code. Exceptions from opening, writing
 * or reading propagate to the caller unchanged.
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

final class HttpRPCInvoker {
	
	public static ServiceResponse invoke(ServiceRequest request) throws Exception {
		HttpURLConnection urlConnection = null;
		
		ServiceResponse response = null;
		
        URL url = new URL(
                CloudChannelConstants.get_RPC_HTTP_GATEWAY());
        
        
		urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setUseCaches(false);
		urlConnection.setRequestMethod("POST");
		// The same request timeout is applied separately to connecting and to reading, so each
		// phase gets the full value.
		urlConnection.setConnectTimeout(request.getTimeout());
		urlConnection.setReadTimeout(request.getTimeout());
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);

		urlConnection.setRequestProperty("platformId",  String.valueOf(CloudChannelConstants.getPlatformId()));
		urlConnection.setRequestProperty("sid",  request.getSid());
		
		OutputStream outstream = urlConnection.getOutputStream();
		outstream.write(request.toBytes(true));
		outstream.flush();

		int httpStatusCode = 0;
		//首次获取状态码失败时再重试一次
		try {
			// If the first status read throws IOException it is tried exactly once more; a second
			// failure propagates out of invoke.
			httpStatusCode = urlConnection.getResponseCode();
		} catch (IOException ex) {
			httpStatusCode = urlConnection.getResponseCode();
		}
		if(httpStatusCode == HttpURLConnection.HTTP_OK) {
		    InputStream instream = urlConnection.getInputStream();
			ByteArrayOutputStream   baos = new ByteArrayOutputStream();
			FileUtils.copyStream(instream, baos, false);
			
			byte[] responseBytes = baos.toByteArray();
			// toByteArray never yields null, so a 200 with an empty body still produces a
			// ServiceResponse over zero bytes.
			if (responseBytes != null) {
				response = new ServiceResponse(responseBytes);
			}
			
			// The error branches below only disconnect, before they throw.
			baos.close();
			instream.close();
			outstream.close();
			urlConnection.disconnect();
		} else {
			// The connection is dropped before the status is mapped to an exception, because the
			// throw leaves invoke immediately.
			urlConnection.disconnect();
			if(httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID);
			} else {
				throw new IOException("status code : " + httpStatusCode);
			}
		}

		return response;
		
	}
}
