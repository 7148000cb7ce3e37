/*
 * Describes a storage mount: the remote ip and source path, the local target, the database type
 * and optional storage credentials, each checked by Bean Validation annotations. Lombok generates
 * chained setters, an all-arguments constructor, and equals and hashCode that skip racInstances
 * and mountOpt; the no-argument constructor is private. buildSource joins ip and source into a
 * path for the running OS, normaliseData tidies both paths, and getSensitiveData marks the storage
 * password as sensitive.
 */
package com.valnetra.dst_agent.model.representation;

import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.SensitiveDataHolder;
import com.valnetra.dst_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MountConfiguration implements SensitiveDataHolder {
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = Constants.IP_ADDRESS_PATTERN, message = Constants.INVALID_IP)
    private String ip;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String source;
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String target;
    private VdbType vdbType = VdbType.ORACLE;
    @EqualsAndHashCode.Exclude
    private String racInstances = "";
    @EqualsAndHashCode.Exclude
    private String mountOpt = "";
    @Size(max = 50)
    private String storageType;
    @Size(max = 255)
    private String iqn;
    @Size(max = 50)
    private String storageUser;
    @Size(max = 255)
    private String storagePassword;
    private String ownHost;

    public String buildSource() throws AgentException {
        return buildMountSourcePath(source, ip);
    }

    public static String buildMountSourcePath(String path, String ip) throws AgentException {
        if ( SystemUtils.IS_OS_UNIX ) {
            return ip + ":" + path;
        }

        if ( SystemUtils.IS_OS_WINDOWS ) {
            return MessageFormat.format("{0}{0}{1}{2}", File.separator, ip, path.replaceAll("/", "\\\\"));
        }
        // Any other OS is rejected, and the message quotes the os.name property.
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Trims source and target and strips a trailing slash from each; both must be non-null, or
     * trim throws.
     */
    public void normaliseData() {
        source = Utils.removeTrailingSlash(this.source.trim());
        target = Utils.removeTrailingSlash(this.target.trim());
    }

    @JsonIgnore
    public boolean isRacToRac() {
        // Any non-blank racInstances counts as RAC-to-RAC; the empty default gives false.
        return StringUtils.isNotBlank(racInstances);
    }

    @JsonIgnore
    public boolean isOracle() {
        return VdbType.ORACLE == vdbType;
    }

    @Override
    public List<String> getSensitiveData() {
        // Returns a one-element list holding just the storage password, which may be null.
        return Collections.singletonList(storagePassword);
    }
}
