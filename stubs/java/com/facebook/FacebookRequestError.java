// Stand-in for the Facebook SDK's FacebookRequestError (the SDK cannot be reached here): the error
// a graph request gets when the service cannot be reached.
package com.facebook;

public class FacebookRequestError {
    public static final int NO_NETWORK_CODE = -1;
    public static final String NO_NETWORK_MESSAGE = "no network: the service cannot be reached";

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
