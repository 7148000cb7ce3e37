/*
 * Enumerates the source kinds and sorts them into groups: three file types, MONGODB as the only
 * NoSQL type, and the relational SQL types. MYSQL and MARIADB are grouped as the MySQL family.
 */
package com.valnetra.dst_agent.acc_dbutils;

public enum DataSourceType {
    // SQL Relational DBs
    H2_IN_MEMORY,
    ORACLE,
    DB2_LUW,
    DB2_ZOS,
    POSTGRESQL,
    MSSQL,
    MYSQL,
    MARIADB,
    SAP_HANA,

    //noSql databases
    MONGODB,

    // File sources
    CSV,
    FIXED_SIZE_FILE,
    EXCEL;

    /**
     * Matches the constant name exactly and case-sensitively. Any other input, including null or
     * "mysql", returns null, whereas valueOf would throw.
     */
    public static DataSourceType fromString(String value){
        for (DataSourceType dataSourceType : DataSourceType.values()) {
            if(dataSourceType.name().equals(value)){
                return dataSourceType;
            }
        }
        return null;
    }

    /**
     * Anything that is not a file type counts as a database, so MONGODB and even null both return
     * true.
     */
    public static boolean isDatabaseType(DataSourceType dataSourceType) {
        return !isFileType(dataSourceType);
    }

    public static boolean isFileType(DataSourceType dataSourceType) {
        return dataSourceType == CSV
                || dataSourceType == FIXED_SIZE_FILE
                || dataSourceType == EXCEL;
    }

    public static boolean isNoSQLType(DataSourceType dataSourceType){
        return dataSourceType == MONGODB;
    }

    public static boolean isSQLType(DataSourceType dataSourceType){
        return dataSourceType == H2_IN_MEMORY
                || dataSourceType == ORACLE
                || dataSourceType == DB2_LUW
                || dataSourceType == DB2_ZOS
                || dataSourceType == POSTGRESQL
                || dataSourceType == MSSQL
                || isMySqlFamily(dataSourceType)
                || dataSourceType == SAP_HANA;
    }

    public static boolean isMySqlFamily(DataSourceType dataSourceType) {
        return dataSourceType == MYSQL || dataSourceType == MARIADB;
    }
}
