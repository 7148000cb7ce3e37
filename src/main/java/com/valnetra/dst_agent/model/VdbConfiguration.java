/*
 * Describes one virtual database: its id, mount settings, and one optional parameter block per
 * database engine, plus advanced parameters. @Valid cascades validation into the nested blocks.
 * equals and hashCode compare only the mount configuration and the Oracle variables.
 * getSensitiveData gathers the secret values of every present block into one list.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@ToString
public class VdbConfiguration implements SensitiveDataHolder {

    /**
     * Runtime status, never read from or written to JSON.
     */
    @JsonIgnore
    private VdbStatus vdbStatus;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String vdbId;

    @Valid
    private MountConfiguration mountConfiguration;

    @Valid
    private OracleVariables oracleVariables;

    @Valid
    private PostgresVariables postgresVariables;

    @Valid
    private MsSqlVariables msSqlVariables;

    private OraclePitrParameters oraclePitrParameters;

    @Valid
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;

    @Valid
    private MysqlRdsParameters mysqlRdsParameters;

    @Valid
    private PreserveDbObjects preserveDbObjects;

    @Valid
    private List<AdvancedParam> advancedParams = new ArrayList<>();

    private boolean theSameHost = false;

    /**
     * Throws NullPointerException if vdbId or mountConfiguration is null, so this needs a
     * populated configuration. The nested normalisation runs after the id is trimmed.
     */
    public void normaliseData() {
        this.vdbId = this.vdbId.trim();
        this.mountConfiguration.normaliseData();
    }

    // Identity is defined by the mount configuration and Oracle variables only
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VdbConfiguration)) {
            return false;
        }
        VdbConfiguration that = (VdbConfiguration) o;
        return Objects.equals(getMountConfiguration(), that.getMountConfiguration())
                && Objects.equals(getOracleVariables(), that.getOracleVariables());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(getMountConfiguration(), getOracleVariables());
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        // Goes through the blocks in a fixed order: mount, Oracle, Postgres, MSSQL, XtraBackup,
        // RDS. Absent blocks add nothing, and a configuration with none of them gives an empty
        // list.
        return Stream.of(
                        SensitiveDataHolder.safeExtract(this.mountConfiguration),
                        SensitiveDataHolder.safeExtract(this.oracleVariables),
                        SensitiveDataHolder.safeExtract(this.postgresVariables),
                        SensitiveDataHolder.safeExtract(this.msSqlVariables),
                        SensitiveDataHolder.safeExtract(this.mysqlXtraBackupParameters),
                        SensitiveDataHolder.safeExtract(this.mysqlRdsParameters)
                )
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

}
