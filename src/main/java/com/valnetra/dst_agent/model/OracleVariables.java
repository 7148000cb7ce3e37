/*
 * Holds the settings for an Oracle destination database, with Jackson skipping the @JsonIgnore
 * fields so they keep their defaults unless set in code. normaliseData trims names and the home
 * path in place, and toDatabaseVariables passes five of the fields on to a DatabaseVariables.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class OracleVariables implements SensitiveDataHolder {
    /**
     * Only fields marked Include take part in equals and hashCode, so two instances differing only
     * in version or flags compare equal.
     */
    @EqualsAndHashCode.Include
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleHome;

    @JsonIgnore
    private String oracleVersion;

    @JsonIgnore
    private String oracleSrcSid = "";

    @JsonIgnore
    private String dbUniqueName = "";

    /**
     * Jackson does not ignore this field, so incoming JSON may override the default of 4.
     */
    private int parallelProcesses = 4;

    @JsonIgnore
    private boolean clusterDatabase = false;

    @JsonIgnore
    private boolean standby = false;

    @EqualsAndHashCode.Include
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String oracleDstSid;

    @EqualsAndHashCode.Include
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String osUser;

    @JsonIgnore
    private String osGroup = "";

    @EqualsAndHashCode.Include
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String dbUser;

    /**
     * The {1,50} quantifier also caps length: a 51-character password fails, though the message
     * only mentions emptiness.
     */
    @EqualsAndHashCode.Include
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,50}", message = "should not be empty.")
    private String newDbPassword;

    private String datafileRenameFrom = "";
    private String datafileRenameTo = "";

    private boolean dnfsEnabled = false;

    /**
     * Throws NullPointerException if osUser, oracleSrcSid or oracleHome is null; for example "
     * /u01/app/ " is trimmed to "/u01/app/" before going to Utils.removeTrailingSlash.
     */
    public void normaliseData() {
        osUser = osUser.trim();
        oracleSrcSid = oracleSrcSid.trim();
        oracleHome = Utils.removeTrailingSlash(oracleHome.trim());
    }

    /**
     * Blank required strings and a null dbUser mean an instance built here fails validation until
     * those fields are set.
     */
    public OracleVariables(String osUser, String osGroup) {
        this.osUser = osUser;
        this.osGroup = osGroup;
        this.oracleHome = "";
        this.oracleVersion = "";
        this.oracleDstSid = "";
        this.newDbPassword = "";
    }

    public DatabaseVariables toDatabaseVariables() {
        return new DatabaseVariables(oracleHome, oracleDstSid, osUser, osGroup, dbUniqueName);
    }

    @Override
    public List<String> getSensitiveData() {
        return Collections.singletonList(newDbPassword);
    }
}
