/*
 * Turns bean-validation failures into a single 400 response. Each violation becomes one line of
 * "path: message" with the method-argument prefix stripped from the path. The lines are joined
 * with newlines inside a Dropwizard ErrorMessage.
 */
package com.valnetra.dst_agent.exceptions;

import io.dropwizard.jersey.errors.ErrorMessage;
import io.dropwizard.jersey.validation.JerseyViolationException;

import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.lang3.StringUtils;

public class JerseyViolationExceptionMapper implements ExceptionMapper<JerseyViolationException> {

    /**
     * The lazy (.*?) removes everything up to and including the first "argN." segment, so
     * "create.arg0.name" becomes "name".
     */
    private static final String INDEXED_ARG_REGEX = "^(.*?)arg\\d+\\.";

    @Override
    public Response toResponse(final JerseyViolationException exception) {

        String message = exception.getConstraintViolations().stream()
                .map(constraintViolation ->
                    {
                        String fullPropertyPath = constraintViolation.getPropertyPath().toString();
                        // A path without an "argN." segment is left whole; only a blank result
                        // drops the "path:" label.
                        String propertyPath = fullPropertyPath.replaceFirst(INDEXED_ARG_REGEX, "");

                        // With a blank path, join still inserts its separator, so the line starts
                        // with a space, for example " must not be null".
                        return String.join(" ",
                                StringUtils.isBlank(propertyPath) ? "" : propertyPath + ":",
                                constraintViolation.getMessage());
               }
        ).collect(Collectors.joining("\n"));

        return Response.status(Response.Status.BAD_REQUEST)
            .entity(new ErrorMessage(Response.Status.BAD_REQUEST.getStatusCode(), message))
            .build();
    }
}
