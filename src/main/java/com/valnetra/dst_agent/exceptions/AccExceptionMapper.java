/*
 * JAX-RS catch-all mapper. Every Throwable it receives is first logged with a fresh random id.
 * WebApplicationExceptions are then passed to WebApplicationExceptionHandler, and anything else
 * goes to DefaultExceptionHandler along with that id.
 */
package com.valnetra.dst_agent.exceptions;

import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AccExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger logger = LoggerFactory.getLogger(AccExceptionMapper.class);

    @Override
    public Response toResponse(Throwable exception) {
        // Logging happens before dispatch, so WebApplicationExceptions also leave a stack trace
        // under an id.
        long id = logException(exception);
        if (exception instanceof WebApplicationException) {
            return WebApplicationExceptionHandler.toResponse((WebApplicationException) exception);
        }
        return DefaultExceptionHandler.toResponse(exception, id);
    }

    private long logException(Throwable e) {
        // The id is random rather than sequential; %016x prints it as 16 zero-padded hex digits,
        // matching the format used in the error response text.
        long id = ThreadLocalRandom.current().nextLong();
        logger.error(String.format("Error handling a request: %016x", id), e);
        return id;
    }
}
