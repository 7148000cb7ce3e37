/*
 * Tracks the progress of a VDB operation in a mutable object whose setters and helpers all return
 * this for chaining. Callers append timestamped lines with addLogMessage and later call
 * updateDetails, which joins those lines, masked, into the details string. Step progress needs
 * setTotalSteps to be called first; after that, each markStepCompleted call advances currentStep
 * and recomputes percent through updatePercent. The logs list and the step counters stay out of
 * JSON, so clients see only status, percent, details and the other plain fields.
 */
package com.valnetra.dst_agent.model.representation;

import com.valnetra.dst_agent.model.SensitiveDataHolder;
import com.valnetra.dst_agent.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

/**
 * Model for VDB status
 */
public class VdbStatus {
    private Status status;
    private int percent;
    private long diskSize;
    private Date creation;
    private String serviceName;
    private String oracleVersion;
    private String details;
    private String databases;
    private int msSqlPort;
    private String stageName;
    /**
     * An Integer rather than an int, so a stage percentage can be absent (null) while percent
     * always holds a number.
     */
    private Integer stagePercent;
    /**
     * Raw lines kept out of JSON; clients see them only through details after updateDetails has
     * masked them.
     */
    @JsonIgnore
    private List<String> logs = new ArrayList<>();
    /**
     * Starts at 1 so that the first markStepCompleted reports step 1 of totalSteps.
     */
    @JsonIgnore
    private int currentStep = 1;
    /**
     * Stays at 0 until it is set, and while it is 0 updatePercent and markStepCompleted do
     * nothing.
     */
    @JsonIgnore
    private int totalSteps;
    @JsonIgnore
    private boolean forceStop = false;

    /**
     * Each overload wraps the message with Utils.currentTimestampBlock and appends it; details
     * does not change until updateDetails is called.
     */
    public VdbStatus addLogMessage(String message) {
        logs.add(Utils.currentTimestampBlock(message));
        return this;
    }

    public VdbStatus addLogMessage(String message, String level) {
        logs.add(Utils.currentTimestampBlock(message, level));
        return this;
    }

    public VdbStatus addLogMessage(String message, String level, String tag) {
        logs.add(Utils.currentTimestampBlock(message, level, tag));
        return this;
    }

    /**
     * With a null holder, details stays as it was; otherwise every log line is passed through
     * Utils.replaceSensitiveData and the results are joined with CRLF, which gives an empty string
     * when there are no logs, while the logs list itself is left unmasked.
     */
    public VdbStatus updateDetails(SensitiveDataHolder sensitiveDataHolder) {
        if (null != sensitiveDataHolder) {
            StringJoiner joiner = new StringJoiner("\r\n");
            for (int i = 0; i < logs.size(); i++) {
                joiner.add(Utils.replaceSensitiveData(logs.get(i), sensitiveDataHolder));
            }
            this.details = joiner.toString();
        }
        return this;
    }

    /**
     * Values outside 0..totalSteps leave percent unchanged; e.g. with totalSteps 4,
     * updatePercent(5) does nothing and updatePercent(2) sets percent from
     * Utils.calculatePercentage(2, 4).
     */
    public VdbStatus updatePercent(int completedStep) {
        if (totalSteps > 0 && completedStep >= 0 && completedStep <= totalSteps) {
            this.percent = Utils.calculatePercentage(completedStep, totalSteps);
        }
        return this;
    }

    /**
     * Post-increment passes the current step and then advances it: with totalSteps 4, the first
     * call uses step 1 and leaves currentStep at 2, and after the fourth call currentStep is 5, so
     * any further call is ignored.
     */
    public VdbStatus markStepCompleted() {
        if (totalSteps > 0 && currentStep >= 0 && currentStep <= totalSteps) {
            updatePercent(currentStep++);
        }
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public int getPercent() {
        return percent;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public Date getCreation() {
        return creation;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getOracleVersion() {
        return oracleVersion;
    }

    public String getDetails() {
        return details;
    }

    public String getDatabases() {
        return databases;
    }

    public int getMsSqlPort() {
        return msSqlPort;
    }

    public String getStageName() {
        return stageName;
    }

    public Integer getStagePercent() {
        return stagePercent;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<String> getLogs() {
        return logs;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public boolean isForceStop() {
        return forceStop;
    }

    public VdbStatus setStatus(Status status) {
        this.status = status;
        return this;
    }

    public VdbStatus setPercent(int percent) {
        this.percent = percent;
        return this;
    }

    public VdbStatus setDiskSize(long diskSize) {
        this.diskSize = diskSize;
        return this;
    }

    public VdbStatus setCreation(Date creation) {
        this.creation = creation;
        return this;
    }

    public VdbStatus setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public VdbStatus setOracleVersion(String oracleVersion) {
        this.oracleVersion = oracleVersion;
        return this;
    }

    public VdbStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public VdbStatus setDatabases(String databases) {
        this.databases = databases;
        return this;
    }

    public VdbStatus setMsSqlPort(int msSqlPort) {
        this.msSqlPort = msSqlPort;
        return this;
    }

    public VdbStatus setStageName(String stageName) {
        this.stageName = stageName;
        return this;
    }

    public VdbStatus setStagePercent(Integer stagePercent) {
        this.stagePercent = stagePercent;
        return this;
    }

    /**
     * Replaces the list; if it is null, later addLogMessage calls, and updateDetails with a
     * non-null holder, throw NullPointerException.
     */
    @JsonIgnore
    public VdbStatus setLogs(List<String> logs) {
        this.logs = logs;
        return this;
    }

    @JsonIgnore
    public VdbStatus setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        return this;
    }

    @JsonIgnore
    public VdbStatus setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
        return this;
    }

    @JsonIgnore
    public VdbStatus setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
        return this;
    }

    /**
     * Needed because declaring the all-argument constructor removes the implicit no-argument one,
     * which new VdbStatus() and Jackson deserialization rely on.
     */
    public VdbStatus() {

    }

    /**
     * Stores each argument as given, including the logs list itself rather than a copy.
     */
    public VdbStatus(Status status, int percent, long diskSize, Date creation, String serviceName, String oracleVersion,
                     String details, String databases, int msSqlPort, String stageName, Integer stagePercent,
                     List<String> logs, int currentStep, int totalSteps, boolean forceStop) {
        this.status = status;
        this.percent = percent;
        this.diskSize = diskSize;
        this.creation = creation;
        this.serviceName = serviceName;
        this.oracleVersion = oracleVersion;
        this.details = details;
        this.databases = databases;
        this.msSqlPort = msSqlPort;
        this.stageName = stageName;
        this.stagePercent = stagePercent;
        this.logs = logs;
        this.currentStep = currentStep;
        this.totalSteps = totalSteps;
        this.forceStop = forceStop;
    }

    /**
     * Prints every field through its getter, including the ones excluded from JSON.
     */
    @Override
    public String toString() {
        return "VdbStatus(status=" + this.getStatus() + ", percent=" + this.getPercent() + ", diskSize=" + this.getDiskSize() + ", creation=" + this.getCreation() + ", serviceName=" + this.getServiceName() + ", oracleVersion=" + this.getOracleVersion() + ", details=" + this.getDetails() + ", databases=" + this.getDatabases() + ", msSqlPort=" + this.getMsSqlPort() + ", stageName=" + this.getStageName() + ", stagePercent=" + this.getStagePercent() + ", logs=" + this.getLogs() + ", currentStep=" + this.getCurrentStep() + ", totalSteps=" + this.getTotalSteps() + ", forceStop=" + this.isForceStop() + ")";
    }
}
