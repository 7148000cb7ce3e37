/*
 * Holds a database liveness check result, an alive flag plus an error message, read through
 * Lombok-generated getters and toString.
 */
package com.valnetra.dst_agent.model.representation;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class DbPingResponse {
    private boolean isDbAlive;
    private String errorMessage;

    public DbPingResponse(boolean isDbAlive, String errorMessage) {
        this.isDbAlive = isDbAlive;
        this.errorMessage = errorMessage;
    }

    public DbPingResponse() {
    }
}
