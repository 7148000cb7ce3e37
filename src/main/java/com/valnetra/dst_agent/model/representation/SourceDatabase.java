/*
 * Carries the settings for one source database as a mutable bean that is read from and written to
 * JSON. Bean Validation and Swagger annotations describe the limits on each property. Connection
 * credentials, storage settings and optional per-platform parameter objects sit side by side, and
 * the type string must name a SourceDatabaseType constant. Every setter returns the same instance,
 * so an object can be built in one chained expression. The agent link never goes through JSON in
 * either direction and has to be set in code.
 */
package com.valnetra.dst_agent.model.representation;

import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.model.AWSParameters;
import com.valnetra.dst_agent.model.MssqlAzureParameters;
import com.valnetra.dst_agent.model.MssqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.valnetra.dst_agent.model.OracleRDSParameters;
import com.valnetra.dst_agent.validaton.BelongsToEnum;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jdk.internal.agent.Agent;

/**
 * Model for Source database
 */
public class SourceDatabase {
    private static final Logger logger = LoggerFactory.getLogger(SourceDatabase.class);

    /**
     * Public compile-time String constants are inlined into any class that uses them, so changing
     * one of these values means recompiling those classes.
     */
    public static final String CRON_EXPRESSION_FIELD = "cronExpression";
    public static final String INTERVAL_FIELD = "interval";
    public static final String COUNT_FIELD = "count";
    public static final String RETENTION_COUNT_FIELD = "retentionCount";
    public static final String RETENTION_INTERVAL_FIELD = "retentionInterval";
    public static final String START_DATE_FIELD = "startFromDate";
    public static final String TIME_ZONE_SHIFT_FIELD = "timeZoneShift";

    /**
     * Swagger shows id as read-only in the API model; this annotation has no effect on Jackson
     * binding or on validation.
     */
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    protected String id;

    @Size(min = 1, max = 50)
    protected String name;

    /**
     * There is no minimum, so an empty description passes, and so does null.
     */
    @Size(max = 255)
    protected String description;

    /**
     * Same 1-to-50 rule as name, and null also passes.
     */
    @Size(min = 1, max = 50)
    protected String version;

    /**
     * Left out of JSON and out of the Swagger model, so it can only be filled through setAgent in
     * code; equals and hashCode still compare it.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    private Agent agent;

    private String dbUser;

    private String dbPassword;

    /**
     * Not part of equals or hashCode, so two instances that differ only in newDbPassword compare
     * equal.
     */
    private String newDbPassword;

    private String sysPassword;

    @Size(max = 50)
    private String backupLogin;

    @Size(max = 50)
    private String backupPassword;

    /**
     * Primitive, so a missing value reads as 0; no range constraint is declared.
     */
    private int dbPort;

    @Size(min = 1, max = 1000)
    private String dbService;

    private String osUser;

    @Size(max = 50)
    private String dbSid;

    @Size(max = 255)
    private String dbHomeDir;

    @Size(max = 255)
    private String instanceName;

    @Size(max = 255)
    private String backupPath;

    /**
     * Defaults to the name NFS, so input that omits storageType keeps this value; any value given
     * is checked only by the custom BelongsToEnum constraint, whose message asks for a
     * StorageTypeEnum member.
     */
    @BelongsToEnum(enumClass = StorageTypeEnum.class, message = "Must be a member of StorageTypeEnum")
    private String storageType = StorageTypeEnum.NFS.name();

    /**
     * Primitive int, 0 when unset, with no bounds declared.
     */
    private int capacityGB;

    @Size(max = 50)
    private String storageUser;

    @Size(max = 255)
    private String storagePassword;

    @Size(max = 255)
    private String iqn;

    @Size(max = 50)
    private String sourceDbName;

    /**
     * Each platform parameter object is optional and may be null; only awsParameters,
     * oracleRdsParameters and mssqlRdsParameters take part in equals and hashCode.
     */
    private AWSParameters awsParameters;

    private OracleRDSParameters oracleRdsParameters;

    private MssqlRdsParameters mssqlRdsParameters;

    private MssqlAzureParameters mssqlAzureParameters;

    private MysqlXtraBackupParameters mysqlXtraBackupParameters;

    private MysqlRdsParameters mysqlRdsParameters;

    private String mssqlVdbUser;

    private String mssqlVdbPassword;

    /**
     * Free-form JSON tree with no declared validation; its content is not compared by equals or
     * hashed.
     */
    private ObjectNode refreshSchedule;

    @NotBlank
    @BelongsToEnum(enumClass = SourceDatabaseType.class, message = "Must be a member of SourceDatabaseType")
    private String type;

    @Min(1)
    @Max(100)
    private int parallelProcessNo = 1;

    /**
     * Read and written with the pattern in Constants.DATE_TIME_FORMAT, and shown as read-only in
     * the Swagger model.
     */
    @ApiModelProperty(example = "2020-11-22 23:50:00.123+0200", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    @JsonFormat(pattern = Constants.DATE_TIME_FORMAT)
    private Timestamp createdAt;

    /**
     * Explicit no-argument constructor, which Jackson can use to create the instance before it
     * fills the properties.
     */
    public SourceDatabase() {

    }
    
    /**
     * Hashes 21 fields that are all compared by equals, while backupLogin and backupPassword are
     * compared but not hashed, so equal objects always hash alike; any field added here must also
     * be added to equals.
     */
    @Override
    public int hashCode() {
         return Objects.hash(id, agent, name, description, version, dbUser, dbPassword, sysPassword, dbPort, dbService, osUser, dbSid, dbHomeDir, type, instanceName, backupPath, awsParameters, oracleRdsParameters, mssqlRdsParameters, mssqlVdbUser, mssqlVdbPassword);
    }

    /**
     * Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
     * SourceDatabase even when every field matches.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (null == obj || getClass() != obj.getClass())
            return false;

        SourceDatabase that = (SourceDatabase) obj;
        // dbPort is compared first as a cheap primitive check, and Objects.equals treats two nulls
        // as equal; newDbPassword, storage settings, sourceDbName, the Azure and MySQL parameters,
        // refreshSchedule, parallelProcessNo and createdAt are not compared.
        return dbPort == that.dbPort && Objects.equals(id, that.id) && Objects.equals(agent, that.agent)
                && Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(version, that.version) && Objects.equals(dbUser, that.dbUser)
                && Objects.equals(dbPassword, that.dbPassword) && Objects.equals(sysPassword, that.sysPassword)
                && Objects.equals(backupLogin, that.backupLogin) && Objects.equals(backupPassword, that.backupPassword)
                && Objects.equals(dbService, that.dbService) && Objects.equals(osUser, that.osUser)
                && Objects.equals(dbSid, that.dbSid) && Objects.equals(dbHomeDir, that.dbHomeDir)
                && Objects.equals(instanceName, that.instanceName) && Objects.equals(backupPath, that.backupPath)
                && Objects.equals(type, that.type) && Objects.equals(awsParameters, that.awsParameters)
                && Objects.equals(oracleRdsParameters, that.oracleRdsParameters)
                && Objects.equals(mssqlRdsParameters, that.mssqlRdsParameters)
                && Objects.equals(mssqlVdbUser, that.mssqlVdbUser) && Objects.equals(mssqlVdbPassword, that.mssqlVdbPassword);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public Agent getAgent() {
        return agent;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public String getNewDbPassword() {
        return newDbPassword;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public String getBackupLogin() {
        return backupLogin;
    }

    public String getBackupPassword() {
        return backupPassword;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbService() {
        return dbService;
    }

    public String getOsUser() {
        return osUser;
    }

    public String getDbSid() {
        return dbSid;
    }

    public String getDbHomeDir() {
        return dbHomeDir;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public String getStorageType() {
        return storageType;
    }

    public int getCapacityGB() {
        return capacityGB;
    }

    public String getStorageUser() {
        return storageUser;
    }

    public String getStoragePassword() {
        return storagePassword;
    }

    public String getIqn() {
        return iqn;
    }

    public String getSourceDbName() {
        return sourceDbName;
    }

    public AWSParameters getAwsParameters() {
        return awsParameters;
    }

    public OracleRDSParameters getOracleRdsParameters() {
        return oracleRdsParameters;
    }

    public MssqlRdsParameters getMssqlRdsParameters() {
        return mssqlRdsParameters;
    }

    public MssqlAzureParameters getMssqlAzureParameters() {
        return mssqlAzureParameters;
    }

    public MysqlXtraBackupParameters getMysqlXtraBackupParameters() {
        return mysqlXtraBackupParameters;
    }

    public MysqlRdsParameters getMysqlRdsParameters() {
        return mysqlRdsParameters;
    }

    public String getMssqlVdbUser() {
        return mssqlVdbUser;
    }

    public String getMssqlVdbPassword() {
        return mssqlVdbPassword;
    }

    /**
     * Returns the live ObjectNode rather than a copy, so a caller's edits change this object's
     * schedule.
     */
    public ObjectNode getRefreshSchedule() {
        return refreshSchedule;
    }

    public String getType() {
        return type;
    }

    public int getParallelProcessNo() {
        return parallelProcessNo;
    }

    public Timestamp getCreatedAt() {
        return createdAt;
    }

    /**
     * Like every setter here, returns this so calls can chain, e.g. new
     * SourceDatabase().setName("db1").setType("GI_LIVE").
     */
    public SourceDatabase setId(String id) {
        this.id = id;
        return this;
    }

    public SourceDatabase setName(String name) {
        this.name = name;
        return this;
    }

    public SourceDatabase setDescription(String description) {
        this.description = description;
        return this;
    }

    public SourceDatabase setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Marking the setter as well keeps Jackson from binding an incoming agent property.
     */
    @JsonIgnore
    public SourceDatabase setAgent(Agent agent) {
        this.agent = agent;
        return this;
    }

    public SourceDatabase setDbUser(String dbUser) {
        this.dbUser = dbUser;
        return this;
    }

    public SourceDatabase setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
        return this;
    }

    public SourceDatabase setNewDbPassword(String newDbPassword) {
        this.newDbPassword = newDbPassword;
        return this;
    }

    public SourceDatabase setSysPassword(String sysPassword) {
        this.sysPassword = sysPassword;
        return this;
    }

    public SourceDatabase setBackupLogin(String backupLogin) {
        this.backupLogin = backupLogin;
        return this;
    }

    public SourceDatabase setBackupPassword(String backupPassword) {
        this.backupPassword = backupPassword;
        return this;
    }

    public SourceDatabase setDbPort(int dbPort) {
        this.dbPort = dbPort;
        return this;
    }

    public SourceDatabase setDbService(String dbService) {
        this.dbService = dbService;
        return this;
    }

    public SourceDatabase setOsUser(String osUser) {
        this.osUser = osUser;
        return this;
    }

    public SourceDatabase setDbSid(String dbSid) {
        this.dbSid = dbSid;
        return this;
    }

    public SourceDatabase setDbHomeDir(String dbHomeDir) {
        this.dbHomeDir = dbHomeDir;
        return this;
    }

    public SourceDatabase setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public SourceDatabase setBackupPath(String backupPath) {
        this.backupPath = backupPath;
        return this;
    }

    /**
     * Accepts any string; the enum check runs only when the object is validated, not here.
     */
    public SourceDatabase setStorageType(String storageType) {
        this.storageType = storageType;
        return this;
    }

    public SourceDatabase setCapacityGB(int capacityGB) {
        this.capacityGB = capacityGB;
        return this;
    }

    public SourceDatabase setStorageUser(String storageUser) {
        this.storageUser = storageUser;
        return this;
    }

    public SourceDatabase setStoragePassword(String storagePassword) {
        this.storagePassword = storagePassword;
        return this;
    }

    public SourceDatabase setIqn(String iqn) {
        this.iqn = iqn;
        return this;
    }

    public SourceDatabase setSourceDbName(String sourceDbName) {
        this.sourceDbName = sourceDbName;
        return this;
    }

    public SourceDatabase setAwsParameters(AWSParameters awsParameters) {
        this.awsParameters = awsParameters;
        return this;
    }

    public SourceDatabase setOracleRdsParameters(OracleRDSParameters oracleRdsParameters) {
        this.oracleRdsParameters = oracleRdsParameters;
        return this;
    }

    public SourceDatabase setMssqlRdsParameters(MssqlRdsParameters mssqlRdsParameters) {
        this.mssqlRdsParameters = mssqlRdsParameters;
        return this;
    }

    public SourceDatabase setMssqlAzureParameters(MssqlAzureParameters mssqlAzureParameters) {
        this.mssqlAzureParameters = mssqlAzureParameters;
        return this;
    }

    public SourceDatabase setMysqlXtraBackupParameters(MysqlXtraBackupParameters mysqlXtraBackupParameters) {
        this.mysqlXtraBackupParameters = mysqlXtraBackupParameters;
        return this;
    }

    public SourceDatabase setMysqlRdsParameters(MysqlRdsParameters mysqlRdsParameters) {
        this.mysqlRdsParameters = mysqlRdsParameters;
        return this;
    }

    public SourceDatabase setMssqlVdbUser(String mssqlVdbUser) {
        this.mssqlVdbUser = mssqlVdbUser;
        return this;
    }

    public SourceDatabase setMssqlVdbPassword(String mssqlVdbPassword) {
        this.mssqlVdbPassword = mssqlVdbPassword;
        return this;
    }

    /**
     * Stores the given node itself, so later changes the caller makes to it show through this
     * object.
     */
    public SourceDatabase setRefreshSchedule(ObjectNode refreshSchedule) {
        this.refreshSchedule = refreshSchedule;
        return this;
    }

    public SourceDatabase setType(String type) {
        this.type = type;
        return this;
    }

    public SourceDatabase setParallelProcessNo(int parallelProcessNo) {
        this.parallelProcessNo = parallelProcessNo;
        return this;
    }

    /**
     * Repeats the field's pattern so that an incoming createdAt string is parsed with
     * Constants.DATE_TIME_FORMAT.
     */
    @JsonFormat(pattern = Constants.DATE_TIME_FORMAT)
    public SourceDatabase setCreatedAt(Timestamp createdAt) {
        this.createdAt = createdAt;
        return this;
    }

}
