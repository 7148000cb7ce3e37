/*
 * Builds a HikariCP connection pool for one DataSourceRecord, taking user name, password and JDBC
 * URL from the record and its handler. The constructor with Properties first copies every entry
 * into the pool config as a data source property and reads a timeout and a pool size from it; both
 * constructors then call initializeDbPool, which adds default driver properties only where none
 * are set and creates the pool. close shuts the pool, and getDataSource hands it to callers.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.validation.constraints.NotNull;

public class HikariDbPool implements AutoCloseable {


    /**
     * Keys looked up in the caller's Properties; their values must be Integer, since they are
     * cast.
     */
    public static final String GET_CONNECTION_TIMEOUT = "connectionTimeout";
    public static final String MAX_POOL_SIZE = "maxPoolSize";
    private final HikariConfig config = new HikariConfig();
    private HikariDataSource hikariDataSource;

    public HikariDbPool(DataSourceRecord dataSource, Properties properties) throws AccException {

        // Iterate through the properties Set and add each property to the data source.
        for (Map.Entry<Object, Object> e : properties.entrySet()) {
            // Every entry is copied, including the timeout and pool-size keys read below.
            config.addDataSourceProperty(e.getKey().toString(), e.getValue());
        }

        // Without an explicit timeout, the connection timeout is set to 0.
        Integer timeout = (Integer) properties.get(GET_CONNECTION_TIMEOUT);
        if (null == timeout) {
            config.setConnectionTimeout(0);
        } else {
            config.setConnectionTimeout(timeout);
        }

        // Without an explicit size, HikariCP's default pool size stays.
        Integer maxPoolSize = (Integer) properties.get(MAX_POOL_SIZE);
        if (null != maxPoolSize) {
            // Without this call the pool size stays at HikariCP's default, whatever the "20"
            // default below adds.
            config.setMaximumPoolSize(maxPoolSize);
        }
        initializeDbPool(dataSource);
    }

    /**
     * Any failure, including from the handler or the pool start, is rethrown as an AccException
     * that keeps only the message.
     */
    private void initializeDbPool(@NotNull DataSourceRecord dataSource) throws AccException {
        Objects.requireNonNull(dataSource, " must not be null");

        try {
            DatabaseConnectionParameters dbParameters = dataSource.getDbParameters();
            config.setUsername(dbParameters.getUsername());
            config.setPassword(dbParameters.getPassword());

            // Defaults apply only to keys the caller did not set; the one-argument constructor
            // gets them all.
            addPropertyIfNotExists("cachePrepStmts", "true");
            addPropertyIfNotExists("prepStmtCacheSize", "250");
            addPropertyIfNotExists("prepStmtCacheSqlLimit", "2048");
            // Stored as a data source property, apart from the setMaximumPoolSize call in the
            // other constructor.
            addPropertyIfNotExists(MAX_POOL_SIZE, "20");
            addPropertyIfNotExists("autoReconnect", true);
            addPropertyIfNotExists("tcpKeepAlive", true);

            if (dataSource.getDataSourceType() == DataSourceType.ORACLE) {
                // For Oracle the pool is told to keep no idle connections.
                config.setMinimumIdle(0);
            }
            DataSourceHandler dataSourceHandler = DataSourceHandlerFactory.createHandler(dataSource);
            config.setJdbcUrl(dataSourceHandler.getUrl(false));
            // Created last, after every setting is on config.
            hikariDataSource = new HikariDataSource(config);
        } catch (Exception e) {
            throw new AccException(e.getMessage());
        }
    }

    private void addPropertyIfNotExists(String name, Object value) {
        if (!config.getDataSourceProperties().containsKey(name)) {
            config.addDataSourceProperty(name, value);
        }
    }

    public HikariDbPool(DataSourceRecord dataSource) throws AccException {
        initializeDbPool(dataSource);
    }

    @Override
    public void close() throws Exception {
        // Closes the pool only if one was created.
        if (null != hikariDataSource) {
            hikariDataSource.close();
        }
    }

    /**
     * Returns the live pool itself; it stops working once close runs.
     */
    public HikariDataSource getDataSource() {
        return hikariDataSource;
    }
}
