/*
 * Checked exception tagged with a ServiceInvokeExceptionType; one built from a bare cause is
 * classed SYSTEM_ERROR.
 */
package com.alibaba.cchannel.rpc;

/**
 * An RPC call that did not give a usable response, with the kind of failure.
 */
public class ServiceInvokeException extends Exception {

    public enum ServiceInvokeExceptionType {
        INVALID_SID, SYSTEM_ERROR, SERVICE_UNAVAILABLE, SERVICE_TIMEOUT, SERVICE_NOT_FOUND
    }

    private final ServiceInvokeExceptionType exceptionType;

    public ServiceInvokeException(ServiceInvokeExceptionType exceptionType) {
        this(exceptionType, null);
    }

    /**
     * @param serverData what the server said about the failure, if anything
     */
    public ServiceInvokeException(ServiceInvokeExceptionType exceptionType, byte[] serverData) {
        // The message is the type name, or the type plus the server's text: SERVICE_TIMEOUT with
        // the bytes of "busy" gives "SERVICE_TIMEOUT: busy". The bytes are decoded with the
        // platform default charset.
        super(serverData == null ? exceptionType.name() : exceptionType + ": " + new String(serverData));
        this.exceptionType = exceptionType;
    }

    public ServiceInvokeException(Throwable cause) {
        super(cause);
        // Any wrapped throwable counts as a system error, whatever its kind.
        this.exceptionType = ServiceInvokeExceptionType.SYSTEM_ERROR;
    }

    public ServiceInvokeExceptionType getExceptionType() {
        return exceptionType;
    }
}
