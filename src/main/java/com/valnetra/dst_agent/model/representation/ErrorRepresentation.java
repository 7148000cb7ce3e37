package com.valnetra.dst_agent.model.representation;

import lombok.Getter;

/**
 * Error body: a status code and a message.
 */
@Getter
public class ErrorRepresentation {
    private int code;
    private String message;

    private ErrorRepresentation() {}

    public ErrorRepresentation(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
