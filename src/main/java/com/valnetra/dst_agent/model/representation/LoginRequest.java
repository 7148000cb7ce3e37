/*
 * Login credentials; Bean Validation rejects a null or empty username or password.
 */
package com.valnetra.dst_agent.model.representation;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class LoginRequest {
    @NotEmpty
    private String username;

    @NotEmpty
    private String password;
}
