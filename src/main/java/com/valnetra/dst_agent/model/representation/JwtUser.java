/*
 * Immutable principal with a numeric id and a name. The Lombok-generated getName satisfies
 * Principal.
 */
package com.valnetra.dst_agent.model.representation;

import java.math.BigDecimal;
import java.security.Principal;

import lombok.Getter;

/**
 * The authenticated caller of a request.
 */
@Getter
public class JwtUser implements Principal {
    private final BigDecimal id;
    private final String name;

    public JwtUser(BigDecimal id, String name) {
        this.id = id;
        this.name = name;
    }
}
