/*
 * Implements a PostgreSQL data-source handler. It builds the JDBC URL and opens connections from
 * the record's connection parameters, and it supplies the catalog SQL that the base handler runs
 * to read settings, schemas, tables, columns, keys, indexes, triggers, routines, views and row
 * counts. Most queries go through MessageFormat, where a doubled single quote becomes one literal
 * quote and each placeholder takes a value from wrapValue or the inherited list-quoting helper.
 * Strings not passed through MessageFormat keep their single quotes as written.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.valnetra.dst_agent.AgentApp;
import com.valnetra.dst_agent.exceptions.AgentException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSqlHandler extends DataSourceHandler {

    private static final Logger logger = LoggerFactory.getLogger(PostgreSqlHandler.class);

    public PostgreSqlHandler(DataSourceRecord dataSource) {
        super(dataSource);
    }

    @Override
    protected String getMaxConnectionsQuery() {
        // Not passed through MessageFormat, so its quotes stay single; pg_settings.setting is a
        // text column, so the value comes back as a string.
        return "SELECT setting AS \"MAX_CONNECTIONS\" FROM pg_catalog.pg_settings WHERE name = 'max_connections'";
    }

    /**
     * Loads the PostgreSQL driver class by name before calling DriverManager, then connects with
     * the direct-connection URL, so the connect timeout is included whenever no custom property is
     * set.
     */
    @Override
    public Connection createConnection() {
        try {
            Class.forName("org.postgresql.Driver");
            return DriverManager.getConnection(getUrl(true), dataSource.getDbParameters().getUsername(), dataSource.getDbParameters().getPassword());
        } catch (Exception e) {
            // Any failure, from a missing driver class to a refused login, is logged with the
            // whole record and then rethrown as AgentException with only the record name and the
            // cause's message text; the cause object itself appears only in the log.
            logger.error(MessageFormat.format("Cannot connect to DataSource {0}", dataSource), e);
            throw new AgentException(MessageFormat.format("Cannot connect to DataSource ''{0}'' because of {1} ",  dataSource.getName(), e.getMessage()));
        }
    }

    @Override
    protected String getColumnNamesInTableQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT column_name as COLUMN_NAME " +
                "FROM information_schema.columns " +
                "WHERE table_schema = {0} AND table_name = {1}", wrapValue(schemaName), wrapValue(tableName));
    }

    @Override
    public String getUrl(boolean directConnection) {
        DatabaseConnectionParameters dbParameters = dataSource.getDbParameters();
        StringBuilder url = new StringBuilder();
        url.append("jdbc:postgresql://")
                .append(dbParameters.getHost())
                .append(":")
                .append(dbParameters.getPort())
                .append("/")
                .append(this.encodeURLValueWithEscapeCharacters(dbParameters.getDbName()));

        // This package's StringUtils.isEmpty treats null and whitespace-only text as empty, so a
        // blank custom property behaves as if none were set.
        if (StringUtils.isEmpty(dbParameters.getCustomProperty())) {
            if (directConnection) {
                // The pool timeout is in milliseconds and connectTimeout takes seconds, so it is
                // divided with integer division: 30000 gives 30, and anything under 1000 gives 0.
                url.append("?connectTimeout=").append(AgentApp.getConfiguration().getDbConnectionPoolProperties().getTimeoutMs() / 1000);
            }
        } else {
            // The custom property may include its leading question mark or leave it out:
            // "sslmode=require" and "?sslmode=require" both give "...db?sslmode=require".
            if (!dbParameters.getCustomProperty().startsWith("?")) {
                url.append("?");
            }
            url.append(dbParameters.getCustomProperty());
        }

        return url.toString();
    }

    @Override
    protected String getDbSizeQuery(String dbName) {
        // pg_database_size reports the named database's size in bytes.
        return MessageFormat.format("SELECT pg_database_size({0}) AS \"DB_SIZE\"", wrapValue(dbName));
    }

    @Override
    protected String getSchemaNamesQuery() {
        // Excludes the catalog schemas, TOAST schemas and per-session temporary schemas, and sorts
        // the remaining schemas by name.
        return "SELECT pg_catalog.pg_namespace.nspname AS \"SCHEMA\"" +
                " FROM pg_catalog.pg_namespace" +
                " WHERE nspname NOT IN ('information_schema', 'pg_catalog')" +
                " AND nspname NOT LIKE 'pg_toast%'" +
                " AND nspname NOT LIKE 'pg_temp_%'" +
                " ORDER BY 1";
    }

    @Override
    protected String getVersionQuery() {
        return "SELECT VERSION() AS \"VERSION\"";
    }

    /**
     * BASE TABLE keeps ordinary tables and drops views; the schema list becomes quoted,
     * comma-separated values for the IN clause.
     */
    @Override
    protected String getAllTableNamesInSchemasQuery(List<String> schemas) {
        return  MessageFormat.format("SELECT TABLE_NAME, table_schema AS \"SCHEMA\"" +
                        " FROM information_schema.tables" +
                        " WHERE table_schema IN ({0})" +
                        " AND table_type = ''BASE TABLE''" +
                        " ORDER BY 1",
                convertCollectionNamesToQuotedEscapedValuesStringWithCommas(schemas));
    }

    /**
     * Returns one row per column in ordinal order. DATA_LENGTH uses the octet length for character
     * types and falls back to numeric precision, NULLABLE casts the YES/NO text to boolean,
     * AUTO_INCREMENT is 1 when the default starts with nextval, and VIRTUAL is 1 for GENERATED
     * ALWAYS columns. Placeholders {0} and {1} each appear twice, so the same wrapped names filter
     * both the outer query and the key subquery.
     */
    @Override
    protected String getColumnsMetadataInTableQuery(String schemaName, String tableName) {
        // "IS_PRIMARY_KEY" is not from information_schema.columns, it is derived from the key column usage

        return MessageFormat.format("SELECT ordinal_position AS \"COLUMN_ID\"," +
                " COLUMN_NAME," +
                " DATA_TYPE," +
                " coalesce(character_octet_length, numeric_precision) AS \"DATA_LENGTH\"," +
                " numeric_scale AS \"DATA_SCALE\"," +
                " CAST(is_nullable AS BOOLEAN) AS \"NULLABLE\"," +
                " CASE WHEN column_default LIKE ''nextval%'' THEN 1 ELSE 0 END AS \"AUTO_INCREMENT\"," +
                " CASE is_generated WHEN ''ALWAYS'' THEN 1 ELSE 0 END AS \"VIRTUAL\"," +
                " CASE" +
                "     WHEN EXISTS (" +
                "         SELECT 1" +
                "         FROM information_schema.key_column_usage kcu" +
                "         JOIN information_schema.table_constraints tc" +
                "             ON kcu.constraint_name = tc.constraint_name" +
                "             AND kcu.table_schema = tc.table_schema" +
                "         WHERE tc.constraint_type = ''PRIMARY KEY''" +
                "             AND kcu.table_schema = {0}" +
                "             AND kcu.table_name = {1}" +
                "             AND kcu.column_name = information_schema.columns.column_name" +
                "     ) THEN 1 ELSE 0 END AS \"IS_PRIMARY_KEY\"" +
                " FROM information_schema.columns " +
                "WHERE table_schema = {0}" +
                " AND table_name = {1}" +
                " ORDER BY ordinal_position", wrapValue(schemaName), wrapValue(tableName));
    }

    /**
     * Matches exactly and case-sensitively: "TEXT" becomes "VARCHAR", "NAME" becomes "CHAR", and
     * anything else, lowercase names included, is returned unchanged. A null argument makes the
     * string switch throw NullPointerException.
     */
    @Override
    protected String fixDataTypeNaming(String originalDataType) {
        String result = originalDataType;
        switch (originalDataType) {
            case "CHARACTER VARYING":
            case "TEXT":
                result = "VARCHAR";
                break;
            case "CHARACTER":
            case "NAME":
                result = "CHAR";
                break;
        }
        return result;
    }

    @Override
    protected int fixColumnSize(String originalDataType, int columnSize) {
        return fixColumnSizeLikeIBM(originalDataType, columnSize);
    }

    /**
     * Returns full CREATE TRIGGER text from pg_get_triggerdef. tgisinternal = false drops
     * system-created triggers, such as those behind foreign keys, and tgenabled <> 'D' drops
     * disabled triggers.
     */
    @Override
    protected String getEnabledTriggersInSchemaQuery(String schemaName) {
        return MessageFormat.format("SELECT pg_namespace.nspname AS \"TRIGGER_OWNER\"," +
                " pg_class.relname AS \"TABLE_NAME\"," +
                " pg_trigger.tgname AS \"TRIGGER_NAME\"," +
                " pg_get_triggerdef(pg_trigger.oid) AS \"TRIGGER_BODY\"" +
                " FROM pg_trigger" +
                " JOIN pg_class ON pg_trigger.tgrelid = pg_class.oid" +
                " JOIN pg_namespace ON pg_namespace.oid = pg_class.relnamespace" +
                " WHERE pg_trigger.tgisinternal = false" +
                " AND pg_trigger.tgenabled <> ''D''" +
                " AND pg_namespace.nspname = {0}",
                wrapValue(schemaName));
    }

    /**
     * prokind 'f' keeps plain functions and leaves out procedures, aggregates and window
     * functions; pg_get_functiondef supplies the full CREATE statement as code.
     */
    @Override
    protected String getFunctionsInSchemaQuery(String schemaName) {
        return MessageFormat.format("SELECT p.proname AS name," +
                "        pg_get_functiondef(p.oid) AS code" +
                " FROM pg_proc p" +
                " JOIN pg_namespace n ON p.pronamespace = n.oid" +
                " WHERE n.nspname = {0}" +
                "   AND p.prokind = ''f''",
                wrapValue(schemaName));
    }

    /**
     * Same shape as the function query, but prokind 'p' keeps only procedures.
     */
    @Override
    protected String getProceduresInSchemaQuery(String schemaName) {
        return MessageFormat.format("SELECT p.proname AS name," +
                "        pg_get_functiondef(p.oid) AS code" +
                " FROM pg_proc p" +
                " JOIN pg_namespace n ON p.pronamespace = n.oid" +
                " WHERE n.nspname = {0}" +
                "   AND p.prokind = ''p'';",
                wrapValue(schemaName));
    }

    /**
     * pg_views.definition holds the view's SELECT text rather than a full CREATE VIEW statement.
     */
    @Override
    protected String getViewsInSchemaQuery(String schemaName) {
        return MessageFormat.format("SELECT viewname AS name," +
                        "        definition AS code" +
                        " FROM pg_views" +
                        " WHERE schemaname = {0}",
                wrapValue(schemaName));
    }

    /**
     * Returns one row per foreign key. Referencing columns (kcu) pair with referenced columns
     * (rel_kcu) by matching ordinal_position, so after grouping, COLUMNS and MASTER_COLUMNS list
     * partners in the same order: a key (a, b) referencing (x, y) gives a and b, then x and y,
     * each pair joined by LIST_SEPARATOR. NO ACTION falls to ELSE, where '''' becomes an empty SQL
     * string.
     */
    @Override
    protected String getEnabledForeignKeysInTableQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT " +
                        "tco.CONSTRAINT_NAME, " +
                        "STRING_AGG(kcu.column_name, ''{0}'' ORDER BY kcu.ordinal_position) AS \"COLUMNS\", " +
                        "rel_kcu.table_schema AS \"MASTER_SCHEMA\", " +
                        "rel_kcu.table_name AS \"MASTER_TABLE\", " +
                        "STRING_AGG(rel_kcu.column_name, ''{0}'' ORDER BY rel_kcu.ordinal_position) AS \"MASTER_COLUMNS\", " +
                        "CASE rco.delete_rule " +
                        "WHEN ''CASCADE'' THEN ''ON DELETE CASCADE'' " +
                        "WHEN ''RESTRICT'' THEN ''ON DELETE RESTRICT'' " +
                        "WHEN ''SET NULL'' THEN ''ON DELETE SET NULL'' " +
                        "WHEN ''SET DEFAULT'' THEN ''ON DELETE SET DEFAULT'' " +
                        "ELSE '''' " +
                        "END AS \"ON_DELETE_ACTION\", " +
                        "CASE rco.update_rule " +
                        "WHEN ''CASCADE'' THEN ''ON UPDATE CASCADE'' " +
                        "WHEN ''RESTRICT'' THEN ''ON UPDATE RESTRICT'' " +
                        "WHEN ''SET NULL'' THEN ''ON UPDATE SET NULL'' " +
                        "WHEN ''SET DEFAULT'' THEN ''ON UPDATE SET DEFAULT'' " +
                        "ELSE '''' " +
                        "END AS \"ON_UPDATE_ACTION\" " +
                        "FROM information_schema.table_constraints tco " +
                        "JOIN information_schema.key_column_usage kcu " +
                        "ON tco.constraint_schema = kcu.constraint_schema AND tco.constraint_name = kcu.constraint_name " +
                        "JOIN information_schema.referential_constraints rco " +
                        "ON tco.constraint_schema = rco.constraint_schema AND tco.constraint_name = rco.constraint_name " +
                        "JOIN information_schema.key_column_usage rel_kcu " +
                        "ON rco.unique_constraint_schema = rel_kcu.constraint_schema " +
                        "AND rco.unique_constraint_name = rel_kcu.constraint_name " +
                        "AND kcu.ordinal_position = rel_kcu.ordinal_position " +
                        "WHERE tco.constraint_type = ''FOREIGN KEY'' " +
                        "AND tco.table_schema = {1} " +
                        "AND tco.table_name = {2} " +
                        "GROUP BY tco.CONSTRAINT_NAME, rel_kcu.table_schema, rel_kcu.table_name, rco.delete_rule, rco.update_rule",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
    }

    /**
     * Selects the table's contype 'p' constraint by schema name and relname, then joins
     * key_column_usage by schema and constraint name to aggregate its columns in key order. {0}
     * sits inside quotes, so the separator becomes an SQL literal.
     */
    @Override
    protected String getEnabledPrimaryKeyQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT pg_catalog.pg_constraint.conname AS \"CONSTRAINT_NAME\"," +
                " STRING_AGG(kcu.column_name, ''{0}'' ORDER BY kcu.ordinal_position) AS \"INDEX_COLUMNS\"" +
                " FROM pg_catalog.pg_constraint" +
                " INNER JOIN pg_catalog.pg_class ON pg_catalog.pg_class.oid = pg_catalog.pg_constraint.conrelid" +
                " INNER JOIN pg_catalog.pg_namespace ON pg_catalog.pg_namespace.oid = pg_catalog.pg_constraint.connamespace" +
                " INNER JOIN information_schema.key_column_usage kcu" +
                " ON pg_catalog.pg_namespace.nspname = kcu.constraint_schema" +
                " AND pg_catalog.pg_constraint.conname = kcu.CONSTRAINT_NAME" +
                " WHERE pg_catalog.pg_constraint.contype = ''p''" +
                " AND pg_catalog.pg_namespace.nspname = {1}" +
                " AND pg_catalog.pg_class.relname = {2}" +
                " GROUP BY pg_catalog.pg_constraint.conname",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
    }

    /**
     * Resolves table and index oids in pg_class by name to reach pg_index, whose indkey array
     * holds the indexed attribute numbers, and aggregates the matching pg_attribute names per
     * index. relkind 'r' limits the table side to ordinary tables.
     */
    @Override
    protected String getEnabledIndexesQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT pg_indexes.schemaname AS \"INDEX_OWNER\"," +
                " pg_indexes.indexname AS \"INDEX_NAME\", " +
                "ARRAY_TO_STRING(ARRAY_AGG(a.attname), ''{0}'') AS \"COLUMNS\", " +
                "ix.indisunique AS \"IS_UNIQUE\", " +
                "pg_indexes.indexdef AS \"INDEX_BODY\" " +
                "FROM pg_indexes " +
                "JOIN pg_class t ON t.relname = pg_indexes.tablename " +
                "JOIN pg_class i ON i.relname = pg_indexes.indexname " +
                "JOIN pg_index ix ON ix.indexrelid = i.oid AND ix.indrelid = t.oid " +
                "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(ix.indkey) " +
                "WHERE t.relkind = ''r'' " +
                "AND pg_indexes.schemaname = {1} " +
                "AND pg_indexes.tablename = {2} " +
                "GROUP BY pg_indexes.schemaname, pg_indexes.indexname, ix.indisunique, pg_indexes.indexdef",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
    }

    @Override
    protected String getEnabledFunctionalIndexesQuery(String schemaName, String indexName, int columnPosition) {
        throw new UnsupportedOperationException();
    }

    /**
     * Same structure as the primary-key query, with contype 'u', giving one row per unique
     * constraint.
     */
    @Override
    protected String getEnabledUniqueConstraintsQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT pg_catalog.pg_constraint.conname AS \"CONSTRAINT_NAME\"," +
                " STRING_AGG(kcu.column_name, ''{0}'' ORDER BY kcu.ordinal_position) AS \"COLUMNS\"" +
                " FROM pg_catalog.pg_constraint" +
                " INNER JOIN pg_catalog.pg_class ON pg_catalog.pg_class.oid = pg_catalog.pg_constraint.conrelid" +
                " INNER JOIN pg_catalog.pg_namespace ON pg_catalog.pg_namespace.oid = pg_catalog.pg_constraint.connamespace" +
                " INNER JOIN information_schema.key_column_usage kcu" +
                " ON pg_catalog.pg_namespace.nspname = kcu.constraint_schema" +
                " AND pg_catalog.pg_constraint.conname = kcu.CONSTRAINT_NAME" +
                " WHERE pg_catalog.pg_constraint.contype = ''u''" +
                " AND pg_catalog.pg_namespace.nspname = {1}" +
                " AND pg_catalog.pg_class.relname = {2}" +
                " GROUP BY pg_catalog.pg_constraint.conname",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
    }

    @Override
    protected String getAllTablesRowsCountQuery(final String schemaName, List<String> tablesToExclude) {
        // n_live_tup is a statistics estimate of live rows, so counts are approximate and no table
        // is scanned.
        String query = MessageFormat.format("SELECT relname AS \"TABLE_NAME\"," +
                " n_live_tup AS \"ROWS_COUNT\"" +
                " FROM pg_stat_user_tables" +
                " WHERE schemaname = {0}",
                wrapValue(schemaName));
        // The exclusion clause is added only for a non-empty list, because NOT IN () is invalid
        // SQL.
        if (! CollectionUtils.isEmpty(tablesToExclude)) {
            query += MessageFormat.format(" AND relname NOT IN ({0})",
                    convertCollectionNamesToQuotedEscapedValuesStringWithCommas(tablesToExclude));
        }
        return query;
    }

    private enum VERSIONS {
        VER_13(13.0),
        VER_14(14.0),
        VER_15(15.0),
        VER_16(16.0);

        private final double value;

        VERSIONS(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
