/*
 * Gathers the settings for a master and a replica connection, database and OS credentials, a host
 * and port, and two binary paths, each checked by Bean Validation annotations. getSensitiveData
 * returns both passwords as the values to treat as sensitive. The Lombok setters return void and
 * are not chained.
 */
package com.valnetra.dst_agent.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
@Setter
@EqualsAndHashCode
public class MysqlRdsParameters implements SensitiveDataHolder {
    @Getter
    @NotNull(message = "should not be empty.")
    private MysqlRdsConnectivityParameters masterConnectivityParameters;

    @Getter
    @NotNull(message = "should not be empty.")
    private MysqlRdsConnectivityParameters replicaConnectivityParameters;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbPassword;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String vdbPassword;

    /**
     * The no-argument constructor keeps this loopback default. The all-arguments constructor
     * overwrites it with whatever is passed, including null.
     */
    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String host = "127.0.0.1";

    @Getter
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String mysqlBinariesPath;

    @Getter
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String shellBinariesPath;

    @Override
    public List<String> getSensitiveData() {
        // The list holds dbPassword then vdbPassword. A null password appears as a null element
        // rather than being dropped.
        return Stream.of(dbPassword, vdbPassword).collect(Collectors.toList());
    }
}
