/*
 * The two storage kinds; SourceDatabase stores NFS's name by default.
 */
package com.valnetra.dst_agent.model.representation;

public enum StorageTypeEnum {
    ISCSI,
    NFS
}
