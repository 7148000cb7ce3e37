/*
 * Carries the Oracle home, SID and OS user bound from JSON, plus osGroup and dbUniqueName, which
 * default to empty and are set only from code. normaliseData tidies the three bound values, and
 * equals, hashCode and canEqual work over those three alone, while toString prints all five.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Holds basic Oracle DB connection properties
 */
public class DatabaseVariables {

    /**
     * Each of the three bound fields must be non-null and contain a non-whitespace character when
     * bean validation runs.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleSid;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    /**
     * Complementary field, not part of the JSON representation
     */
    @JsonIgnore
    private String osGroup = "";

    /**
     * Complementary field, not part of the JSON representation
     */
    @JsonIgnore
    private String dbUniqueName = "";

    /**
     * Trims all properties and removes an eventually present trailing slash in {@link #oracleHome}
     */
    public void normaliseData() {
        // Dereferences all three fields, so calling it before they are set throws
        // NullPointerException. Trimming comes first so a slash hidden by trailing spaces is still
        // removed: " /u01/app/oracle/ " becomes "/u01/app/oracle".
        osUser = osUser.trim();
        oracleSid = oracleSid.trim();
        oracleHome = Utils.removeTrailingSlash(oracleHome.trim());
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public String getOracleSid() {
        return oracleSid;
    }

    public String getOsUser() {
        return osUser;
    }

    public String getOsGroup() {
        return osGroup;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public DatabaseVariables setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
        return this;
    }

    public DatabaseVariables setOracleSid(String oracleSid) {
        this.oracleSid = oracleSid;
        return this;
    }

    public DatabaseVariables setOsUser(String osUser) {
        this.osUser = osUser;
        return this;
    }

    /**
     * Jackson ignores this setter, so JSON input never sets the group and it keeps its empty
     * default unless code sets it.
     */
    @JsonIgnore
    public DatabaseVariables setOsGroup(String osGroup) {
        this.osGroup = osGroup;
        return this;
    }

    @JsonIgnore
    public DatabaseVariables setDbUniqueName(String dbUniqueName) {
        this.dbUniqueName = dbUniqueName;
        return this;
    }

    public DatabaseVariables() {
    }

    /**
     * Passing null here replaces the empty defaults of osGroup and dbUniqueName with null.
     */
    public DatabaseVariables(String oracleHome, String oracleSid, String osUser, String osGroup, String dbUniqueName) {
        this.oracleHome = oracleHome;
        this.oracleSid = oracleSid;
        this.osUser = osUser;
        this.osGroup = osGroup;
        this.dbUniqueName = dbUniqueName;
    }

    /**
     * Only the connection properties take part in equality; the complementary fields are ignored
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DatabaseVariables)) return false;

        DatabaseVariables that = (DatabaseVariables) o;

        // Asking the other object through canEqual keeps equals symmetric when a subclass
        // overrides canEqual to reject plain instances.
        if (!that.canEqual(this)) return false;
        if (getOracleHome() == null ? that.getOracleHome() != null : !getOracleHome().equals(that.getOracleHome())) return false;
        if (getOracleSid() == null ? that.getOracleSid() != null : !getOracleSid().equals(that.getOracleSid())) return false;
        return getOsUser() == null ? that.getOsUser() == null : getOsUser().equals(that.getOsUser());
    }

    protected boolean canEqual(Object other) {
        return other instanceof DatabaseVariables;
    }

    /**
     * Mixes the same three fields as equals with multiplier 59 and 43 for null, so objects
     * differing only in the complementary fields share a hash.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (getOracleHome() == null ? 43 : getOracleHome().hashCode());
        result = result * 59 + (getOracleSid() == null ? 43 : getOracleSid().hashCode());
        result = result * 59 + (getOsUser() == null ? 43 : getOsUser().hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the complementary fields, so two equal objects can print differently.
        return "DatabaseVariables(oracleHome=" + getOracleHome() +
                ", oracleSid=" + getOracleSid() +
                ", osUser=" + getOsUser() +
                ", osGroup=" + getOsGroup() +
                ", dbUniqueName=" + getDbUniqueName() +
                ")";
    }
}
