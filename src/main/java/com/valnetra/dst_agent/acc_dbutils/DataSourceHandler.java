/*
 * Runs metadata queries against one database and turns their rows into schema, table, column, key,
 * index, trigger and code objects. Subclasses supply the connection, the URL and the query text
 * for each lookup. The shared helpers here get a connection, read every row through a mapper and
 * close everything again. Connections come from the pool after initDataSource and are opened
 * directly before it or after close. The version, schema and table lookups throw AccException; the
 * other lookups wrap it in RuntimeException. The quoting helpers double the quote character before
 * wrapping names and values for generated SQL.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.valnetra.dst_agent.AgentApp;
import com.valnetra.dst_agent.model.db.DbSqlBasedObject;
import com.valnetra.dst_agent.model.db.DbTable;
import com.valnetra.dst_agent.utils.ThrowableExceptionFunction;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Base of the database handlers. Each handler gives the connection, the URL and the query texts
 * of its database; this class runs the queries and maps their rows to the model/db objects.
 * Multi-valued columns come joined with {@link #LIST_SEPARATOR}.
 */
public abstract class DataSourceHandler implements AutoCloseable {

    /**
     * Queries must join several values in one column with this text, and splitList splits on it.
     * String.split reads it as a regex, in which '#' and '_' are literal.
     */
    protected static final String LIST_SEPARATOR = "#####_____#####";
    /**
     * An index column that stands for an expression is this marker, an integer position, then the
     * marker again. The position is passed to getEnabledFunctionalIndexesQuery.
     */
    protected static final String EXPRESSION_MARKER = "*****";

    protected final DataSourceRecord dataSource;
    protected String version;
    protected String applicationName = "valnetraDstAgent";
    /**
     * Null before initDataSource and after close. While it is null, getOrCreateConnection opens
     * direct connections.
     */
    private HikariDbPool dbPool;

    protected DataSourceHandler(DataSourceRecord dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Called only while no pool exists, and once for each query in that state.
     */
    public abstract Connection createConnection();

    public abstract String getUrl(boolean directConnection);

    protected abstract String getMaxConnectionsQuery();

    protected abstract String getColumnNamesInTableQuery(String schemaName, String tableName);

    protected abstract String getDbSizeQuery(String dbName);

    /**
     * The query must return a SCHEMA column.
     */
    protected abstract String getSchemaNamesQuery();

    /**
     * The query must return a VERSION column. Only its first row is read.
     */
    protected abstract String getVersionQuery();

    /**
     * Each row must have a TABLE_NAME column.
     */
    protected abstract String getAllTableNamesInSchemasQuery(List<String> schemas);

    /**
     * Rows must carry DATA_TYPE, DATA_LENGTH, DATA_SCALE, COLUMN_NAME and COLUMN_ID.
     */
    protected abstract String getColumnsMetadataInTableQuery(String schemaName, String tableName);

    /**
     * Rows must carry TABLE_NAME and TRIGGER_NAME. TRIGGER_BODY is optional and becomes "" when
     * absent.
     */
    protected abstract String getEnabledTriggersInSchemaQuery(String schemaName);

    /**
     * Rows must carry lower-case name and code columns. The procedure and view queries follow the
     * same rule.
     */
    protected abstract String getFunctionsInSchemaQuery(String schemaName);

    protected abstract String getProceduresInSchemaQuery(String schemaName);

    protected abstract String getViewsInSchemaQuery(String schemaName);

    /**
     * COLUMNS and MASTER_COLUMNS must be joined with LIST_SEPARATOR, in matching order.
     */
    protected abstract String getEnabledForeignKeysInTableQuery(String schemaName, String tableName);

    protected abstract String getEnabledPrimaryKeyQuery(String schemaName, String tableName);

    protected abstract String getEnabledIndexesQuery(String schemaName, String tableName);

    /**
     * The first column of the first row must hold the expression text. At least one row is
     * required.
     */
    protected abstract String getEnabledFunctionalIndexesQuery(String schemaName, String indexName, int columnPosition);

    protected abstract String getEnabledUniqueConstraintsQuery(String schemaName, String tableName);

    /**
     * Rows must carry TABLE_NAME and ROWS_COUNT.
     */
    protected abstract String getAllTablesRowsCountQuery(String schemaName, List<String> tablesToExclude);

    /**
     * Opens a pool of at most poolSize connections, used by every later query until close, and
     * reads the server version once, for the handler and its record.
     */
    public void initDataSource(int poolSize) throws AccException {
        Properties properties = new Properties();
        properties.put(HikariDbPool.MAX_POOL_SIZE, poolSize);
        // The connection timeout is read from the global agent configuration, so that
        // configuration must be loaded before this call.
        properties.put(HikariDbPool.GET_CONNECTION_TIMEOUT, AgentApp.getConfiguration().getDbConnectionPoolProperties().getTimeoutMs());
        dbPool = new HikariDbPool(dataSource, properties);
        // The pool is already set here, so the version query runs through it. If this query
        // throws, dbPool stays set and close still releases it.
        version = getVersion();
        dataSource.setVersion(version);
    }

    @Override
    public void close() throws Exception {
        // Clearing the field lets close be called again safely and sends later queries back to
        // direct connections.
        if (null != dbPool) {
            dbPool.close();
            dbPool = null;
        }
    }

    public DataSourceRecord getDataSource() {
        return dataSource;
    }

    public String getVersion() throws AccException {
        // Returns null when the query yields no rows.
        return doQuery(getVersionQuery(), rs -> rs.getString("VERSION"), null);
    }

    public List<String> getSchemas() throws AccException {
        return doQueryList(getSchemaNamesQuery(), rs -> rs.getString("SCHEMA"));
    }

    public List<DbTable> getAllTablesInSchemas(List<String> schemas) throws AccException {
        // Only TABLE_NAME is read. The second DbTable argument is always 0 here.
        return doQueryList(getAllTableNamesInSchemasQuery(schemas), rs -> new DbTable(rs.getString("TABLE_NAME"), 0));
    }

    public List<DbTable.Column> getColumnsInTable(String schemaName, String tableName) {
        return runtimeQueryList(getColumnsMetadataInTableQuery(schemaName, tableName), rs -> {
            // DATA_TYPE is upper-cased before the subclass hooks run, so their patterns compare
            // against upper case. A null DATA_TYPE throws and fails the whole lookup.
            String dataType = fixDataTypeNaming(rs.getString("DATA_TYPE").toUpperCase());
            int size = fixColumnSize(dataType, rs.getInt("DATA_LENGTH"));
            int scale = rs.getInt("DATA_SCALE");
            // A NUMBER column with size 10 and scale 2 gives "NUMBER(10,2)". VARCHAR2 with size
            // 100 and scale 0 gives "VARCHAR2(100)". DATE, with its size forced to 0, stays
            // "DATE". getInt returns 0 for SQL NULL, so a missing size drops the brackets.
            String type = size <= 0 ? dataType : dataType + "(" + size + (scale > 0 ? "," + scale : "") + ")";
            return new DbTable.Column(rs.getString("COLUMN_NAME"), type, rs.getInt("COLUMN_ID"));
        });
    }

    public Map<String, Set<DbSqlBasedObject>> getEnabledTriggersInSchema(String schemaName) {
        Map<String, Set<DbSqlBasedObject>> tablesNamesToTriggers = new HashMap<>();
        // The rows are grouped into the map as a side effect. The list that runtimeQueryList
        // returns is ignored.
        runtimeQueryList(getEnabledTriggersInSchemaQuery(schemaName), rs -> tablesNamesToTriggers
                .computeIfAbsent(rs.getString("TABLE_NAME"), v -> new HashSet<>())
                .add(new DbSqlBasedObject(rs.getString("TRIGGER_NAME"), DbSqlBasedObject.DbSqlBasedObjectType.TRIGGER,
                        getValueOrEmpty(rs, "TRIGGER_BODY"))));
        return tablesNamesToTriggers;
    }

    public List<DbSqlBasedObject> getFunctionsInSchema(String schemaName) {
        return getSqlBasedObjects(getFunctionsInSchemaQuery(schemaName), DbSqlBasedObject.DbSqlBasedObjectType.FUNCTION);
    }

    public List<DbSqlBasedObject> getProceduresInSchema(String schemaName) {
        return getSqlBasedObjects(getProceduresInSchemaQuery(schemaName), DbSqlBasedObject.DbSqlBasedObjectType.STORED_PROCEDURE);
    }

    public List<DbSqlBasedObject> getViewsInSchema(String schemaName) {
        return getSqlBasedObjects(getViewsInSchemaQuery(schemaName), DbSqlBasedObject.DbSqlBasedObjectType.VIEW);
    }

    private List<DbSqlBasedObject> getSqlBasedObjects(String query, DbSqlBasedObject.DbSqlBasedObjectType type) {
        return runtimeQueryList(query, rs -> new DbSqlBasedObject(rs.getString("name"), type, getValueOrEmpty(rs, "code")));
    }

    public List<DbTable.ForeignKey> getEnabledForeignKeysInTable(String schemaName, String tableName) {
        // The master table is written as schema, a dot, then table, so HR and DEPT give "HR.DEPT".
        // A null column list becomes an empty set.
        return runtimeQueryList(getEnabledForeignKeysInTableQuery(schemaName, tableName), rs -> new DbTable.ForeignKey(
                rs.getString("CONSTRAINT_NAME"),
                rs.getString("MASTER_SCHEMA") + "." + rs.getString("MASTER_TABLE"),
                splitList(rs.getString("COLUMNS")),
                splitList(rs.getString("MASTER_COLUMNS"))));
    }

    public DbTable.Index getEnabledPrimaryKey(String schemaName, String tableName) {
        List<DbTable.Index> primaryKeys = runtimeQueryList(getEnabledPrimaryKeyQuery(schemaName, tableName),
                rs -> mapToIndex(rs, "CONSTRAINT_NAME", DbTable.IndexType.UNIQUE));
        // Returns null when the table has no enabled primary key. Any rows after the first are
        // ignored.
        return primaryKeys.isEmpty() ? null : primaryKeys.get(0);
    }

    public List<DbTable.Index> getEnabledUniqueConstraints(String schemaName, String tableName) {
        return runtimeQueryList(getEnabledUniqueConstraintsQuery(schemaName, tableName),
                rs -> mapToIndex(rs, "CONSTRAINT_NAME", DbTable.IndexType.UNIQUE));
    }

    public List<DbTable.Index> getEnabledIndexes(String schemaName, String tableName) {
        List<DbTable.Index> indexes = runtimeQueryList(getEnabledIndexesQuery(schemaName, tableName),
                rs -> mapToIndex(rs, "INDEX_NAME", rs.getBoolean("IS_UNIQUE") ? DbTable.IndexType.UNIQUE : DbTable.IndexType.NOT_UNIQUE));
        // An expression column comes as its position between markers, e.g. "*****2*****"; its
        // text is read separately.
        List<DbTable.Index> result = new ArrayList<>();
        for (DbTable.Index index : indexes) {
            // The copy keeps the name and type and re-adds each column in turn. Each expression
            // placeholder is therefore replaced where it stood.
            DbTable.Index resolved = new DbTable.Index(index.getName(), index.getType());
            for (String column : index.getColumns()) {
                if (column.startsWith(EXPRESSION_MARKER) && column.endsWith(EXPRESSION_MARKER)) {
                    // "*****2*****" loses both markers and parses to 2. "**********" leaves "" and
                    // throws NumberFormatException, which propagates unwrapped.
                    int position = Integer.parseInt(column.replace(EXPRESSION_MARKER, ""));
                    // Each expression column costs one more query. An empty result throws
                    // IndexOutOfBoundsException.
                    column = runtimeQueryList(getEnabledFunctionalIndexesQuery(schemaName, index.getName(), position), rs -> rs.getString(1)).get(0);
                }
                resolved.addColumn(column);
            }
            result.add(resolved);
        }
        return result;
    }

    private DbTable.Index mapToIndex(ResultSet resultSet, String nameColumn, DbTable.IndexType type) throws SQLException {
        DbTable.Index index = new DbTable.Index(resultSet.getString(nameColumn), type);
        // Handlers name the column list COLUMNS or INDEX_COLUMNS.
        String columns = getValueOrEmpty(resultSet, "COLUMNS");
        // getValueOrEmpty turns a missing column into "". If both columns are absent, the split of
        // "" yields a single empty column name.
        index.addColumns(splitList(columns.isEmpty() ? getValueOrEmpty(resultSet, "INDEX_COLUMNS") : columns));
        return index;
    }

    public Map<String, Long> getAllTablesRowsCount(String schemaName, List<String> tablesToExclude) {
        Map<String, Long> rowsCount = new HashMap<>();
        runtimeQueryList(getAllTablesRowsCountQuery(schemaName, tablesToExclude),
                rs -> rowsCount.put(rs.getString("TABLE_NAME"), rs.getLong("ROWS_COUNT")));
        return rowsCount;
    }

    private static Set<String> splitList(String value) {
        // The set keeps query order and drops duplicates. For example, "A#####_____#####B" gives
        // {A, B}.
        return value == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(value.split(LIST_SEPARATOR)));
    }

    /**
     * Subclass hook; the default keeps the size as read. fixDataTypeNaming is the matching hook
     * for type names.
     */
    protected int fixColumnSize(String originalDataType, int columnSize) {
        return columnSize;
    }

    protected String fixDataTypeNaming(String originalDataType) {
        return originalDataType;
    }

    /**
     * Dates, timestamps, large objects and row ids have a fixed size, so none is shown.
     */
    protected int fixColumnSizeLikeORACLE(String originalDataType, int columnSize) {
        // matches needs the whole name to fit the pattern. "TIMESTAMP(6)" fits TIMESTAMP.* and
        // gets size 0; "VARCHAR2" fits nothing and keeps its size.
        return originalDataType.matches("DATE|DATETIME|TIMESTAMP.*|INTERVAL.*|.*LOB|LONG.*|BFILE|ROWID|XMLTYPE") ? 0 : columnSize;
    }

    /**
     * Integer, floating point, date/time, boolean and unbounded text or binary types have a fixed
     * size, so none is shown.
     */
    protected int fixColumnSizeLikeIBM(String originalDataType, int columnSize) {
        // JSONB? accepts both JSON and JSONB. DOUBLE.* also covers names such as DOUBLE PRECISION.
        return originalDataType.matches("SMALLINT|INTEGER|BIGINT|REAL|DOUBLE.*|DATE|TIME.*|BOOLEAN|.*LOB|BYTEA|TEXT|XML|JSONB?|UUID") ? 0 : columnSize;
    }

    protected String encodeURLValueWithEscapeCharacters(String value) {
        // Uses form encoding, so a space becomes '+'. A null value gives "".
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public String addValueEscapeSymbols(String value) {
        // Doubling each single quote keeps it literal inside a quoted SQL string, so it's becomes
        // it''s.
        return value.replace("'", "''");
    }

    public String addObjectEscapeSymbols(String dbObjectName) {
        // Doubling each double quote keeps it literal inside a quoted identifier, so a"b becomes
        // a""b.
        return dbObjectName.replace("\"", "\"\"");
    }

    public String getObjectQuotes() {
        return "\"";
    }

    public String getValueQuotes() {
        return "'";
    }

    public String wrapValue(String value) {
        // Escaping happens before wrapping, so only the quotes inside the value are doubled.
        // Subclasses that override the quote or escape methods change both steps.
        return StringUtils.wrap(addValueEscapeSymbols(value), getValueQuotes());
    }

    public String wrapObject(String dbObjectName) {
        return StringUtils.wrap(addObjectEscapeSymbols(dbObjectName), getObjectQuotes());
    }

    public String convertCollectionNamesToQuotedEscapedValuesStringWithCommas(List<String> names) {
        // Each name is escaped and quoted on its own, then all are joined with StringUtils.COMMA.
        return names.stream().map(this::wrapValue).collect(Collectors.joining(StringUtils.COMMA));
    }

    /**
     * A connection from the pool once initDataSource ran, a new direct one before.
     */
    protected Connection getOrCreateConnection() throws AccException {
        if (null == dbPool) {
            return createConnection();
        }
        try {
            return dbPool.getDataSource().getConnection();
        } catch (SQLException e) {
            // A pool failure keeps the driver's message and the original cause.
            throw new AccException("Cannot get a connection: " + e.getMessage(), e);
        }
    }

    /**
     * Overridable hook; the default runs the query text unchanged.
     */
    protected ResultSet executeQuery(Statement statement, String query) throws SQLException {
        return statement.executeQuery(query);
    }

    /**
     * The column's text, or "" when it is null or the row has no such column.
     */
    protected String getValueOrEmpty(ResultSet resultSet, String columnName) {
        try {
            return CommonUtils.getOrElse(resultSet.getString(columnName), "");
        } catch (SQLException e) {
            return "";
        }
    }

    /**
     * Maps the first row, or returns defaultValue when there is none.
     */
    protected <T> T doQuery(String query, ThrowableExceptionFunction<ResultSet, T> mapper, T defaultValue) throws AccException {
        // Every row is read and mapped, even though only the first is returned.
        List<T> rows = doQueryList(query, mapper);
        return rows.isEmpty() ? defaultValue : rows.get(0);
    }

    private <T> List<T> doQueryList(String query, ThrowableExceptionFunction<ResultSet, T> mapper) throws AccException {
        // The resources close in reverse order, result set first, even when the mapper throws.
        try (Connection connection = getOrCreateConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = executeQuery(statement, query)) {
            List<T> rows = new ArrayList<>();
            while (resultSet.next()) {
                rows.add(mapper.apply(resultSet));
            }
            return rows;
        } catch (AccException e) {
            throw e;
        } catch (Exception e) {
            // Statement errors and mapper failures, runtime ones included, all become
            // AccException.
            throw new AccException("Query failed: " + e.getMessage(), e);
        }
    }

    private <T> List<T> runtimeQueryList(String query, ThrowableExceptionFunction<ResultSet, T> mapper) {
        try {
            return doQueryList(query, mapper);
        } catch (AccException e) {
            // Callers of the lookups without a throws clause see failures as RuntimeException,
            // with the AccException as its cause.
            throw new RuntimeException(e);
        }
    }
}
