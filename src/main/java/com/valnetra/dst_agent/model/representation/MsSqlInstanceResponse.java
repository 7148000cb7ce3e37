/*
 * Pairs an SQL Server instance name with its version string; both are set by the constructor and
 * read through Lombok getters.
 */
package com.valnetra.dst_agent.model.representation;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MsSqlInstanceResponse {
    private String instanceName;
    private String version;

    public MsSqlInstanceResponse(String instanceName, String version) {
        this.instanceName = instanceName;
        this.version = version;
    }
}
