/*
 * Database engines the agent can handle as VDB types.
 */
package com.valnetra.dst_agent.enums;

public enum VdbType  {
    ORACLE,
    POSTGRES,
    MSSQL,
    MYSQL
}
