/*
 * Holds the settings for a PostgreSQL target: cluster, OS account, home directory, database user,
 * new password, version and port. Lombok builds the accessors, chained setters and constructors,
 * and bean validation checks the annotated fields. The version string yields the data directory
 * path. The class converts itself into DatabaseVariables and reports the new password as its
 * sensitive value.
 */
package com.valnetra.dst_agent.model;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(exclude = {"osGroup", "dbVersion"})
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class PostgresVariables implements SensitiveDataHolder {
    // The pattern rejects empty and whitespace-only strings, but @Pattern accepts null, so
    // @NotNull is what rejects a missing value.
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String clusterName;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    private String osGroup = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbHomeDir = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser = "";

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String newDbPassword = "";

    // Must be set before getDataDir is called, because a null version makes that method throw.
    private String dbVersion;

    private String dbName = "postgres";

    // Validation limits the port to 1 through 65535.
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private long port;

    // Part of the version before the first '.' or ','
    public String getMayorDbVersion() {
        // Splits on '.' first, then on ','. For example, "13.2" gives "13", "9,6" gives "9", and
        // "14" stays "14".
        return dbVersion != null ? dbVersion.split("\\.")[0].split(",")[0] : null;
    }

    public String getDataDir() {
        // For dbVersion "12.4" and clusterName "main", this returns "/12/main". requireNonNull
        // throws NullPointerException when dbVersion is null.
        return MessageFormat.format("/{0}/{1}", Objects.requireNonNull(getMayorDbVersion()), clusterName);
    }

    public DatabaseVariables toDatabaseVariables() {
        return new DatabaseVariables(dbHomeDir, clusterName, osUser, osGroup, clusterName);
    }

    @Override
    public List<String> getSensitiveData() {
        // Returns only the new password, even when it is still the empty default.
        return Collections.singletonList(newDbPassword);
    }
}
