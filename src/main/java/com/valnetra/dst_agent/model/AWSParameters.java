package com.valnetra.dst_agent.model;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Stores parameters related to AWS plugin which writes backup to the S3 bucket
 */
public class AWSParameters implements SensitiveDataHolder {
    /**
     * Credentials are read only when iamRole is null; once a role is set, these two fields are
     * ignored for authentication.
     */
    @Nullable
    private String credentialsAccessKeyId;

    @Nullable
    private String credentialsSecretAccessKey;

    @Nullable
    private String iamRole;

    /**
     * The directory name for the backup files
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String backupDirectoryName;

    /**
     * Whether to compress the backup while writing to the S3 bucket
     */
    @NotNull(message = "should not be empty.")
    private boolean backupCompress;

    /**
     * A bucket name where the backup will be put.
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3BucketName;

    /**
     * The local path where the S3 bucket is mounted
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3LocalMountPath;

    /**
     * A bucket prefix, appended to {@link #s3LocalMountPath} to build the full s3fs path
     */
    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String s3BucketPrefix;

    /**
     * Get the absolute s3fs mount path for this backup request
     *
     * @return a mount path for volume associated with this {@link AWSParameters}
     */
    public String buildFullS3fsPath() {
        // Joins mount path and prefix with "/" and resolves a relative mount path against the JVM
        // working directory. For example, mount "/mnt/s3" and prefix "daily" give "/mnt/s3/daily",
        // while mount "s3" run from "/opt/agent" gives "/opt/agent/s3/daily".
        return new File(MessageFormat.format("{0}/{1}", getS3LocalMountPath(), getS3BucketPrefix())).getAbsolutePath();
    }

    @Override
    public List<String> getSensitiveData() {
        // Only the secret key is reported, and only in credentials mode, so the access key id is
        // never included. With credentials mode and no secret set, the list holds a single null.
        return isAuthenticationByCredentials()
                ? Collections.singletonList(credentialsSecretAccessKey)
                : Collections.emptyList();
    }

    /**
     * @return {@code true} iff credential is used for AWS authentication.  {@code false} will be returned when AWS
     * role (value of {@link AWSParameters#iamRole}) is used for AWS authentication, instead of credentials
     */
    public boolean isAuthenticationByCredentials() {
        // Any non-null role, even an empty string, switches to role authentication, whatever
        // credentials are also set.
        return iamRole == null;
    }

    @Nullable
    public String getCredentialsAccessKeyId() {
        return credentialsAccessKeyId;
    }

    @Nullable
    public String getCredentialsSecretAccessKey() {
        return credentialsSecretAccessKey;
    }

    @Nullable
    public String getIamRole() {
        return iamRole;
    }

    public String getBackupDirectoryName() {
        return backupDirectoryName;
    }

    public boolean isBackupCompress() {
        return backupCompress;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getS3LocalMountPath() {
        return s3LocalMountPath;
    }

    public String getS3BucketPrefix() {
        return s3BucketPrefix;
    }

    public AWSParameters setCredentialsAccessKeyId(@Nullable String credentialsAccessKeyId) {
        this.credentialsAccessKeyId = credentialsAccessKeyId;
        return this;
    }

    public AWSParameters setCredentialsSecretAccessKey(@Nullable String credentialsSecretAccessKey) {
        this.credentialsSecretAccessKey = credentialsSecretAccessKey;
        return this;
    }

    public AWSParameters setIamRole(@Nullable String iamRole) {
        this.iamRole = iamRole;
        return this;
    }

    public AWSParameters setBackupDirectoryName(String backupDirectoryName) {
        this.backupDirectoryName = backupDirectoryName;
        return this;
    }

    public AWSParameters setBackupCompress(boolean backupCompress) {
        this.backupCompress = backupCompress;
        return this;
    }

    public AWSParameters setS3BucketName(String s3BucketName) {
        this.s3BucketName = s3BucketName;
        return this;
    }

    public AWSParameters setS3LocalMountPath(String s3LocalMountPath) {
        this.s3LocalMountPath = s3LocalMountPath;
        return this;
    }

    public AWSParameters setS3BucketPrefix(String s3BucketPrefix) {
        this.s3BucketPrefix = s3BucketPrefix;
        return this;
    }

    public AWSParameters() {
    }

    public AWSParameters(@Nullable String credentialsAccessKeyId, @Nullable String credentialsSecretAccessKey, @Nullable String iamRole, String backupDirectoryName, boolean backupCompress, String s3BucketName, String s3LocalMountPath, String s3BucketPrefix) {
        this.credentialsAccessKeyId = credentialsAccessKeyId;
        this.credentialsSecretAccessKey = credentialsSecretAccessKey;
        this.iamRole = iamRole;
        this.backupDirectoryName = backupDirectoryName;
        this.backupCompress = backupCompress;
        this.s3BucketName = s3BucketName;
        this.s3LocalMountPath = s3LocalMountPath;
        this.s3BucketPrefix = s3BucketPrefix;
    }
}
