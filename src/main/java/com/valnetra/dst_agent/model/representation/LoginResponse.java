/*
 * Wraps an auth token with a Lombok getter; its no-argument constructor is private.
 */
package com.valnetra.dst_agent.model.representation;

import lombok.Getter;

@Getter
public class LoginResponse {
    private String authToken;

    private LoginResponse(){}
    public LoginResponse(String authToken) {
        this.authToken = authToken;
    }
}
