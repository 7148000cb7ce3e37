/*
 * Holds database connection pool settings: a timeout in milliseconds, a default pool size, and a
 * collection of per-database-type entries, each pairing a DataSourceType with its own pool size.
 * It is a plain mutable bean, so all values arrive through the setters and are read back unchanged
 * through the getters.
 */
package com.valnetra.dst_agent.conf;

import com.valnetra.dst_agent.acc_dbutils.DataSourceType;

import java.util.Collection;

public class DbConnectionPoolProperties {
    /** Timeout in milliseconds */
    private int timeoutMs;

    /** Default DB connection pool size */
    private int defaultPoolSize;

    /** List of database, with the pool size configured for each */
    private Collection<DbPoolSizeConfiguration> dbPoolSize;

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getDefaultPoolSize() {
        return defaultPoolSize;
    }

    /**
     * Returns the stored collection reference itself, which is null until setDbPoolSize has been
     * called.
     */
    public Collection<DbPoolSizeConfiguration> getDbPoolSize() {
        return dbPoolSize;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setDefaultPoolSize(int defaultPoolSize) {
        this.defaultPoolSize = defaultPoolSize;
    }

    public void setDbPoolSize(Collection<DbPoolSizeConfiguration> dbPoolSize) {
        this.dbPoolSize = dbPoolSize;
    }

    /**
     * One entry per database type; the pool size is kept as a String, and nothing in this class
     * parses or checks it.
     */
    public static class DbPoolSizeConfiguration {
        private DataSourceType dbType;
        private String poolSize;

        public DataSourceType getDbType() {
            return dbType;
        }

        public String getPoolSize() {
            return poolSize;
        }

        public void setDbType(DataSourceType dbType) {
            this.dbType = dbType;
        }

        public void setPoolSize(String poolSize) {
            this.poolSize = poolSize;
        }
    }
}
