package com.valnetra.dst_agent.model;

import lombok.Data;

/**
 * Where one MySQL RDS instance (master or replica) is reached.
 */
@Data
public class MysqlRdsConnectivityParameters {
    private String dbName;
}
