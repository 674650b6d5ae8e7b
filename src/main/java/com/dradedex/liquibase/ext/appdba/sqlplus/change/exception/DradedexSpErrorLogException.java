package com.dradedex.liquibase.ext.appdba.sqlplus.change.exception;

/**
 * Raised for the sqlplus error-log table: rows this run logged there, or a failure to reach it.
 */
public class DradedexSpErrorLogException extends RuntimeException {

    public DradedexSpErrorLogException(String message) {
        super(message);
    }

    /**
     * The cause keeps the failure to reach the error-log table.
     */
    public DradedexSpErrorLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
