/*
 * Carries one database file's details alongside those of the file group it belongs to, as a
 * mutable holder with Lombok getters and setters. It can be filled through the seven-argument
 * constructor or built empty and set field by field. toString lists every field through its getter
 * in declaration order.
 */
package com.valnetra.dst_agent.model;

import lombok.Getter;
import lombok.Setter;

public class MssqlDbStructureInfo {
    @Getter
    @Setter
    private String fileGroupName;

    @Getter
    @Setter
    private long fileGroupID;

    @Getter
    @Setter
    private String fileGroupDescription;

    @Getter
    @Setter
    private long fileID;

    @Getter
    @Setter
    private String fileLogicalName;

    @Getter
    @Setter
    private String filePhysicalName;

    @Getter
    @Setter
    private String fileDescription;

    @Override
    public String toString() {
        return "MssqlDbStructureInfo(" +
                "fileGroupName=" + getFileGroupName()
                + ", fileGroupID=" + getFileGroupID()
                + ", fileGroupDescription=" + getFileGroupDescription()
                + ", fileID=" + getFileID()
                + ", fileLogicalName=" + getFileLogicalName()
                + ", filePhysicalName=" + getFilePhysicalName()
                + ", fileDescription=" + getFileDescription() + ")";
    }

    /**
     * Both IDs are long, so passing fileID where fileGroupID belongs still compiles. Keep the
     * group values before the file values.
     */
    public MssqlDbStructureInfo(String fileGroupName, long fileGroupID, String fileGroupDescription, long fileID, String fileLogicalName, String filePhysicalName, String fileDescription) {
        this.fileGroupName = fileGroupName;
        this.fileGroupID = fileGroupID;
        this.fileGroupDescription = fileGroupDescription;
        this.fileID = fileID;
        this.fileLogicalName = fileLogicalName;
        this.filePhysicalName = filePhysicalName;
        this.fileDescription = fileDescription;
    }

    /**
     * IDs stay 0 and strings stay null until setters run.
     */
    public MssqlDbStructureInfo() {
    }
}
