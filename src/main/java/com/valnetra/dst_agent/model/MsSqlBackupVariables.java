/*
 * Validated MS SQL backup settings naming the instance and the database; Lombok makes the setters
 * return this for chaining.
 */
package com.valnetra.dst_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class MsSqlBackupVariables {

    /**
     * Both fields must be non-null and contain at least one non-whitespace character.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String databaseName;

}
