/*
 * Holds the connection settings for one RDS target as a mutable bean that Bean Validation checks:
 * psu and timezone must be present and not blank, while the multitenant flag and staging SID may
 * be null. Each setter returns this, so values can be chained, as in new
 * RdsInfo().setPsu(p).setTimezone(t).
 */
package com.valnetra.dst_agent.model.representation.rds;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class RdsInfo {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String psu;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String timezone;

    /**
     * Boxed Boolean, so the field can hold null as well as true and false.
     */
    @Nullable
    private Boolean isMultitenant;

    @Nullable
    private String stagingDbSid;

    public String getPsu() {
        return psu;
    }
    public String getTimezone() {
        return timezone;
    }

    @Nullable
    public Boolean getIsMultitenant() {
        return isMultitenant;
    }

    @Nullable
    public String getStagingDbSid() { return stagingDbSid; }

    public RdsInfo setPsu(String psu) {
        this.psu = psu;
        return this;
    }

    public RdsInfo setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    public RdsInfo setIsMultitenant(@Nullable Boolean isMultitenant) {
        this.isMultitenant = isMultitenant;
        return this;
    }

    public RdsInfo setStagingDbSid(@Nullable String stagingDbSid) {
        this.stagingDbSid = stagingDbSid;
        return this;
    }

    /**
     * Leaves every field null, so validation fails until psu and timezone are set.
     */
    public RdsInfo() {
    }

    public RdsInfo(String psu, String timezone, @Nullable Boolean isMultitenant, @Nullable String stagingDbSid) {
        this.psu = psu;
        this.timezone = timezone;
        this.isMultitenant = isMultitenant;
        this.stagingDbSid = stagingDbSid;
    }
}
