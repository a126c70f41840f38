// Stand-in for DataDroid's CustomRequestException (the library is served by no registry): an
// operation's own failure; reaches RequestListener.onRequestCustomError.
package com.foxykeep.datadroid.exception;

public class CustomRequestException extends Exception {

    public CustomRequestException(String message) {
        super(message);
    }
}
