package com.valnetra.dst_agent.utils;

import com.valnetra.dst_agent.model.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.reflections.Reflections.log;

public class DBUtils {

    private final static Logger logger = LoggerFactory.getLogger(DBUtils.class);

    /**
     * Returns the given connection untouched when non-null, so callers can pass their cached field
     * on every use and open at most once.
     */
    public static Connection openSingleConnection(DatabaseConfiguration databaseConfiguration, Connection connection) throws SQLException {
        if (connection == null) {
            log.info("Connecting to " + databaseConfiguration.toString());
            Instant started = Instant.now();

            String url = calculateLocalUrl(databaseConfiguration);
            Properties props = new Properties();
            props.put("user", databaseConfiguration.getUsername());
            props.put("password", databaseConfiguration.getPassword());
            props.put("oracle.jdbc.ReadTimeout", "10000000");

            Connection newConnection = DriverManager.getConnection(url, props);
            // With auto-commit off, changes made through this connection persist only after the
            // caller commits.
            newConnection.setAutoCommit(false);

            Instant finished = Instant.now();
            log.info(MessageFormat.format("Connected in {0} sec", Utils.prettyDuration(started, finished)));
            return newConnection;
        } else {
            return connection;
        }
    }

    /**
     * Null is ignored and close failures are only logged as warnings, so cleanup code can call
     * this unconditionally.
     */
    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                log.warn("Could not close connection to database", e);
            }
        }
    }

    static String calculateLocalUrl(DatabaseConfiguration databaseConfiguration) {
        return MessageFormat.format("jdbc:oracle:thin:@{0}:{1,number,#}{2}{3}",
                "0.0.0.0",
                databaseConfiguration.getPort(),
                databaseConfiguration.getService() != null ? "/" : ":",
                databaseConfiguration.getService() != null ? databaseConfiguration.getService() : databaseConfiguration.getSid()
        );
    }

}
