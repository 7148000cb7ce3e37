/*
 * Per-vendor JDBC URL templates, each paired with a trivial query for checking that a connection
 * works.
 */
package com.valnetra.dst_agent.model;

public enum DbVendor {

    /**
     * Each template takes host, port and database name in that order; String.format throws if the
     * port argument is not an integer, because of %d.
     */
    ORACLE("jdbc:oracle:thin:@//%s:%d/%s", "SELECT 1 AS dummy_column FROM dual"),
    POSTGRES("jdbc:postgresql://%s:%d/%s", "SELECT 1 AS dummy_column"),
    MSSQL("jdbc:sqlserver://%s:%d;databaseName=%s;encrypt=true;trustServerCertificate=false;", "SELECT 1 AS dummy_column"),
    MYSQL("jdbc:mysql://%s:%d/%s?connectTimeout=5000&socketTimeout=5000", "SELECT 1 AS dummy_column FROM dual");

    private final String jdbcUrlTemplate;
    private final String validationSql;

    DbVendor(String jdbcUrlTemplate, String validationSql) {
        this.jdbcUrlTemplate = jdbcUrlTemplate;
        this.validationSql = validationSql;
    }

    public String getJdbcUrlTemplate() {
        return jdbcUrlTemplate;
    }

    public String getValidationSql() {
        return validationSql;
    }
}
