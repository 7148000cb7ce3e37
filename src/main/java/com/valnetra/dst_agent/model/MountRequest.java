/*
 * Request to mount a configuration for an OS user; it converts into a VdbConfiguration and reports
 * the sensitive values of its mount configuration.
 */
package com.valnetra.dst_agent.model;

import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString
public class MountRequest implements SensitiveDataHolder{

    @Valid
    @EqualsAndHashCode.Include
    private MountConfiguration mountConfiguration;

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    @Getter
    private String osUser;

    @Getter
    private @JsonIgnore String osGroup= "";

    /**
     * Passes this request's MountConfiguration on as is and wraps the user and group, in that
     * order, into OracleVariables.
     */
    public VdbConfiguration toVdbConfiguration() {
        VdbConfiguration vdbConfiguration = new VdbConfiguration();
        vdbConfiguration.setMountConfiguration(mountConfiguration);
        vdbConfiguration.setOracleVariables(new OracleVariables(osUser, osGroup));
        return vdbConfiguration;
    }

    @Override
    public List<String> getSensitiveData() {
        return SensitiveDataHolder.safeExtract(mountConfiguration);
    }

    public MountConfiguration getMountConfiguration() {
        return mountConfiguration;
    }

    public MountRequest setMountConfiguration(MountConfiguration mountConfiguration) {
        this.mountConfiguration = mountConfiguration;
        return this;
    }

    public MountRequest setOsUser(String osUser) {
        this.osUser = osUser;
        return this;
    }

    public @JsonIgnore MountRequest setOsGroup(String osGroup) {
        this.osGroup = osGroup;
        return this;
    }
}
