// Stand-in for DataDroid's DataException (the library is served by no registry): the answer of a
// request could not be read; reaches RequestListener.onRequestDataError.
package com.foxykeep.datadroid.exception;

public final class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
