/*
 * Shared constants for the agent: header names, error messages, date formats, flag and config file
 * names, database-specific names and validation regexes. It also holds two helpers that turn a SQL
 * Server instance name into the host string used to reach it.
 */
package com.valnetra.dst_agent.enums;

import com.valnetra.dst_agent.model.VdbConfiguration;

import java.util.regex.Pattern;

public class Constants {

    public static final String BEARER_HEADER_NAME = "Bearer";
    public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
    public static final String AUTHORIZATION_HEADER_DEFAULT = "Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

    // error messages
    public static final String VDBID_VALUE_ALREADY_EXISTS = "vdbId value already exists";
    public static final String ORACLE_VARIABLES_CONFIG_VALUE_ALREADY_EXISTS = "Oracle variables configuration already exists";
    public static final String MOUNT_CONFIG_VALUE_ALREADY_EXISTS = "Mount configuration already exists";

    public static final String BROADCAST_MSG_FLAG = "BROADCAST";
    public static final String APPLICATION_NAME = "valnetraDstAgent";

    // date formats
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Underscores and dashes replace the space and colons, so a formatted timestamp can be used
     * inside a file or folder name.
     */
    public static final String PATH_SAFE_DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";

    // other
    public static final String REPO_NULL = "#*#";

    //files names
    public static final String BUILD_CONFIG_FILE = "build.properties";
    public static final String APPLICATION_PROPERTIES_FILE = "application.properties";
    public static final String VDB_DATA_FOLDER = "DB";
    public static final String RMAN_RECOVERY_FLAG_FILE_NAME = "rman_recovery.flag";
    public static final String RMAN_RAC_RECOVERY_FLAG_FILE_NAME = "rman_rac_recovery.flag";
    public static final String RMAN_STANDBY_RECOVERY_FLAG = "rman_standby_recovery.flag";
    public static final String RDS_ORA_GI_RMAN_RECOVERY_FLAG = "rds_rman_recovery.flag";
    public static final String RAC_TO_RAC_STARTED_FLAG_FILE_NAME = "rac_to_rac_started.flag";
    public static final String DB_STARTED_FLAG_FILE_NAME = "db_started.flag";
    public static final String PG_REPLICATION_STARTED_FLAG_FILE_NAME = "pg_replication_started.flag";
    public static final String RDS_RMAN_SOURCE_INFO_FILENAME = "rds_info.json";

    //postgres
    public static final String PG_HBA_FILE_NAME = "pg_hba.conf";
    public static final String PG_ARCHIVES_DIR_NAME = "archives";

    // oracle scripts
    public static final String WALLET_PATH_FILENAME = "wallet.path";

    // oranfstab default mount point name
    public static final String ORANFSTAB_DEFAULT_NAME = "Valnetra_App";
    public static final String ORANFSTAB_EXPORT_KEY = "export:";
    public static final String ORANFSTAB_MOUNT_KEY = "mount:";

    // schema validation
    public static final String NON_EMPTY = "should not be empty.";
    public static final String INVALID_IP = "invalid ip address";

    // regex
    public static final String NON_EMPTY_PATTERN = "^(?!\\s*$).+";
    public static final String IP_ADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Glob form for directory listings; the REGEX twin below matches the same names with
     * java.util.regex, escaping the dot so it must be literal.
     */
    public static final String WILDCARD_ALL_SPFILE_ORA = "spfile*.ora";
    public static final String REGEX_ALL_SPFILE_ORA = "spfile.*\\.ora";

    public static final String WILDCARD_ALL_INIT_ORA = "init*.ora";

    public static final String PG_ALTER_ROLE_TEXT = "ALTER ROLE";
    public static final String PG_ALTER_SYSTEM_TEXT = "ALTER SYSTEM";

    public static final String MSSQL_DEFAULT_INSTANCE_NAME = "MSSQLSERVER";

    public static final String ASTERISK_PASSWORD = "************";

    public static final String MAIN_POOL = "/main_pool/";
    public static final String SECONDARY_POOL = "/secondary_pool/";

    /**
     * Captures the first three dot-separated number groups, so find() on "19.3.0.0.0" yields
     * "19.3.0" and any later parts or suffix text are ignored.
     */
    public static final Pattern ABSTRACT_VERSION_WITH_SUFFIX_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    /**
     * Needs a non-null configuration whose SQL Server variables are set, because the instance name
     * is read through both without checks.
     */
    public static String getFullInstanceName(VdbConfiguration configuration){
        return getFullInstanceName(configuration.getMsSqlVariables().getInstanceName());
    }

    /**
     * The default-instance check ignores case, so "mssqlserver" gives "localhost" while "SQL1"
     * gives "localhost\SQL1". A null name fails the comparison and yields "localhost\null".
     */
    public static String getFullInstanceName(String instanceName){
        if (MSSQL_DEFAULT_INSTANCE_NAME.equalsIgnoreCase(instanceName)){
            return "localhost";
        } else {
            return  "localhost\\" + instanceName;
        }
    }
}
