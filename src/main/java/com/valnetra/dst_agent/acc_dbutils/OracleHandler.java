/*
 * Builds Oracle-specific SQL for metadata discovery and opens Oracle JDBC connections for a data
 * source, supplying the query hooks that DataSourceHandler calls. createConnection loads the
 * driver, prepares wallet-based TLS settings when a wallet is configured, connects with the URL
 * from getUrl, and tags the session with the application name before handing the connection back.
 * Several query builders branch on the server's major release, which getOracleVersion reads
 * through the shared version field and which falls back to 12 when it cannot be read. Schema and
 * table names enter the SQL through wrapValue or the comma-joined quoting helper.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.valnetra.dst_agent.AgentApp;
import com.valnetra.dst_agent.exceptions.AgentException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class OracleHandler extends DataSourceHandler {

    /**
     * Major Oracle release thresholds held as doubles so they compare directly with the value from
     * getOracleVersion; VER_12 is the boundary that picks between query variants.
     */
    private enum VERSIONS {

        VER_11(11.0),
        VER_12(12.0),
        VER_19(19.0);

        private final double value;

        VERSIONS(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    public OracleHandler(DataSourceRecord dataSource) {
        super(dataSource);
    }

    /**
     * Reports whether block change tracking is on by reading the status column of
     * v$block_change_tracking. doQuery is given DISABLED as its default, so only a status exactly
     * equal to ENABLED yields true. Any failure in the query is rethrown as AccException carrying
     * the cause's message.
     */
    public boolean getBlockChangeTracking() throws AccException {
        try {
            String status = doQuery("select status from v$block_change_tracking", (ResultSet rs) -> {
                return rs.getString("status");
            }, "DISABLED");
            return "ENABLED".equals(status);
        } catch (Exception e) {
            throw new AccException(MessageFormat.format("Can not retrieve Block Change Tracking value: {0}", e.getMessage()), e);
        }
    }

    @Override
    protected String getMaxConnectionsQuery() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Connection createConnection() {
        // Both handles start null so the catch block can close whichever ones were opened before a
        // failure.
        Connection connection = null;
        Statement statement = null;

        try {
            // Loads the Oracle thin driver by class name; if the driver is not on the classpath
            // this throws and ends in the AgentException below.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            // Must run before getConnection, because the wallet form of the URL is only an alias
            // that relies on the tns_admin directory set here.
            initSecurity();
            // Passing true makes getUrl add a connect timeout to the plain TCP descriptor.
            connection = DriverManager.getConnection(getUrl(true), dataSource.getDbParameters().getUsername(), dataSource.getDbParameters().getPassword());
            statement = connection.createStatement();
            setDBParameters(statement);
            // The statement is only needed for session setup, so it is closed here while the
            // connection stays open and passes to the caller, who then owns it.
            CommonUtils.close(statement);
            return connection;
        } catch (Exception e) {
            // On any failure both resources are closed and the error is wrapped with the data
            // source name; only the original message is kept, not the exception as cause.
            CommonUtils.close(statement, connection);
            throw new AgentException(MessageFormat.format("Cannot connect to DataSource ''{0}'' because of {1} ", dataSource.getName(), e.getMessage()));
        }
    }

    /**
     * Does nothing when no wallet is configured. Otherwise the Base64 wallet from the connection
     * parameters is written to a temporary zip, unpacked, and the directory cached on the data
     * source, so later calls reuse it as long as that directory still exists.
     */
    protected void initSecurity() throws IOException {
        if (!StringUtils.isEmpty(dataSource.getDbParameters().getWallet())) {
            if (null == dataSource.getWalletDir() || !dataSource.getWalletDir().exists()) {
            
                File walletArchiveFile = FileUtils.writeDataToTempFile(Base64.getDecoder().decode(dataSource.getDbParameters().getWallet()), "wallet_", "zip");
                if (null == walletArchiveFile) {
                    throw new IOException("Could not extract wallet archive file");
                }
                File walletDir = FileUtils.extractArchiveAndReturnDirectory(walletArchiveFile);
                // The archive is removed once extracted; only the unpacked directory is kept.
                FileUtils.deleteQuietly(walletArchiveFile);
                dataSource.setWalletDir(walletDir);
            }
            String walletPath = dataSource.getWalletDir().getAbsolutePath();
            // System properties are JVM-wide, so these settings apply to every Oracle connection
            // made afterwards in this process, not only to this data source.
            System.setProperty("oracle.net.ssl_cipher_suites", "(TLS_RSA_WITH_AES_256_CBC_SHA256)");
            System.setProperty("oracle.net.wallet_location", "file:" + walletPath);
            System.setProperty("oracle.net.ssl_server_dn_match", "true");
            // tns_admin points at the extracted directory so the alias built by getUrl can be
            // resolved from the wallet's own files.
            System.setProperty("oracle.net.tns_admin", walletPath);
            SecurityUtils.addOraclePKI();
        }
    }

    /**
     * Labels the session with the application name followed by a colon, in both the action and
     * client info fields, so it can be told apart in the server's session views.
     */
    protected void setDBParameters(Statement statement) throws SQLException {
        statement.execute("BEGIN dbms_application_info.set_action('" + applicationName + ":'); END;");
        statement.execute("BEGIN dbms_application_info.set_client_info('" + applicationName + ":'); END;");
    }

    @Override
    protected String getColumnNamesInTableQuery(String schemaName, String tableName) {
        return MessageFormat.format("SELECT COLUMN_NAME FROM ALL_TAB_COLUMNS WHERE OWNER = {0} AND TABLE_NAME = {1}",
                wrapValue(schemaName),
                wrapValue(tableName));
    }

    @Override
    public String getUrl(boolean directConnection) {
        DatabaseConnectionParameters dbParameters = dataSource.getDbParameters();

        StringBuilder url = new StringBuilder();
        url.append("jdbc:oracle:thin:@");

        if (StringUtils.isEmpty(dbParameters.getWallet())) {
            url.append("(DESCRIPTION=")
                    .append("  (ADDRESS_LIST=")
                    .append("    (ADDRESS=")
                    .append("      (PROTOCOL=tcp)")
                    .append("      (HOST=").append(dbParameters.getHost()).append(")")
                    .append("      (PORT=").append(dbParameters.getPort()).append(")")
                    .append("    )")
                    .append("  )")
                    .append("  (CONNECT_DATA=")
                    .append("    (SERVICE_NAME=").append(dbParameters.getDbName()).append(")")
                    .append("  )");
            if (directConnection) {
                // The pool timeout is in milliseconds while CONNECT_TIMEOUT takes seconds, so
                // 30000 ms becomes 30; integer division drops any remainder, and values under 1000
                // give 0.
                url.append("  (CONNECT_TIMEOUT=").append(AgentApp.getConfiguration().getDbConnectionPoolProperties().getTimeoutMs() / 1000).append(")");
            }
            // Closes the DESCRIPTION opened above, after the optional timeout so that it stays
            // inside it.
            url.append(")");
        } else {
            url.append(dbParameters.getWalletName().toLowerCase()).append("_high");
        }

        return url.toString();
    }

    @Override
    protected String getDbSizeQuery(String dbName) {
        // Sums the byte sizes of temp files, redo logs, data files and control files, where
        // control file size is derived as block size times block count. UNION ALL keeps equal
        // sizes from different files from collapsing into one row.
        return "SELECT SUM(bytes) AS \"DB_SIZE\" FROM   (SELECT bytes FROM v$tempfile   UNION ALL   SELECT bytes FROM v$log   UNION ALL   SELECT bytes FROM v$datafile   UNION ALL   SELECT (block_size * file_size_blks) AS bytes FROM v$controlfile  )";

    }

    @Override
    protected String getSchemaNamesQuery() {
        double oracleVersion = getOracleVersion();
        String query;
        // From release 12 the oracle_maintained flag filters out built-in accounts; older servers
        // lack that column, so a fixed list of known default and sample schemas is excluded
        // instead.
        if (oracleVersion >= VERSIONS.VER_12.getValue()) {
            query = "SELECT username AS \"SCHEMA\" FROM all_users WHERE oracle_maintained = 'N' ORDER BY 1";
        } else {
            query = "SELECT username AS \"SCHEMA\" FROM all_users WHERE username NOT IN ('ANONYMOUS', 'APEX_030200', 'APEX_PUBLIC_USER', 'APPQOSSYS', 'BI', 'CTXSYS', 'DBSNMP', 'DIP', 'EXFSYS', 'FLOWS_FILES', 'HR', 'IX', 'MDDATA', 'MDSYS', 'MGMT_VIEW', 'OE', 'OLAPSYS', 'ORACLE_OCM', 'ORDDATA', 'ORDPLUGINS', 'ORDSYS', 'OUTLN', 'OWBSYS', 'OWBSYS_AUDIT', 'PM', 'SCOTT', 'SH', 'SI_INFORMTN_SCHEMA', 'SPATIAL_CSW_ADMIN_USR', 'SPATIAL_WFS_ADMIN_USR', 'SYS', 'SYSMAN', 'SYSTEM', 'WMSYS', 'XDB', 'XS$NULL')ORDER BY 1";
        }
        return query;
    }

    /**
     * Takes the part of the version string before the first dot as the major release, so
     * 19.0.0.0.0 gives 19.0. A fetched version is stored in the shared version field, so the query
     * runs again only while that field is empty. Any failure in fetching or parsing leaves the
     * default of 12.
     */
    private double getOracleVersion() {
        double oracleVersion = VERSIONS.VER_12.getValue();
        try {
            if (StringUtils.isEmpty(version)) {
                version = getVersion();
            }
            oracleVersion = Integer.parseInt(StringUtils.splitAndGetFirstElement(version, "\\."));

        } catch (Exception e) {
            //proceed with default value
        }
        return oracleVersion;
    }

    @Override
    protected String getVersionQuery() {
        return "SELECT VERSION FROM v$instance";
    }

    @Override
    protected String getAllTableNamesInSchemasQuery(List<String> schemas) {
        // Lists tables in the given schemas, leaving out materialized view containers,
        // materialized view log tables and names matching USLOG$_%. Doubled single quotes are
        // MessageFormat's escape for a literal quote.
        return MessageFormat.format("SELECT TABLE_NAME, owner AS \"SCHEMA\" "
                + "FROM all_tables "
                + "WHERE owner IN ({0}) "
                + "AND (owner, table_name) NOT IN "
                + "  (SELECT   owner, container_name "
                + "FROM all_mviews) "
                + "AND (owner, table_name) NOT IN "
                + "  (SELECT log_owner, log_table "
                + "FROM all_mview_logs) "
                + "AND TABLE_NAME NOT LIKE ''USLOG$_%'' "
                + "ORDER BY 1",
                convertCollectionNamesToQuotedEscapedValuesStringWithCommas(schemas)
        );
    }

    @Override
    protected String getColumnsMetadataInTableQuery(String schemaName, String tableName) {
        // Arguments {2} and {3} are whole SQL fragments, so they are placed as written rather than
        // quoted. Hidden columns are excluded, and IS_PRIMARY_KEY is 1 when the column appears in
        // any constraint of type P on the same owner and table.
        double oracleVersion = getOracleVersion();
        String systemIdSelect = "CASE identity_column WHEN 'YES' THEN 1 ELSE 0 END AS \"AUTO_INCREMENT\"";
        String autoIncrementSelect = "CASE identity_column WHEN 'YES' THEN 1 ELSE 0 END AS \"SYSTEM_ID\"";
        // Servers before release 12 have no identity_column, so both flags become constant 0
        // there.
        if (oracleVersion < VERSIONS.VER_12.value) {
            systemIdSelect = "0 AS \"SYSTEM_ID\"";
            autoIncrementSelect = "0 AS \"AUTO_INCREMENT\"";
        }
        return MessageFormat.format(
                "SELECT COLUMN_ID, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_SCALE, NULLABLE, {2}, {3}, "
                + "CASE virtual_column WHEN ''YES'' THEN 1 ELSE 0 END AS \"VIRTUAL\", "
                + "CASE "
                + "    WHEN EXISTS ( "
                + "        SELECT 1 "
                + "        FROM all_cons_columns acc "
                + "        JOIN all_constraints ac "
                + "            ON acc.constraint_name = ac.constraint_name "
                + "            AND acc.owner = ac.owner "
                + "        WHERE ac.constraint_type = ''P'' "
                + "            AND acc.owner = {0} "
                + "            AND acc.table_name = {1} "
                + "            AND acc.column_name = dba_tab_cols.column_name "
                + "    ) THEN 1 ELSE 0 END AS \"IS_PRIMARY_KEY\" "
                + "FROM dba_tab_cols "
                + "WHERE owner = {0} AND table_name = {1} AND hidden_column = ''NO'' "
                + "ORDER BY COLUMN_ID",
                wrapValue(schemaName), wrapValue(tableName), systemIdSelect, autoIncrementSelect);
    }

    @Override
    protected String fixDataTypeNaming(String originalDataType) {
        // Collapses every TIMESTAMP variant, such as TIMESTAMP(6) WITH TIME ZONE, to plain
        // TIMESTAMP; other type names pass through unchanged.
        if (originalDataType.contains("TIMESTAMP")) {
            return "TIMESTAMP";
        }
        return originalDataType;
    }

    @Override
    protected int fixColumnSize(String originalDataType, int columnSize) {
        return fixColumnSizeLikeORACLE(originalDataType, columnSize);
    }

    @Override
    protected String getEnabledTriggersInSchemaQuery(String schemaName) {
        // Returns only enabled triggers owned by the schema, together with their body text.
        return MessageFormat.format("SELECT owner AS \"TRIGGER_OWNER\", TABLE_NAME,TRIGGER_NAME, TRIGGER_BODY FROM all_triggers WHERE status = ''ENABLED'' AND owner = {0}",
                wrapValue(schemaName)
        );

    }

    @Override
    protected String getFunctionsInSchemaQuery(String schemaName) {
        // DBMS_METADATA.GET_DDL produces the full creation DDL for each function, returned as its
        // code.
        return MessageFormat.format("SELECT OBJECT_NAME AS name, "
                + "       DBMS_METADATA.GET_DDL(OBJECT_TYPE, OBJECT_NAME, OWNER) AS code "
                + "FROM ALL_OBJECTS "
                + "WHERE OBJECT_TYPE IN (''FUNCTION'')"
                + "   AND OWNER = {0}",
                wrapValue(schemaName)
        );
    }

    @Override
    protected String getProceduresInSchemaQuery(String schemaName) {
        // Packages are reported together with procedures, each with DDL from
        // DBMS_METADATA.GET_DDL.
        return MessageFormat.format("SELECT OBJECT_NAME AS name, "
                + "       DBMS_METADATA.GET_DDL(OBJECT_TYPE, OBJECT_NAME, OWNER) AS code "
                + "FROM ALL_OBJECTS "
                + "WHERE OBJECT_TYPE IN (''PROCEDURE'', ''PACKAGE'')"
                + "   AND OWNER = {0}",
                wrapValue(schemaName)
        );
    }

    @Override
    protected String getViewsInSchemaQuery(String schemaName) {
        // View code is the stored query text from ALL_VIEWS, not a full CREATE statement.
        return MessageFormat.format("SELECT VIEW_NAME AS name, "
                + "       TEXT AS code "
                + "FROM ALL_VIEWS "
                + "WHERE OWNER = {0}",
                wrapValue(schemaName)
        );
    }

    @Override
    protected String getEnabledForeignKeysInTableQuery(String schemaName, String tableName) {
        // Rebuilds each enabled foreign key with its child columns and the referenced key's
        // columns, each list joined with LIST_SEPARATOR in position order. The cc_pk join on equal
        // position pairs each child column with the parent column at the same place, so for a
        // two-column key both lists line up index by index.
        return MessageFormat.format("SELECT /*+ no_merge(c) ordered */ a.CONSTRAINT_NAME, "
                + "LISTAGG(a.column_name, ''{0}'') WITHIN GROUP (ORDER BY a.position) AS \"COLUMNS\", "
                + "c.r_owner AS \"MASTER_SCHEMA\", c_pk.table_name AS \"MASTER_TABLE\", "
                + "LISTAGG(cc_pk.column_name, ''{0}'') WITHIN GROUP (ORDER BY cc_pk.position) AS \"MASTER_COLUMNS\" "
                + "FROM dba_constraints c "
                + "JOIN dba_cons_columns a ON a.owner = c.owner AND a.CONSTRAINT_NAME = c.CONSTRAINT_NAME "
                + "JOIN dba_constraints c_pk ON c.r_owner = c_pk.owner AND c.r_constraint_name = c_pk.CONSTRAINT_NAME "
                + "JOIN dba_cons_columns cc_pk ON cc_pk.CONSTRAINT_NAME = c_pk.CONSTRAINT_NAME AND cc_pk.owner = c_pk.owner AND cc_pk.position = a.position "
                + "WHERE c.status = ''ENABLED'' "
                + "AND c.constraint_type = ''R'' "
                + "AND c.owner = {1} "
                + "AND c.table_name = {2} "
                + "GROUP BY a.CONSTRAINT_NAME, c.r_owner, c_pk.table_name",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName)
        );
    }

    @Override
    protected String getEnabledPrimaryKeyQuery(String schemaName, String tableName) {
        // USES_USER_INDEX_FOR_CONSTRAINT is 1 when the backing index was not system-generated and
        // is named differently from the constraint. The left join keeps the constraint row even
        // when no index row matches, leaving the index fields null.
        return MessageFormat.format("SELECT c.CONSTRAINT_NAME, "
                + "(SELECT   LISTAGG(cl.COLUMN_NAME, ''{0}'') WITHIN GROUP (ORDER BY cl.POSITION)   FROM DBA_CONS_COLUMNS cl     WHERE cl.CONSTRAINT_NAME = c.CONSTRAINT_NAME   AND cl.OWNER = c.OWNER) AS \"COLUMNS\", "
                + "CASE   WHEN i.GENERATED = ''N''   AND c.CONSTRAINT_NAME != i.INDEX_NAME THEN 1   ELSE 0 END AS \"USES_USER_INDEX_FOR_CONSTRAINT\", "
                + "i.INDEX_NAME, "
                + "(SELECT   LISTAGG(ic.COLUMN_NAME, ''{0}'') WITHIN GROUP (ORDER BY ic.COLUMN_POSITION)   FROM DBA_IND_COLUMNS ic   WHERE ic.INDEX_NAME = i.INDEX_NAME   AND ic.INDEX_OWNER = i.OWNER) AS \"INDEX_COLUMNS\" "
                + "FROM DBA_CONSTRAINTS c LEFT JOIN DBA_INDEXES i ON c.INDEX_NAME = i.INDEX_NAME AND c.OWNER = i.OWNER WHERE c.constraint_type = ''P'' AND c.status = ''ENABLED'' "
                + "AND c.owner = {1} "
                + "AND c.table_name = {2}",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName)
        );
    }

    @Override
    protected String getEnabledIndexesQuery(String schemaName, String tableName) {
        // Columns of function-based indexes appear as their position wrapped in EXPRESSION_MARKER
        // on both sides, so the expression can then be looked up through
        // getEnabledFunctionalIndexesQuery with that position. The (+) marks make
        // dba_ind_expressions an outer join, so ordinary columns keep their names. LOB indexes and
        // indexes whose status is not VALID are skipped.
        return MessageFormat.format("SELECT owner AS \"INDEX_OWNER\", INDEX_NAME, INDEX_TYPE,"
                + " (SELECT   LISTAGG("
                + "    CASE"
                + "       WHEN ex.column_position IS NULL THEN cl.COLUMN_NAME"
                + "       ELSE ''{0}'' || ex.column_position || ''{0}''"
                + "     END, ''{1}''"
                + "  ) WITHIN GROUP (ORDER BY cl.COLUMN_POSITION)"
                + "   FROM dba_ind_columns cl,"
                + "   dba_ind_expressions ex"
                + "   WHERE cl.index_owner = i.owner"
                + "   AND cl.INDEX_NAME = i.INDEX_NAME"
                + "   AND cl.index_name = ex.index_name(+)"
                + "   AND cl.index_owner = ex.index_owner(+)"
                + "   AND cl.table_owner = ex.table_owner(+)"
                + "   AND cl.table_name = ex.table_name(+)"
                + "   AND cl.column_position = ex.column_position(+)) AS \"COLUMNS\", "
                + "CASE uniqueness   WHEN ''NONUNIQUE'' THEN 0   ELSE 1 END AS \"IS_UNIQUE\" "
                + "FROM dba_indexes i WHERE status = ''VALID'' AND index_type <> ''LOB'' AND table_owner = {2} AND table_name = {3}",
                EXPRESSION_MARKER, LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName)
        );
    }

    @Override
    protected String getEnabledFunctionalIndexesQuery(String schemaName, String indexName, int columnPosition) {
        // Returns the expression text for one position of a function-based index, matching the
        // marker position produced by getEnabledIndexesQuery.
        return MessageFormat.format("SELECT column_expression "
                + "FROM dba_ind_expressions t WHERE index_owner = {0} AND index_name = {1} AND column_position = {2}",
                wrapValue(schemaName), wrapValue(indexName), columnPosition);
    }

    @Override
    protected String getEnabledUniqueConstraintsQuery(String schemaName, String tableName) {
        // Same shape as getEnabledPrimaryKeyQuery, but for enabled constraints of type U; a table
        // can return several rows here.
        return MessageFormat.format(
                "SELECT CONSTRAINT_NAME, "
                + "(SELECT   LISTAGG(cl.COLUMN_NAME, ''{0}'') WITHIN GROUP (ORDER BY cl.POSITION)   FROM DBA_CONS_COLUMNS cl   WHERE cl.CONSTRAINT_NAME = c.CONSTRAINT_NAME   AND cl.OWNER = c.OWNER) AS \"COLUMNS\", "
                + "CASE   WHEN i.GENERATED = ''N''   AND c.CONSTRAINT_NAME != i.INDEX_NAME THEN 1   ELSE 0 END AS \"USES_USER_INDEX_FOR_CONSTRAINT\", "
                + "i.INDEX_NAME, (SELECT   LISTAGG(ic.COLUMN_NAME, ''{0}'') WITHIN GROUP (ORDER BY ic.COLUMN_POSITION)   FROM DBA_IND_COLUMNS ic   WHERE ic.INDEX_NAME = i.INDEX_NAME   AND ic.INDEX_OWNER = i.OWNER) AS \"INDEX_COLUMNS\" "
                + "FROM DBA_CONSTRAINTS c "
                + "LEFT JOIN DBA_INDEXES i ON c.INDEX_NAME = i.INDEX_NAME AND c.OWNER = i.OWNER "
                + "WHERE c.constraint_type = ''U'' AND c.status = ''ENABLED'' AND c.owner = {1} AND c.table_name = {2}",
                LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName)
        );
    }

    @Override
    protected String getAllTablesRowsCountQuery(String schemaName, List<String> tablesToExclude) {

        // num_rows is the optimizer statistic, so counts reflect the last statistics gathering and
        // are null for tables never analyzed.
        String query = MessageFormat.format("SELECT TABLE_NAME, num_rows AS \"ROWS_COUNT\" FROM dba_tables WHERE OWNER = {0}", wrapValue(schemaName));
        // A null or empty exclusion list adds no filter, which avoids producing an invalid empty
        // NOT IN ().
        if (!CollectionUtils.isEmpty(tablesToExclude)) {
            query += MessageFormat.format(" AND TABLE_NAME NOT IN ({0})", convertCollectionNamesToQuotedEscapedValuesStringWithCommas(tablesToExclude));
        }
        return query;
    }
}
