/*
 * Request model carrying a database type plus optional credentials, OS user, port and location
 * details used to query a database timestamp.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.enums.VdbType;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DbTimestampRequest {

    /**
     * Only the type is validated; every other field may stay null after binding.
     */
    @NotNull(message = "should not be empty.")
    private VdbType type;

    private String dbPassword;

    private String dbUser;

    private String osUser;

    private String dbPort;

    private String instanceName;

    private String dbSid;

    private String databaseName;

    private String dbHomeDir;

}
