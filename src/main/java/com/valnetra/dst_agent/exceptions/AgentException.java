/*
 * Unchecked agent error built from a message, a cause, both or neither; each constructor only
 * hands its arguments to RuntimeException.
 */
package com.valnetra.dst_agent.exceptions;

/**
 * Unchecked, so callers need not declare it.
 */
public class AgentException extends RuntimeException{

    public AgentException(Throwable cause) {

        super(cause);
    }

    public AgentException(String message) {

        super(message);
    }

    public AgentException() {

     super();
    }

    public AgentException(String message,Throwable cause)
    {
        super(message, cause);
    }
}
