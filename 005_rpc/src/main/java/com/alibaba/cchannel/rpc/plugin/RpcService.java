package com.alibaba.cchannel.rpc.plugin;

import com.alibaba.cchannel.rpc.ServiceInvokeException;
import com.alibaba.cchannel.rpc.ServiceRequest;
import com.alibaba.cchannel.rpc.ServiceRequestCallback;
import com.alibaba.cchannel.rpc.ServiceResponse;

/**
 * 提供给3PP服务的Rpc Service，3PP通过该服务可以进行rpc调用
 * 
 */
public interface RpcService {

    /**
     * 发起RPC异步调用
     *
     * @param request  请求对象，包含具体的api名称和参数
     * @param callback   回调函数
     */
    void call(ServiceRequest request, ServiceRequestCallback callback);

    /**
     * 发起RPC同步调用
     *
     * @param request  请求对象，包含具体的api名称和参数
     * @return 如果调用成功，返回服务端的返回对象，否则抛出异常
     */
    ServiceResponse call(ServiceRequest request) throws ServiceInvokeException;
}
