/*
 * Describes one backup job: a volume id plus settings for one database kind, each kind in its own
 * nullable field. getDbType and getDatabaseName choose the kind by testing the fields in a fixed
 * order and throw UnsupportedOperationException when none is set, while getSensitiveData gathers
 * what the nested holders report as sensitive. Equality, hashing and toString cover the volume id
 * and all five settings, delegating to their own implementations.
 */
package com.valnetra.dst_agent.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Nothing in the class limits how many of the five settings are set; when several are, the check
 * order in each method decides which one wins.
 */
public class DbBackupRequest implements SensitiveDataHolder {
    private String volumeId;
    private OracleVariables oracleVariables;
    private PostgresVariables postgresVariables;
    private MsSqlBackupVariables msSqlBackupVariables;
    private MysqlXtraBackupParameters mysqlXtraBackupParameters;
    private MysqlRdsParameters mysqlRdsParameters;

    /**
     * Tests Oracle, Postgres, MsSql, then the two MySQL variants; both MySQL settings map to the
     * same "MySql" label, so the label alone does not tell which MySQL setting is present.
     */
    public String getDbType() {
        if (null != oracleVariables) {
            return "Oracle";
        }
        if (null != postgresVariables) {
            return "Postgres";
        }
        if (null != msSqlBackupVariables) {
            return "MsSql";
        }
        if (null != mysqlXtraBackupParameters) {
            return "MySql";
        }
        if (null != mysqlRdsParameters) {
            return "MySql";
        }
        throw new UnsupportedOperationException("No DB configuration specified");
    }

    /**
     * Checks RDS before XtraBackup, the reverse of getDbType, so with both MySQL settings present
     * the RDS database name is returned. XtraBackup alone gives an empty string, not null; Oracle
     * yields getOracleDstSid and Postgres the cluster name.
     */
    public String getDatabaseName() {
        if (null != oracleVariables) {
            return getOracleVariables().getOracleDstSid();
        }
        if (null != postgresVariables) {
            return getPostgresVariables().getClusterName();
        }
        if (null != msSqlBackupVariables) {
            return getMsSqlBackupVariables().getDatabaseName();
        }
        if (null != mysqlRdsParameters) {
            // Assumes the master connectivity parameters are present; a null there throws
            // NullPointerException.
            return mysqlRdsParameters.getMasterConnectivityParameters().getDbName();
        }
        if (null != mysqlXtraBackupParameters) {
            return StringUtils.EMPTY;
        }

        throw new UnsupportedOperationException("No DB configuration specified");
    }

    @Override
    @JsonIgnore
    public List<String> getSensitiveData() {
        return Stream.of(SensitiveDataHolder.safeExtract(oracleVariables),
                SensitiveDataHolder.safeExtract(postgresVariables),
                SensitiveDataHolder.safeExtract(mysqlXtraBackupParameters),
                SensitiveDataHolder.safeExtract(mysqlRdsParameters)
                ).flatMap(Collection::stream).collect(Collectors.toList());
    }

    public String getVolumeId() {
        return volumeId;
    }

    public OracleVariables getOracleVariables() {
        return oracleVariables;
    }

    public PostgresVariables getPostgresVariables() {
        return postgresVariables;
    }

    public MsSqlBackupVariables getMsSqlBackupVariables() {
        return msSqlBackupVariables;
    }

    public MysqlXtraBackupParameters getMysqlXtraBackupParameters() {
        return mysqlXtraBackupParameters;
    }

    public MysqlRdsParameters getMysqlRdsParameters() {
        return mysqlRdsParameters;
    }

    public DbBackupRequest setVolumeId(String volumeId) {
        this.volumeId = volumeId;
        return this;
    }

    public DbBackupRequest setOracleVariables(OracleVariables oracleVariables) {
        this.oracleVariables = oracleVariables;
        return this;
    }

    public DbBackupRequest setPostgresVariables(PostgresVariables postgresVariables) {
        this.postgresVariables = postgresVariables;
        return this;
    }

    public DbBackupRequest setMsSqlBackupVariables(MsSqlBackupVariables msSqlBackupVariables) {
        this.msSqlBackupVariables = msSqlBackupVariables;
        return this;
    }

    public DbBackupRequest setMysqlXtraBackupParameters(MysqlXtraBackupParameters mysqlXtraBackupParameters) {
        this.mysqlXtraBackupParameters = mysqlXtraBackupParameters;
        return this;
    }

    public DbBackupRequest setMysqlRdsParameters(MysqlRdsParameters mysqlRdsParameters) {
        this.mysqlRdsParameters = mysqlRdsParameters;
        return this;
    }

    public DbBackupRequest() {
    }

    public DbBackupRequest(String volumeId, OracleVariables oracleVariables, PostgresVariables postgresVariables, MsSqlBackupVariables msSqlBackupVariables, MysqlXtraBackupParameters mysqlXtraBackupParameters, MysqlRdsParameters mysqlRdsParameters) {
        this.volumeId = volumeId;
        this.oracleVariables = oracleVariables;
        this.postgresVariables = postgresVariables;
        this.msSqlBackupVariables = msSqlBackupVariables;
        this.mysqlXtraBackupParameters = mysqlXtraBackupParameters;
        this.mysqlRdsParameters = mysqlRdsParameters;
    }

    /**
     * All six fields, including volumeId, must match, and nested settings compare through their
     * own equals; calling canEqual on the other side keeps equality symmetric with subclasses that
     * override it.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DbBackupRequest)) return false;

        DbBackupRequest that = (DbBackupRequest) o;

        if (!that.canEqual(this)) return false;
        if (!Objects.equals(getVolumeId(), that.getVolumeId())) return false;
        if (!Objects.equals(getOracleVariables(), that.getOracleVariables())) return false;
        if (!Objects.equals(getPostgresVariables(), that.getPostgresVariables())) return false;
        if (!Objects.equals(getMsSqlBackupVariables(), that.getMsSqlBackupVariables())) return false;
        if (!Objects.equals(getMysqlXtraBackupParameters(), that.getMysqlXtraBackupParameters())) return false;
        return Objects.equals(getMysqlRdsParameters(), that.getMysqlRdsParameters());
    }

    protected boolean canEqual(Object other) {
        return other instanceof DbBackupRequest;
    }

    /**
     * Uses the same six fields as equals with multiplier 59 and 43 for null, keeping the hash
     * consistent with equality.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (getVolumeId() == null ? 43 : getVolumeId().hashCode());
        result = result * 59 + (getOracleVariables() == null ? 43 : getOracleVariables().hashCode());
        result = result * 59 + (getPostgresVariables() == null ? 43 : getPostgresVariables().hashCode());
        result = result * 59 + (getMsSqlBackupVariables() == null ? 43 : getMsSqlBackupVariables().hashCode());
        result = result * 59 + (getMysqlXtraBackupParameters() == null ? 43 : getMysqlXtraBackupParameters().hashCode());
        result = result * 59 + (getMysqlRdsParameters() == null ? 43 : getMysqlRdsParameters().hashCode());
        return result;
    }

    /**
     * Prints each nested setting through its own toString, so what appears for secrets depends on
     * those classes.
     */
    @Override
    public String toString() {
        return "DbBackupRequest(volumeId=" + getVolumeId() +
                ", oracleVariables=" + getOracleVariables() +
                ", postgresVariables=" + getPostgresVariables() +
                ", msSqlBackupVariables=" + getMsSqlBackupVariables() +
                ", mysqlXtraBackupParameters=" + getMysqlXtraBackupParameters() +
                ", mysqlRdsParameters=" + getMysqlRdsParameters() +
                ")";
    }
}
