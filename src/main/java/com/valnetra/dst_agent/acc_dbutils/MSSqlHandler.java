/*
 * Connects the agent to Microsoft SQL Server and supplies the T-SQL text its inherited handler
 * logic runs to read catalog metadata. getUrl assembles a driver URL from the data source's
 * connection parameters, and createConnection passes that URL to DriverManager together with the
 * stored user name and password. Each query method returns a string built with MessageFormat, so a
 * literal SQL quote must be written doubled in the pattern (''YES'' becomes 'YES', '''' becomes
 * ''). Schema, table and list values enter only through inherited helpers such as wrapValue, never
 * by direct concatenation. The handler keeps no state of its own beyond the inherited data source
 * record.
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

public class MSSqlHandler extends DataSourceHandler {
    private static final Logger logger = LoggerFactory.getLogger(MSSqlHandler.class);
    /**
     * When the configured port equals this value, getUrl leaves the port out of the URL entirely.
     */
    private static final int MS_DEFAULT_PORT = 1433;

    public MSSqlHandler(DataSourceRecord dataSource) {
        super(dataSource);
    }


    @Override
    protected String getMaxConnectionsQuery() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Connection createConnection() {
        try {
            // This line registers the SQL Server driver. Catching Throwable also turns a missing
            // driver class or a linkage error into AgentException. The log line gets the full
            // data source and the cause, while the thrown message carries only the name and the
            // cause's message.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

            // Passing true makes getUrl add a loginTimeout when no custom property is configured,
            // so the connection attempt is bounded by the pool timeout.
            return DriverManager.getConnection(
                    getUrl(true),
                    dataSource.getDbParameters().getUsername(), 
                    dataSource.getDbParameters().getPassword());
        } 
        catch (Throwable e) {
            logger.error(MessageFormat.format("Cannot connect to DataSource {0}", dataSource), e);
            throw new AgentException(MessageFormat.format("Cannot connect to DataSource ''{0}'' because of {1} ", dataSource.getName(), e.getMessage()));
        }
    }

    /**
     * Lists the column names of one table in one schema; the schema goes into {0} and the table
     * into {1}, both through wrapValue.
     */
    @Override
    protected String getColumnNamesInTableQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT cols.COLUMN_NAME " +
                        "FROM INFORMATION_SCHEMA.COLUMNS cols " +
                        "WHERE cols.TABLE_SCHEMA = {0} AND cols.TABLE_NAME = {1}",
                        wrapValue(schemaName),
                        wrapValue(tableName));
    }

    /**
     * Builds the URL in a fixed order: server name, optional port, braced database name, then
     * either the default flags or the user's custom property string, never both.
     */
    @Override
    public String getUrl(boolean directConnection) {
        DatabaseConnectionParameters dbParameters = dataSource.getDbParameters();

        // The {0,number,#} pattern prints the port without digit grouping: 14330 becomes "14330",
        // not "14,330". For the default 1433 the pattern is empty and the result is "".
        final String portDefinition = MessageFormat.format(MS_DEFAULT_PORT == dbParameters.getPort() ? "" : ";port={0,number,#}", dbParameters.getPort());
        StringBuilder url = new StringBuilder();
        url.append("jdbc:sqlserver://").
        append(";serverName=").
        append(dbParameters.getHost()).
        append(portDefinition).
        append(";databaseName=").
        append(encodeURLValueWithEscapeCharacters(dbParameters.getDbName()));

        // With no custom property, bulk copy for batch insert is turned on and encryption is
        // turned off.
        if(StringUtils.isEmpty(dbParameters.getCustomProperty())) {
            url.append(";useBulkCopyForBatchInsert=true").
            append(";encrypt=false");

            // Integer division truncates the millisecond timeout to whole seconds: 30000 gives 30,
            // and 1500 gives 1.
            if(directConnection) {
                url.append(";loginTimeout=").
                    append(AgentApp.getConfiguration().getDbConnectionPoolProperties().getTimeoutMs() / 1000);
            }
            
        } else {

            // Custom properties are appended after a forced leading semicolon, so "encrypt=true"
            // and ";encrypt=true" both yield ";encrypt=true".
            if(!dbParameters.getCustomProperty().startsWith(";")) {
                url.append(";");
            }

            // Every question mark is stripped, so "?encrypt=true" ends up as ";encrypt=true". In
            // this branch no loginTimeout is added, whatever directConnection says.
            url.append(dbParameters.getCustomProperty().replace("?", ""));

        }

        return url.toString();
    }

    /**
     * Wraps a URL value in braces and doubles each closing brace, so a semicolon inside it is not
     * read as a property separator. Example: a}b;c becomes {a}}b;c}. A null value throws
     * NullPointerException.
     */
    @Override
    protected String encodeURLValueWithEscapeCharacters(String value) {
        return "{"+value.replace("}","}}")+"}";
    }


    @Override
    protected String getDbSizeQuery(String dbName) {

        // sys.database_files reports size in 8 KB pages, so multiplying by 8 and 1024 gives bytes:
        // 1000 pages give 8,192,000. The CAST to BIGINT keeps the SUM from overflowing int on
        // large databases.
        return "SELECT " +
                    "SUM(CAST(size AS BIGINT)) * 8 * 1024 " +
                    "AS \"DB_SIZE\" " +
                "FROM sys.database_files";
    }

    @Override
    public String getSchemaNamesQuery() {
        // Returns every schema name except INFORMATION_SCHEMA and sys, without duplicates and
        // sorted by name.
        return "SELECT " +
                    "DISTINCT syss.name AS \"SCHEMA\" " +
                "FROM sys.schemas syss " +
                "LEFT OUTER JOIN sys.extended_properties sysep " +
                    "ON sysep.class = 3 " +
                    "AND sysep.major_id = syss.schema_id " +
                    "AND sysep.minor_id = 0 " +
                    "AND sysep.name = 'MS_Description' " +
                "WHERE syss.name NOT IN ('INFORMATION_SCHEMA', 'sys') " +
                "ORDER BY 1";
    }

    @Override
    public String getVersionQuery() {
        // SERVERPROPERTY returns the version as dotted text, for example 15.0.2000.5.
        return "SELECT SERVERPROPERTY('productversion') AS \"VERSION\"";
    }

    /**
     * Lists base tables in the given schemas; the IN list is the comma-joined quoted form produced
     * by the inherited helper.
     */
    @Override
    protected String getAllTableNamesInSchemasQuery(List<String> schemas) {

        // The join to sys.tables together with TABLE_TYPE 'BASE TABLE' drops views. temporal_type
        // <> 1 drops the history tables of system-versioned tables.
        return MessageFormat.format("SELECT " +
                        "tables.TABLE_NAME, " +
                        "tables.TABLE_SCHEMA AS \"SCHEMA\" " +
                    "FROM INFORMATION_SCHEMA.TABLES tables " +
                    "JOIN sys.tables syst " +
                        "ON SCHEMA_NAME(syst.schema_id) = tables.TABLE_SCHEMA " +
                        "AND syst.name = tables.TABLE_NAME " +
                    "WHERE tables.TABLE_SCHEMA IN ({0}) " +
                        "AND tables.TABLE_TYPE = ''BASE TABLE'' " +
                        "AND syst.temporal_type <> 1 " +
                    "ORDER BY 1",
                    convertCollectionNamesToQuotedEscapedValuesStringWithCommas(schemas));
    }

    /**
     * Returns one row per column in ordinal order, with type, length, scale, flags and a
     * primary-key marker.
     */
    @Override
    protected String getColumnsMetadataInTableQuery(String schemaName, String tableName) {
        // DATA_LENGTH uses the character octet length when there is one, else the numeric
        // precision: nvarchar(50) gives 100 and int gives 10. NULLABLE is 1 only for 'YES'.
        // VIRTUAL is 1 for computed columns and for generated-always columns. IS_PRIMARY_KEY is 1
        // when a PRIMARY KEY constraint on the same schema and table lists the column. sys.columns
        // is matched through OBJECT_ID of the bracketed path in {2}, while {0} and {1} use plain
        // wrapValue.
        return MessageFormat.format("SELECT " +
                "cols.ORDINAL_POSITION AS \"COLUMN_ID\", " +
                "cols.COLUMN_NAME, " +
                "cols.DATA_TYPE, " +
                "ISNULL(cols.CHARACTER_OCTET_LENGTH, cols.NUMERIC_PRECISION) AS \"DATA_LENGTH\", " +
                "cols.NUMERIC_SCALE AS \"DATA_SCALE\", " +
                "\"NULLABLE\" = CASE cols.IS_NULLABLE " +
                    "WHEN ''YES'' THEN 1 ELSE 0 END, " +
                "sysc.is_identity AS \"SYSTEM_ID\", " +
                "sysc.is_identity AS \"AUTO_INCREMENT\", " +
                "\"VIRTUAL\" = CASE WHEN sysc.is_computed = 1 OR sysc.generated_always_type > 0 THEN 1 ELSE 0 END, " +
                "\"IS_PRIMARY_KEY\" = CASE " +
                "         WHEN EXISTS ( " +
                "           SELECT 1 " +
                "             FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE ku " +
                "            JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc " +
                "                 ON ku.CONSTRAINT_NAME = tc.CONSTRAINT_NAME " +
                "                 AND ku.TABLE_SCHEMA = tc.TABLE_SCHEMA " +
                "            WHERE " +
                "                 tc.CONSTRAINT_TYPE = ''PRIMARY KEY'' " +
                "                AND ku.TABLE_NAME = cols.TABLE_NAME " +
                "                AND ku.TABLE_SCHEMA = cols.TABLE_SCHEMA " +
                "                AND tc.TABLE_NAME = cols.TABLE_NAME " +
                "                AND tc.TABLE_SCHEMA = cols.TABLE_SCHEMA " +
                "                AND ku.COLUMN_NAME = cols.COLUMN_NAME " +
                "        ) " +
                "         THEN 1 ELSE 0 " +
                "     END " +
                "FROM INFORMATION_SCHEMA.COLUMNS cols " +
                "JOIN sys.columns sysc " +
                    "ON sysc.object_id = OBJECT_ID({2}) " +
                    "AND sysc.name = cols.COLUMN_NAME " +
                "WHERE cols.TABLE_SCHEMA = {0} " +
                "AND cols.TABLE_NAME = {1} " +
                "ORDER BY cols.ORDINAL_POSITION",
                wrapValue(schemaName), wrapValue(tableName), wrapValueEscapeSymbolsForTablePath(schemaName, tableName));
    }

    @Override
    protected String fixDataTypeNaming(String originalDataType) {
        // The switch is case sensitive: only the exact strings SYSNAME and datetime2 are renamed,
        // "sysname" passes through unchanged, and a null type throws NullPointerException.
        String result = originalDataType;

        switch(originalDataType) {
            case "SYSNAME":
                result = "VARCHAR";
                break;

            case "datetime2":
                result = "DATETIME";
                break;
                
            default:
                break;
        }

        return result;
    }

    /**
     * Column sizes are adjusted by the inherited Oracle-style helper, given the original type
     * name.
     */
    @Override
    protected int fixColumnSize(String originalDataType, int columnSize) {
        return fixColumnSizeLikeORACLE(originalDataType, columnSize);
    }

    @Override
    protected String getEnabledTriggersInSchemaQuery(String schemaName) {
        
        // Lists only triggers whose is_disabled flag is 0 on objects in the schema. TABLE_NAME is
        // the trigger's parent object and TRIGGER_BODY its definition text.
        return MessageFormat.format("SELECT " +
                    "SCHEMA_NAME(syso.schema_id) AS \"TRIGGER_OWNER\", " +
                    "syso.name AS \"TABLE_NAME\", " +
                    "syst.name AS \"TRIGGER_NAME\", " +
                    "OBJECT_DEFINITION(syst.object_id) AS \"TRIGGER_BODY\" " +
                "FROM sys.triggers syst " +
                "INNER JOIN sys.objects syso " +
                    "ON syst.parent_id = syso.object_id " +
                "WHERE syst.is_disabled = 0 " +
                    "AND SCHEMA_NAME(syso.schema_id) = {0}",
                wrapValue(schemaName));
    }

    @Override
    protected String getFunctionsInSchemaQuery(String schemaName) {

        // QUOTENAME brackets schema and routine names, so names with dots or spaces still resolve
        // in OBJECT_ID before OBJECT_DEFINITION reads the source.
        return MessageFormat.format("SELECT ROUTINE_NAME AS name, " +
                "       OBJECT_DEFINITION(OBJECT_ID(QUOTENAME(ROUTINE_SCHEMA) + ''.'' + QUOTENAME(ROUTINE_NAME))) AS code " +
                "FROM INFORMATION_SCHEMA.ROUTINES " +
                "WHERE ROUTINE_SCHEMA = {0} " +
                "  AND ROUTINE_TYPE IN (''FUNCTION'');",
                wrapValue(schemaName));
    }

    /**
     * Same shape as the function query, but restricted to routines of type PROCEDURE.
     */
    @Override
    protected String getProceduresInSchemaQuery(String schemaName) {
        return MessageFormat.format("SELECT ROUTINE_NAME AS name, " +
                "       OBJECT_DEFINITION(OBJECT_ID(QUOTENAME(ROUTINE_SCHEMA) + ''.'' + QUOTENAME(ROUTINE_NAME))) AS code " +
                "FROM INFORMATION_SCHEMA.ROUTINES " +
                "WHERE ROUTINE_SCHEMA = {0} " +
                "  AND ROUTINE_TYPE IN (''PROCEDURE'');",
                wrapValue(schemaName));
    }

    @Override
    protected String getViewsInSchemaQuery(String schemaName) {
        // Returns each view's name and definition text, with its object found through the same
        // QUOTENAME path.
        return MessageFormat.format("SELECT TABLE_NAME AS name, " +
                "       OBJECT_DEFINITION(OBJECT_ID(QUOTENAME(TABLE_SCHEMA) + ''.'' + QUOTENAME(TABLE_NAME))) AS code " +
                "FROM INFORMATION_SCHEMA.VIEWS " +
                "WHERE TABLE_SCHEMA = {0}",
                wrapValue(schemaName));
    }

    @Override
    protected String getEnabledForeignKeysInTableQuery(String schemaName, String tableName) {

        // Argument order matters: {0} is the list separator, {1} the schema and {2} the table.
        // Each FOR XML PATH('') TYPE subquery joins a constraint's column names in key order into
        // one string. STUFF with start 1 and length 0 removes nothing, so every name keeps a
        // trailing separator: columns a and b with separator S give aSbS. The GROUP BY folds the
        // per-column join rows back to one row per foreign key. Rules other than the four listed
        // map to an empty action string.
        return MessageFormat.format("SELECT " +
                    "tco.CONSTRAINT_NAME, " +
                    "\"COLUMNS\" = STUFF( " + 
                        " (SELECT " + 
                            " COLUMN_NAME + ''{0}''" + 
                        " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE key_col" + 
                        " WHERE tco.TABLE_SCHEMA = key_col.TABLE_SCHEMA" + 
                        " AND tco.CONSTRAINT_NAME = key_col.CONSTRAINT_NAME" + 
                        " ORDER BY key_col.ORDINAL_POSITION" + 
                        " FOR XML PATH(''''), " + 
                        " TYPE " + 
                        " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )," + 
                    " rel_tco.TABLE_SCHEMA AS \"MASTER_SCHEMA\"," + 
                    " rel_tco.TABLE_NAME AS \"MASTER_TABLE\"," + 
                    " \"MASTER_COLUMNS\" = STUFF(" + 
                        " (SELECT " + 
                            " COLUMN_NAME + ''{0}''" + 
                        " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE key_col" + 
                        " WHERE rel_tco.TABLE_SCHEMA = key_col.TABLE_SCHEMA" + 
                        " AND rel_tco.CONSTRAINT_NAME = key_col.CONSTRAINT_NAME" + 
                        " ORDER BY key_col.ORDINAL_POSITION" + 
                        " FOR XML PATH(''''), " + 
                        " TYPE " + 
                        " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )," + 
                    " CASE rco.DELETE_RULE " + 
                        "WHEN ''CASCADE'' THEN ''ON DELETE CASCADE'' " + 
                        "WHEN ''RESTRICT'' THEN ''ON DELETE RESTRICT'' " + 
                        "WHEN ''SET NULL'' THEN ''ON DELETE SET NULL'' " + 
                        "WHEN ''SET DEFAULT'' THEN ''ON DELETE SET DEFAULT'' " + 
                        "ELSE '''' END AS \"ON_DELETE_ACTION\"," + 
                    " CASE rco.UPDATE_RULE " +
                        "WHEN ''CASCADE'' THEN ''ON UPDATE CASCADE'' " + 
                        "WHEN ''RESTRICT'' THEN ''ON UPDATE RESTRICT'' " + 
                        "WHEN ''SET NULL'' THEN ''ON UPDATE SET NULL'' " + 
                        "WHEN ''SET DEFAULT'' THEN ''ON UPDATE SET DEFAULT'' " + 
                        "ELSE '''' END AS \"ON_UPDATE_ACTION\" " + 
                "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tco" + 
                " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu" + 
                " ON tco.CONSTRAINT_SCHEMA = kcu.CONSTRAINT_SCHEMA " + 
                "AND tco.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME" + 
                " JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rco" + 
                " ON tco.CONSTRAINT_SCHEMA = rco.CONSTRAINT_SCHEMA " + 
                "AND tco.CONSTRAINT_NAME = rco.CONSTRAINT_NAME" + 
                " JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS rel_tco" + 
                " ON rco.UNIQUE_CONSTRAINT_SCHEMA = rel_tco.CONSTRAINT_SCHEMA " + 
                "AND rco.UNIQUE_CONSTRAINT_NAME = rel_tco.CONSTRAINT_NAME" + 
                " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE rel_kcu" + 
                " ON rel_tco.CONSTRAINT_SCHEMA = rel_kcu.CONSTRAINT_SCHEMA " + 
                "AND rel_tco.CONSTRAINT_NAME = rel_kcu.CONSTRAINT_NAME " + 
                "WHERE tco.CONSTRAINT_TYPE = ''FOREIGN KEY'' " + 
                "AND kcu.TABLE_SCHEMA = {1} " + 
                "AND kcu.TABLE_NAME = {2}" + 
                " GROUP BY" + 
                " tco.CONSTRAINT_NAME," + 
                " rel_tco.CONSTRAINT_NAME," + 
                " tco.TABLE_SCHEMA," + 
                " rel_tco.TABLE_SCHEMA," + 
                " rel_tco.TABLE_NAME," + 
                " rco.DELETE_RULE," + 
                " rco.UPDATE_RULE",
                LIST_SEPARATOR, 
                wrapValue(schemaName),
                wrapValue(tableName));
    }

    @Override
    protected String getEnabledPrimaryKeyQuery(String schemaName, String tableName) {

        // {0} is the separator, {1} the schema and {2} the table. The PRIMARY KEY constraint is
        // joined to sysindexes by name, and the bit selected by mask 16 of its status becomes
        // IS_CLUSTERED as 1 or 0. The column list has the same trailing separator as the
        // foreign-key query.
        return MessageFormat.format("SELECT" + 
                                " tc.CONSTRAINT_NAME," + 
                                " \"INDEX_COLUMNS\" = STUFF(" +
                                " (SELECT" + 
                                " COLUMN_NAME + ''{0}''" + 
                                " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu" + 
                                " WHERE tc.TABLE_SCHEMA = kcu.TABLE_SCHEMA" + 
                                " AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME" + 
                                " ORDER BY kcu.ORDINAL_POSITION" + 
                                " FOR XML PATH('''')," + 
                                " TYPE" + 
                                " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )," + 
                                " CASE WHEN (sysindexes.status & 16) > 0 THEN 1 ELSE 0 END AS \"IS_CLUSTERED\"" + 
                                " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc" + 
                                " JOIN sysindexes ON tc.CONSTRAINT_NAME = sysindexes.name" + 
                                " WHERE tc.CONSTRAINT_TYPE = ''PRIMARY KEY''" + 
                                " AND tc.TABLE_SCHEMA = {1}" + 
                                " AND tc.TABLE_NAME = {2}" + 
                                " GROUP BY tc.CONSTRAINT_NAME, tc.TABLE_SCHEMA, sysindexes.status",
                                LIST_SEPARATOR,
                                wrapValue(schemaName),
                                wrapValue(tableName));
    }

    /**
     * Unlike the other queries, this pattern takes the schema as {0}, the table as {1} and the
     * separator as {2}; the arguments below must stay in that order.
     */
    @Override
    protected String getEnabledIndexesQuery(String schemaName, String tableName) {
        // The three CROSS APPLY blocks build the key column names in key_ordinal order, their type
        // names in the same order, and the included columns. type <> 0 excludes heaps and
        // is_disabled = 0 excludes disabled indexes. IS_CLUSTERED is 0 only for index type 2.
        return MessageFormat.format("SELECT " +
                    "sysi.name AS \"INDEX_NAME\", " +
                    "key_column_names AS \"COLUMNS\", " +
                    "key_column_types AS \"COLUMN_TYPES\", " +
                    "nonkey_column_names AS \"INCLUDE_COLUMNS\", " +
                    "sysi.is_unique AS \"IS_UNIQUE\", " +
                    "CASE WHEN sysi.type = 2 THEN 0 ELSE 1 END AS \"IS_CLUSTERED\" " +
                "FROM sys.objects syso " +
                "INNER JOIN sys.indexes sysi " +
                    "ON sysi.object_id = syso.object_id " +
                "CROSS APPLY ( " +
                    "SELECT STUFF( " +
                    " (SELECT " +
                    " sysc.name + ''{2}''" +
                    " FROM sys.index_columns sysic " +
                    " INNER JOIN sys.columns sysc " +
                    " ON sysc.object_id = sysic.object_id" +
                    " AND sysc.column_id = sysic.column_id " +
                    " WHERE sysic.object_id = syso.object_id " +
                    " AND sysic.index_id = sysi.index_id" +
                    " AND sysic.is_included_column = 0" +
                    " ORDER BY sysic.key_ordinal" +
                    " FOR XML PATH(''''), " +
                    " TYPE " +
                    " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )" +
                    ") K (key_column_names) " +
                "CROSS APPLY ( " +
                    "SELECT STUFF( " +
                    " (SELECT " +
                    " syst.name + ''{2}''" +
                    " FROM sys.index_columns sysic " +
                    " INNER JOIN sys.columns sysc " +
                    " ON sysc.object_id = sysic.object_id" +
                    " AND sysc.column_id = sysic.column_id " +
                    " INNER JOIN sys.types syst " +
                    " ON syst.user_type_id = sysc.user_type_id " +
                    " WHERE sysic.object_id = syso.object_id " +
                    " AND sysic.index_id = sysi.index_id" +
                    " AND sysic.is_included_column = 0" +
                    " ORDER BY sysic.key_ordinal" +
                    " FOR XML PATH(''''), " +
                    " TYPE " +
                    " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )" +
                    ") T (key_column_types) " +
                "CROSS APPLY ( " +
                    "SELECT STUFF( " +
                    " (SELECT " +
                    " sysc.name + ''{2}''" +
                    " FROM sys.index_columns sysic " +
                    " INNER JOIN sys.columns sysc " +
                    " ON sysc.object_id = sysic.object_id" +
                    " AND sysc.column_id = sysic.column_id " +
                    " WHERE sysic.object_id = syso.object_id " +
                    " AND sysic.index_id = sysi.index_id" +
                    " AND sysic.is_included_column = 1" +
                    " FOR XML PATH(''''), " +
                    " TYPE " +
                    " ).value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )" +
                    ") N (nonkey_column_names) " +
                "WHERE sysi.type <> 0 " +
                "AND sysi.is_disabled = 0 " +
                "AND SCHEMA_NAME(syso.schema_id) = {0} " +
                "AND syso.name = {1}",
                wrapValue(schemaName),
                wrapValue(tableName),
                LIST_SEPARATOR);
    }

    @Override
    protected String getEnabledFunctionalIndexesQuery(String schemaName, String indexName, int columnPosition) {
       throw new UnsupportedOperationException();
    }

    @Override
    protected String getEnabledUniqueConstraintsQuery(String schemaName, String tableName) {
        // Returns one row per UNIQUE constraint of the table, with its columns in ordinal order,
        // each followed by the separator as in the other list queries.
        return MessageFormat.format("SELECT" +
                            " tc.CONSTRAINT_NAME," +
                            " \"INDEX_COLUMNS\" = STUFF(" +
                            " (SELECT " +
                            " kcu.COLUMN_NAME + ''{0}''" +
                            " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu" +
                            " WHERE tc.TABLE_SCHEMA = kcu.TABLE_SCHEMA" +
                            " AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME" +
                            " ORDER BY kcu.ORDINAL_POSITION" +
                            " FOR XML PATH(''''), " +
                            " TYPE " +
                            ").value(N''./text()[1]'', N''nvarchar(max)''), 1, 0, N'''' )" +
                            " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc" +
                            " WHERE tc.CONSTRAINT_TYPE = ''UNIQUE''" +
                            " AND tc.TABLE_SCHEMA = {1}" +
                            " AND tc.TABLE_NAME = {2}" +
                            " GROUP BY tc.CONSTRAINT_NAME, tc.TABLE_SCHEMA",
                            LIST_SEPARATOR,
                            wrapValue(schemaName),
                            wrapValue(tableName));
    }

    @Override
    protected String getAllTablesRowsCountQuery(String schemaName, List<String> tablesToExclude) {
        String query;
        
        // CollectionUtils.isEmpty is true for both null and empty lists, so either one produces
        // the query without a NOT IN clause.
        if(CollectionUtils.isEmpty(tablesToExclude)) {
            // index_id < 2 keeps only the heap or clustered-index partitions, so each table's rows
            // are summed across partitions without being counted again for every nonclustered
            // index.
            query = MessageFormat.format("SELECT " +
                                            "OBJECT_NAME(p.object_id) AS \"TABLE_NAME\", " +
                                            "SUM(p.rows) AS \"ROWS_COUNT\" " +
                                            "FROM sys.partitions p " + 
                                            "INNER JOIN sys.tables t " +
                                            "ON p.object_id = t.object_id " +
                                            "WHERE p.index_id < 2 " +
                                            "AND SCHEMA_NAME(t.schema_id) = {0} " +
                                            "GROUP BY p.object_id, t.schema_id",
                                            wrapValue(schemaName));
        }
        else {
            // Same query with the excluded table names joined by the inherited helper into the NOT
            // IN list; a table named in it is left out of the counts.
            query = MessageFormat.format("SELECT " +
                                            "OBJECT_NAME(p.object_id) AS \"TABLE_NAME\", " +
                                            "SUM(p.rows) AS \"ROWS_COUNT\" " +
                                            "FROM sys.partitions p " + 
                                            "INNER JOIN sys.tables t " +
                                            "ON p.object_id = t.object_id " +
                                            "WHERE p.index_id < 2 " +
                                            "AND SCHEMA_NAME(t.schema_id) = {0} " +
                                            "AND OBJECT_NAME(p.object_id) NOT IN ({1}) " + 
                                            "GROUP BY p.object_id, t.schema_id",
                                            wrapValue(schemaName),
                                            convertCollectionNamesToQuotedEscapedValuesStringWithCommas(tablesToExclude));
        }

        return query;
    }

    /**
     * MS SQL table path should be escaped like [schemaName].[tableName] but with wrapping arguments quotes.
     * So this method escapes path with proper escape symbols and then wraps the whole string with the inherited value quotes.
     */
    public String wrapValueEscapeSymbolsForTablePath(String schemaName, String tableName) {
        // Inherited value escaping runs first and bracket doubling second, so a ] inside a name
        // cannot close the bracket early. Example: dbo and x]y give [dbo].[x]]y] before quoting.
        String escapedTablePath = "[" + addValueEscapeSymbols(schemaName).replace("]", "]]") + "]"
            + ".[" + addValueEscapeSymbols(tableName).replace("]", "]]") + "]";

        // The bracketed path is wrapped in the inherited value quotes, so OBJECT_ID receives it as
        // a string literal.
        return StringUtils.wrap(escapedTablePath, getValueQuotes());
    }

    private double getMsSqlVersion() {
        double msSqlVersion = VERSIONS.VER_13.getValue();
        
        try {
            msSqlVersion = Integer.parseInt(StringUtils.splitAndGetFirstElement(getDataSource().getVersion(), "\\."));
        }
        catch(Exception e) {
            
        }

        return msSqlVersion;
    }

    public static enum VERSIONS {

        VER_13(13.0),
        VER_15(15.0);

        private final double value;

        private VERSIONS(double value) {
            this.value = value;
        }

        public double getValue() {
            return this.value;
        }
    }

    /**
     * Type names listed here are matched by name only, so their case in the catalog does not
     * matter.
     */
    public static enum TypesWithoutSize {
        INT,
        BIGINT,
        SMALLINT,
        TINYINT,

        BIT,

        FLOAT,
        REAL,

        DATE,
        DATETIME,
        DATETIME2,
        SMALLDATETIME,
        TIME,
        DATETIMEOFFSET,

        MONEY,
        SMALLMONEY,

        UNIQUEIDENTIFIER,
        TIMESTAMP,
        ROWVERSION,

        XML,
        SQL_VARIANT;

        /**
         * Scans all constants and compares case-insensitively: "datetime2" and "DateTime2" return
         * true, "varchar" returns false, and null returns false because equalsIgnoreCase(null) is
         * false.
         */
        public static boolean contains(String type) {

            for (TypesWithoutSize sqlType : TypesWithoutSize.values()) {
                if (sqlType.name().equalsIgnoreCase(type)) {
                    return true;
                }
            }

            return false;
        }
    }
}
