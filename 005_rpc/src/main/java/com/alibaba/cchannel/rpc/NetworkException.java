package com.alibaba.cchannel.rpc;

/**
 * thrown when exception happens during RPC, 
 * getErrorMessage() would return the raw error message decoded as UTF-8
 *
 */
public class NetworkException extends Exception {

    private byte[] errorMessage;

    public NetworkException() {
        this(null);
    }

    public NetworkException(byte[] serverError) {
        this.errorMessage = serverError;
    }


    public byte[] getErrorRawMessage() {
        return errorMessage;
    }

    /**
     * Returns null when no raw message was given. If decoding fails, the decoding exception's
     * message is returned in its place.
     */
    public String getErrorMessage() {
        if (null == errorMessage) {
            return null;
        } else {
            try {
                return new String(errorMessage, "UTF-8");
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }

}
