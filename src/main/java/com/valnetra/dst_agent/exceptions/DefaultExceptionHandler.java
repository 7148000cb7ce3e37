package com.valnetra.dst_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class DefaultExceptionHandler {

    private DefaultExceptionHandler() {
        // Restrict instantiation
    }

    /**
     * Always 500 with a JSON body that holds the message and the id; the stack trace stays in the log.
     */
    static Response toResponse(Throwable exception, long id) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()).
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(new ErrorMessage(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), formatErrorMessage(id, exception))).build();
    }

    /**
     * Uses the same %016x as the log line, so a response can be matched to its log entry. A null
     * message prints as "null".
     */
    private static String formatErrorMessage(long id, Throwable e) {
        return String.format("Error during performing request: %s. It has been logged " +
                "(ID %016x).", e.getMessage(), id);
    }
}
