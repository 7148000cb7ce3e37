package com.valnetra.dst_agent.exceptions;

/**
 * Unchecked, so callers need not declare it.
 */
public class AppExceptionRuntime extends RuntimeException{

    public AppExceptionRuntime(Throwable cause) {

        super(cause);
    }

    public AppExceptionRuntime(String message) {

        super(message);
    }

    public AppExceptionRuntime() {

     super();
    }

    public AppExceptionRuntime(String message,Throwable cause)
    {
        super(message, cause);
    }
}
