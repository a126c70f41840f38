// Stand-in for DataDroid's ConnectionException (the library is served by no registry): a request
// failed on the network; the status code reaches RequestListener.onRequestConnectionError.
package com.foxykeep.datadroid.exception;

public final class ConnectionException extends Exception {

    private final int mStatusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
