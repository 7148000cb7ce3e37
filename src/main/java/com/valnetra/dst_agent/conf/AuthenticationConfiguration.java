package com.valnetra.dst_agent.conf;

/**
 * Authentication checks configuration information
 */
public class AuthenticationConfiguration {

    /** User name required to login. */
    private String username;

    /** Password for the user name above */
    private String password;

    /** Validation token timout */
    private long expirationTimeInMinutes;

    /** Secret used to generate validation tokens */
    private String jwtTokenSecret;

    /**
     * Returned as stored; no null or blank check is made here.
     */
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public long getExpirationTimeInMinutes() {
        return expirationTimeInMinutes;
    }

    public String getJwtTokenSecret() {
        return jwtTokenSecret;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Unit is minutes. Zero or negative values are stored as given, with no range check.
     */
    public void setExpirationTimeInMinutes(long expirationTimeInMinutes) {
        this.expirationTimeInMinutes = expirationTimeInMinutes;
    }

    /**
     * Stored as given; no length or null check is made here.
     */
    public void setJwtTokenSecret(String jwtTokenSecret) {
        this.jwtTokenSecret = jwtTokenSecret;
    }
}
