/*
 * Request model naming the database type and an optional home, OS user and instance for a version
 * lookup; Lombok makes its setters return this for chaining.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.enums.VdbType;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class DbVersionRequest {

    @NotNull(message = "should not be empty.")
    private VdbType type;

    private String dbHome;

    private String osUser;

    private String instanceName;

}
