/*
 * AgentException subtype for broken connections that carries only a message.
 */
package com.valnetra.dst_agent.exceptions;

public class BrokenConnectionException extends AgentException{


    public BrokenConnectionException(String msg) {
        super(msg);
    }

}
