/*
 * Supplies the MySQL-specific parts of a generic data-source handler: opening and tuning a JDBC
 * connection, building its URL, quoting names and values, and the SQL that reads schemas, tables,
 * columns, keys, indexes, triggers, routines, views, row counts and database size from
 * information_schema. Most methods only return query text. Caller-supplied schema and table names
 * go through wrapValue, or through a helper that joins quoted, escaped values, before
 * MessageFormat inserts them. That is why literal single quotes in the templates are doubled.
 * Trigger reading is the one place here that runs a query. The size query depends on the server
 * version, which is read once and kept in the inherited version field.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.valnetra.dst_agent.AgentApp;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.db.DbSqlBasedObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dataSource, version and LIST_SEPARATOR members used below are inherited from
 * DataSourceHandler.
 */
public class MySqlHandler extends DataSourceHandler {

	private static final Logger logger = LoggerFactory.getLogger(MySqlHandler.class);
	/**
	 * Used as a number of seconds for the session net_read_timeout and net_write_timeout and for
	 * the driver's netTimeoutForStreamingResults, so 7200 gives two hours.
	 */
	public static final int OPERATION_TIMEOUT = 7200;
	
	public MySqlHandler(DataSourceRecord dataSourceRecord) {
		super(dataSourceRecord);
	}

	@Override
	protected String getMaxConnectionsQuery() {
		// Aliased so the single result column has a fixed name.
		return "SELECT @@max_connections AS MAX_CONNECTIONS";
	}

	@Override
	public Connection createConnection() {
		// Both are declared outside the try so the catch block can close whatever was opened
		// before the failure.
		Connection connection = null;
		Statement statement = null; 
		try {
			// A missing driver class surfaces here as ClassNotFoundException and is handled by the
			// catch below like any other connection failure.
			Class.forName("com.mysql.jdbc.Driver");
			// Passing true makes getUrl add connectTimeout, unless the data source supplies its
			// own URL properties.
			connection = DriverManager.getConnection(getUrl(true),
					dataSource.getDbParameters().getUsername(), dataSource.getDbParameters().getPassword());
			statement = connection.createStatement();
			// The session settings apply only to this connection. The statement is closed before
			// returning, but the connection is returned open and the caller must close it.
			setDBParameters(statement);
			CommonUtils.close(statement);
			return connection;
		} catch (Exception e) {
			logger.error(MessageFormat.format("Cannot connect to DataSource {0}", dataSource), e);
			// Either reference may still be null here, depending on which step threw.
			CommonUtils.close(statement, connection);
			// The full exception is logged above; the thrown AgentException carries only the
			// data-source name and the cause's message. The doubled quotes in the pattern put
			// literal single quotes around the name.
			throw new AgentException(
					MessageFormat.format("Cannot connect to DataSource ''{0}'' because of {1} ",
							dataSource.getName(), e.getMessage()));
		}
	}

	protected void setDBParameters(Statement statement) throws SQLException {
		// Raises the server's per-session network read and write timeouts so that long transfers
		// on this connection are not cut off by the server defaults.
		statement.execute("SET SESSION net_read_timeout=" + OPERATION_TIMEOUT);
		statement.execute("SET SESSION net_write_timeout=" + OPERATION_TIMEOUT);
	}
	
	@Override
	protected String getColumnNamesInTableQuery(String schemaName, String tableName) {
		// The placeholders in the template are unquoted because wrapValue supplies the value form
		// of each name.
		return MessageFormat.format("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = {0} AND TABLE_NAME = {1}",
				wrapValue(schemaName), wrapValue(tableName));
	}

	@Override
	public String getUrl(boolean directConnection) {
		DatabaseConnectionParameters dbParameters = dataSource.getDbParameters();
		StringBuilder url = new StringBuilder();
		url.append("jdbc:mysql://").append(dbParameters.getHost()).append(":").append(dbParameters.getPort());
		if (!StringUtils.isEmpty(dbParameters.getDbName())) {
			url.append("/").append(encodeURLValueWithEscapeCharacters(dbParameters.getDbName()));
		}
		// With no custom property, a fixed set of driver options is appended. A custom property
		// replaces all of them, including connectTimeout.
		if (StringUtils.isEmpty(dbParameters.getCustomProperty())) {
			url.append("? connectionAttributes=program_name:").append("valnetraDstAgent")
				.append("& noAccessToProcedureBodies=true")
				.append("& useUnicode=true").append("& characterEncoding=UTF-8")
				.append("& serverTimezone=UTC")
				.append("& useSSL=false")
				.append("& rewriteBatchedStatements=true").append("& yearIsDateType=false")
				.append("& useCursorFetch=true").append("& allowLoadLocalInfile=true")
                .append("& netTimeoutForStreamingResults=").append(OPERATION_TIMEOUT);
			// Only direct connections get connectTimeout, taken in milliseconds from the
			// connection-pool settings of the application configuration.
			if (directConnection) {
				url.append("& connectTimeout=").append(
						AgentApp.getConfiguration().getDbConnectionPoolProperties().getTimeoutMs());
			} 
		} else {
			// The custom property may be given with or without its leading question mark. For
			// example, useSSL=true becomes ...:3306/sales?useSSL=true, while ?useSSL=true is
			// appended unchanged.
			if (!dbParameters.getCustomProperty().startsWith("?")) {
				url.append("?");
			}
			url.append(dbParameters.getCustomProperty());
		}
		return url.toString();
	}

	
	@Override
	protected String getDbSizeQuery(String dbName) {
		// The version is compared as a number. A server reporting 8.0 gets the extent-based sum
		// over information_schema.files, and one reporting 5.6 gets the data plus index length sum
		// over information_schema.tables. The dbName argument is not used in either query.
		double mySqlVersion = getMySqlVersion();
		if (mySqlVersion >= VERSIONS.VER_5_7.getValue()) {
			return "SELECT SUM(total_extents * extent_size) AS \"DB_SIZE\" FROM information_schema.files";
		} else {
			return "SELECT SUM(data_length + index_length) AS \"DB_SIZE\" FROM information_schema.tables";
		}
	}

	@Override
	protected String getSchemaNamesQuery() {
		// MySQL's own system schemas are left out, and ORDER BY 1 sorts the rest by schema name.
		return "SELECT schema_name AS \"SCHEMA\"" +
				 " FROM information_schema.schemata" +
				 	   " WHERE schema_name NOT IN ('information_schema', 'mysql', 'performance_schema', 'sys')" +  
				 " ORDER BY 1";
	}

	@Override
	protected String getVersionQuery() {
		return "SELECT VERSION() AS \"VERSION\"";
	}
	
	@Override
	protected String getAllTableNamesInSchemasQuery(List<String> schemaNames) {
		// The schema list becomes one IN list of quoted, escaped values. Only base tables are
		// returned, so views are excluded, ordered by table name.
		return MessageFormat.format("SELECT TABLE_NAME, table_schema AS \"SCHEMA\" " +  
									  "FROM information_schema.tables " + 
					   			 	  "WHERE table_schema IN ({0}) AND table_type = ''BASE TABLE'' ORDER BY 1",
									convertCollectionNamesToQuotedEscapedValuesStringWithCommas(schemaNames));
	}

	@Override
	protected String getColumnsMetadataInTableQuery(String schemaName, String tableName) {
		// Returns one row per column in ordinal order, with every flag as 1 or 0. DATA_LENGTH is
		// the character maximum length when present, otherwise the numeric precision.
		// AUTO_INCREMENT matches the text anywhere in extra, while VIRTUAL and SYSTEM_TIMESTAMP
		// need extra to equal the given text exactly. IS_PRIMARY_KEY is set when a PRIMARY KEY
		// constraint in the same schema and table covers the column.
		return MessageFormat.format(
	        "SELECT " +
	        "    cols.ordinal_position AS \"COLUMN_ID\", " +
	        "    cols.COLUMN_NAME, " +
	        "    cols.DATA_TYPE, " +
	        "    IFNULL(cols.character_maximum_length, cols.numeric_precision) AS \"DATA_LENGTH\", " +
	        "    cols.numeric_scale AS \"DATA_SCALE\", " +
	        "    CASE cols.is_nullable " +
	        "        WHEN ''YES'' THEN 1 " +
	        "        ELSE 0 " +
	        "    END AS \"NULLABLE\", " +
	        "    CASE " +
	        "        WHEN cols.extra LIKE ''%auto_increment%'' THEN 1 " +
	        "        ELSE 0 " +
	        "    END AS \"AUTO_INCREMENT\", " +
	        "    CASE cols.extra " +
	        "        WHEN ''VIRTUAL GENERATED'' THEN 1 " +	
	        "        ELSE 0 "+
	        "    END AS \"VIRTUAL\", " +
	        "    CASE cols.extra " +
	        "        WHEN ''on update CURRENT_TIMESTAMP'' THEN 1 " +	
	        "        ELSE 0 "+
	        "    END AS \"SYSTEM_TIMESTAMP\", " +		
	        "    CASE " +
	        "        WHEN EXISTS ( " +
	        "            SELECT 1 " +
	        "            FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu " +
	        "            JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc " +
	        "                ON kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME " +
	        "                AND kcu.TABLE_SCHEMA = tc.TABLE_SCHEMA " +
	        "            WHERE tc.CONSTRAINT_TYPE = ''PRIMARY KEY'' " +
	        "                AND kcu.TABLE_SCHEMA = cols.TABLE_SCHEMA " +
	        "                AND kcu.TABLE_NAME = cols.TABLE_NAME " +
	        "                AND kcu.COLUMN_NAME = cols.COLUMN_NAME " +
	        "        ) " +
	        "        THEN 1 ELSE 0 " +
	        "    END AS \"IS_PRIMARY_KEY\"" +
	        " FROM INFORMATION_SCHEMA.COLUMNS cols" + 
	        " WHERE cols.TABLE_SCHEMA = {0}" +
	        " AND cols.TABLE_NAME = {1}" +
	        " ORDER BY cols.ordinal_position",
	        wrapValue(schemaName), wrapValue(tableName)
	    );
	}
	
	@Override
	public String addObjectEscapeSymbols(String dbObjectName) {
		// Doubles each backtick so the name can sit inside backtick quotes; for example, a`b
		// becomes a``b.
		return dbObjectName.replace("`", "``");
	}

	@Override
	public String getObjectQuotes() {
		return "`";
	}

	@Override
	public String addValueEscapeSymbols(String value) {
		// Backslashes are doubled first so that the backslashes added for quotes and brackets are
		// not doubled again. For example, O'Brien\x becomes O\'Brien\\x, and [a] becomes \[a].
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("[", "\\[");
	}
	
	@Override
	public Map<String, Set<DbSqlBasedObject>> getEnabledTriggersInSchema(final String schemaName) {
		// Groups triggers by table name. A table with no triggers has no entry, and an empty
		// schema gives an empty map.
		final Map<String, Set<DbSqlBasedObject>> tablesNamesToTriggers = new HashMap<>();
		final String query = getEnabledTriggersInSchemaQuery(schemaName);
		// The result set, statement and connection are closed in reverse order when the block
		// exits, including the connection returned by getOrCreateConnection.
		try (
			final Connection connection = getOrCreateConnection();
			final Statement statement = connection.createStatement();
			final ResultSet resultSet = executeQuery(statement, query)) {
			while (resultSet.next()) {
				final String tableName = resultSet.getString("TABLE_NAME");
				// computeIfAbsent creates the set on a table's first trigger. The put that follows
				// stores that same set again.
				final Set<DbSqlBasedObject> triggers = tablesNamesToTriggers.computeIfAbsent(tableName, v -> new HashSet<>());
				triggers.add(mapToTrigger(schemaName, tableName, resultSet));
				tablesNamesToTriggers.put(tableName, triggers);
			}

		} catch (AccException | SQLException e) {
			// Any failure is rethrown unchecked, so the caller never gets a partly filled map.
			throw new RuntimeException(e);
		}
		return tablesNamesToTriggers;
	}
	
	@SuppressWarnings("resource")
	private DbSqlBasedObject mapToTrigger(String schemaName, String tableName, ResultSet resultSet) throws SQLException {
		// These column names must match the aliases and columns selected by
		// getEnabledTriggersInSchemaQuery.
		final String triggerName = resultSet.getString("TRIGGER_NAME");
		final String actionTiming = getValueOrEmpty(resultSet, "action_timing");
		final String eventManipulation = getValueOrEmpty(resultSet, "event_manipulation");
		final String actionOrientation = getValueOrEmpty(resultSet, "action_orientation");
		final String actionStatement = getValueOrEmpty(resultSet, "action_statement");
		// For example, timing BEFORE, event INSERT, orientation ROW and body SET NEW.x = 1 on
		// table orders give CREATE TRIGGER trg BEFORE INSERT ON orders FOR EACH ROW SET NEW.x = 1,
		// plus whatever quoting wrapObject adds. The schema name does not appear in the statement.
		final String triggerBody = MessageFormat.format("CREATE TRIGGER {0} {1} {2} ON {3} FOR EACH {4} {5}", wrapObject(triggerName),
				actionTiming, eventManipulation, wrapObject(tableName), actionOrientation, actionStatement);
		return new DbSqlBasedObject(triggerName, DbSqlBasedObject.DbSqlBasedObjectType.TRIGGER, triggerBody);
	}
	
	@Override
	protected String getEnabledTriggersInSchemaQuery(String schemaName) {
		// Has no status condition: every trigger in the schema is returned, with TABLE_NAME as the
		// table the trigger is defined on.
		return MessageFormat.format("SELECT trigger_schema AS \"TRIGGER_OWNER\", " +
										"event_object_table AS \"TABLE_NAME\", TRIGGER_NAME, action_timing, event_manipulation, action_orientation, action_statement " + 
										"FROM information_schema.triggers " +
										"WHERE trigger_schema = {0}",
									wrapValue(schemaName));
	}

	@Override
	protected String getFunctionsInSchemaQuery(String schemaName) {
		// Returns stored functions only, as name and code columns taken from the routine
		// definition.
		return MessageFormat.format("SELECT ROUTINE_NAME AS name, " +
										"       ROUTINE_DEFINITION AS code " +
										"FROM INFORMATION_SCHEMA.ROUTINES " +
										"WHERE ROUTINE_SCHEMA = {0} " +
										"  AND ROUTINE_TYPE IN (''FUNCTION'')",
								wrapValue(schemaName));
	}

	@Override
	protected String getProceduresInSchemaQuery(String schemaName) {
		// Same shape as the function query, but returns procedures only.
		return MessageFormat.format("SELECT ROUTINE_NAME AS name, " +
										"       ROUTINE_DEFINITION AS code " +
										"FROM INFORMATION_SCHEMA.ROUTINES " +
										"WHERE ROUTINE_SCHEMA = {0} " +
										"  AND ROUTINE_TYPE IN (''PROCEDURE'')",
								    wrapValue(schemaName));
	}

	@Override
	protected String getViewsInSchemaQuery(String schemaName) {
		// Returns each view's name and its stored definition as code.
		return MessageFormat.format("SELECT TABLE_NAME AS name, " +
										"       VIEW_DEFINITION AS code " +
										"FROM INFORMATION_SCHEMA.VIEWS " +
										"WHERE TABLE_SCHEMA = {0}",
									wrapValue(schemaName));
	}

	@Override
	protected String getEnabledForeignKeysInTableQuery(String schemaName, String tableName) {
	    // Placeholder {0} is LIST_SEPARATOR, used as the quoted GROUP_CONCAT separator; {1} and
	    // {2} are the wrapped schema and table. There is one row per constraint. Both column lists
	    // follow ordinal_position, so the nth entry of COLUMNS pairs with the nth entry of
	    // MASTER_COLUMNS. Rules other than the four listed give an empty action string.
	    return MessageFormat.format("SELECT tc.CONSTRAINT_NAME, GROUP_CONCAT(kcu.column_name ORDER BY kcu.ordinal_position SEPARATOR ''{0}'') AS \"COLUMNS\", " +
	                                     "kcu.referenced_table_schema AS \"MASTER_SCHEMA\", " +
	                                     "kcu.referenced_table_name AS \"MASTER_TABLE\", " +
	                                     "GROUP_CONCAT(kcu.referenced_column_name ORDER BY kcu.ordinal_position SEPARATOR ''{0}'') AS \"MASTER_COLUMNS\", " +
	                                     "CASE rc.delete_rule " +
	                                     "WHEN ''CASCADE'' THEN ''ON DELETE CASCADE'' " +
	                                     "WHEN ''RESTRICT'' THEN ''ON DELETE RESTRICT'' " +
	                                     "WHEN ''SET NULL'' THEN ''ON DELETE SET NULL'' " +
	                                     "WHEN ''SET DEFAULT'' THEN ''ON DELETE SET DEFAULT'' " +
	                                     "ELSE '''' " +
	                                     "END AS \"ON_DELETE_ACTION\", " +
	                                     "CASE rc.update_rule " +
	                                     "WHEN ''CASCADE'' THEN ''ON UPDATE CASCADE'' " +
	                                     "WHEN ''RESTRICT'' THEN ''ON UPDATE RESTRICT'' " +
	                                     "WHEN ''SET NULL'' THEN ''ON UPDATE SET NULL'' " +
	                                     "WHEN ''SET DEFAULT'' THEN ''ON UPDATE SET DEFAULT'' " +
	                                     "ELSE '''' " +
	                                     "END AS \"ON_UPDATE_ACTION\" " +
	                                "FROM information_schema.table_constraints tc " +
	                                "JOIN information_schema.key_column_usage kcu " +
	                                    "ON tc.constraint_schema = kcu.constraint_schema " +
	                                    "AND tc.table_name = kcu.table_name " +
	                                    "AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME " +
	                                "JOIN information_schema.referential_constraints rc " +
	                                    "ON rc.constraint_schema = kcu.constraint_schema " +
	                                    "AND rc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME " +
	                                "WHERE tc.constraint_type = ''FOREIGN KEY'' " +
	                                    "AND tc.table_schema = {1} " +
	                                    "AND tc.table_name = {2} " +
	                                "GROUP BY tc.CONSTRAINT_NAME, kcu.referenced_table_schema, kcu.referenced_table_name, " +
	                                         "rc.delete_rule, rc.update_rule",
	                                         LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
	}

	@Override
	protected String getEnabledPrimaryKeyQuery(String schemaName, String tableName) {
		// MAX over the key's columns takes the greatest extra string, so IS_AUTO_INCREMENT is 1
		// only when that value is exactly auto_increment. The key's columns are joined with
		// LIST_SEPARATOR in key order.
		return MessageFormat.format("SELECT tc.CONSTRAINT_NAME, GROUP_CONCAT(kcu.column_name ORDER BY kcu.ordinal_position SEPARATOR ''{0}'') AS \"INDEX_COLUMNS\", " +
				   "CASE MAX(cols.extra) WHEN ''auto_increment'' THEN 1 ELSE 0 END AS \"IS_AUTO_INCREMENT\" " +
				   "FROM information_schema.table_constraints tc " +
				   "JOIN information_schema.key_column_usage kcu ON tc.constraint_schema = kcu.constraint_schema " +
				   "AND tc.table_name = kcu.table_name " +
				   "AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME " +
				   "JOIN information_schema.columns cols ON tc.table_schema = cols.table_schema " +
				   "AND kcu.table_name = cols.table_name " +
				   "AND kcu.column_name = cols.column_name " +
				   "WHERE tc.constraint_type = ''PRIMARY KEY'' " +
				   "AND tc.table_schema = {1} " +
				   "AND tc.table_name = {2} " +
				   "GROUP BY tc.CONSTRAINT_NAME",
				    LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
		
	}
	
	@Override
	protected String getEnabledIndexesQuery(String schemaName, String tableName) {
		// IS_UNIQUE inverts non_unique and IS_NOT_NULL inverts nullable. Because nullable is a
		// grouping column, an index whose columns differ in nullability comes back as more than
		// one row.
		return MessageFormat.format("SELECT s.INDEX_NAME, GROUP_CONCAT(s.column_name ORDER BY s.seq_in_index SEPARATOR ''{0}'') AS \"COLUMNS\", " +
				   "s.INDEX_TYPE, CASE s.non_unique WHEN 0 THEN 1 ELSE 0 END AS \"IS_UNIQUE\", CASE s.nullable WHEN ''YES'' THEN 0 ELSE 1 END AS \"IS_NOT_NULL\", " + 
				   "CASE MAX(cols.extra) WHEN ''auto_increment'' THEN 1 ELSE 0 END AS \"IS_AUTO_INCREMENT\" " +
				   "FROM information_schema.statistics s " +
				   "JOIN information_schema.columns cols ON s.table_schema = cols.table_schema " +
				   "AND s.table_name = cols.table_name " +
				   "AND s.column_name = cols.column_name " +
				   "WHERE s.table_schema = {1} " +
				   "AND s.table_name = {2} " +
				   "GROUP BY s.INDEX_NAME, s.INDEX_TYPE, s.non_unique, s.nullable",
				
				    LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
	}

	@Override
	protected String getEnabledFunctionalIndexesQuery(String schemaName, String indexName, int columnPosition) {
		// Every call throws; this handler builds no functional-index query.
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected String getEnabledUniqueConstraintsQuery(String schemaName, String tableName) {
		// Same shape as the primary-key query, but selects UNIQUE constraints, giving one row per
		// constraint.
		return MessageFormat.format("SELECT tc.CONSTRAINT_NAME, GROUP_CONCAT(kcu.column_name ORDER BY kcu.ordinal_position SEPARATOR ''{0}'') AS \"INDEX_COLUMNS\", " +
										   	"CASE MAX(cols.extra) WHEN ''auto_increment'' THEN 1 ELSE 0 END AS \"IS_AUTO_INCREMENT\" " +
									"FROM information_schema.table_constraints tc " +
									   	"JOIN information_schema.key_column_usage kcu " + 
										"ON tc.constraint_schema = kcu.constraint_schema " + 
										"AND tc.table_name = kcu.table_name " +
										"AND tc.CONSTRAINT_NAME = kcu.CONSTRAINT_NAME " + 
							       	"JOIN information_schema.columns cols " +
									"ON tc.table_schema = cols.table_schema " +
									"AND kcu.table_name = cols.table_name " +
									"AND kcu.column_name = cols.column_name " +
									"WHERE tc.constraint_type = ''UNIQUE'' " +
										"AND tc.table_schema = {1} " + 
									  	"AND tc.table_name = {2} " +
									"GROUP BY tc.CONSTRAINT_NAME",
				 			LIST_SEPARATOR, wrapValue(schemaName), wrapValue(tableName));
	}

	@Override
	protected String getAllTablesRowsCountQuery(String schemaName, List<String> tablesToExclude) {
		// TABLE_ROWS is read from table metadata rather than counted. For InnoDB tables it is an
		// estimate.
		String query = MessageFormat.format("SELECT TABLE_NAME, TABLE_ROWS AS \"ROWS_COUNT\" " +
												"FROM information_schema.tables " +
												"WHERE table_schema = {0}",
												wrapValue(schemaName));
		// The exclusion clause is added only for a non-empty list, since an empty IN () would be
		// invalid SQL.
		if (!CollectionUtils.isEmpty(tablesToExclude)) {
			query += MessageFormat.format(" AND TABLE_NAME NOT IN ({0})",
					convertCollectionNamesToQuotedEscapedValuesStringWithCommas(tablesToExclude));
		}
		return query;
	}
	
	protected double getMySqlVersion() {
		// Defaults to 5.7 when the version cannot be fetched or parsed, for example when it has no
		// dot and parts[1] throws.
		double mySqlVersion = VERSIONS.VER_5_7.value;
		try {
			// Stores the fetched version in the inherited field, so later calls skip the query.
			if (StringUtils.isEmpty(this.version)) {
            	this.version = getVersion();
            }
			String[] parts = this.version.split("\\.");
			// Keeps only the major and minor parts: 8.0.34 gives 8.0, 5.7.44-log gives 5.7, and
			// 10.4.2 gives 10.4.
			mySqlVersion = Double.parseDouble(parts[0] +"." + parts[1]);
		} catch (Exception ignored) {
			// ignore exceptions
		}
		return mySqlVersion;
	}
	
	/**
	 * Major.minor thresholds compared against the parsed version; only VER_5_7 is referenced in
	 * this class.
	 */
	public enum VERSIONS {
		VER_5(5.0),
		VER_5_7(5.7),
		VER_8(8.0),
		VER_10(10.0);
		
		private final double value;

		VERSIONS(double value) {
			this.value = value;
		}

		public double getValue() {
			return value;
		}
	}
}
