/*
 * Holds the inputs for one database target and requires each as a non-blank string under Bean
 * Validation. getSensitiveData exposes the new password. Lombok setters return this, so calls can
 * be chained.
 */
package com.valnetra.dst_agent.model;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class MsSqlVariables implements SensitiveDataHolder {
    /**
     * The lookahead rejects a value that is empty or only whitespace, so "  " fails while " a"
     * passes.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    private String instanceName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    private String databaseName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    private String dbUser;

    /**
     * Unlike the other fields, this one is capped at 50 characters, so a 51-character password
     * fails with this same message.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "should not be empty.")
    @Getter
    private String newDbPassword;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    private String dbVersion;

    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(newDbPassword);
    }
}
