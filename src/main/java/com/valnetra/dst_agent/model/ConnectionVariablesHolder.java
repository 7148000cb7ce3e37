package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.model.representation.MountConfiguration;

/**
 * A generic holder for various connection parameters used in different parts of the code.
 */
public interface ConnectionVariablesHolder {
    /**
     * @return {@link OracleVariables} or {@code null} when there is no configuration for Oracle
     */
    default OracleVariables getOracleVariables() {return null;}

    /**
     * @return {@link PostgresVariables} or {@code null} when there is no configuration for PostgreSQL
     */
    default PostgresVariables getPostgresVariables() {return null;}

    /**
     * @return {@link MsSqlVariables} or {@code null} when there is no configuration for Mssql
     */
    default MsSqlVariables getMsSqlVariables() {return null;}

    /**
     * @return {@link MountConfiguration} or {@code null} when there is no mount configuration
     */
    default MountConfiguration getMountConfiguration() {return null;}
}
