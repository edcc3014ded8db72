/*
 * Sends RPC requests over HTTP by running a task on a RunnableTaskManager, either blocking the
 * caller or in the background. Both call overloads use the same task from createTask. That task
 * looks up resource metadata for the request and attaches it, posts the request through
 * HttpRPCInvoker, stamps the same metadata onto a non-null response, and passes the result through
 * ServiceResponseUtils.processServiceResponse. The blocking path turns timeouts and task failures
 * into ServiceInvokeException. The async path forwards to the callback only when one is given.
 */
package com.alibaba.cchannel.rpc.impl;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.cchannel.CloudChannel;
import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.core.task.RunnableException;
import com.alibaba.cchannel.core.task.RunnableTask;
import com.alibaba.cchannel.core.task.RunnableTaskManager;
import com.alibaba.cchannel.registry.metainfo.Resource;
import com.alibaba.cchannel.rpc.RPCServiceClient;
import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;
import com.alibaba.cchannel.rpc.ServiceResponseUtils;

import java.util.concurrent.TimeoutException;

public class HTTPBasedRPCServiceClient implements RPCServiceClient {
	private RunnableTaskManager taskRunner = new RunnableTaskManager();
	/**
	 * Bound to the main looper, so it can be created on any thread; it is handed to
	 * executeInBackground along with every async task.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	

	
	@Override
	public ServiceResponse call(final ServiceRequest request)
			throws ServiceInvokeException {
		try{
			// RunnableException wraps whatever the task threw, so its cause is what gets
			// converted; a TimeoutException is converted directly.
			return taskRunner.executeBlocking(createTask(request));
		}catch(TimeoutException e){
			throw ServiceResponseUtils.createServiceInvokeException(e);
		}catch(RunnableException e){
			throw ServiceResponseUtils.createServiceInvokeException(e.getCause());
		}
	}
	
	private RunnableTask<ServiceResponse> createTask(final ServiceRequest request){
		return new RunnableTask<ServiceResponse>() {
			@Override
			public ServiceResponse execute() throws Exception {
				Resource res = CloudChannel.getResourceMeta(request);
				request.setResourceMeta(res);
				ServiceResponse response = HttpRPCInvoker.invoke(request);
				// HttpRPCInvoker may return null; the guard skips stamping metadata, and null
				// still goes on to processServiceResponse.
				if(response != null){
					response.setResourceMeta(res);
				}
				return ServiceResponseUtils.processServiceResponse(response, true);
			}
		};
	}

	@Override
	public void call(final ServiceRequest request, final ServiceRequestCallback callback) {
		taskRunner.executeInBackground(mainHandler, createTask(request), new RunnableCallback<ServiceResponse>(){
			public final void onFailed(Exception e) {
				// With a null callback the request runs without anyone being told, and both
				// success and failure are dropped.
				if (callback != null)
					callback.onFailed(ServiceResponseUtils.createServiceInvokeException(e));
			}

			public final void onSuccess(ServiceResponse response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
		});
	}
}
