package com.valnetra.dst_agent.acc_dbutils;

import lombok.Data;

/**
 * Identity shared by the stored records: an id and a display name.
 */
@Data
public class StorageRecord {
    protected String id;
    protected String name;
}
