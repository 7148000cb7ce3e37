/*
 * Lists the supported kinds of source database and maps each one to its broader DataSourceType
 * family.
 */
package com.valnetra.dst_agent.model.representation;

import com.valnetra.dst_agent.acc_dbutils.DataSourceType;

public enum SourceDatabaseType {
    GI_LIVE,
    GI_RMAN,
    GI_RMAN_STANDBY,
    PG_GI_LIVE,
    MSSQL_GI_LIVE,
    MSSQL_GI_NATIVE_BACKUP,
    RDS_ORA_GI_RMAN,
    RDS_MSSQL_GI_BACKUP,
    AZURE_MSSQL_GI_BACKUP,
    MYSQL_GI_XTRA_BACKUP,
    RDS_MYSQL_GI;

    /**
     * Groups the eleven constants into four families, e.g. RDS_MSSQL_GI_BACKUP gives MSSQL and
     * RDS_ORA_GI_RMAN gives ORACLE; every current constant has a case, so only a constant without
     * one reaches the throw, and a null argument fails in the switch with NullPointerException.
     */
    public static DataSourceType toDatabaseType(SourceDatabaseType sourceDatabaseType) {
        switch (sourceDatabaseType) {
            case GI_LIVE:
            case GI_RMAN:
            case GI_RMAN_STANDBY:
            case RDS_ORA_GI_RMAN:
                return DataSourceType.ORACLE;
            case PG_GI_LIVE:
                return DataSourceType.POSTGRESQL;
            case MSSQL_GI_LIVE:
            case MSSQL_GI_NATIVE_BACKUP:
            case RDS_MSSQL_GI_BACKUP:
            case AZURE_MSSQL_GI_BACKUP:
                return DataSourceType.MSSQL;
            case MYSQL_GI_XTRA_BACKUP:
            case RDS_MYSQL_GI:
                return DataSourceType.MYSQL;
            default:
                throw new IllegalArgumentException("Unsupported source database type: " + sourceDatabaseType);
        }
    }
}
