package com.valnetra.dst_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

final class WebApplicationExceptionHandler {

    private WebApplicationExceptionHandler() {
        // Restrict instantiation
    }

    /**
     * Keeps the status the exception carries (401, 404, 405...) with a JSON body that holds its
     * message.
     */
    static Response toResponse(WebApplicationException exception) {
        int status = exception.getResponse().getStatus();
        return Response.status(status).
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(new ErrorMessage(status, exception.getMessage())).build();
    }
}
