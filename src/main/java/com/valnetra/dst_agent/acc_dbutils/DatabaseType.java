/*
 * Lists the database kinds used in connection parameters. fromString returns the constant whose
 * name matches exactly, or null otherwise.
 */
package com.valnetra.dst_agent.acc_dbutils;

public enum DatabaseType {
	DB2_LUW,
	DB2_ZOS,
	MONGODB,
	MSSQL,
	MYSQL,
	ORACLE,
	POSTGRESQL,
	SAP_HANA;
	public static DatabaseType fromString(String value) {
		for (DatabaseType databaseType : DatabaseType.values()) {
			if(databaseType.name().equals(value)){
				return databaseType;
			}
		}
		return null;
	}
}
