/*
 * Holds the port, credentials, service or SID, vendor and host for one database connection, with
 * two explicit checks: validateSidAndService demands exactly one of service and sid, and
 * validatePingParameters demands credentials, a vendor and a host. Bean-validation annotations
 * separately bound the port and reject blank username and password. Equality and hashing compare
 * service, sid and username ignoring case but password exactly, and leave vendor and host out.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.utils.Utils;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic DB connection parameters.
 */
public class DatabaseConfiguration {
    /**
     * Limited to 1..65535, the TCP port range, but only when bean validation is run on the object.
     */
    @NotNull(message = "should not be empty.")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private long port;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String username;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String password;

    /**
     * Service and sid have no annotations; only validateSidAndService enforces that exactly one is
     * non-null.
     */
    private String service;

    private String sid;
    /**
     * Optional for the object but required by validatePingParameters; left out of equals, hashCode
     * and toString.
     */
    @Nullable
    private DbVendor dbVendor;
    @Nullable
    private String host;

    /**
     * Validate that exactly one of {@link DatabaseConfiguration#service} and {@link DatabaseConfiguration#sid} is
     * defined.
     */
    public void validateSidAndService() {
        // Only null counts as undefined: service "" with sid null passes, while service and sid
        // both "ORCL" fail.
        if (service != null && sid != null) {
            throw new IllegalArgumentException("Both service and sid cannot be defined, only one of them must be defined");
        } else if (service == null && sid == null) {
            throw new IllegalArgumentException("both service and sid cannot be empty, only one of them must be defined");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatabaseConfiguration)) return false;

        DatabaseConfiguration that = (DatabaseConfiguration) o;

        if (!Objects.equals(port, that.port)) return false;
        // Case-insensitive, so service "ORCL" equals "orcl"; null matches only null.
        if (service != null ? !service.equalsIgnoreCase(that.service) : that.service != null) return false;
        if (sid != null ? !sid.equalsIgnoreCase(that.sid) : that.sid != null) return false;
        if (username != null ? !username.equalsIgnoreCase(that.username) : that.username != null) return false;
        return Objects.equals(password, that.password);

    }

    /**
     * Folds the long port into an int by XOR of its high and low words; for ports up to 65535 the
     * high word is zero, so port 1521 starts the result at 1521.
     */
    @Override
    public int hashCode() {
        // case-insensitive fields are hashed lower-cased to stay consistent with equals
        int result = (int) (port ^ (port >>> 32));
        result = 31 * result + (service != null ? service.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (sid != null ? sid.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (username != null ? username.toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password is printed only through Utils.maskPassword, and a null one as the text
        // null; vendor and host are not printed.
        return "DatabaseConfiguration{" +
                ", port=" + port +
                ", service='" + service + '\'' +
                ", sid='" + sid + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? Utils.maskPassword(password) : "null") +
                '}';
    }

    /**
     * Throws IllegalArgumentException at the first failure, checking credentials, then vendor,
     * then host. Username and password fail only when null or empty, so whitespace-only values
     * pass here, while host must contain a non-whitespace character.
     */
    public void validatePingParameters() {
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Username and password must not be empty");
        }


        if (dbVendor == null) {
            throw new IllegalArgumentException("Database vendor must not be empty");
        }

        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("Host must not be empty");
        }

    }

    public long getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getService() {
        return service;
    }

    public String getSid() {
        return sid;
    }

    @Nullable
    public DbVendor getDbVendor() {
        return dbVendor;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public DatabaseConfiguration setPort(long port) {
        this.port = port;
        return this;
    }

    public DatabaseConfiguration setUsername(String username) {
        this.username = username;
        return this;
    }

    public DatabaseConfiguration setPassword(String password) {
        this.password = password;
        return this;
    }

    public DatabaseConfiguration setService(String service) {
        this.service = service;
        return this;
    }

    public DatabaseConfiguration setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public DatabaseConfiguration setDbVendor(@Nullable DbVendor dbVendor) {
        this.dbVendor = dbVendor;
        return this;
    }

    public DatabaseConfiguration setHost(@Nullable String host) {
        this.host = host;
        return this;
    }

    public DatabaseConfiguration() {
    }

    /**
     * Performs no checks; run the validate methods or bean validation afterwards.
     */
    public DatabaseConfiguration(long port, String username, String password, String service, String sid, @Nullable DbVendor dbVendor, @Nullable String host) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.service = service;
        this.sid = sid;
        this.dbVendor = dbVendor;
        this.host = host;
    }
}
