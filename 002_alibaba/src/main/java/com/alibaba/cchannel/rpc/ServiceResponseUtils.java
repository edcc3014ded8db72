/*
 * Turns raw transport responses and failures into ServiceInvokeException types that callers act
 * on, such as the INVALID_SID retry in DefaultRPCServiceClient. processServiceResponse checks the
 * channel-level code, restores the body, then maps selected service status codes to exception
 * types. createServiceInvokeException turns any throwable into a single ServiceInvokeException.
 */
package com.alibaba.cchannel.rpc;

import java.util.concurrent.TimeoutException;

public class ServiceResponseUtils {

    public static ServiceResponse processServiceResponse(final ServiceResponse serviceResponse,
                                                         final boolean isSecurity, final String seedKey) throws Exception {
        // The channel-level check comes first, so a null response or a nonzero channelStatusCode
        // fails before restore runs. Code 10 means an invalid sid; any other nonzero code is a
        // system error.
        if (serviceResponse == null || serviceResponse.channelStatusCode != 0) {
            if (serviceResponse != null && serviceResponse.channelStatusCode == 10) {
                throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID);
            }
            throw new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.SYSTEM_ERROR);
        }
        // Restore runs with isSecurity and seedKey before the status code and the raw result are
        // read.
        serviceResponse.restore(isSecurity, seedKey);
        final int serviceStatusCode = serviceResponse.getServiceStatusCode();
        if (serviceStatusCode != 200) {
            ServiceInvokeException exception = null;
            final byte[] data = serviceResponse.getServiceRawResult();
            // Only 503, 504, 404, 1 and 2 raise an exception, and each exception carries the raw
            // result bytes. Any other non-200 code, for example 500, falls through and the
            // response is returned unchanged.
            switch (serviceStatusCode) {
                case 503:
                    exception = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.SERVICE_UNAVAILABLE, data);
                    break;
                case 504:
                    exception = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.SERVICE_TIMEOUT, data);
                    break;
                case 404:
                    exception = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.SERVICE_NOT_FOUND, data);
                    break;
                // Codes 1 and 2 both map to INVALID_SID, which makes DefaultRPCServiceClient force
                // a new sid and retry once.
                case 1:
                    exception = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID, data);
                    break;
                case 2:
                    exception = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.INVALID_SID, data);
                    break;
            }
            if (exception != null) {
                throw exception;
            }
        }
        return serviceResponse;
    }

    public static ServiceInvokeException createServiceInvokeException(final Throwable rootCause) {
        ServiceInvokeException ex;
        // A TimeoutException becomes SERVICE_TIMEOUT, and rootCause isn't passed on. An existing
        // ServiceInvokeException is returned as the same object; anything else is wrapped as the
        // cause.
        if (rootCause instanceof TimeoutException) {
            ex = new ServiceInvokeException(ServiceInvokeException.ServiceInvokeExceptionType.SERVICE_TIMEOUT);
        } else if (rootCause instanceof ServiceInvokeException) {
            ex = (ServiceInvokeException) rootCause;
        } else {
            ex = new ServiceInvokeException(rootCause);
        }
        return ex;

    }

}
