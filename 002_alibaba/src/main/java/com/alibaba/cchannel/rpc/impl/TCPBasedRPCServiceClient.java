/*
 * Adapts CloudChannel's callRemote to the RPCServiceClient interface. The blocking call converts
 * TimeoutException and RunnableException into ServiceInvokeException via ServiceResponseUtils. For
 * a RunnableException it uses the cause when there is one and the exception itself otherwise. The
 * async call wraps the given callback so failures are converted, and nothing is forwarded when the
 * callback is null.
 */
package com.alibaba.cchannel.rpc.impl;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.rpc.RPCServiceClient;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.ServiceResponseUtils;

import java.util.concurrent.TimeoutException;

public class TCPBasedRPCServiceClient implements RPCServiceClient {

	@Override
	public ServiceResponse call(final ServiceRequest request)
			throws ServiceInvokeException {
		try {
			return CloudChannel.getInstance().callRemote(request);
		} catch (TimeoutException e) {
			throw ServiceResponseUtils.createServiceInvokeException(e);
		} catch (RunnableException e) {
			// Falling back to the RunnableException itself means a null cause is never passed to
			// createServiceInvokeException.
			Throwable cause = e;
			if (e.getCause() != null) {
				cause = e.getCause();
			}
			throw ServiceResponseUtils.createServiceInvokeException(cause);
		}
	}


	@Override
	public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
		CloudChannel.getInstance().callRemote(request, new RunnableCallback<ServiceResponse>() {
			public final void onFailed(Exception e) {
				// A null callback makes this fire-and-forget, and both outcomes are discarded.
				if (callback != null) {
					callback.onFailed(ServiceResponseUtils.createServiceInvokeException(e));
				}
			}

			public final void onSuccess(ServiceResponse result) {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}
		});
	}

}
