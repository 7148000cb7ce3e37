/*
 * Maps a data source record to the handler class for its database engine.
 */
package com.valnetra.dst_agent.acc_dbutils;

import java.text.MessageFormat;

public class DataSourceHandlerFactory {
    private DataSourceHandlerFactory() { }

    /**
     * Only MSSQL, MYSQL, ORACLE and POSTGRESQL produce a handler. Any other type, such as MARIADB
     * or CSV, reaches the default branch and throws UnsupportedOperationException naming the type.
     */
    public static DataSourceHandler createHandler(DataSourceRecord dataSource) {
        switch (dataSource.getDataSourceType()) {
            case MSSQL:
                return new MSSqlHandler(dataSource);

            case MYSQL:
                return new MySqlHandler(dataSource);

            case ORACLE:
                return new OracleHandler(dataSource);

            case POSTGRESQL:
                return new PostgreSqlHandler(dataSource);

            default:
                throw new UnsupportedOperationException(MessageFormat.format("The Database type ''{0}'' is not supported", dataSource.getDataSourceType()));
        }
    }
}
