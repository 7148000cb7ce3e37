/*
 * Drives start, restart and reconfiguration of virtual databases for Oracle (live copies, RMAN
 * restores, RAC-to-RAC), PostgreSQL, MySQL and SQL Server. Oracle steps copy bundled shell scripts
 * into <target>/scripts and give them to the database OS user. They run with quoted positional
 * arguments and fail when getAnyErrorLines finds codes outside an excluded list. Temporary files
 * gather in a per-call rmList that is removed on success and on failure, and startupIsCancelled
 * between steps lets a force-stop end a sequence early. Excluded codes are shared static lists: a
 * bundled resource plus a customer file re-read at most every 10 seconds.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.valnetra.dst_agent.model.WalletConfiguration;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import java.util.Arrays;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.rds.RdsInfo;
import java.util.stream.Collectors;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import com.valnetra.dst_agent.model.representation.StringParameters;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.io.FileFilter;
import java.util.Collection;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.model.MsSqlBackupVariables;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.valnetra.dst_agent.model.representation.Status;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import org.apache.commons.lang3.SystemUtils;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import java.io.StringReader;
import com.valnetra.dst_agent.model.PostgresVariables;
import static com.valnetra.dst_agent.acc_dbutils.FileUtils.listSymlinks;
import static com.valnetra.dst_agent.acc_dbutils.FileUtils.replaceFirstTwoDirs;
import static com.valnetra.dst_agent.utils.CommandLineExecutor.executeCommandLine;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.alterPgDbUserPasswordCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildBashExecuteAsUserWithEnv;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildChangeOwnerCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildMoveCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildPostgresInlineSqlCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.removeSubscriptionsFromPgDbCommand;
import static java.util.Arrays.stream;
import static java.util.Collections.emptyList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Reader;
import java.util.Properties;
import lombok.NonNull;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    /**
     * Prefix that getOracleSelectLines looks for and strips, so a SELECT that concatenates this
     * text in front of each value lets those values be picked out of mixed sqlplus output.
     */
    public static final String DATA_MARKER = "===file===";
    /**
     * Markers the generated SELECT scripts concatenate in front of each returned value; getLines
     * keeps only lines containing a marker and deletes it, e.g. '===logfile===/u01/redo01.log'
     * becomes '/u01/redo01.log'. LOGFILE_KEY, DATAFILE_KEY and TEMPFILE_KEY are also the keys of
     * the map returned by executeValuesSelect, and that map's order drives the order of the rename
     * statements.
     */
    public static final String LOGFILE_KEY = "===logfile===";
    public static final String DATAFILE_KEY = "===datafile===";
    /**
     * Markers for the block change tracking status and file name rows; selectFilesCommand prints
     * them, and both executeValuesSelect and script 4 of the RMAN restore read them to decide
     * whether the tracking file must be renamed into the target.
     */
    public static final String BCT_FILENAME_KEY = "===bct_filename_key===";
    public static final String BCT_STATUS_KEY = "===bct_status_key===";
    public static final String TEMPFILE_KEY = "===tempfile===";
    /**
     * Marker printed in front of the db_unique_name row of the select-files script.
     */
    public static final String DB_UNIQUE_NAME_KEY = "===db_unique_name===";
    /**
     * Marker in the output of restore_script_13_service_name.sh; extractServiceNameFromOutput
     * reads only the lines carrying it and strips the marker before matching names.
     */
    public static final String SERVICE_NAME_KEY ="===service_name===";
    /**
     * Marker read by getFileSystemIoOptionsValues from a script output supplied by the caller;
     * private, unlike the other markers.
     */
    private static final String FILE_SYSTEM_IO_OPTIONS = "===filesystemio_options===";
    /**
     * Marker in front of each PDB name printed by restore_script_9.sh; rmanRecoveryAndStartDB runs
     * restore_script_8.sh once for every name found this way.
     */
    public static final String PDB_KEY = "===pdb===";
    /**
     * OS account used for crsctl queries and for reading the grid ORACLE_HOME in the RAC-to-RAC
     * flow.
     */
    public static final String GRID_USERNAME = "grid";
    /**
     * getOracleInstancePid appends the SID to this prefix and compares the result, ignoring case,
     * with the first column of the process listing, e.g. 'ora_pmon_VDB1'.
     */
    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";

    /**
     * Serves both as the build property name looked up in the constructor and as the key for that
     * value in versionInfo.
     */
    public static final String BUILD_VERSION = "buildNumber";
    /**
     * Group chosen by getFirstGroupForUser whenever the user belongs to it, whatever its position
     * in the group list.
     */
    public static final String ORACLE_INVENTORY_GROUP = "oinstall";
    /**
     * Value appended as *.db_recovery_file_dest_size when a pfile has no such line or its value
     * fails isValidDbRecoveryFileDestSize.
     */
    public static final String DEFAULT_DB_RECOVERY_FILE_DEST_SIZE = "10G";

    private static final String API_VERSION = "apiVersion";
    private static final String ARTIFACT_VERSION = "artifactVersion";

    /**
     * Artifact, build and API version strings returned by getArtifactVersion; fixed at
     * construction with exactly three keys.
     */
    private final Map<String, String> versionInfo;
    private final FileSystemService fileSystemService;
    /**
     * TCP port the agent listens on; getOwnJavaProcessesId uses it to find this process's own PID.
     */
    private final int connectionPort;

    /**
     * Codes loaded from the bundled properties resource; static, so every ProcessService instance
     * shares one list, and each constructor call reloads it.
     */
    private static List<String> commonExcludedErrorCodes;
    /**
     * Codes from the customer properties file plus two RMAN codes appended after each reload
     * attempt; shared by all instances and replaced by a fresh list on each successful reload.
     */
    private static List<String> customerExcludedErrorCodes;
    /**
     * Time of the last successful customer file load; null until the first success, so a failed
     * load is retried on the very next call.
     */
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;

    /**
     * Relative path, so it resolves against the agent process's working directory; the constructor
     * creates it empty when absent so later reads do not fail on a missing file.
     */
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE = new File("./dst-agent-excluded-error-codes.properties");

    /**
     * job_queue_processes value written into pfiles when no advanced parameter sets it, or when
     * the given value is not an integer in the range 0 to 100.
     */
    private static final String DEFAULT_JOB_QUEUE_PROCESSES = "0";


    /**
     * Always returns a new mutable list, so callers can append their own codes without changing
     * the shared static lists. The customer codes are re-read before merging once the last successful
     * read is more than 10 seconds old. A null or empty list is skipped, and common codes come before
     * customer codes.
     */
    public static List<String> getCopyOfAllExcludedErrorCodes() {
        readCustomerExcludedErrorCodes(); // Read the error codes from properties file
        List<String> allExcludedErrorCodes = new ArrayList<>();
        if(Objects.nonNull(commonExcludedErrorCodes) && !commonExcludedErrorCodes.isEmpty())
            allExcludedErrorCodes.addAll(commonExcludedErrorCodes);
        if(Objects.nonNull(customerExcludedErrorCodes) && !customerExcludedErrorCodes.isEmpty())
            allExcludedErrorCodes.addAll(customerExcludedErrorCodes);

        return allExcludedErrorCodes;
    }

    /**
     * Builds the first four positional arguments shared by the Oracle restore scripts, in the
     * order source SID, destination SID, mount target, ORACLE_HOME; the scripts read them by
     * position, so the order must not change. A new mutable list is returned each time, so callers
     * can append their script-specific arguments without affecting other calls.
     */
    public static List<String> getDefaultScriptParameters(VdbConfiguration vdbConfiguration) {
        return new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleSrcSid());
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    /**
     * Same four positions as the other overload, but the first is the staging SID;
     * rmanRecoveryAndStartDB uses it for the controlfile restore script when rds_info.json marks
     * the source as multitenant.
     */
    public static List<String> getDefaultScriptParameters(VdbConfiguration vdbConfiguration, String stagingDbSid) {
        return new ArrayList<String>() {{
            add(stagingDbSid);
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    /**
     * Backup scripts receive only the SID and ORACLE_HOME, in that order.
     */
    public static List<String> getDefaultBackupScriptParameters(DatabaseVariables databaseVariables) {
        return new ArrayList<String>() {{
            add(databaseVariables.getOracleSid());
            add(databaseVariables.getOracleHome());
        }};
    }

    /**
     * Returns an immutable single-element list, so callers addAll it into their own copy from
     * getCopyOfAllExcludedErrorCodes instead of adding to it; those copies guard the ALTER
     * DATABASE steps and restore_script1_live.sh.
     */
    public static List<String> getEndBackupExcludeCodes() {
        return Collections.singletonList("ORA-01142");
    }

    /**
     * Arguments for sqlplus_wrapper.sh: the four defaults, db_unique_name, then the SQL file to
     * run, e.g. [SRC, VDB, /mnt/v1, /u01/home, VDB, /tmp/x.acc]. Every temporary .acc SQL script
     * in this class is executed through the wrapper with a list built here.
     */
    List<String> getSqlplusWrapperScriptParameters(VdbConfiguration vdbConfiguration, String scriptFilePath) {
        List<String> sqlplusWrapperScriptParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
        sqlplusWrapperScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        sqlplusWrapperScriptParameters.add(scriptFilePath);
        return sqlplusWrapperScriptParameters;
    }

    /**
     * Reads the listening port, collects version strings, makes sure the customer exclusion file
     * exists and loads both exclusion lists. A failing build-property read is only logged, and the
     * missing values become 'UNDEFINED'.
     */
    @Inject
    public ProcessService(GeneratorAppConfiguration configuration, FileSystemService fileSystemService) {
        connectionPort = Utils.getApplicationConnectionPort(configuration);
        this.fileSystemService = fileSystemService;

        String artifactVersion = null;
        String buildNumber = null;

        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty(BUILD_VERSION);
        } catch (IOException e) {
            logger.error("Error during building app version", e);
        }

        if (artifactVersion == null)
            artifactVersion = "UNDEFINED";
        if (buildNumber == null)
            buildNumber = "UNDEFINED";

        // Guava's ImmutableMap.of rejects null values, which is why missing build values are
        // replaced by 'UNDEFINED' first; the configured API version must likewise be non-null or
        // construction fails.
        versionInfo = ImmutableMap.of(
                ARTIFACT_VERSION, artifactVersion,
                BUILD_VERSION, buildNumber,
                API_VERSION, configuration.getAppConfiguration().getApiVersion());

        // Creating the empty file up front lets readCustomerExcludedErrorCodes open it without
        // error; a failure to create it is only logged and construction continues.
        if(!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.createNewFile();
            } catch (Exception ex) {
                logger.error("Failed to create customer excluded error codes properties file", ex);
            }
        }
        // The static lists are reloaded by each new instance; the customer read is skipped when
        // the last successful one is less than 10 seconds old.
        readCommonExcludedErrorCodes();
        readCustomerExcludedErrorCodes();
    }

    public Map<String, String> getArtifactVersion() {
        return versionInfo;
    }

    /**
     * Starts a VDB from cold live Oracle files: it finds the single spfile in the target, points
     * the init file at it, dumps and rewrites a temporary pfile, recreates the spfile, lists the
     * database files, renames them with ALTER DATABASE and finally runs restore_script1_live.sh
     * for nid, alter commands and orapwd. A force-stop between steps makes it return normally; any
     * exception removes the collected temporary files and is rethrown as an AgentException
     * carrying only the cause's message.
     */
    public void renameColdLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
        // Collects every temporary script and pfile created on the way; Utils.removeFilesIfAllowed
        // deletes them after the last step and again in the catch block.
        List<String> rmList = new ArrayList<>();
        try {
            //copy sqlplus wrapper file
            String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
            // executeScript resolves script names under target/scripts, so the wrapper must be
            // copied there and given to the Oracle OS user before any SQL script runs through it.
            File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            //get spfile
            String spFilePath = findOnlyOneFile(vdbConfiguration.getMountConfiguration().getTarget(), "spfile*.ora", vdbConfiguration).getAbsolutePath();
            vdbConfiguration.getVdbStatus().addLogMessage("Found spfile: " + spFilePath)
                    .addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

            //create Oracle init file
            String oracleInitFilePath = createOracleInitFileForLiveDB(vdbConfiguration, spFilePath);
            vdbConfiguration.getVdbStatus().addLogMessage("Create Oracle init file: " + oracleInitFilePath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //create Oracle temporary pfile
            String temporaryOraclePFilePath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
            String sqlScriptPath = createOracleTemporaryPFileForLiveDB(vdbConfiguration, temporaryOraclePFilePath, spFilePath);
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle temporary pfile: " + temporaryOraclePFilePath);
            rmList.add(temporaryOraclePFilePath);
            rmList.add(sqlScriptPath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute Oracle temporary pfile script
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(temporaryOraclePFilePath), Charsets.UTF_8));
            if (startupIsCancelled(vdbConfiguration)) return;

            // Rewrites the temporary pfile in place and returns the data, audit and FRA
            // directories it now references; they are created as the Oracle OS user because the
            // following nomount startup needs them to exist.
            List<String> directoriesToCreate = processPfileContentForLiveDB(vdbConfiguration, temporaryOraclePFilePath, dataDir);
            for (String dir : directoriesToCreate) {
                fileSystemService.createDirectoryAsOsUser(dir,vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getVdbStatus().getLogs());
            }

            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(temporaryOraclePFilePath), Charsets.UTF_8));
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Pfile values replaced in " + temporaryOraclePFilePath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute no mount script
            executeNoMountScriptForLiveDB(vdbConfiguration, rmList, spFilePath, temporaryOraclePFilePath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //find Oracle datafiles
            Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found Oracle datafiles");
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute alter database command
            List<String> restoreScript1LiveDBExcludeCodes = getCopyOfAllExcludedErrorCodes();
            restoreScript1LiveDBExcludeCodes.addAll(getEndBackupExcludeCodes());
            executeAlterDatabaseScriptForLiveDB(vdbConfiguration, oracleFiles, dataDir, restoreScript1LiveDBExcludeCodes, rmList);

            //execute nid, alter commands and orapwd
            fileSystemService.createDirectory(vdbScriptsDirectoryPath);
            File restoreScript1LiveDB = copyResourceFile("restore_script1_live.sh", vdbScriptsDirectoryPath, "restore_script1_live.sh");
            rmList.add(restoreScript1LiveDB.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1LiveDB.getAbsolutePath());

            vdbConfiguration.getVdbStatus().addLogMessage("Execute nid, sql alter commands and orapwd with exclude codes: " + String.join(", ", restoreScript1LiveDBExcludeCodes));

            // Positional arguments for restore_script1_live.sh: the four defaults, then the nid
            // target (advanced parameter acc_nid_target, '/' when absent), db_unique_name, new
            // password, major Oracle version, the spfile's directory and the DB user. The script
            // reads them by position, so additions belong at the end.
            List<String> restoreScript1LiveDbParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
            restoreScript1LiveDbParameters.add(getNidTargetParam(vdbConfiguration).getValue());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
            restoreScript1LiveDbParameters.add(String.valueOf(getMajorDatabaseReleaseNumber(vdbConfiguration)));
            restoreScript1LiveDbParameters.add(new File(spFilePath).getParent());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getDbUser());

            String restoreScript1LiveDBOutput = executeScript(vdbConfiguration, restoreScript1LiveDB.getName(), restoreScript1LiveDbParameters, vdbConfiguration.getVdbStatus().getLogs());
            // Error lines of every recognized family (RMAN, ORA, SP2, TNS, PLS, MySQL) minus the
            // excluded codes; anything left fails the sequence with the full output attached.
            List<String> restoreScript1LiveDBExecutionErrors = getAnyErrorLines(restoreScript1LiveDBOutput, restoreScript1LiveDBExcludeCodes);
            if (!restoreScript1LiveDBExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("restore_script1_live.sh failed with errors:\n{0}.\nFull execution output:\n{1}", StringUtils.join(restoreScript1LiveDBExecutionErrors, ";\n"), restoreScript1LiveDBOutput));
            }
            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== Nid, sql alter commands and orapwd completed. Execution output:\n" + restoreScript1LiveDBOutput);
            vdbConfiguration.getVdbStatus().markStepCompleted();

            vdbConfiguration.getVdbStatus().addLogMessage("Rename cold live files and start DB executed successfully.");
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
        } catch (Exception e) {
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            // Every failure, including the AgentExceptions thrown above, is rewrapped with only
            // its message; the original exception is not attached as cause.
            throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Writes the ALTER DATABASE script for live files (isLiveDb true in
     * createFileWithAlterCommands), registers it for cleanup, runs it through sqlplus_wrapper.sh
     * and fails with the script text, output and remaining errors when any non-excluded error line
     * appears.
     */
    private void executeAlterDatabaseScriptForLiveDB(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> excludeCodes, List<String> rmList) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatabaseScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatabaseScriptContent = alterDatabaseCommandForLiveDB(vdbConfiguration, alterDatabaseScriptPath, oracleFiles, dataDir);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute alter database script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatabaseScriptPath, String.join(", ", excludeCodes)));
        rmList.add(alterDatabaseScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatabaseScriptPath);
        String alterDatabaseScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh", sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Alter database script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> alterDatabaseScriptErrors = getAnyErrorLines(alterDatabaseScriptOutput, excludeCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute alter database. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n {2}", alterDatabaseScriptContent, alterDatabaseScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }


	/**
	 * Starts a VDB from RMAN-based live files: finds the spfile anywhere under the target, runs
	 * rename_script_1.sh, rebuilds init file, pfile and spfile under target/dataDir, and lists the
	 * database files. It then restores an encryption wallet if one was captured, renames the files
	 * and opens the database, runs nid through restore_script1_rman_restart.sh, resets the
	 * password without failing on errors and records the service name. Force-stop returns early;
	 * failures remove the temporary files and rethrow as AgentException.
	 */
	public void renameRmanLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
		List<String> rmList = new ArrayList<>();		
		String vdbTargetPath = vdbConfiguration.getMountConfiguration().getTarget();
		// Directory where the spfile is expected once rename_script_1.sh has run; the init file
		// and the temporary pfile script both point here.
		String newSpfilePathInData = vdbTargetPath + "/" + dataDir;
		try {
			// A regular expression, not a wildcard, matched against file names in the whole tree
			// below the target; more than one match anywhere throws.
			File spFile = findOnlyOneFileRecursively(vdbTargetPath, "spfile.*\\.ora", vdbConfiguration);
			String srcSpfileName = spFile.getName();
			vdbConfiguration.getVdbStatus()
					.addLogMessage("Found spfile: " + srcSpfileName)
					.addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

			// Create sqlplus_wrapper shell script
			String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
			File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
			// Add sqlplus_wrapper.sh to delete list
			rmList.add(sqlPlusWrapperScript.getAbsolutePath());

			// Copy rename_script_1 shell script
			File renameScript1 = copyResourceFile("rename_script_1.sh", vdbScriptsDirectoryPath, "rename_script_1.sh");
			rmList.add(renameScript1.getAbsolutePath());
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), renameScript1.getAbsolutePath());
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Execute rename script: " + renameScript1.getAbsolutePath());

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// The rename script gets only the four default arguments.
			String renameScriptOutput = executeScript(vdbConfiguration, renameScript1.getName(), getDefaultScriptParameters(vdbConfiguration), vdbConfiguration.getVdbStatus().getLogs());
			vdbConfiguration.getVdbStatus().addLogMessage("Rename script execution output:\n" + renameScriptOutput);
			vdbConfiguration.getVdbStatus().markStepCompleted();

			// Looked up again, this time by wildcard directly in target/dataDir; this name, not
			// the earlier recursive hit, drives the init file and the temporary pfile.
			String spfileName = findOnlyOneFile(newSpfilePathInData, "spfile*.ora", vdbConfiguration).getName();

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// Create Oracle init file
			String oracleInitFilePath = createOracleInitFile(vdbConfiguration, vdbTargetPath, dataDir, spfileName);
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle init file: " + oracleInitFilePath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			String oraclePFilePath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
			String sqlScriptPath = createOracleTemporaryPFile(vdbConfiguration, spfileName, dataDir, oraclePFilePath);
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle temporary pfile: " + oraclePFilePath);
			rmList.add(oraclePFilePath);
			rmList.add(sqlScriptPath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
			vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
			// isFirstStart false: control file names get no counter suffix, and db_name is
			// rewritten only when it already equals the destination SID ignoring case.
			replacePfileValues(oraclePFilePath, vdbConfiguration, dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(), vdbConfiguration.getMountConfiguration().isRacToRac(), false);
			vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Pfile values replaced in " + oraclePFilePath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// Recreates target/dataDir/<spfileName> from the edited pfile, disables _omf, then
			// shuts down.
			executeNoMountScript(vdbConfiguration, rmList, spfileName, oraclePFilePath, dataDir);
			vdbConfiguration.getVdbStatus().markStepCompleted();

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
			// executeValuesSelect throws when the datafile list is empty, so the get here always
			// returns a non-empty list.
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found "+oracleFiles.get(DATAFILE_KEY).size()+" Oracle datafiles");

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// Null when no usable wallet.path and wallet directory pair exists in the target;
			// otherwise the wallet has been copied by a restore script and its destination path
			// and source are returned.
			WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
            // The database is down after the values select shut it down, so true wraps the
            // wallet_root update in 'startup mount' and 'shutdown immediate'.
            if (walletConfiguration != null && walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), true);
            }

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			// restore_script1_rman_restart.sh
			List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
			List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodes();
			endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
			// For this RMAN path the script renames files, ends backup, disables flashback, opens,
			// sets service_names to the destination SID and re-enables _omf, then restarts; the
			// mount, end-backup and restart lines are left out for RAC-to-RAC.
			executeAlterDatabaseAndServiceNameScript(vdbConfiguration, oracleFiles, dataDir, rmList, endBackupExcludeCodes);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			File restoreScript1RmanRestart = copyResourceFile("restore_script1_rman_restart.sh", vdbScriptsDirectoryPath, "restore_script1_rman_restart.sh");
			rmList.add(restoreScript1RmanRestart.getAbsolutePath());
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1RmanRestart.getAbsolutePath());

			vdbConfiguration.getVdbStatus().addLogMessage("Execute nid with exclude codes: " + String.join(", ", excludedErrorCodes));

			// Arguments: the four defaults, the nid target, db_unique_name and the directory where
			// the spfile was originally found by the recursive search.
			List<String> restoreScript1RmanRestartParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
			restoreScript1RmanRestartParameters.add(getNidTargetParam(vdbConfiguration).getValue());
			restoreScript1RmanRestartParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			restoreScript1RmanRestartParameters.add(spFile.getParent());
			String restoreScript1RmanRestartOutput = executeScript(vdbConfiguration, restoreScript1RmanRestart.getName(), restoreScript1RmanRestartParameters, vdbConfiguration.getVdbStatus().getLogs());
			List<String> restoreScript1RmanRestartExecutionErrors = getAnyErrorLines(restoreScript1RmanRestartOutput, excludedErrorCodes);
			if (!restoreScript1RmanRestartExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format("restore_script1_rman_restart.sh failed with errors:\n{0}\nScript file execution output:\n{1}",
						StringUtils.join(restoreScript1RmanRestartExecutionErrors, ";\n"), restoreScript1RmanRestartOutput));
			}
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" restore_script1_rman_restart.sh script file completed");

			// reset password
			executeChpwdScript(vdbConfiguration, false);
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// Throws when no printed service name starts with the destination SID, which fails the
			// whole sequence through the catch below.
			String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
			vdbConfiguration.getVdbStatus().setServiceName(serviceName);
			vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));
			vdbConfiguration.getVdbStatus().markStepCompleted();

			vdbConfiguration.getVdbStatus().addLogMessage("Rename rman live files and start DB executed successfully.");

			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);

			// Checked only when a wallet was restored, after cleanup; a wallet that is not OPEN
			// yields a warning, while Oracle errors in the status query throw and are wrapped by
			// the catch below.
			if (walletConfiguration != null) {
				verifyEncryptionWalletStatus(vdbConfiguration);
			}
		} catch (Exception e) {
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
		}
	}

	/**
	 * Queries the wallet status through sqlplus as the Oracle user. Oracle errors throw; exactly
	 * one status line equal to OPEN ignoring case passes; any other result (none, several, or
	 * another status) logs a WARNING and then, in finally, logs wallet_root and tde_configuration
	 * for diagnosis.
	 */
	private void verifyEncryptionWalletStatus(VdbConfiguration vdbConfiguration) {
		logger.debug("verifyEncryptionWalletStatus");
		String walletStatusSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(), GenericCommandBuilder.selectWalletStatusCommand(), true);
		String walletRootSqlPlusOutput = CommandLineExecutor.executeCommandLine(walletStatusSqlPlus, vdbConfiguration);
		List<String> sqlErrors = getOracleErrorLines(walletRootSqlPlusOutput);
		if (!sqlErrors.isEmpty()) {
			throw new AgentException(MessageFormat.format("Failed to retrieve wallet status. Oracle run command ({0}). Oracle errors: {1}", walletStatusSqlPlus, StringUtils.join(sqlErrors, "; ")));
		}
		List<String> values = getWalletStatusLines(walletRootSqlPlusOutput);
		if (values.size() == 1 && values.get(0).equalsIgnoreCase("OPEN")) {
			logger.debug("Wallet status is OPEN");
		} else {
			String errorMsg = "ORA-28365: wallet is not open, please check wallet configuration";
			try {
				logger.error(errorMsg);
				vdbConfiguration.getVdbStatus().addLogMessage(errorMsg, "WARNING");
			} finally {
				showWalletConfiguration(vdbConfiguration);
			}
		}
	}

	/**
	 * Lines carrying the wallet status marker, with the marker removed, e.g.
	 * '===wallet_status===OPEN' gives 'OPEN'.
	 */
	public List<String> getWalletStatusLines(String output) {
		return getLines(output, ".*===wallet_status===.*", "===wallet_status===");
	}

	/**
	 * Diagnostic only: Oracle errors from the show parameter query are logged and not thrown, and
	 * a clean result goes to the debug log.
	 */
	private void showWalletConfiguration(VdbConfiguration vdbConfiguration) {
		logger.debug("showWalletConfiguration");
		List<String> params = Arrays.asList("wallet_root", "tde_configuration");
		String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(), GenericCommandBuilder.showParameterCommand(params), true);
		String sqlPlusCommandOutput = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
		List<String> sqlErrors = getOracleErrorLines(sqlPlusCommandOutput);
		if (!sqlErrors.isEmpty()) {
			logger.error(MessageFormat.format("Failed to show parameters. Oracle run command ({0}). Oracle errors: {1}", sqlPlusCommand, StringUtils.join(sqlErrors, "; ")));
		} else {
			logger.debug(sqlPlusCommandOutput);
		}
	}

    /**
     * Full RMAN restore and open sequence, run as numbered scripts 1 to 12 plus password, service
     * name and flag steps. Every script is copied into target/scripts up front, then run in order
     * with its own positional arguments and its own excluded codes; any remaining error line
     * throws. Force-stop between steps returns normally. On success temporary files are removed,
     * db_started.flag is written in the target and the wallet is verified if one was restored; on
     * failure the files are removed and the error rewrapped.
     */
    public void rmanRecoveryAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();

        String vdbFsPath = vdbConfiguration.getMountConfiguration().getTarget();
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
        boolean isStandby = vdbConfiguration.getOracleVariables().isStandby();
        try {
            // rds_info.json in the target decides multitenant handling; the result is null when
            // that file is absent, which counts as not multitenant.
            RdsInfo rdsInfo = getRdsInfo(vdbConfiguration);
            boolean isMultitenant = rdsInfo != null && Boolean.TRUE.equals(rdsInfo.getIsMultitenant());
            // For a multitenant RDS source the staging SID replaces the source SID, both as script
            // 1's extra argument and as the first argument of script 3.
            String stagingDbSid = isMultitenant
                    ? rdsInfo.getStagingDbSid()
                    : vdbConfiguration.getOracleVariables().getOracleSrcSid();

            // All restore scripts are copied before the first one runs, so a missing resource
            // fails the sequence before any database work starts.
            File restoreScript1 = copyResourceFile("restore_script_1.sh", vdbScriptsDirectoryPath, "restore_script_1.sh");
            rmList.add(restoreScript1.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1.getAbsolutePath());

            File restoreScript2 = copyResourceFile("restore_script_2.sh", vdbScriptsDirectoryPath, "restore_script_2.sh");
            rmList.add(restoreScript2.getAbsolutePath());
            // Multitenant sources use a separate controlfile restore script; the name also serves
            // as the destination file name.
            String restoreScript3Name = isMultitenant ? "restore_script_3_multitenant.sh" : "restore_script_3.sh";
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript2.getAbsolutePath());

            File restoreScript3 = copyResourceFile(restoreScript3Name, vdbScriptsDirectoryPath, restoreScript3Name);
            rmList.add(restoreScript3.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript3.getAbsolutePath());

            File restoreScript4 = copyResourceFile("restore_script_4.sh", vdbScriptsDirectoryPath, "restore_script_4.sh");
            rmList.add(restoreScript4.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript4.getAbsolutePath());

            File restoreScript5 = copyResourceFile("restore_script_5.sh", vdbScriptsDirectoryPath, "restore_script_5.sh");
            rmList.add(restoreScript5.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript5.getAbsolutePath());

            File restoreScript6 = copyResourceFile("restore_script_6.sh", vdbScriptsDirectoryPath, "restore_script_6.sh");
            rmList.add(restoreScript6.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript6.getAbsolutePath());

            File restoreScript7_1 = copyResourceFile("restore_script_7_1.sh", vdbScriptsDirectoryPath, "restore_script_7_1.sh");
            rmList.add(restoreScript7_1.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript7_1.getAbsolutePath());

            File restoreScript7_2 = copyResourceFile("restore_script_7_2_dg_error_recovery.sh", vdbScriptsDirectoryPath, "restore_script_7_2_dg_error_recovery.sh");
            rmList.add(restoreScript7_2.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript7_2.getAbsolutePath());

            File restoreScript7_3 = copyResourceFile("restore_script_7_3.sh", vdbScriptsDirectoryPath, "restore_script_7_3.sh");
            rmList.add(restoreScript7_3.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript7_3.getAbsolutePath());

            File restoreScript8 = copyResourceFile("restore_script_8.sh", vdbScriptsDirectoryPath, "restore_script_8.sh");
            rmList.add(restoreScript8.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript8.getAbsolutePath());

            File restoreScript9 = copyResourceFile("restore_script_9.sh", vdbScriptsDirectoryPath, "restore_script_9.sh");
            rmList.add(restoreScript9.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript9.getAbsolutePath());

            File restoreScript10 = copyResourceFile("restore_script_10.sh", vdbScriptsDirectoryPath, "restore_script_10.sh");
            rmList.add(restoreScript10.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript10.getAbsolutePath());

            File restoreScript11 = copyResourceFile("restore_script_11.sh", vdbScriptsDirectoryPath, "restore_script_11.sh");
            rmList.add(restoreScript11.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript11.getAbsolutePath());

            File restoreScript12 = copyResourceFile("restore_script_12.sh", vdbScriptsDirectoryPath, "restore_script_12.sh");
            rmList.add(restoreScript12.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript12.getAbsolutePath());

            File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            // Removes *.flag files left in the target, so the db_started.flag written at the end
            // reflects only this run.
            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), MessageFormat.format("{0}/*.flag", vdbFsPath));
            // Parsed once and reused for scripts 5 and 11; throws for a version string without a
            // dot.
            int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);

            vdbConfiguration.getVdbStatus().addLogMessage(" #1 copying files started.");
            List<String> script1Parameters = getDefaultScriptParameters(vdbConfiguration);
            // Script 1 arguments: the four defaults, db_unique_name and the staging SID.
            script1Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            script1Parameters.add(stagingDbSid);
            String script1Output = executeScript(
                    vdbConfiguration,
                    restoreScript1.getName(),
                    script1Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
            // Only ORA- lines are considered for script 1; later steps use getAnyErrorLines, which
            // also covers RMAN, SP2, TNS, PLS and MySQL lines.
            List<String> script1ExecutionErrors = excludeErrorCodes(getOracleErrorLines(script1Output), excludedErrorCodes);
            if (!script1ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script1ExecutionErrors, ";\n"), script1Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #1 copying files completed. Execution output:\n" + script1Output);

            // The pfile target/dataDir/init<dstSid>.ora must exist after script 1;
            // readFileToString throws otherwise and the sequence fails.
            File oraclePFile = new File(MessageFormat.format("{0}/{1}/init{2}.ora", vdbFsPath, dataDir, vdbConfiguration.getOracleVariables().getOracleDstSid()));
            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(oraclePFile, Charsets.UTF_8));
            // isFirstStart true: control file names get '_1', '_2' suffixes in list order and
            // db_name is always rewritten to the destination SID in upper case.
            replacePfileValues(oraclePFile.getAbsolutePath(), vdbConfiguration, dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(), isRacToRac, true);
            vdbConfiguration.getVdbStatus().addLogMessage("Pfile values replaced in " + oraclePFile.getAbsolutePath());
            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(oraclePFile, Charsets.UTF_8));

            List<String> script2Parameters = getDefaultScriptParameters(vdbConfiguration);
            script2Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            vdbConfiguration.getVdbStatus().addLogMessage(" #2 Oracle create spfile started with exclude codes: " + String.join(", ", excludedErrorCodes));
            String script2Output = executeScript(
                    vdbConfiguration,
                    restoreScript2.getName(),
                    script2Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script2ExecutionErrors = getAnyErrorLines(script2Output, excludedErrorCodes);
            if (!script2ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script2ExecutionErrors, ";\n"), script2Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #2 Oracle create spfile completed. Execution output:\n" + script2Output);

            vdbConfiguration.getVdbStatus().addLogMessage(" #3 Rman restore controlfile started with exclude codes: " + String.join(", ", excludedErrorCodes));
            List<String> script3Parameters = getDefaultScriptParameters(vdbConfiguration, stagingDbSid);
            // Mode argument: GI_RMAN_STANDBY for standby sources, GI_RMAN otherwise; the next
            // argument is 'Y' when source and VDB share the host, 'N' otherwise.
            script3Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script3Parameters.add(vdbConfiguration.isTheSameHost() ? "Y" : "N");
            script3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script3Output = executeScript(
                    vdbConfiguration,
                    restoreScript3.getName(),
                    script3Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script3ExecutionErrors = getAnyErrorLines(script3Output, excludedErrorCodes);
            if (!script3ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script3ExecutionErrors, ";\n"), script3Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #3 Rman restore controlfile completed. Execution output:\n" + script3Output);

            // Script 4 tolerates the common codes plus four change-tracking and file codes;
            // ORA-19750 also triggers the tracking-file rename below.
            List<String> script4ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script4ExcludeCodes.add("ORA-19759");
            script4ExcludeCodes.add("ORA-19755");
            script4ExcludeCodes.add("ORA-19750");
            script4ExcludeCodes.add("ORA-27037");
            List<String> script4Parameters = getDefaultScriptParameters(vdbConfiguration);
            script4Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            vdbConfiguration.getVdbStatus().addLogMessage(" #4 Oracle change tracking and log file alter started with exclude codes: " + String.join(", ", script4ExcludeCodes));
            String script4Output = executeScript(
                    vdbConfiguration,
                    restoreScript4.getName(),
                    script4Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());

            // The tracking file is renamed when a status row reports ENABLED or the output carries
            // ORA-19750; this runs before the error check, so a rename failure throws its own
            // error.
            List<String> blockChangeTrackingStatus = getLines(script4Output, ".*" + BCT_STATUS_KEY + ".*", BCT_STATUS_KEY);
            boolean wasEnabled = script4Output.contains("ORA-19750");
            if (blockChangeTrackingStatus.contains("ENABLED") || wasEnabled) {
                List<String> blockChangeTrackingFilename;
                // Example: a line 'ORA-19750: change tracking file: ' followed by the path wrapped
                // in quotes loses the fixed prefix and then its first and last characters, leaving
                // the bare path such as /u01/bct/DB.bct.
                if (wasEnabled) {
                    // The file name follows the ORA-19750 prefix, wrapped in quotes
                    blockChangeTrackingFilename = Arrays.stream(script4Output.split("\n")).filter(l -> l.contains("ORA-19750"))
                            .map(l -> l.substring("ORA-19750: change tracking file: ".length())).map(l -> l.substring(1, l.length() - 1)).collect(Collectors.toList());
                } else {
                    blockChangeTrackingFilename = getLines(script4Output, ".*" + BCT_FILENAME_KEY + ".*", BCT_FILENAME_KEY);
                }
                // Only the first file name is used; nothing is done when it already equals the
                // target.
                this.renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, blockChangeTrackingFilename);
            }

            // The excluded list contains ORA-19750, so the case handled above does not also fail
            // the step.
            List<String> script4ExecutionErrors = getAnyErrorLines(script4Output, script4ExcludeCodes);
            if (!script4ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script4ExecutionErrors, ";\n"), script4Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #4 Oracle change tracking and log file alter completed. Execution output:\n" + script4Output);

            // Restored after script 4; false means the wallet_root update is generated without
            // startup and shutdown lines around it.
            WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);
            if (walletConfiguration != null && walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), false);
            }
            // With point-in-time recovery the archive share is mounted at a local path equal to
            // its source name, so the archive path handed to script 5 works locally; it is
            // unmounted in the finally block after script 5.
            if (vdbConfiguration.getOraclePitrParameters() != null) {
                vdbConfiguration.getVdbStatus().addLogMessage("Point-In-Time Recovery is enabled. Mounting PITR source archive location: "
                        + vdbConfiguration.getOraclePitrParameters().getArchiveSource());
                String mountSource = MountConfiguration.buildMountSourcePath(
                        vdbConfiguration.getOraclePitrParameters().getArchiveSource(), 
                        vdbConfiguration.getMountConfiguration().getIp());
                String mountTarget = vdbConfiguration.getOraclePitrParameters().getArchiveSource();
                fileSystemService.mount(
                        null,
                        mountSource,
                        mountTarget,
                        false,
                        true,
                        vdbConfiguration.getVdbStatus().getLogs());
                vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
                        "PITR source archive share ''{0}'' successfully mounted in Read-Only mode. Local path: ''{1}''.", mountSource, mountTarget)));
            }
            // Script 5 copies the common list and adds four RMAN codes here and three stack header
            // codes below.
            List<String> script5ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script5ExcludeCodes.add("RMAN-06054");
            script5ExcludeCodes.add("RMAN-07517");
            script5ExcludeCodes.add("RMAN-07518");
            script5ExcludeCodes.add("RMAN-07519");
            // RMAN prints these stack header lines above every error: the cause that follows them decides the step.
            script5ExcludeCodes.add("RMAN-00571");
            script5ExcludeCodes.add("RMAN-00569");
            script5ExcludeCodes.add("RMAN-03002");
            vdbConfiguration.getVdbStatus().addLogMessage(" #5 Rman recover database started with exclude codes: " + String.join(", ", script5ExcludeCodes));
            List<String> script5Parameters = getDefaultScriptParameters(vdbConfiguration);
            script5Parameters.add(String.valueOf(oracleVersion));
            script5Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script5Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            script5Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
            // 'NONE' stands for no point-in-time target and no archive source; otherwise the PITR
            // time and archive path are passed in these two positions.
            script5Parameters.add(vdbConfiguration.getOraclePitrParameters() != null ? vdbConfiguration.getOraclePitrParameters().getVdbPitrTime() : "NONE");
            script5Parameters.add(vdbConfiguration.getOraclePitrParameters() != null ? vdbConfiguration.getOraclePitrParameters().getArchiveSource() : "NONE");
            String script5Output;
            // try/finally makes sure the PITR share is unmounted even when script 5 throws; the
            // error lines are checked only after the unmount.
            try {
                script5Output = executeScript(
                        vdbConfiguration,
                        restoreScript5.getName(),
                        script5Parameters,
                        vdbConfiguration.getVdbStatus().getLogs());
            } finally {
                if (vdbConfiguration.getOraclePitrParameters() != null) {
                    vdbConfiguration.getVdbStatus().addLogMessage("Point-In-Time Recovery is enabled. Unmounting PITR source archive share: "
                            + vdbConfiguration.getOraclePitrParameters().getArchiveSource());
                    fileSystemService.unmount(vdbConfiguration.getOraclePitrParameters().getArchiveSource(), false);
                    vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(MessageFormat.format(
                            "PITR share ''{0}'' successfully unmounted.", vdbConfiguration.getOraclePitrParameters().getArchiveSource())));
                }
            }
            List<String> script5ExecutionErrors = getAnyErrorLines(script5Output, script5ExcludeCodes);
            if (!script5ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script5ExecutionErrors, ";\n"), script5Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #5 Rman recover database completed. Execution output:\n" + script5Output);

            // Standby sources add four more ORA codes for script 6; others keep only the common
            // codes and RMAN-06054.
            List<String> script6ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script6ExcludeCodes.add("RMAN-06054");
            if (isStandby) {
                script6ExcludeCodes.add("ORA-01511");
                script6ExcludeCodes.add("ORA-00312");
                script6ExcludeCodes.add("ORA-00261");
                script6ExcludeCodes.add("ORA-06512");
            }
            vdbConfiguration.getVdbStatus().addLogMessage(" #6 Rman alter database files started with exclude codes: " + String.join(", ", script6ExcludeCodes));
            List<String> script6Parameters = getDefaultScriptParameters(vdbConfiguration);
            script6Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script6Parameters.add(vdbConfiguration.isTheSameHost() ? "Y" : "N");
            script6Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script6Output = executeScript(
                    vdbConfiguration,
                    restoreScript6.getName(),
                    script6Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script6ExecutionErrors = getAnyErrorLines(script6Output, script6ExcludeCodes);
            if (!script6ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script6ExecutionErrors, ";\n"), script6Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #6 Rman alter database files completed. Execution output:\n" + script6Output);

            // Optional datafile renaming when both rename-from and rename-to are set: list the
            // datafiles, move each file on disk to its new name and rename it in the controlfile.
            if (StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom()) &&
                StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
                Map<String, List<String>> oracleFiles = executeDatafilesOnlySelect(vdbConfiguration, rmList);
                vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found " + oracleFiles.get(DATAFILE_KEY).size() + " Oracle datafiles");
                if (startupIsCancelled(vdbConfiguration)) {
                    return;
                }
                List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodes();
                endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
                this.renameAndAlterDatafiles(vdbConfiguration, oracleFiles, dataDir, rmList, endBackupExcludeCodes);
                if (startupIsCancelled(vdbConfiguration)) {
                    return;
                }
            }
            List<String> script7Parameters = getDefaultScriptParameters(vdbConfiguration);
            script7Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script7Parameters.add(vdbConfiguration.isTheSameHost() ? "Y" : "N");
            script7Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

            // Shared by scripts 7_1 and 7_2; 7_3 gets a copy with two more codes. Standby sources
            // add nine codes.
            List<String> script7ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            if (isStandby) {
                script7ExcludeCodes.add("ORA-00349");
                script7ExcludeCodes.add("ORA-29701");
                script7ExcludeCodes.add("ORA-00359");
                script7ExcludeCodes.add("ORA-01109");
                script7ExcludeCodes.add("ORA-00283");
                script7ExcludeCodes.add("ORA-00313");
                script7ExcludeCodes.add("ORA-00312");
                script7ExcludeCodes.add("ORA-15012");
                script7ExcludeCodes.add("ORA-17503");
            }
            // ORA-04080 is tolerated for every source except RDS ones, which are recognized by
            // rds_info.json in the target.
            if (!isRdsSource(vdbConfiguration)) {
                script7ExcludeCodes.add("ORA-04080");
            }

            vdbConfiguration.getVdbStatus().addLogMessage(" #7_1 Rman log configuration started started with exclude codes: " + String.join(", ", script7ExcludeCodes));
            String script7Output = executeScript(
                    vdbConfiguration,
                    restoreScript7_1.getName(),
                    script7Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script7ExecutionErrors = getAnyErrorLines(script7Output, script7ExcludeCodes);
            // When any remaining error starts with ORA-65088, the 7_1 failure is replaced by the
            // fallback script 7_2, which gets the parallel process count as an extra argument and
            // alone decides whether the step fails.
            if (script7ExecutionErrors.stream().anyMatch(s1 -> s1.startsWith("ORA-65088"))) {
                vdbConfiguration.getVdbStatus().addLogMessage("GI_RMAN_STANDBY open resetlogs fails. Execution output:\n" + script7Output, "WARNING");
                vdbConfiguration.getVdbStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails.");
                List<String> script7_2Parameters = new ArrayList<>(script7Parameters);
                script7_2Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
                String script7_2Output = executeScript(
                    vdbConfiguration,
                    restoreScript7_2.getName(),
                    script7_2Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
                List<String> script7_2ExecutionErrors = getAnyErrorLines(script7_2Output, script7ExcludeCodes);
                if (!script7_2ExecutionErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format(
                            "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                            StringUtils.join(script7_2ExecutionErrors, ";\n"), script7_2Output));
                }
                vdbConfiguration.getVdbStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails completed. Execution output:\n" + script7Output);
            } else if (!script7ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script7ExecutionErrors, ";\n"), script7Output));
            }
            else {
                if (startupIsCancelled(vdbConfiguration)) {
                    return;
                }
                vdbConfiguration.getVdbStatus().addLogMessage(" =========== #7_1 Rman log configuration completed. Execution output:\n" + script7Output);
            }

            vdbConfiguration.getVdbStatus().addLogMessage(" #7_3 Rman log configuration started started with exclude codes: " + String.join(", ", script7ExcludeCodes));
            List<String> script7_3Parameters = getDefaultScriptParameters(vdbConfiguration);
            script7_3Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script7_3Parameters.add(vdbConfiguration.isTheSameHost() ? "Y" : "N");
            script7_3Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            script7_3Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));

            // A copy, so the two extra codes apply to 7_3 only.
            List<String> script7_3ExcludeCodes = new ArrayList<>(script7ExcludeCodes);
            script7_3ExcludeCodes.add("RMAN-03009");
            script7_3ExcludeCodes.add("ORA-01804");
            String script7_3Output = executeScript(
                    vdbConfiguration,
                    restoreScript7_3.getName(),
                    script7_3Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script7_3ExecutionErrors = getAnyErrorLines(script7_3Output, script7_3ExcludeCodes);
            if (!script7_3ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script7_3ExecutionErrors, ";\n"), script7_3Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #7_3 Rman log configuration completed. Execution output:\n" + script7_3Output);

            // Script 8 runs first for the root with 'NONE' as PDB argument, then once per PDB
            // found by script 9, with the same excluded codes.
            List<String> script8ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script8ExcludeCodes.add("ORA-19528");
            script8ExcludeCodes.add("ORA-01543");
            script8ExcludeCodes.add("ORA-02154");
            vdbConfiguration.getVdbStatus().addLogMessage(" #8 Oracle temp procedure started with exclude codes: " + String.join(", ", script8ExcludeCodes));
            List<String> script8Parameters = getDefaultScriptParameters(vdbConfiguration);
            script8Parameters.add("NONE");
            script8Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script8Output = executeScript(
                    vdbConfiguration,
                    restoreScript8.getName(),
                    script8Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script8ExecutionErrors = getAnyErrorLines(script8Output, script8ExcludeCodes);
            if (!script8ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script8ExecutionErrors, ";\n"), script8Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #8 Oracle temp procedure completed. Execution output:\n" + script8Output);

            List<String> script9ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            vdbConfiguration.getVdbStatus().addLogMessage(" #9 Oracle PDB procedure started with exclude codes: " + String.join(", ", script9ExcludeCodes));
            List<String> script9Parameters = getDefaultScriptParameters(vdbConfiguration);
            script9Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script9Output = executeScript(
                    vdbConfiguration,
                    restoreScript9.getName(),
                    script9Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script9ExecutionErrors = getAnyErrorLines(script9Output, script9ExcludeCodes);
            if (!script9ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script9ExecutionErrors, ";\n"), script9Output));
            }
            vdbConfiguration.getVdbStatus().addLogMessage(" =========== #9 Oracle PDB procedure completed. Execution output:\n" + script9Output);

            List<String> script8LoopExcludeCodes = new ArrayList<>(script8ExcludeCodes);
            // PDB names come from marker lines in script 9's output; an empty result skips the
            // loop and goes straight to script 10.
            List<String> pdbs = getLines(script9Output, ".*" + PDB_KEY + ".*", PDB_KEY);
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("{0} PDB`s found: {1}", pdbs.size(), StringUtils.join(pdbs, ", ")));

            for (String pdb : pdbs) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("  ''{0}'' PDB procedure started with error exclude list: {1}", pdb, String.join(", ", script8LoopExcludeCodes)));
                List<String> script8PdbParameters = getDefaultScriptParameters(vdbConfiguration);
                // PDB$SEED is passed as PDB_SEED; all other names pass unchanged.
                script8PdbParameters.add(replacePdbSeed(pdb));
                script8PdbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
                String script8PdbOutput = executeScript(
                        vdbConfiguration,
                        restoreScript8.getName(),
                        script8PdbParameters,
                        vdbConfiguration.getVdbStatus().getLogs());
                List<String> script8PdbExecutionErrors = getAnyErrorLines(script8PdbOutput, script8LoopExcludeCodes);
                if (!script8PdbExecutionErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format(
                            "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                            StringUtils.join(script8PdbExecutionErrors, ";\n"), script8PdbOutput));
                }
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" =========== Oracle temp procedure for PDB ''{0}'' completed. Execution output:\n{1}", pdb, script8PdbOutput));
            }

            // Scripts 10, 11 and 12 use script9ExcludeCodes, which is the plain common list.
            vdbConfiguration.getVdbStatus().addLogMessage(" #10 Oracle restart with exclude codes: " + String.join(", ", script9ExcludeCodes));
            // Script 10 arguments: the four defaults, the nid target, then db_unique_name.
            List<String> script10Parameters = getScript10Parameters(vdbConfiguration);
            script10Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script10Output = executeScript(
                    vdbConfiguration,
                    restoreScript10.getName(),
                    script10Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script10ExecutionErrors = getAnyErrorLines(script10Output, script9ExcludeCodes);
            if (!script10ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with Oracle errors: \n{0}\nSQL output:\n{1}",
                        StringUtils.join(script10ExecutionErrors, ";\n"), script10Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format(" =========== #10 Oracle restart completed.\nSQL output:\n{0}", script10Output));

            vdbConfiguration.getVdbStatus().addLogMessage(" #11 Oracle alter db_name started with exclude codes: " + String.join(", ", script9ExcludeCodes));
            List<String> script11Parameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
            // Script 11 arguments: the four defaults, new password, major version, db_unique_name.
            script11Parameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
            script11Parameters.add(String.valueOf(oracleVersion));
            script11Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script11Output = executeScript(
                    vdbConfiguration,
                    restoreScript11.getName(),
                    script11Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script11ExecutionErrors = getAnyErrorLines(script11Output, script9ExcludeCodes);
            if (!script11ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script11ExecutionErrors, ";\n"), script11Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #11 Oracle alter db_name completed. Execution output:\n" + script11Output);

            vdbConfiguration.getVdbStatus().addLogMessage(" Change Oracle User Password.");
            // failOnError true: unlike the RMAN live path, password script errors fail this
            // sequence.
            String chpwdScriptOutput = executeChpwdScript(vdbConfiguration, true);
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().addLogMessage(" =========== Change Oracle User Password completed. Execution output:\n" + chpwdScriptOutput);

            vdbConfiguration.getVdbStatus().addLogMessage(" #12 Enable \"_omf\" started with exclude codes: " + String.join(", ", script9ExcludeCodes));
            List<String> script12Parameters = getDefaultScriptParameters(vdbConfiguration);
            script12Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script12Output = executeScript(
                    vdbConfiguration,
                    restoreScript12.getName(),
                    script12Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            List<String> script12ExecutionErrors = getAnyErrorLines(script12Output, script9ExcludeCodes);
            if (!script12ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script12ExecutionErrors, ";\n"), script12Output));
            }
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #12 Enable \"_omf\" completed. Execution output:\n" + script12Output);

            String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
            String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
            vdbConfiguration.getVdbStatus().setServiceName(serviceName);
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));

            // Temporary files are removed before the flag is written; the flag's content is the
            // target path, and the output of the create command is not checked here.
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            this.createSmallFileFileByCommandLine(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbFsPath, "db_started.flag"), vdbConfiguration.getMountConfiguration().getTarget());
            vdbConfiguration.getVdbStatus().addLogMessage("Rman recovery scripts and start DB executed successfully.");
            if (walletConfiguration != null) {
                this.verifyEncryptionWalletStatus(vdbConfiguration);
            }
        } catch (Exception e) {
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Prefers a name starting with '<dstSid>.' over one merely starting with the SID, both
     * compared in lower case. Example with SID VDB1 and lines [vdb10, vdb1.dom]: the first pass
     * finds vdb1.dom, whereas a single prefix test would have picked vdb10. Blank lines are
     * ignored, and when neither pass matches it throws listing the lines found.
     */
    private String extractServiceNameFromOutput(String serviceNameScriptOutput, VdbConfiguration vdbConfiguration) throws AgentException {
        List<String> serviceNameList = getLines(serviceNameScriptOutput, ".*" + SERVICE_NAME_KEY + ".*", SERVICE_NAME_KEY);
        final String searchMask = vdbConfiguration.getOracleVariables().getOracleDstSid().toLowerCase();
        String serviceName = serviceNameList.stream()
                .filter(StringUtils::isNotBlank)
                .filter(s -> s.toLowerCase().startsWith(searchMask + "."))
                .findFirst()
                .orElse(null);

        if (null == serviceName) {
            serviceName = serviceNameList.stream()
                    .filter(StringUtils::isNotBlank)
                    .filter(s -> s.toLowerCase().startsWith(searchMask))
                    .findFirst()
                    .orElseThrow(() -> new AgentException(MessageFormat.format(
                            "Select ''service_name'' did not return the required data. Found {0} {1}",
                            serviceNameList.size(),
                            serviceNameList.isEmpty() ? "" : String.join(", ", serviceNameList))));
        }
        return serviceName;
    }

    /**
     * Arguments for restore_script_10.sh: the four defaults followed by the nid target; the caller
     * appends db_unique_name.
     */
    private List<String> getScript10Parameters(VdbConfiguration vdbConfiguration) {
        List<String> script10Parameters = getDefaultScriptParameters(vdbConfiguration);
        AdvancedParam nidTargetParam = getNidTargetParam(vdbConfiguration);
        script10Parameters.add(nidTargetParam.getValue());

        return script10Parameters;
    }

    /**
     * Looks up acc_nid_target among the advanced parameters ignoring case and falls back to a
     * parameter with value '/' when none is given.
     */
    private AdvancedParam getNidTargetParam(VdbConfiguration vdbConfiguration) {
        return vdbConfiguration.getAdvancedParams().stream()
                .filter(advancedParam -> SpecialParameters.acc_nid_target.name()
                        .equalsIgnoreCase(advancedParam.getName()))
                .findFirst()
                .orElse(new AdvancedParam(SpecialParameters.acc_nid_target.name(), "/"));
    }

    /**
     * Returns the force-stop flag and logs a WARNING each time it is true; callers return normally
     * on true, so a force-stopped start is not reported as a failure.
     */
    boolean startupIsCancelled(VdbConfiguration vdbConfiguration) {
        if(vdbConfiguration.getVdbStatus().isForceStop()) {
            vdbConfiguration.getVdbStatus().addLogMessage("StartVDB stopped because of forceStopVDB income request.", "WARNING");
        }
        return vdbConfiguration.getVdbStatus().isForceStop();
    }

    /**
     * Copies chpwd.sh into target/scripts and runs it with destination SID, new password,
     * ORACLE_HOME, db_unique_name and DB user, in that order, checking the output against the
     * common excluded codes. With failOnError errors throw, otherwise they are logged as WARNING.
     * The script is deleted in finally whether or not it succeeded; the output is returned for
     * logging.
     */
    public String executeChpwdScript(VdbConfiguration vdbConfiguration, boolean failOnError) throws AgentException, IOException, InterruptedException {
        File chpwdScript = null;
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String chpwdScriptOutput;
        try {
            List<String> chpwdExcludeCodes = getCopyOfAllExcludedErrorCodes();

            vdbConfiguration.getVdbStatus().addLogMessage("Execute change OraUserPassword with exclude codes: " + String.join(", ", chpwdExcludeCodes));

            chpwdScript = copyResourceFile("chpwd.sh", vdbConfiguration.getMountConfiguration().getTarget() + "/scripts", "chpwd.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), chpwdScript.getAbsolutePath());
            List<String> chpwdScriptParameters = new ArrayList<>();
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getOracleHome());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            chpwdScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUser());

            chpwdScriptOutput = executeScript(vdbConfiguration, chpwdScript.getName(), chpwdScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

            logger.info("chpwdScriptOutput {}", chpwdScriptOutput);

            List<String> chpwdScriptExecutionErrors = getAnyErrorLines(chpwdScriptOutput, chpwdExcludeCodes);
            if (!chpwdScriptExecutionErrors.isEmpty()) {
                if (failOnError) {
                    throw new AgentException(MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            chpwdScript.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput));
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            chpwdScript.getAbsolutePath(), StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput), "WARNING");
                }
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage("Oracle change OraUserPassword script executed in " +
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + chpwdScriptOutput);
            }
        } finally {
            if (chpwdScript != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), chpwdScript.getAbsolutePath());
            }
        }

        return chpwdScriptOutput;
    }

    /**
     * Copies and runs restore_script_13_service_name.sh with ORACLE_HOME, destination SID and
     * db_unique_name (a different order from the default parameters), fails on any error line
     * outside the common list and removes the script in finally. The returned output carries the
     * service name marker lines.
     */
    public String executeServiceNameScript(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
        File serviceNameScript = null;
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String serviceNameScriptOutput;
        try {
            vdbConfiguration.getVdbStatus().addLogMessage("Execute update Service Name script with no exclude codes.");

            serviceNameScript = copyResourceFile("restore_script_13_service_name.sh", vdbConfiguration.getMountConfiguration().getTarget() + "/scripts", "restore_script_13_service_name.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), serviceNameScript.getAbsolutePath());
            List<String> scriptParameters = new ArrayList<>();
            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleHome());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            scriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());

            serviceNameScriptOutput = executeScript(vdbConfiguration, serviceNameScript.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());

            List<String> scriptExecutionErrors = getAnyErrorLines(serviceNameScriptOutput, getCopyOfAllExcludedErrorCodes());
            if (!scriptExecutionErrors.isEmpty()) {
                            throw new AgentException(MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            serviceNameScript.getAbsolutePath(), StringUtils.join(scriptExecutionErrors, "; "), serviceNameScriptOutput));
                }
                vdbConfiguration.getVdbStatus().addLogMessage("Oracle update Service Name script executed in " +
                        Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())) + ", execution output: " + serviceNameScriptOutput);
        } finally {
            if (serviceNameScript != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), serviceNameScript.getAbsolutePath());
            }
        }

        return serviceNameScriptOutput;
    }

    /**
     * Streams a classpath resource into directoryPath/fileNameTo, truncating any existing file. A
     * missing resource fails requireNonNull and a missing directory fails the FileOutputStream;
     * both end up as AgentException with the message only. The file is created by the agent's own
     * process, so callers change its owner afterwards.
     */
    public File copyResourceFile(String fileNameFrom, String directoryPath, String fileNameTo) throws AgentException {
        File destinationFile = new File(directoryPath, fileNameTo);
        try (InputStream initialStream = getClass().getClassLoader().getResourceAsStream(fileNameFrom);
             OutputStream outStream = new FileOutputStream(destinationFile)) {
            Objects.requireNonNull(initialStream).transferTo(outStream);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
        return destinationFile;
    }

    /**
     * Runs chown to the database OS user and group; the command prints nothing on success, so any
     * output is treated as failure. Paths ending in .sh (after trimming) also get u+x, with the
     * same output rule.
     */
    public void changeOwnerForFileOrDirectory(DatabaseVariables databaseVariables, String fileOrDirectoryPath) throws AgentException {
        final String changeOwnerCommand = GenericCommandBuilder.buildChangeOwnerCommand(
                databaseVariables.getOsUser(), databaseVariables.getOsGroup(), fileOrDirectoryPath);
        String outputChangeOwnerCommand = CommandLineExecutor.executeCommandLineWithMockedLogs(changeOwnerCommand);
        if (StringUtils.isNotEmpty(outputChangeOwnerCommand)) {
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ", changeOwnerCommand, outputChangeOwnerCommand));
        }
        if(fileOrDirectoryPath.trim().endsWith(".sh")) {
            String grantExecutionPermissionsOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildGrantExecutionPermissionsCommand(fileOrDirectoryPath, "u+x"));
            if (StringUtils.isNotEmpty(grantExecutionPermissionsOutput)) {
                throw new AgentException(MessageFormat.format("Can not make file ''{0}'' executable. Command output: ''{1}'' ", fileOrDirectoryPath, grantExecutionPermissionsOutput));
            }
        }
    }

    /**
     * Runs a script by name from target/scripts as the Oracle OS user.
     */
    public String executeScript(VdbConfiguration vdbConfiguration, String fileName, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        return executeScript(vdbConfiguration.getOracleVariables(),
                vdbConfiguration.getMountConfiguration().getTarget() + "/scripts", fileName, params, logs);
    }

    /**
     * Builds 'path/file arg1 arg2 ...' with each argument quoted by quoteShellArgument, wraps it
     * to run as the OS user from oracleVariables and returns the raw combined output; deciding
     * what counts as an error is left to the caller. Null params run the script without arguments,
     * and null logs skips the timing entry.
     */
    public String executeScript(OracleVariables oracleVariables, String path, String fileName, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(MessageFormat.format("{0}/{1}", path, fileName));
        if (params != null) {
            for (String param : params) {
                scriptCommandBuilder.append(" ").append(quoteShellArgument(param));
            }
        }
        final String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithParams(oracleVariables.toDatabaseVariables(), scriptCommandBuilder.toString());
        String bashCommandOutput = CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);

        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        }

        return bashCommandOutput;
    }

    /**
     * Same as the path variant but always uses target/scripts and hands oracleSid to the command
     * builder together with the OracleVariables.
     */
    public String executeScript(VdbConfiguration vdbConfiguration, String fileName, List<String> params, String oracleSid, List<String> logs) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(
                MessageFormat.format("{0}{1}/{2}", vdbConfiguration.getMountConfiguration().getTarget(), "/scripts", fileName));
        if (params != null) {
            for (String param : params) {
                scriptCommandBuilder.append(" ").append(quoteShellArgument(param));
            }
        }
        final String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables(),
                scriptCommandBuilder.toString(), oracleSid);

        return executeAndLogBashCommand(logs, startTimestamp, executeAsUserCommand);
    }

    /**
     * Example: if Utils.shellQuote turns the value a b into 'a b', the replace yields '\''a b'\'',
     * so the quotes survive inside the outer single-quoted command string.
     */
    private static String quoteShellArgument(String value) {
        // Quoted twice: for the script's command line, and for the bash -c '…' (su -c '…' on AIX) that runs it as the OS user.
        return Utils.shellQuote(value).replace("'", "'\\''");
    }

    private String executeAndLogBashCommand(List<String> logs, Timestamp startTimestamp, String executeAsUserCommand) throws IOException, InterruptedException, AgentException {
        String bashCommandOutput = CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);

        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        }

        return bashCommandOutput;
    }

    /**
     * Generates the RMAN-path ALTER DATABASE script (isLiveDb false), registers it for removal,
     * runs it through the wrapper and throws with script text, output and errors if any
     * non-excluded error remains.
     */
    private void executeAlterDatabaseAndServiceNameScript(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> rmList, List<String> excludeCodes) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatabaseScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatabaseScriptContent = alterDatabaseCommandRman(vdbConfiguration, alterDatabaseScriptPath, oracleFiles, dataDir);
        rmList.add(alterDatabaseScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatabaseScriptPath);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing alter database and service name script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatabaseScriptPath, String.join(", ", excludeCodes)));
        String alterDatabaseScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Alter database and service name script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatabaseScriptErrors = getAnyErrorLines(alterDatabaseScriptOutput, excludeCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute alter database Script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}",
                    alterDatabaseScriptContent, alterDatabaseScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

    /**
     * Writes only RENAME FILE statements, after renameFileAndChangeDatafileName has already moved
     * each datafile on disk, then runs them through the wrapper; errors not in excludeCodes throw
     * with the script text and output.
     */
    private void renameAndAlterDatafiles(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> rmList, List<String> excludeCodes) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatafilesScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatafilesScriptContent = createFileWithAlterDatafilesOnlyCommands(vdbConfiguration, alterDatafilesScriptPath, oracleFiles, dataDir);
        rmList.add(alterDatafilesScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatafilesScriptPath);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatafilesScriptPath, String.join(", ", excludeCodes)));
        String alterDatafilesScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Rename and alter datafiles executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatafilesScriptErrors = getAnyErrorLines(alterDatafilesScriptOutput, excludeCodes);
        if (!alterDatafilesScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to rename and  alter datafiles. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}",
                    alterDatafilesScriptContent, alterDatafilesScriptOutput, StringUtils.join(alterDatafilesScriptErrors, ";\n")));
        }
    }

    /**
     * Generates and runs the select-files script, then returns online log, data and temp file
     * names keyed by their markers in that insertion order. With shutdownImmediate the script ends
     * with shutdown immediate; a non-blank pfilePath mounts with that pfile. Only ORA- lines are
     * checked, and a reported block change tracking file is renamed on the way. Empty log or data
     * lists throw; an empty temp list is allowed.
     */
    private Map<String, List<String>> executeValuesSelect(VdbConfiguration vdbConfiguration, List<String> rmList, boolean shutdownImmediate, String pfilePath) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String selectFilesScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String selectFilesScriptContent = selectFilesCommand(vdbConfiguration, selectFilesScriptPath, shutdownImmediate, pfilePath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, selectFilesScriptPath);
        rmList.add(selectFilesScriptPath);
        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
        excludedErrorCodes.add("ORA-01109");
        excludedErrorCodes.add("ORA-19755");
        excludedErrorCodes.add("ORA-19750");
        excludedErrorCodes.add("ORA-27037");
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", selectFilesScriptPath, String.join(", ", excludedErrorCodes)));
        String selectFilesScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select files script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> selectFilesScriptErrors = excludeErrorCodes(getOracleErrorLines(selectFilesScriptOutput), excludedErrorCodes);
        if (!selectFilesScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    selectFilesScriptContent, selectFilesScriptOutput, StringUtils.join(selectFilesScriptErrors, ";\n")));
        }

        // Same tracking-file handling as after script 4 of the RMAN restore: status rows or
        // ORA-19750 lead to a rename before the lists are returned.
        List<String> blockChangeTrackingStatus = getLines(selectFilesScriptOutput, ".*" + BCT_STATUS_KEY + ".*", BCT_STATUS_KEY);
        boolean wasEnabled = selectFilesScriptOutput.contains("ORA-19750");
        if (blockChangeTrackingStatus.contains("ENABLED") || wasEnabled) {
            final List<String> blockChangeTrackingFilename;
            if (wasEnabled) {
                blockChangeTrackingFilename = Arrays.stream(selectFilesScriptOutput.split("\n"))
                        .filter(l -> l.contains("ORA-19750"))
                        .map(l -> l.substring("ORA-19750: change tracking file: ".length()))
                        .map(l -> l.substring(1, l.length() - 1))
                        .collect(Collectors.toList());
            } else {
                blockChangeTrackingFilename = getLines(selectFilesScriptOutput, ".*" + BCT_FILENAME_KEY + ".*", BCT_FILENAME_KEY);
            }
            renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, blockChangeTrackingFilename);
        }

        List<String> logFiles = getLines(selectFilesScriptOutput, ".*" + LOGFILE_KEY + ".*", LOGFILE_KEY);
        List<String> dataFiles = getLines(selectFilesScriptOutput, ".*" + DATAFILE_KEY + ".*", DATAFILE_KEY);
        List<String> tempFiles = getLines(selectFilesScriptOutput, ".*" + TEMPFILE_KEY + ".*", TEMPFILE_KEY);

        // Temp files are optional; both the log and the data lists must have at least one entry.
        if (!logFiles.isEmpty() && !dataFiles.isEmpty()) {
            return new LinkedHashMap<String, List<String>>() {{
                put(LOGFILE_KEY, logFiles);
                put(DATAFILE_KEY, dataFiles);
                put(TEMPFILE_KEY, tempFiles);
            }};
        } else {
            throw new AgentException(MessageFormat.format("Select Oracle files script return no required data for {0} {1}",
                    logFiles.isEmpty() ? "logFiles" : "", dataFiles.isEmpty() ? "dataFiles" : ""));
        }
    }

    /**
     * Uses only the first reported tracking file. Its new path keeps everything after the first
     * two folders and prefixes the target, e.g. /u01/oradata/DB/bct.f with target /mnt/v1 becomes
     * /mnt/v1/DB/bct.f. The rename script is registered for cleanup and run through the wrapper;
     * with an empty exclusion list every ORA- line fails.
     */
    private void renameAndEnableBlockChangeTrackingFlow(VdbConfiguration vdbConfiguration,
                                                               List<String> rmList,
                                                               List<String> blockChangeTrackingFilename) throws IOException, InterruptedException {
        // check old and new values, if the value is the same as new one return
        if (Objects.equals(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget())){
           return;
        }
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String renameBlockChangeTrackingFileScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        rmList.add(renameBlockChangeTrackingFileScriptPath);
        String renameBlockChangeTrackingFileScriptContent = renameBlockChangeTrackingFile(vdbConfiguration,
                renameBlockChangeTrackingFileScriptPath,
                blockChangeTrackingFilename.get(0),
                replaceFoldersFromLeftSideOfPath(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget(), 2));
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", renameBlockChangeTrackingFileScriptPath, ""));
        String renameBlockChangeTrackingFileScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                getSqlplusWrapperScriptParameters(vdbConfiguration, renameBlockChangeTrackingFileScriptPath),
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select files script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> renameBlockChangeTrackingFileScriptErrors = excludeErrorCodes(getOracleErrorLines(renameBlockChangeTrackingFileScriptOutput), Collections.emptyList());
        if (!renameBlockChangeTrackingFileScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute rename block change tracking files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    renameBlockChangeTrackingFileScriptContent, renameBlockChangeTrackingFileScriptOutput, StringUtils.join(renameBlockChangeTrackingFileScriptErrors, ";\n")));
        }
    }

    /**
     * Builds 'startup mount' followed by the rename statement; the doubled quotes in the pattern
     * become single SQL quotes around both names, and 'set define off' keeps sqlplus from treating
     * & in paths as substitution variables. The script contains no shutdown.
     */
    private String renameBlockChangeTrackingFile(VdbConfiguration vdbConfiguration, String scriptFilePath,
                                                        String oldName, String newName) throws IOException, InterruptedException {
        String scriptFileContent = MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "startup mount;\n" +
                "alter database rename file ''{0}'' to ''{1}'';\n", oldName, newName);
        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
    }

    /**
     * Return map { ===datafile===: [list of datafiles] }
     */
    private Map<String, List<String>> executeDatafilesOnlySelect(VdbConfiguration vdbConfiguration, List<String> rmList) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String selectDatafilesOnlyScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        // The query has no startup line, so it runs against the database in whatever state script
        // 6 left it; ORA-01109 is excluded below.
        String selectDatafilesOnlyScriptContent = selectDatafilesOnlyCommand(vdbConfiguration, selectDatafilesOnlyScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, selectDatafilesOnlyScriptPath);
        rmList.add(selectDatafilesOnlyScriptPath);
        List<String> excludedErrorCodes = ProcessService.getCopyOfAllExcludedErrorCodes();
        excludedErrorCodes.add("ORA-01109"); // ORA-01109: database not open
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select datafiles only script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", selectDatafilesOnlyScriptPath, String.join(", ", excludedErrorCodes)));
        String selectDatafilesOnlyScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select datafiles only script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> selectDatafilesOnlyScriptErrors = excludeErrorCodes(getOracleErrorLines(selectDatafilesOnlyScriptOutput), excludedErrorCodes);
        if (!selectDatafilesOnlyScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    selectDatafilesOnlyScriptContent, selectDatafilesOnlyScriptOutput, StringUtils.join(selectDatafilesOnlyScriptErrors, ";\n")));
        }
        List<String> datafiles = getLines(selectDatafilesOnlyScriptOutput, ".*" + DATAFILE_KEY + ".*", DATAFILE_KEY);
        // return list with datafiles (list of datafiles returned or throw AgentException)
        if (datafiles.isEmpty()) {
            throw new AgentException("Select datafiles only script return no required data for datafiles");
        }
        return new LinkedHashMap<String, List<String>>() {{put(DATAFILE_KEY, datafiles);}};
    }

    /**
     * Execute script defined in startupNoMountCommand
     */
    private void executeNoMountScript(VdbConfiguration vdbConfiguration,
                                             List<String> rmList,
                                             String spfileName,
                                             String oracleTemporaryPFile,
                                             String dataDir) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String startupNoMountPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        // Produces startup nomount with the temporary pfile, create spfile at
        // target/dataDir/<spfileName>, a forced nomount restart, _omf disabled in the spfile and
        // shutdown immediate.
        String scriptFileContent = startupNoMountCommand(vdbConfiguration, startupNoMountPath, oracleTemporaryPFile, spfileName, dataDir);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPath);
        rmList.add(startupNoMountPath);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        String startupNoMountScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute startup nomount script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Execute script defined in startupNoMountCommandForLiveDB
     */
    private void executeNoMountScriptForLiveDB(VdbConfiguration vdbConfiguration, List<String> rmList, String spFilePath, String oracleTemporaryPFile) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String startupNoMountPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        // Same statements as the RMAN variant, but the spfile is recreated at the caller's full
        // spFilePath.
        String scriptFileContent = startupNoMountCommandForLiveDB(vdbConfiguration, startupNoMountPath, oracleTemporaryPFile, spFilePath);
        rmList.add(startupNoMountPath);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPath);
        String startupNoMountScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute startup nomount script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Execute script defined in updateWalletRootCommand
     */
    private void executeUpdateWalletRootPath(VdbConfiguration vdbConfiguration, String walletRootPath, boolean doStartupAndShutdown) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String updateWalletPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        // doStartupAndShutdown adds 'startup mount' before and 'shutdown immediate' after the two
        // ALTER SYSTEM statements; ORA-01507 and ORA-01109 are tolerated for either mount state.
        String scriptFileContent = updateWalletRootCommand(vdbConfiguration, updateWalletPath, walletRootPath, doStartupAndShutdown);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, updateWalletPath);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        excludeCodes.add("ORA-01109"); // ORA-01109: database not open
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute update wallet root path ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", updateWalletPath, String.join(", ", excludeCodes)));
        String updateWalletRootScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Update wallet script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> scriptErrors = getAnyErrorLines(updateWalletRootScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute update wallet root path script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, updateWalletRootScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Runs the 'create pfile from spfile' SQL through the wrapper; on success the temporary pfile
     * named inside it exists for the caller to read and edit.
     */
    private void executeOracleTemporaryPFileScript(VdbConfiguration vdbConfiguration, String sqlScriptFilePath) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        List<String> excludeCodes = ProcessService.getCopyOfAllExcludedErrorCodes();
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute Oracle temporary pfile script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", sqlScriptFilePath, String.join(", ", excludeCodes)));
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, sqlScriptFilePath);
        String createPfileOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle temporary pfile script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> errors = getAnyErrorLines(createPfileOutput, excludeCodes);
        if (!errors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute create pfile. Script output:\n{0}\nScript errors:\n{1}",
                    createPfileOutput,
                    StringUtils.join(errors, ";\n")));
        }
    }

    /**
     * @return List of directories to create
     */
    private List<String> processPfileContentForLiveDB(VdbConfiguration vdbConfiguration, String pFile, String dataDir) throws AgentException {
        List<String> directoriesToCreate = new ArrayList<>();
        Map<String, String> replaceMap = getReplaceMapForPathParameters(vdbConfiguration, true, dataDir, directoriesToCreate);
        replaceMap.put("*.db_unique_name", MessageFormat.format("*.db_unique_name=''{0}''", vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10", "*.log_archive_dest_state_10='ENABLE'");
        List<String> removeKeysList = new ArrayList<>();
        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        addOracleOptionalParameters(vdbConfiguration, replaceMap, new ArrayList<>());
        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File pfileHandle = new File(pFile);
        try (FileReader fileReader = new FileReader(pfileHandle);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            // removeCommentFromTail strips everything from the first '#' and passes null through,
            // which ends the loop at end of file.
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                // skip lines with words '.__'
                if (!line.contains(".__")) {
                    // The key is the text before the first '=', untrimmed; a value that itself
                    // contains '=' (such as LOCATION=...) still gives two or more parts.
                    String[] split = line.split("=");
                    if (split.length >= 2) {
                        String key = split[0];
                        if (removeKeysList.contains(key)) {
                            line = "";
                        } else if (replaceMap.containsKey(key)) {
                            // Removing the consumed entry keeps it from being appended again at
                            // the end; a key that appears twice in the file is replaced only at
                            // its first occurrence.
                            line = replaceMap.remove(key);
                        } else if (line.startsWith("*.control_files=")) {
                            line = changePathForMultipleFilesInParameterValueForLiveDB(line, vdbConfiguration.getMountConfiguration().getTarget(), null);
                        } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                            if (isValidDbRecoveryFileDestSize(line)) {
                                addDefaultDbRecoveryFileDestSize = false;
                            } else {
                                line = "";
                            }
                        }
                    }
                    if (StringUtils.isNotBlank(line)) {
                        lines.add(line);
                    }
                }
            }
            if (addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=" + DEFAULT_DB_RECOVERY_FILE_DEST_SIZE); // Default value if missing or invalid
            }
            // Unconsumed entries come from a HashMap, so appended lines have no fixed order.
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''", pFile, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(pfileHandle);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                bufferedWriter.write(s);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''", pFile, ex.getMessage()));
        }

        return directoriesToCreate;
    }

    /**
     * @return job_queue_processes's value between 0 and 100
     */
    private String getEligibleJobQueueProcessesValue(String param) {
        // Examples: '50' gives 50, '150' or '-1' gives 0, and 'abc', ' 5' (parseInt does not trim)
        // or null give 0 with a warning.
        try {
            int value = Integer.parseInt(param);
            if (value < 0 || value > 100) {
                logger.warn("job_queue_processes value must be between 0 and 100");
                return DEFAULT_JOB_QUEUE_PROCESSES;
            }
            return String.valueOf(value);
        } catch (NumberFormatException ex) {
            logger.warn("job_queue_processes value {} is not integer", param);
            return DEFAULT_JOB_QUEUE_PROCESSES;
        }
    }

    /**
     * @return path parameters replace map
     */
    private Map<String, String> getReplaceMapForPathParameters(VdbConfiguration vdbConfiguration, boolean isLiveDB, String dataDir, List<String> directoriesToCreate) {
        // Example with target /mnt/v1, dataDir data and destination SID VDB:
        // diagnostic_dest='/mnt/v1', db_create_file_dest and
        // db_create_online_log_dest_1='/mnt/v1/data', audit_file_dest='/mnt/v1/admin/VDB/adump',
        // db_recovery_file_dest='/mnt/v1/FRA'. The doubled quotes in each pattern become single
        // quotes, and keys carry the '*.' prefix so they match whole pfile keys.
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("*.diagnostic_dest", MessageFormat.format("*.diagnostic_dest=''{0}''", vdbConfiguration.getMountConfiguration().getTarget()));
        String vdbDataDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), dataDir);
        replaceMap.put("*.db_create_online_log_dest_1", MessageFormat.format("*.db_create_online_log_dest_1=''{0}''", vdbDataDir));
        replaceMap.put("*.db_create_file_dest", MessageFormat.format("*.db_create_file_dest=''{0}''", vdbDataDir));
        String vdbAuditFileDestDir = MessageFormat.format("{0}/admin/{1}/adump", vdbConfiguration.getMountConfiguration().getTarget(), vdbConfiguration.getOracleVariables().getOracleDstSid());
        replaceMap.put("*.audit_file_dest", MessageFormat.format("*.audit_file_dest=''{0}''", vdbAuditFileDestDir));
        String dbRecoveryFileDestDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "FRA");
        replaceMap.put("*.db_recovery_file_dest", MessageFormat.format("*.db_recovery_file_dest=''{0}''", dbRecoveryFileDestDir));
        // Null skips recording; otherwise the data, audit and recovery directories are added in
        // that order.
        if (null != directoriesToCreate) {
            directoriesToCreate.add(vdbDataDir);
            directoriesToCreate.add(vdbAuditFileDestDir);
            directoriesToCreate.add(dbRecoveryFileDestDir);
        }
        return replaceMap;
    }

    /**
     * Replaces the directory of every file in the parameter value with newPathPrefix/dataDir,
     * optionally adding a counter to each file name
     */
    private String changePathForMultipleFilesInParameterValue(String wholeParameterLine, String dataDir, String newPathPrefix, boolean addCounterToResultFilename) {
        // Example: *.control_files='/u01/a/control01.ctl','/u02/b/control02.ctl' with prefix
        // /mnt/v1, dataDir data and counter on becomes
        // *.control_files='/mnt/v1/data/control01.ctl_1','/mnt/v1/data/control02.ctl_2'. Quotes
        // are removed before splitting and re-added per file; only the text between the first and
        // second '=' is treated as the value.
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1]; // The last element in the path
                if (addCounterToResultFilename) {
                    // The '#' number pattern prints the counter without digit grouping, so 1000
                    // stays 1000.
                    oldFileName = MessageFormat.format("{0}_{1,number,#}", oldFileName, i + 1); // Concatenate counter to the end of file name
                }
                String newPath = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
                parameterFilesSplit[i] = newPath;
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }


    // Rewrites every file path of a "name=path1,path2" line onto the new prefix, dropping the first folders of each path
    private String changePathForMultipleFilesInParameterValueForLiveDB(String wholeParameterLine, String newPathPrefix,
                                                                       List<String> directoriesToCreate) {
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        // Example: '/u01/oradata/DB/c1.ctl' with prefix /mnt/v1 loses u01 and oradata and becomes
        // '/mnt/v1/DB/c1.ctl'. The only caller in this class passes null for directoriesToCreate.
        String[] pathPrefixSplit = newPathPrefix.replaceAll("//", "/").split("/");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            replaceFoldersFromLeftSideOfPath(2, pathPrefixSplit, parameterFilesSplit, i);
            if (null != directoriesToCreate) {
                directoriesToCreate.add(parameterFilesSplit[i].replaceAll("'", ""));
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }

    /**
     * Drops the first removeFoldersFromLeftSideOfOriginalPath folders and puts the rest under
     * newDataPath. Splitting an absolute path yields a leading empty element, hence the +1:
     * /u01/oradata/DB/bct.f gives ['', u01, oradata, DB, bct.f], copying from index 3 keeps
     * DB/bct.f, and with /mnt/v1 the result is /mnt/v1/DB/bct.f. Double slashes are collapsed
     * first so they add no empty folders.
     */
    private String replaceFoldersFromLeftSideOfPath(String originalPath, String newDataPath,
                                                    int removeFoldersFromLeftSideOfOriginalPath) {
        String[] oldPathSplitByParts = originalPath.replaceAll("//", "/").split("/");
        String[] pathPrefixSplit = newDataPath.replaceAll("//", "/").split("/");
        if (oldPathSplitByParts.length > 0) {
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts, removeFoldersFromLeftSideOfOriginalPath + 1, oldPathSplitByParts.length);
            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            return StringUtils.join(newPath, "/");
        } else {
            return originalPath;
        }
    }

    /**
     * Keeps only the file name of each comma-separated path and places it under
     * newPathPrefix/dataDir, wrapped in single quotes; e.g. /u01/oradata/DB/system01.dbf becomes
     * '/mnt/v1/data/system01.dbf'. Callers strip the quotes for use in RENAME FILE statements.
     */
    private String changePathForMultipleFilesInValue(String wholeParameterLine, String dataDir,
                                                     String newPathPrefix) {
        String parameterValue = wholeParameterLine.replaceAll("'", "");
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
            }
        }
        return StringUtils.join(parameterFilesSplit, ",");
    }

    /**
     * Array form of the path rewrite: element i is replaced in place by the rewritten path wrapped
     * in single quotes; other elements are untouched.
     */
    private void replaceFoldersFromLeftSideOfPath(int removeFoldersFromLeftSideOfOriginalPath,
                                                  String[] pathPrefixSplit,
                                                  String[] parameterFilesSplit,
                                                  int i) {
        String parameterFilePath = parameterFilesSplit[i];
        String[] oldPathSplitByParts = parameterFilePath.replaceAll("//", "/").split("/");
        if (oldPathSplitByParts.length > 0) {
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts, removeFoldersFromLeftSideOfOriginalPath + 1, oldPathSplitByParts.length);
            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            parameterFilesSplit[i] = MessageFormat.format("''{0}''", StringUtils.join(newPath, "/"));
        }
    }

    /**
     * Rewrites the RMAN-path temporary pfile in place. Checks run in a fixed order per line and
     * the first match wins: numbered log_archive_dest entries, explicit removals, '.__' lines and
     * instance-scoped lines (both unless RAC-to-RAC), replace-map keys, control_files, recovery
     * size, db_name. Unconsumed replace entries and, when needed, the 10G recovery size are
     * appended at the end.
     */
    private void replacePfileValues(String oraclePFilePath,
                                    VdbConfiguration vdbConfiguration,
                                    String dataDir,
                                    boolean isClusterDatabase,
                                    boolean isRacToRac,
                                    boolean isFirstStart) throws AgentException {

        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("*.audit_file_dest",
                MessageFormat.format("*.audit_file_dest=''{0}/admin/{1}/adump''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_create_file_dest",
                MessageFormat.format("*.db_create_file_dest=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        dataDir));
        replaceMap.put("*.db_create_online_log_dest_1",
                MessageFormat.format("*.db_create_online_log_dest_1=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        dataDir));
        replaceMap.put("*.diagnostic_dest",
                MessageFormat.format("*.diagnostic_dest=''{0}''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.db_unique_name",
                MessageFormat.format("*.db_unique_name=''{0}''",
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_recovery_file_dest",
                MessageFormat.format("*.db_recovery_file_dest=''{0}/FRA''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.log_archive_dest_10",
                "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10",
                "*.log_archive_dest_state_10='ENABLE'");

        // Releases 11 and older additionally drop five parameters.
        int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);
        //remove OLD unnecessary params
        if (oracleVersion <= 11) {
            removeKeysList.add("*.fal_server");
            removeKeysList.add("*._deferred_log_dest_is_valid");
            removeKeysList.add("*.log_archive_config");
            removeKeysList.add("*.remote_listener");
            removeKeysList.add("*.pga_aggregate_limit");
        }

        // For a cluster source the VDB runs single-instance: cluster_database is forced false and
        // the source SID's instance_number and thread entries are removed.
        if (isClusterDatabase) {
            replaceMap.put("*.cluster_database", "*.cluster_database=false");
            removeKeysList.add("*.encrypt_new_tablespaces");
            removeKeysList.add("*.use_large_pages");
            removeKeysList.add("*.sql92_security");
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".instance_number");
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".thread");
        }

        // Data Guard broker files and FAL settings are always removed and the broker is forced
        // off, whatever the source.
        removeKeysList.add("*.dg_broker_config_file1");
        removeKeysList.add("*.dg_broker_config_file2");
        removeKeysList.add("*.fal_server");
        removeKeysList.add("*.fal_client");
        removeKeysList.add("*.log_archive_config");
        replaceMap.put("*.dg_broker_start", "*.dg_broker_start=FALSE");

        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        // Advanced parameters are merged last, so one with the same key as a default above (for
        // example db_recovery_file_dest) overwrites that default.
        addOracleOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);
        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File pfile = new File(oraclePFilePath);
        try (FileReader fr = new FileReader(pfile); BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = removeCommentFromTail(br.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();
                    // Drops every numbered archive destination, matched ignoring case, including
                    // log_archive_dest_10; the replace map still holds dest_10, so it is appended
                    // at the end with the recovery-area location. log_archive_dest_state_10 does
                    // not match the pattern and is replaced normally.
                    if (key.matches("(?i)\\*\\.log_archive_dest_\\d+")) {
                        line = "";
                    } else if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (!isRacToRac && line.contains(".__")) {
                        line = "";
                    } else if (!isRacToRac && isClusterDatabase && !key.startsWith("*.")) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    } else if (line.startsWith("*.control_files=")) {
                        line = changePathForMultipleFilesInParameterValue(
                                line,
                                dataDir,
                                vdbConfiguration.getMountConfiguration().getTarget(),
                                isFirstStart);
                    } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                        if (isValidDbRecoveryFileDestSize(line)) {
                            addDefaultDbRecoveryFileDestSize = false;
                        } else {
                            line = "";
                        }
                    } else if (line.startsWith("*.db_name")) {
                        String oldValue = split[1].replaceAll("'", "").trim();
                        String newValue = vdbConfiguration.getOracleVariables().getOracleDstSid().toUpperCase().trim();
                        if (isFirstStart || oldValue.equalsIgnoreCase(newValue)) {
                            line = MessageFormat.format("*.db_name=''{0}''", newValue);
                        }
                    }
                }
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            if (addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=" + DEFAULT_DB_RECOVERY_FILE_DEST_SIZE);
            }
            lines.addAll(replaceMap.values());

        } catch (Exception ex) {
            String errorMsg = MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''",
                    oraclePFilePath, ex.getMessage());
            throw new AgentException(errorMsg);
        }

        try (FileWriter fw = new FileWriter(pfile); BufferedWriter out = new BufferedWriter(fw)) {
            for (String line : lines) {
                out.write(line);
                out.newLine();
            }

            out.flush();
        } catch (Exception ex) {
            String errorMsg = MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''",
                    oraclePFilePath, ex.getMessage());
            throw new AgentException(errorMsg);
        }
    }

    /**
     * Takes the part before the first dot: '19.3.0' gives 19. A value without a dot throws
     * AgentException; a non-numeric first part throws NumberFormatException.
     */
    private int getMajorDatabaseReleaseNumber(VdbConfiguration vdbConfiguration) throws AgentException {
        String oracleVersion = vdbConfiguration.getOracleVariables().getOracleVersion();
        String[] versionParts = oracleVersion.split("\\.");
        if (versionParts.length > 1) {
            return Integer.parseInt(versionParts[0]);
        } else {
            throw new AgentException(MessageFormat.format("OracleVersion ''{0}'' is malformed.", oracleVersion));
        }
    }

    /**
     * Turns advanced parameters into pfile edits, skipping SpecialParameters names.
     * job_queue_processes is clamped by getEligibleJobQueueProcessesValue; the value 'remove' (any
     * case) adds '*.<name>' to the remove list; StringParameters names get a quoted value; others
     * are written raw, e.g. open_cursors=500 becomes *.open_cursors=500. job_queue_processes
     * defaults to 0 when not given. Names are used as given, so a key matches only a pfile line
     * with the same case.
     */
    private void addOracleOptionalParameters(VdbConfiguration vdbConfiguration,
                                             Map<String, String> replaceMap,
                                             List<String> removeKeysList) {
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());
        List<String> stringParameters = Arrays.stream(StringParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());
        vdbConfiguration.getVdbStatus().addLogMessage("Exclude following parameters: " + String.join(", ", excludeParameters), "DEBUG");
        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams()
                .stream()
                .filter(advancedParam -> !excludeParameters.contains(advancedParam.getName()))
                .collect(Collectors.toList());
        boolean isJobQueueProcessParamAdded = false;
        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                if ("job_queue_processes".equalsIgnoreCase(advancedParam.getName())) {
                    String jobQueueProcessValue = getEligibleJobQueueProcessesValue(advancedParam.getValue());
                    replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + jobQueueProcessValue);
                    isJobQueueProcessParamAdded = true;
                } else if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = MessageFormat.format("*.{0}", advancedParam.getName());
                    removeKeysList.add(keyToRemove);
                    vdbConfiguration.getVdbStatus()
                            .addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'null', it  will be removed from pfile parameters during parsing.",
                                    keyToRemove), "DEBUG");
                } else if (stringParameters.contains(advancedParam.getName())) {
                    replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}=''{1}''", advancedParam.getName(), advancedParam.getValue()));
                } else {
                    replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}={1}", advancedParam.getName(), advancedParam.getValue()));
                }
            }
        }

        if (!isJobQueueProcessParamAdded) {
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + DEFAULT_JOB_QUEUE_PROCESSES);
        }
    }

    /**
     * MySQL variant: keys are bare option names and lines use 'name = value'; 'remove' values add
     * the name to the remove list, and there is no job_queue_processes handling.
     */
    private void addMysqlOptionalParameters(VdbConfiguration vdbConfiguration,
                                            Map<String, String> replaceMap,
                                            List<String> removeKeysList) {
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());

        vdbConfiguration.getVdbStatus().addLogMessage("Exclude following parameters: " + String.join(", ", excludeParameters), "DEBUG");
        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams()
                .stream()
                .filter(advancedParam -> !excludeParameters.contains(advancedParam.getName()))
                .collect(Collectors.toList());

        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = advancedParam.getName();
                    removeKeysList.add(keyToRemove);
                    vdbConfiguration.getVdbStatus()
                            .addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'remove', it  will be removed from config parameters during parsing.",
                                    keyToRemove), "DEBUG");
                } else {
                    replaceMap.put(advancedParam.getName(), MessageFormat.format("{0} = {1}", advancedParam.getName(), advancedParam.getValue()));
                }
            }
        }
    }

    /**
     * Runs chown on the path with the user and group for the VDB type: Oracle and Postgres
     * variables give both, while MySQL uses the XtraBackup or RDS OS user as both user and group
     * name. Any shell output or exception fails; other VDB types throw.
     */
    public void changeFileOrDirectoryPermissions(VdbConfiguration vdbConfiguration,
                                                 String fileOrDirectory) throws AgentException {
        String osUser;
        String osGroup;
        switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
            case ORACLE:
                osUser = vdbConfiguration.getOracleVariables().getOsUser();
                osGroup = vdbConfiguration.getOracleVariables().getOsGroup();
                break;
            case MYSQL:
                boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
                osUser = isXtraBackup
                        ? vdbConfiguration.getMysqlXtraBackupParameters().getOsUser()
                        : vdbConfiguration.getMysqlRdsParameters().getOsUser();
                osGroup = osUser;
                break;
            case POSTGRES:
                osUser = vdbConfiguration.getPostgresVariables().getOsUser();
                osGroup = vdbConfiguration.getPostgresVariables().getOsGroup();
                break;
            default:
                throw new AgentException("Unsupported VDB type: " + vdbConfiguration.getMountConfiguration().getVdbType());
        }

        String changeOwnerOutput;
        try {
            changeOwnerOutput = CommandLineExecutor.executeCommandLine(
                    GenericCommandBuilder.buildChangeOwnerCommand(
                            osUser,
                            osGroup,
                            fileOrDirectory),
                    vdbConfiguration);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to change permissions of target directory ({0}) . Shell exception: ''{1}'' ",
                    fileOrDirectory,
                    ExceptionUtils.getMessage(e)));
        }
        if (StringUtils.isNotEmpty(changeOwnerOutput)) {
            throw new AgentException(MessageFormat.format("Failed to change permissions of target directory ({0}) . Shell error: ''{1}''",
                    fileOrDirectory,
                    changeOwnerOutput));
        }
    }

    /**
     * Lists matching entries directly in searchPath (no recursion) with a case-insensitive
     * wildcard; listFiles returns null when the path is not a readable directory, which is
     * reported like no match.
     */
    public File[] findFiles(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));
        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter, IOCase.INSENSITIVE));
        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else {
            String filesNames = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.joining("\n  "));
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + wildcardFilter + " found " + files.length + " file(s): \n" + filesNames);
            return files;
        }
    }

    /**
     * Like findFiles but insists on exactly one match; several matches throw with all their paths
     * listed.
     */
    public File findOnlyOneFile(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));
        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter, IOCase.INSENSITIVE));
        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else if (files.length > 1) {
            List<String> pathnames = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                    wildcardFilter,
                    searchPath,
                    StringUtils.join(pathnames, " ; ")));
        } else {
            File file = files[0];
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + wildcardFilter + " found exactly one file: " + file.getAbsolutePath());
            return file;
        }
    }

    /**
     * Walks all subdirectories of searchPath and matches each file name against the regex with
     * commons-io's default case sensitivity; exactly one match is required anywhere in the tree.
     */
    public File findOnlyOneFileRecursively(String searchPath, String regexFileFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", regexFileFilter, searchPath));

        Collection<File> files = FileUtils.listFiles(
                new File(searchPath),
                new RegexFileFilter(regexFileFilter),
                DirectoryFileFilter.DIRECTORY
        );
        if (files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", regexFileFilter, searchPath));
        } else if (files.size() > 1) {

            List<String> pathList = files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                    regexFileFilter,
                    searchPath,
                    StringUtils.join(pathList, " ; ")));
        } else {
            File file = (files.stream().findFirst().get());
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + regexFileFilter + " found exactly one file: " + file.getAbsolutePath());
            return file;
        }
    }



	/**
	 * Deletes the source instance lock file ORACLE_HOME/dbs/lk<SRCSID> (SID upper-cased, matched
	 * ignoring case). Returns null when no such file exists, throws when several names match,
	 * otherwise removes it by shell command and returns its path; the command's output is not
	 * checked.
	 */
	public String removeSrcLockFile(
			VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
		String searchPath = MessageFormat.format("{0}/dbs", vdbConfiguration.getOracleVariables().getOracleHome());
		String oldLock = "lk" + vdbConfiguration.getOracleVariables().getOracleSrcSid().toUpperCase();
		File[] files = (new File(searchPath)).listFiles((FileFilter) new WildcardFileFilter(oldLock, IOCase.INSENSITIVE));


		if (files == null || files.length == 0) {
			vdbConfiguration.getVdbStatus().addLogMessage("Lock file not found at " + searchPath);
			return null;
		}

		if (files.length > 1) {
			throw new AgentException(
					MessageFormat.format("Failed because found more than one lock file ''{0}/{1}'' ", searchPath, oldLock));
		}

		File lockFile = files[0];

		List<String> rmList = new ArrayList<>();

		rmList.add(lockFile.getAbsolutePath());

		String removeFileCommand = GenericCommandBuilder.buildRemoveFileCommand(rmList);

		CommandLineExecutor.executeCommandLine(removeFileCommand, vdbConfiguration);

		return lockFile.getAbsolutePath();
	}


	/**
	 * Writes ORACLE_HOME/dbs/init<dstSid>.ora with the single line
	 * spfile=<target>/<dataDir>/<spfileName>, e.g. spfile=/mnt/v1/data/spfileVDB.ora.
	 */
	private String createOracleInitFile(
			VdbConfiguration vdbConfiguration, String vdbTargetPath, String dataDir,
			String oldSpfileName) throws AgentException, IOException, InterruptedException {
		String initFilePath = MessageFormat.format("{0}/dbs/init{1}.ora", vdbConfiguration
				.getOracleVariables().getOracleHome(), vdbConfiguration.getOracleVariables().getOracleDstSid());
		String content = MessageFormat.format("spfile={0}/{1}/{2}", vdbTargetPath, dataDir, oldSpfileName);

		createFileAsUser(vdbConfiguration, initFilePath, content);

		return initFilePath;
	}


	/**
	 * Live-DB variant: the init file points at the full spfile path found in the target.
	 */
	private String createOracleInitFileForLiveDB(
			VdbConfiguration vdbConfiguration, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String initFilePath = MessageFormat.format("{0}/dbs/init{1}.ora", vdbConfiguration
				.getOracleVariables().getOracleHome(), vdbConfiguration.getOracleVariables().getOracleDstSid());
		String content = MessageFormat.format("spfile={0}", spFilePath);

		createFileAsUser(vdbConfiguration, initFilePath, content);

		return initFilePath;
	}


	/**
	 * Creates the file as the Oracle OS user and writes the content; any output from the create
	 * command counts as failure.
	 */
	public void createFileAsUser(
			VdbConfiguration vdbConfiguration, String filePath, String content)
			throws AgentException, IOException, InterruptedException {
		String createFileOutputAsOracleOutput = createFileByCommandLine(vdbConfiguration, filePath, content);

		if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
			throw new AgentException(
					MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", filePath,
							createFileOutputAsOracleOutput));
		}
	}


	/**
	 * SQL for the nomount step. The quote-backslash runs in the pattern produce '\'' around each
	 * path, which createFileByCommandLine turns back into a single quote, so a pfile /tmp/x.acc is
	 * written as pfile='/tmp/x.acc'. Statements: nomount with the pfile, create the spfile at
	 * target/dataDir/spfileName, forced nomount restart, disable _omf in the spfile, shutdown.
	 */
	private String startupNoMountCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spfileName, String dataDir)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"startup nomount pfile=''\\''''{0}''\\'''';\ncreate spfile=''\\''''{1}/{3}/{2}''\\'''' from pfile=''\\''''{0}''\\'''';\nstartup nomount force;\nalter system set \\\"_omf\\\" = disabled scope=spfile;\nshutdown immediate;",
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						spfileName, dataDir);


		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}

	private String startupNoMountCommandForLiveDB(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"startup nomount pfile=''\\''''{0}''\\'''';\ncreate spfile=''\\''''{1}''\\'''' from pfile=''\\''''{0}''\\'''';\nstartup nomount force;\nalter system set \\\"_omf\\\" = disabled scope=spfile;\nshutdown immediate;",
						oraclePFilePath, spFilePath);

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	/**
	 * Sets wallet_root (spfile only) and tde_configuration to a FILE keystore; with
	 * doStartupAndShutdown the statements are wrapped in 'startup mount;' and 'shutdown
	 * immediate;'.
	 */
	private String updateWalletRootCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String walletRootPath, boolean doStartupAndShutdown)
			throws IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"{0}alter system set wallet_root=''\\''''{1}''\\'''' scope=spfile;\nalter system set tde_configuration=''\\''''KEYSTORE_CONFIGURATION=FILE''\\'''' scope=both;{2}",
						doStartupAndShutdown ? "startup mount;\n" : "", walletRootPath,
						doStartupAndShutdown ? "\n shutdown immediate;" : "");

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	/**
	 * One statement: create the spfile at target/dataDir/spfileName from the given pfile; the
	 * placeholders {1}/{3}/{2} place target, dataDir and name in that path order.
	 */
	private String createSpfileFromPfileCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spfileName, String dataDir)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"create spfile=''\\''''{1}/{3}/{2}''\\'''' from pfile=''\\''''{0}''\\'''';\n",
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						spfileName, dataDir);

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String alterDatabaseCommandForLiveDB(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		return createFileWithAlterCommands(vdbConfiguration, scriptFilePath, oracleFiles, dataDir, true);
	}


	private String alterDatabaseCommandRman(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		return createFileWithAlterCommands(vdbConfiguration, scriptFilePath, oracleFiles, dataDir, false);
	}


	/**
	 * Builds the ALTER DATABASE script shared by the live and RMAN flows. Each non-blank path from
	 * every list gets a new location, an optional datafile rename, and a RENAME FILE statement
	 * when it differs ignoring case. Without RAC-to-RAC the script mounts first, ends backup, and
	 * restarts at the end; both variants disable flashback, open and shut down. Entries follow the
	 * map's order, so log files come before datafiles and tempfiles.
	 */
	private String createFileWithAlterCommands(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir, boolean isLiveDb)
			throws AgentException, IOException, InterruptedException {
		boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
		StringBuilder scriptFileContent = new StringBuilder();


		if (!isRacToRac) {
			scriptFileContent.append("startup mount;\n");
		}

		for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
			for (String oldPath : oracleFilesEntry.getValue()) {
				if (StringUtils.isNotBlank(oldPath)) {
					// RMAN files outside /main_pool/ and /secondary_pool/ keep only their name
					// under target/dataDir; live files and pool paths drop their first two folders
					// and go under the target. Examples with target /mnt/v1 and dataDir data:
					// /u01/oradata/DB/sys01.dbf gives /mnt/v1/data/sys01.dbf;
					// /main_pool/0001/DB/sys01.dbf gives /mnt/v1/DB/sys01.dbf.
					String newPath = ((!isLiveDb) && (!oldPath.startsWith("/main_pool/")) &&
							(!oldPath.startsWith("/secondary_pool/"))) ? changePathForMultipleFilesInValue(oldPath, dataDir,
							vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "") :
							replaceFoldersFromLeftSideOfPath(oldPath, vdbConfiguration
									.getMountConfiguration().getTarget(), 2);

					if ((oracleFilesEntry.getKey().equals(DATAFILE_KEY)) &&

							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameFrom())) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameTo()))) {
						// Moves the datafile on disk while the script is still being built, so the
						// file already carries its new name when the RENAME statement runs.
						newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
					}


					// Skips no-op renames, compared ignoring case.
					if (!oldPath.equalsIgnoreCase(newPath)) {


						scriptFileContent.append(MessageFormat.format(
								"ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n",
								oldPath, newPath));
					}
				}
			}
		}


		if (!isRacToRac) {
			scriptFileContent.append("alter database end backup;\n");
		}

		scriptFileContent.append("alter database flashback off;\n");
		scriptFileContent.append("alter database open;\n");

		// Only the RMAN non-RAC variant sets service_names to the destination SID and enables _omf
		// in the spfile again after the nomount script disabled it.
		if ((!isRacToRac) && (!isLiveDb)) {


			scriptFileContent.append(
					MessageFormat.format("alter system set service_names=''\\''''{0}''\\'''';\n",
							vdbConfiguration.getOracleVariables().getOracleDstSid()));

			scriptFileContent.append(
					MessageFormat.format("alter system set \\\"_omf\\\" = {0} scope=spfile;\n",
							"enabled"));
		}

		scriptFileContent.append("shutdown immediate;\n");

		// Live copies whose SIDs differ restart only to mount; all other non-RAC copies start
		// fully.
		if (!isRacToRac) {
			boolean isSrcAndDstSidsAreDifferent = !vdbConfiguration.getOracleVariables().getOracleSrcSid()
					.equalsIgnoreCase(vdbConfiguration.getOracleVariables().getOracleDstSid());
			scriptFileContent.append(
					MessageFormat.format("startup{0};\n",
							((isLiveDb) && (isSrcAndDstSidsAreDifferent)) ? " mount" : ""));
		}


		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
	}


	/**
	 * Rename-only script for the optional datafile renaming after script 6: no startup, open or
	 * shutdown, and every path gets the name-only mapping under target/dataDir.
	 */
	private String createFileWithAlterDatafilesOnlyCommands(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		StringBuilder scriptFileContent = new StringBuilder();

		for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
			for (String oldPath : oracleFilesEntry.getValue()) {
				if (StringUtils.isNotBlank(oldPath)) {
					String newPath = changePathForMultipleFilesInValue(oldPath, dataDir,
							vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "");


					if ((oracleFilesEntry.getKey().equals(DATAFILE_KEY)) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameFrom())) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameTo()))) {
						newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
					}

					if (!oldPath.equalsIgnoreCase(newPath)) {

						scriptFileContent.append(MessageFormat.format(
								"ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n",
								oldPath, newPath));
					}
				}
			}
		}

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
	}

	/**
	 * Requires the file at newPath to exist, applies the rename pattern to the file name only and
	 * moves the file, replacing any existing target. The pattern is a case-sensitive regular
	 * expression applied to every occurrence: with PROD to VDB, /mnt/v1/data/PROD_users01.dbf
	 * becomes /mnt/v1/data/VDB_users01.dbf. A path without '/' is returned unchanged and nothing
	 * is moved.
	 */
	private String renameFileAndChangeDatafileName(
			VdbConfiguration vdbConfiguration, String newPath)
			throws AgentException, IOException {
		int lastSlashIndex = newPath.lastIndexOf("/");

		if (lastSlashIndex != -1) {
			Path fileToRename = Paths.get(newPath);

			if (!Files.exists(fileToRename)) {
				throw new AgentException(MessageFormat.format("Target datafile does not exist at expected path: {0}",
						fileToRename.toAbsolutePath()));
			}

			String fileName = newPath.substring(lastSlashIndex + 1);
			fileName = fileName.replaceAll(vdbConfiguration.getOracleVariables().getDatafileRenameFrom(),
					vdbConfiguration.getOracleVariables().getDatafileRenameTo());
			String filePath = newPath.substring(0, lastSlashIndex + 1);
			newPath = filePath + fileName;
			Path renamedFile = Files.move(fileToRename, Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING);

			if (!Files.exists(renamedFile)) {
				throw new AgentException(
						MessageFormat.format("Cannot rename target datafile from ''{0}'' to ''{1}''", fileToRename
								.toAbsolutePath(), renamedFile.toAbsolutePath()));
			}
		}

		return newPath;
	}


	/**
	 * SQL that lists files for the marker parser: optional pfile on startup mount ({5}), online
	 * redo members, datafiles and tempfiles each prefixed by its marker, the db_unique_name row,
	 * block change tracking status and file name, a 20-second host sleep and, when requested,
	 * shutdown immediate ({4}). The escaped dollar becomes a plain $ in v$logfile when the file is
	 * written, and the wide linesize keeps long paths on one line.
	 */
	private String selectFilesCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			boolean shutdownImmediate, String pfilePath) throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"set lin 1234\nset linesize 1234\nset define off;\nstartup mount{5};\nSELECT CONCAT(''\\''''{0}''\\'''', member) AS name FROM v\\$logfile where TYPE=''\\''''ONLINE''\\'''' \nUNION all \nSELECT CONCAT(''\\''''{1}''\\'''', name) FROM v\\$datafile \nUNION all \nSELECT CONCAT(''\\''''{2}''\\'''', name) FROM v\\$tempfile; \nSELECT CONCAT(''\\''''{3}''\\'''', db_unique_name) from v\\$database;\nselect CONCAT(''\\''''{6}''\\'''', STATUS) from v\\$block_change_tracking;\nselect CONCAT(''\\''''{7}''\\'''', FILENAME) from v\\$block_change_tracking;\nhost sleep 20; \n{4}",
						LOGFILE_KEY, DATAFILE_KEY, TEMPFILE_KEY, DB_UNIQUE_NAME_KEY,
						shutdownImmediate ? "shutdown immediate;" : "",
						((StringUtils.isNotBlank(pfilePath)) ? MessageFormat.format(" pfile=''\\''''{0}''\\''''\n",

								pfilePath) : ""),
						BCT_STATUS_KEY, BCT_FILENAME_KEY);

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	/**
	 * Datafile names only, each prefixed by DATAFILE_KEY; no startup or shutdown.
	 */
	private String selectDatafilesOnlyCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"set lin 1234\nset linesize 1234\nset define off;\nSELECT CONCAT(''\\''''{0}''\\'''', name) FROM v\\$datafile;\n",
				DATAFILE_KEY);

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	/**
	 * Creates and fills the file, failing on any output from the create command. Returns the
	 * content as passed in, still carrying shell escapes, for use in error messages.
	 */
	private String createFileByShell(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileOutputAsOracleOutput = createFileByCommandLine(vdbConfiguration, scriptFilePath, scriptFileContent);

		if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
			throw new AgentException(
					MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", scriptFilePath, createFileOutputAsOracleOutput));
		}


		return scriptFileContent;
	}


	/**
	 * Creates an empty file as the Oracle OS user so that user owns it, then writes the content
	 * from the agent process. Before writing, the shell escapes used by the SQL builders are
	 * undone: '\'' becomes a single quote, a backslash-escaped double quote becomes a plain one
	 * and a backslash-escaped dollar becomes $, e.g. v\$datafile is written as v$datafile. The
	 * create command's output is returned for the caller to check.
	 */
	private String createFileByCommandLine(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);
		String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(vdbConfiguration
				.getOracleVariables().getOsUser(), createFileCommand);

		String commandOutput = CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser, vdbConfiguration);


		// The content is written directly to the file, so the shell escaping is undone first
		scriptFileContent = scriptFileContent.replace("'\\''", "'");
		scriptFileContent = scriptFileContent.replace("\\\"", "\"");


		scriptFileContent = scriptFileContent.replace("\\$", "$");


		scriptFileContent = scriptFileContent.replace("'\\''", "'");
		scriptFileContent = scriptFileContent.replace("\\\"", "\"");

		vdbConfiguration.getVdbStatus().addLogMessage("Writing to file " + scriptFilePath + " the contents of :\n" + scriptFileContent);


		// Written with the agent process's rights and the platform default charset; the existing
		// file keeps the owner given by the create command.
		Files.write(Paths.get(scriptFilePath), scriptFileContent.getBytes());
		vdbConfiguration.getVdbStatus().addLogMessage("Finished writing to file " + scriptFilePath);

		return commandOutput;
	}


	/**
	 * Creates a small file whose content is embedded in the shell command itself, run as the
	 * Oracle OS user for Oracle VDBs and the Postgres OS user otherwise; the output is returned
	 * unchecked.
	 */
	public String createSmallFileFileByCommandLine(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
		String osUser = vdbConfiguration.getMountConfiguration().isOracle()
				? vdbConfiguration.getOracleVariables().getOsUser()
				: vdbConfiguration.getPostgresVariables().getOsUser();
		String createFileCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, createFileCommand);
		return CommandLineExecutor.executeCommandLine(createFileCommandAsOsUser, vdbConfiguration);
	}


	/**
	 * Writes the SQL 'create pfile=<oraclePFilePath> from spfile=<target>/<dataDir>/<spfile name>'
	 * to a new random .acc file and returns that script path; the pfile itself appears only when
	 * executeOracleTemporaryPFileScript runs it.
	 */
	private String createOracleTemporaryPFile(
			VdbConfiguration vdbConfiguration, String oldSidFileName, String dataDir, String oraclePFilePath)
			throws AgentException, IOException, InterruptedException {
		String sqlScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY,
				Utils.generateRandomId(8));
		String pFileContent = MessageFormat.format(
				"create pfile=''\\''''{0}''\\'''' from spfile=''\\''''{1}/{3}/{2}''\\'''';",
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						oldSidFileName, dataDir);

		createFileAsUser(vdbConfiguration, sqlScriptPath, pFileContent);

		return sqlScriptPath;
	}


	private String createOracleTemporaryPFileForLiveDB(
			VdbConfiguration vdbConfiguration, String temporaryOraclePFilePath, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String sqlScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY,
				Utils.generateRandomId(8));
		String pFileContent = MessageFormat.format(
				"create pfile=''\\''''{0}''\\'''' from spfile=''\\''''{1}''\\'''';",
						temporaryOraclePFilePath, spFilePath);

		createFileAsUser(vdbConfiguration, sqlScriptPath, pFileContent);

		return sqlScriptPath;
	}


	/**
	 * Runs the start command through sqlplus and fails on ORA- lines not in the common excluded
	 * list; the inner AgentException is caught and rethrown with an added prefix, so the messages
	 * nest.
	 */
	public void startupLiveDB(VdbConfiguration vdbConfiguration) throws AgentException {
		try {
			String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(),
					GenericCommandBuilder.START_DB_COMMAND, true);
			String output = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
			List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodes());

			if (!errors.isEmpty())
				throw new AgentException(MessageFormat.format(
						"Failed to start Oracle DB from live files. Errors: ''{0}''; Full output: ''{1}'';",
								StringUtils.join(errors, "; "), output));
		} catch (AgentException e) {
			throw new AgentException(MessageFormat.format(
					"Failed to execute start Oracle DB command from live files. Message ''{0}''", e.getMessage()));
		}
	}


	/**
	 * Same pattern for shutdown: ORA- lines outside the common list fail, and the inner message is
	 * nested in the rethrown one.
	 */
	public void shutdownOracleDB(VdbConfiguration vdbConfiguration) throws AgentException {
		try {
			String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(),
					GenericCommandBuilder.SHUTDOWN_DB_COMMAND, true);
			String output = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
			List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodes());

			if (!errors.isEmpty())
				throw new AgentException(MessageFormat.format(
						"Failed to stop destination DB. Errors: ''{0}''", StringUtils.join(errors, "; ")));
		} catch (AgentException e) {
			throw new AgentException(MessageFormat.format(
					"Failed to execute stop destination DB command. Message ''{0}''", e.getMessage()));
		}
	}

    /**
     * Checks through crsctl, as the grid user, whether a resource whose name contains
     * ora.<dstSid>.db is offline; only then reads its pfile line from srvctl config. The database
     * counts as removable only if that line splits on ':' into exactly two parts and the path
     * starts with main_pool or secondary_pool followed by a folder containing '0000', e.g. 'pfile:
     * /main_pool/00001/data/initVDB.ora' gives true. Any other case gives false.
     */
    public boolean isClusterResourceCanBeSafelyRemoved(VdbConfiguration vdbConfiguration, String gridOracleHome) throws Exception {
        String command = MessageFormat.format("{0}/bin/crsctl stat res -w \"NAME co ora.{1}.db\"", gridOracleHome, vdbConfiguration.getOracleVariables().getOracleDstSid());
        String crsctlCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(GRID_USERNAME, command);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing isServerPoolRegistered query: " + crsctlCommand);
        String output = CommandLineExecutor.executeCommandLine(crsctlCommand, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("isServerPoolRegistered query output: " + output);

        boolean isOffline = output.contains("STATE=OFFLINE");
        if (isOffline) {
            String pfileCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getOracleVariables().getOsUser(),
                    MessageFormat.format("srvctl config database -d {0} | grep pfile", vdbConfiguration.getOracleVariables().getOracleDstSid()));
            String pfileLocationOutput = CommandLineExecutor.executeCommandLine(pfileCommand, false, vdbConfiguration);
            if (StringUtils.isNotBlank(pfileLocationOutput)) {
                String[] split = pfileLocationOutput.split(":");
                if (split.length == 2) {
                    String filePath = split[1].trim();
                    Path path = Paths.get(filePath);
                    // removable only when the pfile lives under a main or secondary server pool directory
                    if (path.getNameCount() > 2) {
                        String firstPathElement = path.getName(0).toString();
                        String secondPathElement = path.getName(1).toString();
                        return (firstPathElement.equalsIgnoreCase("main_pool") || firstPathElement.equalsIgnoreCase("secondary_pool")) && secondPathElement.contains("0000");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates target/logs, hands it to the database OS user and stops the Postgres cluster with
     * pg_ctl writing to logs/pg_ctl_stop.log; the command output is only logged, not checked.
     */
    public void stopPostgresCluster(VdbConfiguration vdbConfiguration) throws Exception {
        String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
        fileSystemService.createDirectory(logPath);
        DatabaseVariables databaseVariables = vdbConfiguration.getMountConfiguration().isOracle() ?
                vdbConfiguration.getOracleVariables().toDatabaseVariables() : vdbConfiguration.getPostgresVariables().toDatabaseVariables();
        changeOwnerForFileOrDirectory(databaseVariables, logPath);
        String pgCtlLogAbsolutePath = MessageFormat.format("/{0}/logs/pg_ctl_stop.log", vdbConfiguration.getMountConfiguration().getTarget());
        String stopClusterCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "stop"));
        vdbConfiguration.getVdbStatus().addLogMessage("Executing shutdown Postgres Cluster: " + stopClusterCommand);
        String stopClusterOutput = CommandLineExecutor.executeCommandLine(stopClusterCommand, false, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Shutdown Postgres Cluster output: " + stopClusterOutput);
    }

    public void shutdownDestinationRacDB(VdbConfiguration vdbConfiguration) throws Exception {
        srvctlStopDatabase(vdbConfiguration, false);
    }

    /**
     * Lines containing ORA- with every 'SQL> ' prompt removed, so 'SQL> ORA-01109: ...' becomes
     * 'ORA-01109: ...' and excludeErrorCodes can read the code before the colon.
     */
    public List<String> getOracleErrorLines(String output) {
        return getLines(output, ".*ORA-.*", "SQL> ");
    }

    public List<String> getRmanErrorLines(String output) {
        return getLines(output, ".*RMAN-.*", null);
    }

    public List<String> getSp2ErrorLines(String output) {
        return getLines(output, ".*SP2-.*", null);
    }

    public List<String> getTnsErrorLines(String output) {
        return getLines(output, ".*TNS-.*", null);
    }

    public List<String> getPlsErrorLines(String output) {
        return getLines(output, ".*PLS-.*", null);
    }

    public List<String> getOracleSelectLines(String output) {
        return getLines(output, ".*" + DATA_MARKER + ".*", DATA_MARKER);
    }

    public List<String> getNidErrorLines(String output) {
        return getLines(output, ".*NID-.*", null);
    }

    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }

    public List<String> getPowerShellErrorLines(String output) {
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }

    /**
     * Matches client errors of the form 'ERROR <number> ...'.
     */
    public List<String> getMysqlErrorLines(String output) {
        return getLines(output, ".*ERROR \\d+ .*", null);
    }

    /**
     * Matches server log errors of the form '[ERROR] [MY-<number>]'.
     */
    public List<String> getMysqldErrorLines(String output) {
        return getLines(output, ".*\\[ERROR\\]\\s+\\[MY-\\d+\\].*", null);
    }

    public List<String> getPgCtlErrorLines(String output) {
        return getLines(output, ".*FATAL: .*", null);
    }

    /**
     * Matches the mysqld readiness line for a socket /tmp/acc-mysql-<digits>.sock, the naming that
     * processMyCnfContentForMySql writes from the VDB id.
     */
    public List<String> getMysqlSuccessLines(String output) {
        return getLines(output, ".*mysqld.*ready for connections.*\\/tmp\\/acc-mysql-\\d+\\.sock.*port: \\d+.*", null);
    }

    public List<String> getBashErrorLines(String output) {
        return getLines(output, ".*bash:.*", null);
    }

    /**
     * Collects RMAN, ORA, SP2, TNS, PLS, MySQL client and mysqld error lines in that order; NID,
     * bash and Postgres lines are not included. A line matching two families appears twice. A null
     * exclusion list returns everything unfiltered.
     */
    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        List<String> result = new ArrayList<>();
        result.addAll(getRmanErrorLines(output));
        result.addAll(getOracleErrorLines(output));
        result.addAll(getSp2ErrorLines(output));
        result.addAll(getTnsErrorLines(output));
        result.addAll(getPlsErrorLines(output));
        result.addAll(getMysqlErrorLines(output));
        result.addAll(getMysqldErrorLines(output));
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }

    /**
     * The code is the trimmed text before the first ':', e.g. 'ORA-01109: database not open' gives
     * ORA-01109, and excluded codes are dropped. With a non-empty exclusion list, lines without
     * any ':' are dropped too; with a null or empty list all lines are returned unchanged.
     */
    public List<String> excludeErrorCodes(List<String> errorLines, List<String> excludeErrorCodes) {
        if (excludeErrorCodes != null && !excludeErrorCodes.isEmpty()) {
            List<String> result = new ArrayList<>();
            for (String errorLine : errorLines) {
                String[] split = errorLine.split(":");
                if (split.length >= 2) {
                    String errorCode = split[0].trim();
                    if (!excludeErrorCodes.contains(errorCode)) {
                        result.add(errorLine);
                    }
                }
            }
            return result;
        }
        return errorLines;
    }

    /**
     * Splits on \n or \r\n and keeps lines that match the regex as a whole (String.matches), which
     * is why callers wrap patterns in .*; cutRegex, when given, is removed everywhere in each kept
     * line.
     */
    private List<String> getLines(String content, String regex, String cutRegex) {
        List<String> lines = new ArrayList<>();
        for (String line : content.split("\\r?\\n")) {
            if (line.matches(regex)) {
                if (cutRegex != null) {
                    lines.add(line.replaceAll(cutRegex, ""));
                } else {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Backs up Oracle system files once per target into ORACLE_HOME/dbs/ACC_BACKUP_FOR_<last
     * folder of target>, e.g. target /mnt/vdb7 gives ACC_BACKUP_FOR_vdb7. A non-empty backup
     * directory is left alone, so the first backup is never overwritten. The script runs from the
     * agent temp directory, its output is logged without an error check, and it is deleted in
     * finally.
     */
    public void createCopyOfExistingOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
        File scriptFile = null;
        try {
            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
            String backupDirectoryPath = MessageFormat.format("{0}/dbs/{1}", vdbConfiguration.getOracleVariables().getOracleHome(), backupDirectoryName);
            if (Utils.isDirectoryExistAndNotEmpty(backupDirectoryPath)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle system files backup directory ''{0}'' is not empty. Skip new backup creation", backupDirectoryPath), "WARNING");
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("No previous Oracle system files backup were found. Create new backup at ''{0}'' ", backupDirectoryPath));

                scriptFile = copyResourceFile("create_oracle_files_copy.sh", FileSystemService.TEMP_DIRECTORY, "create_oracle_files_copy.sh");
                changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), scriptFile.getAbsolutePath());

                List<String> scriptParameters = getDefaultScriptParameters(vdbConfiguration);
                scriptParameters.add(backupDirectoryName);

                vdbConfiguration.getVdbStatus().addLogMessage("Execute create copy of existing Oracle files");
                String scriptOutput = executeScript(vdbConfiguration.getOracleVariables(), FileSystemService.TEMP_DIRECTORY, scriptFile.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
                vdbConfiguration.getVdbStatus().addLogMessage("Copy of existing Oracle files execution output: " + scriptOutput);
            }
        } finally {
            if (scriptFile != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), scriptFile.getAbsolutePath());
            }
        }
    }

    /**
     * Restores the files saved by createCopyOfExistingOracleFiles from the same ACC_BACKUP_FOR_
     * directory; arguments are destination SID, target, ORACLE_HOME and backup name. The output is
     * logged unchecked and the script deleted in finally.
     */
    public void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
        File scriptFile = null;
        try {
            scriptFile = copyResourceFile("restore_oracle_files_copy.sh", FileSystemService.TEMP_DIRECTORY, "restore_oracle_files_copy.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), scriptFile.getAbsolutePath());
            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
            List<String> scriptParameters = new ArrayList<String>() {{
                add(vdbConfiguration.getOracleVariables().getOracleDstSid());
                add(vdbConfiguration.getMountConfiguration().getTarget());
                add(vdbConfiguration.getOracleVariables().getOracleHome());
                add(backupDirectoryName);
            }};
            vdbConfiguration.getVdbStatus().addLogMessage("Execute restore existed Oracle files " + scriptFile.getAbsolutePath());
            String scriptOutput = executeScript(vdbConfiguration.getOracleVariables(), FileSystemService.TEMP_DIRECTORY, scriptFile.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().addLogMessage("Restore existed Oracle files script output: " + scriptOutput);
        } finally {
            if (scriptFile != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), scriptFile.getAbsolutePath());
            }
        }
    }

    /**
     * Sets the source SID from the name of the single file matching the wildcard; zero or several
     * matches throw.
     */
    public void findAndInitializeSrcOracleSid(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        String fileName = findOnlyOneFile(searchPath, wildcardFilter, vdbConfiguration).getName();
        String sidFromFileName = Utils.extractSidFromFileName(fileName, wildcardFilter);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Previous SID: {0} (extracted from {1}/{2})", sidFromFileName, searchPath, fileName));
        vdbConfiguration.getOracleVariables().setOracleSrcSid(sidFromFileName);
    }

    /**
     * Builds the process listing command for the VDB type, runs it as that type's OS user and
     * returns the raw output; MySQL uses the target path in the command and the XtraBackup user
     * when those parameters are present, else the RDS user.
     */
    public String getDbProcesses(VdbConfiguration vdbConfiguration) throws Exception {
        VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();
        String getDbProcessesCommand;
        String osUser;
        switch (vdbType) {
            case ORACLE:
                getDbProcessesCommand = GenericCommandBuilder.buildGetOracleProcessesCommand();
                osUser = vdbConfiguration.getOracleVariables().getOsUser();
                break;
            case MYSQL: {
                getDbProcessesCommand = GenericCommandBuilder.buildGetMysqlProcessesCommand(vdbConfiguration.getMountConfiguration().getTarget());
                boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
                osUser = isXtraBackup ? vdbConfiguration.getMysqlXtraBackupParameters().getOsUser() : vdbConfiguration.getMysqlRdsParameters().getOsUser();
                break;
            }
            case POSTGRES:
                getDbProcessesCommand = GenericCommandBuilder.buildGetPostgresProcessesCommand();
                osUser = vdbConfiguration.getPostgresVariables().getOsUser();
                break;
            default:
                throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
        }

        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing get {0} processes script using command line: {1}", vdbType.name(), getDbProcessesCommandAsOsUser));

        String commandOutput = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser, true, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Get {0} processes command line output: {1}", vdbType.name(), commandOutput));
        return commandOutput;
    }

    public boolean isOracleInstanceUp(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        return getOracleInstancePid(vdbConfiguration, searchSid) > 0;
    }

    /**
     * Expects lines with exactly two whitespace-separated columns, process name then PID; e.g.
     * 'ora_pmon_VDB1 12345' with searchSid vdb1 gives 12345. Returns 0 when nothing matches, which
     * isOracleInstanceUp reads as down.
     */
    public long getOracleInstancePid(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        String oracleProcessesList = getDbProcesses(vdbConfiguration);
        String searchProcessName = ORACLE_PROCESS_PREFIX + searchSid;
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            String processName = columns[0];
            if (columns.length == 2 && processName.equalsIgnoreCase(searchProcessName)) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    /**
     * Takes the second column of a line that mentions the target path and whose second column is
     * numeric; 0 when none.
     */
    public long getMysqlInstancePid(VdbConfiguration vdbConfiguration) throws Exception {
        String dbProcessesList = getDbProcesses(vdbConfiguration);
        return Arrays.stream(dbProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            if (s.contains(vdbConfiguration.getMountConfiguration().getTarget()) && columns.length > 1 && StringUtils.isNumeric(columns[1])) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    /**
     * Takes the last column of a line containing target + dataDir; 0 when none, and a non-numeric
     * last column makes Long.valueOf throw.
     */
    public long getPostgresInstancePid(VdbConfiguration vdbConfiguration) throws Exception {
        String dbProcessesList = getDbProcesses(vdbConfiguration);
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();

        return Arrays.stream(dbProcessesList.split("\\r?\\n")).map(s -> {
            if (s.contains(localDataDir)) {
                String[] columns = s.split("\\s+");
                return columns[columns.length - 1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    /**
     * Echoes ORACLE_HOME in the grid user's environment; empty output throws.
     */
    public String getGridOracleHome(VdbConfiguration vdbConfiguration) throws Exception {
        String echoGridOracleHomeCommandAsGridUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(GRID_USERNAME, GenericCommandBuilder.buildEchoGridOracleHome());
        vdbConfiguration.getVdbStatus().addLogMessage("Executing get ORACLE_HOME variable from 'grid' user using command line: " + echoGridOracleHomeCommandAsGridUser);

        String gridOracleHome = CommandLineExecutor.executeCommandLine(echoGridOracleHomeCommandAsGridUser, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage("ORACLE_HOME variable from 'grid' user command line output: " + gridOracleHome);
        if (StringUtils.isEmpty(gridOracleHome)) {
            throw new AgentException("Failed to get ORACLE_HOME variable from 'grid' user.");
        }
        return gridOracleHome;
    }

    /**
     * Runs the node listing and returns one trimmed entry per output line; empty output throws.
     */
    public List<String> getOracleClusterNodes(VdbConfiguration vdbConfiguration, String gridOracleHome) throws Exception {
        String clusterNodeListCommandAsRootUser = GenericCommandBuilder.buildGetClusterNodeListCommand(gridOracleHome);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing get listing of the cluster nodes using command line: " + clusterNodeListCommandAsRootUser);

        String clusterNodeList = CommandLineExecutor.executeCommandLine(clusterNodeListCommandAsRootUser, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage("ORACLE_HOME variable from 'grid' user command line output: " + clusterNodeList);
        if (StringUtils.isEmpty(clusterNodeList)) {
            throw new AgentException("Failed to get listing of the cluster nodes.");
        }
        return Arrays.stream(clusterNodeList.split("\\r?\\n")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * srvctl commands run as the Oracle OS user; only ORA- lines outside the common excluded list
     * count as failure.
     */
    public void srvctlAddDatabase(VdbConfiguration vdbConfiguration) throws Exception {
        String srvctlAddDatabaseCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), GenericCommandBuilder.buildSrvctlAddDatabaseCommand(vdbConfiguration));
        vdbConfiguration.getVdbStatus().addLogMessage("Executing add database command using Server Control Utility. Command line:\n" + srvctlAddDatabaseCommandAsUser);

        String srvctlAddDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(srvctlAddDatabaseCommandAsUser, vdbConfiguration);
        List<String> srvctlAddDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlAddDatabaseCommandOutput), getCopyOfAllExcludedErrorCodes());
        if (!srvctlAddDatabaseErrors.isEmpty()) {
            throw new AgentException("Failed to add database using Server Control Utility. Command output:\n" + srvctlAddDatabaseCommandOutput);
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility added database successfully. Command output:\n" + srvctlAddDatabaseCommandOutput);
    }

    /**
     * ignoreExitCode is passed to the executor and also turns remaining ORA- errors into an
     * [IGNORED] warning instead of an exception.
     */
    public void srvctlRemoveDatabase(VdbConfiguration vdbConfiguration, boolean ignoreExitCode) throws Exception {
        String srvctlRemoveDatabaseCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), GenericCommandBuilder.buildSrvctlRemoveDatabaseCommand(vdbConfiguration));
        String srvctlRemoveDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(srvctlRemoveDatabaseCommandAsUser, ignoreExitCode, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Executed remove database command using Server Control Utility.\nCommand line:" + srvctlRemoveDatabaseCommandAsUser + "\nCommand output:\n" + srvctlRemoveDatabaseCommandOutput);
        List<String> srvctlRemoveDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlRemoveDatabaseCommandOutput), getCopyOfAllExcludedErrorCodes());
        if (srvctlRemoveDatabaseErrors.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility removed database successfully. Command output:\n" + srvctlRemoveDatabaseCommandOutput);
        } else {
            String message = "Failed to remove database using Server Control Utility. Command output:\n" + srvctlRemoveDatabaseCommandOutput;
            if (!ignoreExitCode) {
                throw new AgentException(message);
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage("[IGNORED] " + message, "WARNING");
            }
        }
    }

    public void srvctlAddInstance(VdbConfiguration vdbConfiguration, String racInstance, String racNodeName) throws Exception {
        String srvctlAddInstanceCommand = GenericCommandBuilder.buildSrvctlAddInstanceCommand(vdbConfiguration, racInstance, racNodeName);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing add database instance using Server Control Utility. Command line: " + srvctlAddInstanceCommand);

        String srvctlAddInstanceCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), srvctlAddInstanceCommand);
        String srvctlAddInstanceCommandAsUserOutput = CommandLineExecutor.executeCommandLine(srvctlAddInstanceCommandAsUser, vdbConfiguration);
        List<String> srvctlAddInstanceErrors = excludeErrorCodes(getOracleErrorLines(srvctlAddInstanceCommandAsUserOutput), getCopyOfAllExcludedErrorCodes());
        if (!srvctlAddInstanceErrors.isEmpty()) {
            throw new AgentException("Failed to add instance using Server Control Utility. Command output: " + srvctlAddInstanceCommandAsUserOutput);
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility added instance successfully. Command output: " + srvctlAddInstanceCommandAsUserOutput);
    }

    public void srvctlConfigDatabase(VdbConfiguration vdbConfiguration) throws Exception {
        String srvctlConfigDatabaseCommand = GenericCommandBuilder.buildSrvctlConfigDatabaseCommand(vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing config database using Server Control Utility. Command line: " + srvctlConfigDatabaseCommand);
        String srvctlConfigDatabaseCommandAsUserWithParams = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), srvctlConfigDatabaseCommand);
        String srvctlConfigDatabaseCommandAsUserWithParamsOutput = CommandLineExecutor.executeCommandLine(srvctlConfigDatabaseCommandAsUserWithParams, vdbConfiguration);
        List<String> srvctlConfigDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlConfigDatabaseCommandAsUserWithParamsOutput), getCopyOfAllExcludedErrorCodes());
        if (!srvctlConfigDatabaseErrors.isEmpty()) {
            throw new AgentException("Failed to config database using Server Control Utility. Command output: " + srvctlConfigDatabaseCommandAsUserWithParamsOutput);
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility successfully executed config database. Command output: " + srvctlConfigDatabaseCommandAsUserWithParamsOutput);
    }

    /**
     * Same rule as removal: with ignoreExitCode remaining ORA- errors become an [IGNORED] warning,
     * otherwise they throw.
     */
    public void srvctlStopDatabase(VdbConfiguration vdbConfiguration, boolean ignoreExitCode) throws Exception {
        String srvctlStopDatabaseCommand = GenericCommandBuilder.buildSrvctlStopDatabaseCommand(vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing stop database using Server Control Utility. Command line: " + srvctlStopDatabaseCommand);
        String srvctlStopDatabaseCommandAsUserWithParams = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), srvctlStopDatabaseCommand);
        String srvctlStopDatabaseCommandAsUserWithParamsOutput = CommandLineExecutor.executeCommandLine(srvctlStopDatabaseCommandAsUserWithParams, ignoreExitCode, vdbConfiguration);
        List<String> srvctlStopDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlStopDatabaseCommandAsUserWithParamsOutput), getCopyOfAllExcludedErrorCodes());
        if (srvctlStopDatabaseErrors.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility successfully executed stop database. Command output: " + srvctlStopDatabaseCommandAsUserWithParamsOutput);
        } else {
            String message = "Failed to stop database using Server Control Utility. Command output: " + srvctlStopDatabaseCommandAsUserWithParamsOutput;
            if (!ignoreExitCode) {
                throw new AgentException(message);
            }
            vdbConfiguration.getVdbStatus().addLogMessage("[IGNORED] " + message, "WARNING");
        }
    }

    /**
     * Freezes I/O for the named SQL Server database with DBCC FREEZE_IO; the doubled quotes in the
     * pattern put the name in single quotes, and the output is returned unchecked.
     */
    public String freezeMsSqlForSnapshotCreation(MsSqlBackupVariables msSqlBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("DBCC FREEZE_IO(''{0}'');", msSqlBackupVariables.getDatabaseName());
        String instanceName = Constants.getFullInstanceName(msSqlBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName));
    }

    /**
     * Counterpart that thaws I/O with DBCC THAW_IO; output returned unchecked.
     */
    public String unfreezeMsSqlForSnapshotCreation(MsSqlBackupVariables msSqlBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("DBCC THAW_IO(''{0}'');", msSqlBackupVariables.getDatabaseName());
        String instanceName = Constants.getFullInstanceName(msSqlBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName));
    }

    /**
     * Rewrites the temporary pfile for RAC-to-RAC. With destination SIDs, cluster_database becomes
     * true and each SID gets instance_number i+1, e.g. VDB1.instance_number=1,
     * VDB2.instance_number=2; with null or empty it becomes false. Only lines that split into
     * exactly two parts on '=' are examined; others pass unchanged. Of the advanced parameters
     * only job_queue_processes is applied.
     */
    private void replaceRacToRacPfileValues(String oraclePFilePath, VdbConfiguration vdbConfiguration, List<String> clusterDstSids, String dataDir) throws AgentException {
        Map<String, String> replaceMap = getReplaceMapForPathParameters(vdbConfiguration, false, dataDir, null);
        boolean clusterDatabase = clusterDstSids != null && !clusterDstSids.isEmpty();
        replaceMap.put("*.cluster_database", "*.cluster_database=" + clusterDatabase);
        replaceMap.put("*.db_recovery_file_dest", MessageFormat.format("*.db_recovery_file_dest=''{0}/FRA''", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10", "*.log_archive_dest_state_10='ENABLE'");
        List<String> removeKeysList = new ArrayList<>();
        if (clusterDatabase) {
            for (int i = 0; i < clusterDstSids.size(); i++) {
                String clusterDstSid = clusterDstSids.get(i);
                String instanceKey = clusterDstSid + ".instance_number";
                replaceMap.put(instanceKey, instanceKey + "=" + (i + 1));
            }
        } else {
            removeKeysList.add(".instance_number=");
        }

        boolean isJobQueueProcessParamAdded = false;
        for (AdvancedParam advancedParam : vdbConfiguration.getAdvancedParams()) {
            if ("job_queue_processes".equalsIgnoreCase(advancedParam.getName())) {
                String jobQueueProcessValue = getEligibleJobQueueProcessesValue(advancedParam.getValue());
                replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + jobQueueProcessValue);
                isJobQueueProcessParamAdded = true;
                break;
            }
        }
        if (!isJobQueueProcessParamAdded) {
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + DEFAULT_JOB_QUEUE_PROCESSES);
        }

        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File pfile = new File(oraclePFilePath);
        try (FileReader fr = new FileReader(pfile);
             BufferedReader br = new BufferedReader(fr)) {
            for (String line; (line = removeCommentFromTail(br.readLine())) != null; ) {
                String[] split = line.split("=");
                if (split.length == 2) {
                    String key = split[0];
                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    } else if (line.startsWith("*.control_files=")) {
                        line = changePathForMultipleFilesInParameterValue(line, dataDir, vdbConfiguration.getMountConfiguration().getTarget(), false);
                    } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                        if (isValidDbRecoveryFileDestSize(line)) {
                            addDefaultDbRecoveryFileDestSize = false;
                        } else {
                            line = "";
                        }
                    }
                }
                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }
            if (addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=" + DEFAULT_DB_RECOVERY_FILE_DEST_SIZE);
            }
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read Rac to Rac pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }

        try (FileWriter fw = new FileWriter(pfile);
             BufferedWriter out = new BufferedWriter(fw)) {
            for (String s : lines) {
                out.write(s);
                out.newLine();
            }
            out.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write Rac to Rac pfile content: ''{0}''. Errors: ''{1}''", oraclePFilePath, ex.getMessage()));
        }
    }

    /**
     * Runs the open-files listing for targetDirectory and returns its raw output after logging it.
     */
    public String getListsOfProcessesFromOpenFiles(String targetDirectory, VdbConfiguration vdbConfiguration) throws Exception {
        String commandListsOfdProcessesFromOpenFiles = GenericCommandBuilder.buildListsOfdProcessesFromOpenFilesCommand(targetDirectory);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}", targetDirectory, commandListsOfdProcessesFromOpenFiles));
        String commandOutput = CommandLineExecutor.executeCommandLine(commandListsOfdProcessesFromOpenFiles, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Command line output:\n" + commandOutput);
        return commandOutput;
    }

    /**
     * Finds the agent's own PID through its listening port; the output must be exactly one line,
     * otherwise AgentException.
     */
    public String getOwnJavaProcessesId(VdbConfiguration vdbConfiguration) throws Exception {
        String command = GenericCommandBuilder.buildProcessesIdByTcpPortCommand(connectionPort);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing get own process ID by open TCP port {0,number,#} using command line: {1}", connectionPort, command));
        String commandOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        if (StringUtils.isNotBlank(commandOutput)) {
            List<String> processList = Arrays.asList(commandOutput.split("\\r?\\n"));
            if (processList.size() == 1) {
                return processList.get(0);
            } else {
                throw new AgentException(MessageFormat.format("Expected only one PID to be found, but found {0}. {1}", processList.isEmpty() ? "none" : processList.size(), processList.isEmpty() ? "" : StringUtils.join(processList, ", ")));
            }
        } else {
            throw new AgentException("No process found. Expect exactly one.");
        }
    }

    public String killProcessForcefully(String pid, VdbConfiguration vdbConfiguration) throws Exception {
        return killProcess(pid, vdbConfiguration, "-9");
    }

    /**
     * Sends the signal to pid with kill run as the VDB type's OS user; the output is logged and
     * returned.
     */
    public String killProcess(String pid, VdbConfiguration vdbConfiguration, String signal) throws Exception {
        String killProcessesCommand = GenericCommandBuilder.buildKillProcessCommand(pid, signal);
        VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();
        String osUser;
        switch (vdbType) {
            case ORACLE:
                osUser = vdbConfiguration.getOracleVariables().getOsUser();
                break;
            case MYSQL:
                boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
                osUser = isXtraBackup ? vdbConfiguration.getMysqlXtraBackupParameters().getOsUser() : vdbConfiguration.getMysqlRdsParameters().getOsUser();
                break;
            case POSTGRES:
                osUser = vdbConfiguration.getPostgresVariables().getOsUser();
                break;
            default:
                throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
        }
        String killProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, killProcessesCommand);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing kill " + vdbType.name() + " processes using command line: " + killProcessesCommandAsOsUser);
        String commandOutput = CommandLineExecutor.executeCommandLine(killProcessesCommandAsOsUser, true, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Kill " + vdbType.name() + " processes command line output: " + commandOutput);
        return commandOutput;
    }

    /**
     * Runs the customer SQL file named by the PostSqlScriptPath advanced parameter through
     * sqlplus_wrapper.sh. Script errors are only logged by logPostScriptResults, but exceptions
     * from copying or running propagate; the wrapper is removed in finally. Without the parameter
     * only a TRACE line is logged.
     */
    public void executeSqlPostScriptOracle(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException, AgentException {
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        if (postSqlScriptPath != null) {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            List<String> rmList = new ArrayList<>();
            try {
                String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
                File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
                changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
                rmList.add(sqlPlusWrapperScript.getAbsolutePath());
                vdbConfiguration.getVdbStatus().addLogMessage("Execute SqlPostScript from '" + postSqlScriptPath.getValue());
                List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, postSqlScriptPath.getValue());
                final String sqlPostScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh", sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());
                String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                List<String> errors = getAnyErrorLines(sqlPostScriptOutput, getCopyOfAllExcludedErrorCodes());
                logPostScriptResults(vdbConfiguration, postSqlScriptPath, sqlPostScriptOutput, durationInWords, errors);
            } finally {
                Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage("Skip SqlPostScript execution. (expect '" + SpecialParameters.PostSqlScriptPath.name() + "'  in 'AdvancedParam').", "TRACE");
        }
    }

    /**
     * Postgres variant: runs the file as the Postgres OS user, treats ERROR: lines as failure and
     * logs every exception instead of throwing, so a failing post-script never stops the caller.
     */
    public void executeSqlPostScriptPostgres(VdbConfiguration vdbConfiguration) {
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        if (postSqlScriptPath != null) {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            try {
                String command = GenericCommandBuilder
                        .buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(),
                                GenericCommandBuilder.buildPostgresExecuteSqlFileCommand(postSqlScriptPath.getValue(), vdbConfiguration));
                String sqlPostScriptOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
                String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                List<String> errors = getPostgresErrorLines(sqlPostScriptOutput);
                logPostScriptResults(vdbConfiguration, postSqlScriptPath, sqlPostScriptOutput, durationInWords, errors);
            } catch (Exception e) {
                vdbConfiguration.getVdbStatus()
                        .addLogMessage(MessageFormat.format("The SQL post-script {0} failed with error: {1}",
                                postSqlScriptPath.getValue(), e.getMessage()), "ERROR", "BROADCAST");
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage("Skip SqlPostScript execution. (expect '" + SpecialParameters.PostSqlScriptPath.name() + "'  in 'AdvancedParam').", "TRACE");
        }
    }

    /**
     * SQL Server variant: a path containing customer_scripts is rewritten to rootPath +
     * customer_scripts\ + file name, changing the advanced parameter stored in the configuration.
     * The file runs with Invoke-Sqlcmd and no query timeout; only an exception counts as failure,
     * and it is logged, never thrown.
     */
    public void executeSqlPostScriptMsSql(VdbConfiguration vdbConfiguration, String rootPath) {
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        String instanceName = Constants.getFullInstanceName(vdbConfiguration);
        if (postSqlScriptPath != null) {
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            try {
                if (postSqlScriptPath.getValue().contains("customer_scripts")) {
                    String fileName = new File(postSqlScriptPath.getValue()).getName();
                    String remotePath = rootPath + "customer_scripts\\" + fileName;
                    postSqlScriptPath.setValue(remotePath);
                }
                String command = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile {0} -ServerInstance {1} -QueryTimeout 0",
                        toPowerShellLiteral(postSqlScriptPath.getValue()), toPowerShellLiteral(instanceName));
                String sqlPostScriptOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
                String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("SqlPostScript execution completed in {0}. Script output: {1}", durationInWords, sqlPostScriptOutput));
            } catch (Exception e) {
                String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                vdbConfiguration.getVdbStatus()
                        .addLogMessage(MessageFormat.format("The SQL post-script ''{0}'' failed. The detailed error is in the log.", postSqlScriptPath.getValue()), "ERROR", "BROADCAST");
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("SqlPostScript executed in {0} with error: {1}", durationInWords, e.getMessage()), "ERROR");
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage("Skip SqlPostScript execution. (expect '" + SpecialParameters.PostSqlScriptPath.name() + "'  in 'AdvancedParam').", "TRACE");
        }
    }

    /**
     * Wraps the value in single quotes for PowerShell, doubling straight and typographic single
     * quotes because PowerShell treats all of them as quote characters: O'Brien becomes
     * 'O''Brien'. Null gives ''.
     */
    private static String toPowerShellLiteral(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }


    /**
     * MySQL variant: exactly one of the XtraBackup or RDS parameter sets must be present; its
     * user, binaries, port, password and host build the client command. Every error line counts
     * (no exclusions); exceptions are logged, not thrown.
     */
    public void executeSqlPostScriptMysql(final VdbConfiguration vdbConfiguration) {
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);

        if (postSqlScriptPath != null) {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            try {
                MysqlXtraBackupParameters mysqlXtraBackupParameters = vdbConfiguration.getMysqlXtraBackupParameters();
                MysqlRdsParameters mysqlRdsParameters = vdbConfiguration.getMysqlRdsParameters();

                // && binds tighter than ||, so this reads: both absent, or both present.
                if (mysqlXtraBackupParameters == null && mysqlRdsParameters == null ||
                        mysqlXtraBackupParameters != null && mysqlRdsParameters != null) {
                    throw new AgentException("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters.");
                } else {
                    boolean isXtraBackup = mysqlXtraBackupParameters != null;
                    String osUser = isXtraBackup ? mysqlXtraBackupParameters.getOsUser() : mysqlRdsParameters.getOsUser();
                    String mysqlBinariesPath = isXtraBackup ? mysqlXtraBackupParameters.getMysqlBinariesPath() : mysqlRdsParameters.getMysqlBinariesPath();
                    int dbPort = isXtraBackup ? mysqlXtraBackupParameters.getPort() : mysqlRdsParameters.getPort();
                    String vdbPassword = isXtraBackup ? mysqlXtraBackupParameters.getVdbPassword() : mysqlRdsParameters.getVdbPassword();
                    String host = isXtraBackup ? mysqlXtraBackupParameters.getHost() : mysqlRdsParameters.getHost();

                    String sqlCommand = GenericCommandBuilder.buildMysqlExecuteSqlFileCommand(postSqlScriptPath.getValue(), mysqlBinariesPath, vdbPassword, dbPort, host);
                    String command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, sqlCommand);

                    String sqlPostScriptOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
                    String durationInWords = Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()));
                    List<String> errors = getAnyErrorLines(sqlPostScriptOutput, null);
                    logPostScriptResults(vdbConfiguration, postSqlScriptPath, sqlPostScriptOutput, durationInWords, errors);
                }
            } catch (Exception e) {
                vdbConfiguration
                        .getVdbStatus()
                        .addLogMessage(MessageFormat.format("The SQL post-script {0} failed with error: {1}", postSqlScriptPath.getValue(), e.getMessage()), "ERROR", "BROADCAST");
            }


        } else {
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage("Skip SqlPostScript execution. (expect '" + SpecialParameters.PostSqlScriptPath.name() + "'  in 'AdvancedParam').", "TRACE");
        }
    }

    /**
     * Errors produce a broadcast ERROR summary plus a detailed ERROR entry; otherwise one info
     * entry with duration and output.
     */
    private static void logPostScriptResults(VdbConfiguration vdbConfiguration, AdvancedParam postSqlScriptPath, String sqlPostScriptOutput, String durationInWords, List<String> errors) {
        if (!errors.isEmpty()) {
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage(MessageFormat.format("The SQL post-script {0} failed. The detailed error is in the log.", postSqlScriptPath.getValue()), "ERROR", "BROADCAST");
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage(MessageFormat.format("SqlPostScript executed in {0} with following errors [{1}]. Script output: {2}",
                            durationInWords, StringUtils.join(errors, "; "), sqlPostScriptOutput), "ERROR");
        } else {
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage(MessageFormat.format("SqlPostScript execution {0} in {1}. Script output: {2}",
                            errors.isEmpty() ? "completed" : "failed", durationInWords, sqlPostScriptOutput));
        }
    }

    /**
     * Runs an OS script named by an advanced parameter (matched ignoring case). customer_scripts
     * paths get u+x on Unix; on Windows with a root path, a network path starting with '\' is
     * copied to a local temp file under the VDB id and the parameter value is changed to it.
     * Windows output with a PowerShell error id counts as failure; failures are logged and either
     * ignored or rethrown per ignoreExitCode. The local copy is deleted in finally.
     */
    public void executeOsScriptIfParameterExist(SpecialParameters parameter, String stepName, final VdbConfiguration vdbConfiguration, String rootPath, boolean ignoreExitCode) throws AgentException {
        AdvancedParam osScriptPathParam = vdbConfiguration.getAdvancedParams().stream()
                .filter(advancedParam -> parameter.name().equalsIgnoreCase(advancedParam.getName()))
                .findAny()
                .orElse(null);

        if (osScriptPathParam != null) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing OS {0} from parameter ''{1}'' with value ''{2}''.", stepName, parameter.name(), osScriptPathParam.getValue()), "TRACE");
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            String osScriptPathToDelete = null;
            try {
                if (osScriptPathParam.getValue().contains("customer_scripts")) {
                    if (SystemUtils.IS_OS_UNIX) {
                        CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildGrantExecutionPermissionsCommand(osScriptPathParam.getValue(), "u+x"), true, new LinkedList<>());
                    } else if (SystemUtils.IS_OS_WINDOWS && StringUtils.isNotBlank(rootPath)) {
                        String fileName = new File(osScriptPathParam.getValue()).getName();
                        String remotePath = rootPath + "customer_scripts\\" + fileName;
                        // scripts on a network share are copied to a local temporary file before execution
                        if (remotePath.startsWith("\\")) {
                            // The copy goes to a subfolder named by the VDB id in the system temp
                            // directory, and the stored parameter now points at it.
                            String localPath = FileUtils.getTempDirectoryPath() + vdbConfiguration.getVdbId() + "\\" + fileName;
                            File localScriptFile = new File(localPath);
                            FileUtils.writeStringToFile(localScriptFile, FileUtils.readFileToString(new File(remotePath), Charsets.UTF_8), StandardCharsets.UTF_8);
                            osScriptPathParam.setValue(localPath);
                            osScriptPathToDelete = localScriptFile.getAbsolutePath();
                        }
                    }
                }
                // The parameter value is executed as a complete command line.
                String osScriptOutput = CommandLineExecutor.executeCommandLine(osScriptPathParam.getValue(), vdbConfiguration);
                // Only on Windows is the output searched for a PowerShell error id; elsewhere
                // success is whatever the executor accepts.
                if (SystemUtils.IS_OS_WINDOWS && !getPowerShellErrorLines(osScriptOutput).isEmpty()) {
                    throw new Exception(osScriptOutput);
                }
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("''{0}'' successfully completed  in {1}. Script output: {2}", stepName, Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), osScriptOutput));
            } catch (Exception e) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The OS {0} {1} failed. The detailed error is in the log.", stepName, osScriptPathParam.getValue()), "ERROR", "BROADCAST");
                // ignoreExitCode true keeps the caller going with an ERROR entry; false rethrows
                // with the original exception as cause.
                if (ignoreExitCode) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The OS ''{0}'' script located at ''{1}'' failed with ignored error in {2}. The detailed ignored error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), e.getMessage()), "ERROR");
                } else {
                    throw new AgentException(MessageFormat.format("The OS ''{0}'' script located at ''{1}'' failed in {2}. The detailed error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), e.getMessage()), e);
                }
            } finally {
                // Deletes only the local copy made above, never the original script.
                if (StringUtils.isNotBlank(osScriptPathToDelete)) {
                    FileUtils.deleteQuietly(new File(osScriptPathToDelete));
                }
            }

        } else {
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage(MessageFormat.format("Skip ''{0}'' execution. (expect ''{1}'' in ''AdvancedParam'').", stepName, parameter.name()), "TRACE");
        }
    }

    /**
     * Cuts a line at its first '#', also inside quoted values; e.g. '*.x=1 # note' becomes '*.x=1
     * '. Null and blank lines are returned as they are, so null still ends the reading loops.
     */
    private String removeCommentFromTail(String line) {
        if (StringUtils.isNotBlank(line) && line.contains("#")) {
            return line.substring(0, line.indexOf("#"));
        }
        return line;
    }

    /**
     * Turns a copied RAC database into a registered cluster VDB. The temporary pfile is rewritten
     * twice: first single-instance (cluster_database=false) to rebuild the spfile and, on restart,
     * to rename files and open; then with one SID per node and cluster_database=true to rebuild it
     * again. The database and instances are added with srvctl, checked with config database and
     * started by a script, and rac_to_rac_started.flag is written. On failure an added database is
     * removed, the status set to ERROR and temporary files removed.
     */
    public void executeRacToRacModifications(final VdbConfiguration vdbConfiguration, String dataDir, boolean isRestart) throws Exception {
        // Set right after srvctl add database succeeds; the catch block uses it to remove that
        // registration again.
        boolean isAddDatabaseCompleted = false;
        //temporary files to remove once the modifications end
        List<String> rmList = new ArrayList<>();
        try {
            //copy script 'sqlplus_wrapper.sh' to the scripts directory of the mounting target
            String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
            File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            //get grid user OracleHome
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #1 get grid user OracleHome.");
            String gridOracleHome = getGridOracleHome(vdbConfiguration);

            //if 'oracle_dst_sid' been created as VDB by Valnetra and is offline now => remove it.
            if (isClusterResourceCanBeSafelyRemoved(vdbConfiguration, gridOracleHome)) {
                vdbConfiguration
                        .getVdbStatus()
                        .addLogMessage(MessageFormat.format("[RAC-TO-RAC] #1.1 Remove Database ''{0}'' because it has been created as VDB by Valnetra and it is offline currently.", vdbConfiguration.getOracleVariables().getOracleDstSid()));
                srvctlRemoveDatabase(vdbConfiguration, true);
            }

            //find the only spfile*.ora file in <mount_point>/<dataDir>
            String newSpfilePathInData = vdbConfiguration.getMountConfiguration().getTarget() + "/" + dataDir;
            // Wildcard match directly in target/dataDir; exactly one spfile is required.
            String oldSpfileName = findOnlyOneFile(newSpfilePathInData, "spfile*.ora", vdbConfiguration).getName();

            // Create temporary pfile acc from spfile
            String oraclePFilePath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
            String sqlScriptPath = createOracleTemporaryPFile(vdbConfiguration, oldSpfileName, dataDir, oraclePFilePath);
            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage(MessageFormat.format("[RAC-TO-RAC] #5 Modify pfile ''{0}/{1}'' content in temporary file ''{2}''", newSpfilePathInData, oldSpfileName, sqlScriptPath));

            //add temporary pfile and its script to remove them later
            rmList.add(oraclePFilePath);
            rmList.add(sqlScriptPath);
            // Removes old *.flag files so the rac_to_rac_started.flag written at the end reflects
            // this run.
            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), MessageFormat.format("{0}/*.flag", vdbConfiguration.getMountConfiguration().getTarget()));

            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);

            //need to get instances list
            List<String> oracleClusterNodes;
            //racInstances holds a comma-separated list of cluster nodes
            if (StringUtils.isNotBlank(vdbConfiguration.getMountConfiguration().getRacInstances())) {
                // Example: ' node1 , node2 ' gives [node1, node2]; without this setting the node
                // list comes from the cluster itself.
                oracleClusterNodes = Arrays.asList(vdbConfiguration.getMountConfiguration().getRacInstances().trim().split("\\s*,\\s*"));
            } else {
                oracleClusterNodes = getOracleClusterNodes(vdbConfiguration, gridOracleHome);
            }
            // Instance SIDs are the destination SID plus the 1-based position, e.g. VDB1, VDB2,
            // matched to nodes by index.
            List<String> clusterDstSids = new ArrayList<>();
            for (int i = 0; i < oracleClusterNodes.size(); i++) {
                String oracleDstSid = vdbConfiguration.getOracleVariables().getOracleDstSid() + (i + 1);
                clusterDstSids.add(oracleDstSid);
            }
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.1 pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
            //Replace values in acc file
            replaceRacToRacPfileValues(oraclePFilePath, vdbConfiguration, null, dataDir);

            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.2 pfile content after the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));

            // Only a first start shuts the running database down here; a restart skips it.
            if (!isRestart) {
                vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #4.1 Executing DB stop using 'shutdown immediate' on " + vdbConfiguration.getOracleVariables().getOracleDstSid());
                shutdownOracleDB(vdbConfiguration);
            }
            if (startupIsCancelled(vdbConfiguration)) return;

            //create spfile from the modified pfile
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.3 execute modified pfile ");
            // On restart the spfile is created as spfile<dstSid>.ora in target/dataDir instead of
            // under the found name.
            if (isRestart) {
                oldSpfileName = MessageFormat.format("spfile{0}.ora", vdbConfiguration.getOracleVariables().getOracleDstSid());
            }
            executePfileFromSpfileScript(vdbConfiguration, rmList, oldSpfileName, oraclePFilePath, dataDir);

            if (startupIsCancelled(vdbConfiguration)) return;

            WalletConfiguration walletConfiguration = null;
            if (isRestart) {
                //query the Oracle datafiles
                Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, false, oraclePFilePath);
                vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found  " + oracleFiles.size() + " Oracle datafiles");
                //restore the wallet if configured
                walletConfiguration = restoreWallet(vdbConfiguration);
                if(walletConfiguration != null && walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                    executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), false);
                }
                List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodes();
                endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
                executeAlterDatabaseAndServiceNameScript(vdbConfiguration, oracleFiles, dataDir, rmList, endBackupExcludeCodes);
                if (startupIsCancelled(vdbConfiguration)) return;
            }
            // Regenerates the temporary pfile from the spfile rebuilt above before applying the
            // cluster values.
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.1 pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
            // Now with the per-node SIDs: cluster_database=true and one instance_number per SID.
            replaceRacToRacPfileValues(oraclePFilePath, vdbConfiguration, clusterDstSids, dataDir);
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.2 pfile content after the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));

            executePfileFromSpfileScript(vdbConfiguration, rmList, oldSpfileName, oraclePFilePath, dataDir);
            //run srvctl add database
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #2 Server Control Utility: execute 'add database' command.");
            srvctlAddDatabase(vdbConfiguration);
            isAddDatabaseCompleted = true;
            if (startupIsCancelled(vdbConfiguration)) return;

            //configure instances
            for (int i = 0; i < oracleClusterNodes.size(); i++) {
                String oracleDstSid = vdbConfiguration.getOracleVariables().getOracleDstSid() + (i + 1);
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("[RAC-TO-RAC] #3.{0,number,#} Server Control Utility: execute 'add instance' command for {1}.", i + 1, oracleDstSid));
                srvctlAddInstance(vdbConfiguration, oracleDstSid, oracleClusterNodes.get(i));
            }
            if (startupIsCancelled(vdbConfiguration)) return;

            //check configuration
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #4 Server Control Utility: execute 'config database' command.");
            srvctlConfigDatabase(vdbConfiguration);

            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #6 Server Control Utility: execute 'start database' command.");
            executeRacToRacStartScript(vdbConfiguration, rmList, gridOracleHome, dataDir);

            //start script is executed, remove temporary files
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);

            String flagPath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rac_to_rac_started.flag");
            // The flag file contains the target path; any output of the create command fails the
            // run.
            String createFileOutputAsOracleOutput = createSmallFileFileByCommandLine(vdbConfiguration, flagPath, vdbConfiguration.getMountConfiguration().getTarget());
            if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
                throw new AgentException(MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", flagPath, createFileOutputAsOracleOutput));
            }

            vdbConfiguration
                    .getVdbStatus()
                    .addLogMessage("[RAC-TO-RAC] rac-2-rac modification process completed successfully!");
            if (walletConfiguration != null) {
                verifyEncryptionWalletStatus(vdbConfiguration);
            }
        } catch (Exception e) {
            // Undoes the registration made by srvctl add database, ignoring its errors.
            if (isAddDatabaseCompleted) {
                srvctlRemoveDatabase(vdbConfiguration, true);
                vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] Error recovery process: Successfully executed 'remove database' command.", "DEBUG");
            }
            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR)
                    .addLogMessage("Failed to execute Rac to Rac modifications: " + ExceptionUtils.getMessage(e), "ERROR");
            //make sure the temporary files are removed if it was not done already
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            throw new AgentException(MessageFormat.format("Failed to execute RacToRac modifications. Cause message: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Runs one SQL statement that creates target/dataDir/<spfileName> from the temporary pfile;
     * only ORA- lines outside the common list fail it.
     */
    private void executePfileFromSpfileScript(VdbConfiguration vdbConfiguration, List<String> rmList, String spfileName, String oracleTemporaryPFile, String dataDir) throws AgentException, IOException, InterruptedException {
        final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String createSpfileScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));

        String scriptFileContent = createSpfileFromPfileCommand(vdbConfiguration, createSpfileScriptPath, oracleTemporaryPFile, spfileName, dataDir);

        rmList.add(createSpfileScriptPath);

        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
        vdbConfiguration
                .getVdbStatus()
                .addLogMessage(MessageFormat.format("Execute pfile from spfile script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", createSpfileScriptPath, String.join(", ", excludedErrorCodes)));

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, createSpfileScriptPath);

        final String createSpfileScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh", sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());
        List<String> scriptErrors = excludeErrorCodes(getOracleErrorLines(createSpfileScriptOutput), excludedErrorCodes);
        vdbConfiguration
                .getVdbStatus()
                .addLogMessage(MessageFormat.format("Pfile from spfile script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute pfile from spfile script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}", scriptFileContent, createSpfileScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Runs restore_script_14_rac2rac_start.sh with destination SID, ORACLE_HOME, grid home, data
     * directory and db_unique_name, passing the destination SID to the command builder; ORA- lines
     * outside the common list fail it.
     */
    private void executeRacToRacStartScript(VdbConfiguration vdbConfiguration, List<String> rmList, String gridOracleHome, String dataDir) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        final String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        File startScript = copyResourceFile("restore_script_14_rac2rac_start.sh", vdbScriptsDirectoryPath, "restore_script_14_rac2rac_start.sh");
        rmList.add(startScript.getAbsolutePath());
        changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), startScript.getAbsolutePath());
        List<String> scriptParameters = new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
            add(gridOracleHome);
            add(vdbConfiguration.getMountConfiguration().getTarget() + "/" + dataDir);
            add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        }};
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute Rac to Rac start script {0}", startScript.getAbsolutePath()));
        String scriptOutput = executeScript(vdbConfiguration, startScript.getName(), scriptParameters, vdbConfiguration.getOracleVariables().getOracleDstSid(), vdbConfiguration.getVdbStatus().getLogs());
        List<String> scriptErrors = excludeErrorCodes(getOracleErrorLines(scriptOutput), getCopyOfAllExcludedErrorCodes());
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute Rac to Rac start script: {0}", StringUtils.join(scriptErrors, "; ")));
        }
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Rac to Rac start script executed in {0}, execution output : {1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), scriptOutput));
    }

    /**
     * Reads wallet.path in the target: one or two lines, the source wallet path and optionally a
     * WalletSource name (an unknown name makes valueOf throw). With exactly two files in
     * target/wallet and no source or SQLNET, or with any files and WALLET_ROOT, a restore script
     * copies the wallet to the source path's parent plus db_unique_name, e.g.
     * /u01/admin/PROD/wallet and VDB give /u01/admin/PROD/VDB. Otherwise null. The script output
     * is not checked and the script is removed in finally.
     */
    private WalletConfiguration restoreWallet(VdbConfiguration vdbConfiguration) throws IOException, AgentException, InterruptedException {
        File[] walletPathFile = new File(vdbConfiguration.getMountConfiguration().getTarget()).listFiles((FileFilter)new WildcardFileFilter("wallet.path", IOCase.INSENSITIVE));
        List<String> walletFileContent = ArrayUtils.isNotEmpty(walletPathFile) ? FileUtils.readLines(walletPathFile[0], Charsets.UTF_8) : null;
        if (walletFileContent != null && walletFileContent.size() > 0 && walletFileContent.size() < 3) {
            String srcWalletPath = walletFileContent.get(0);
            WalletConfiguration.WalletSource walletSource = walletFileContent.size() > 1 ? WalletConfiguration.WalletSource.valueOf(walletFileContent.get(1)) : null;
            File[] walletFiles = new File(vdbConfiguration.getMountConfiguration().getTarget() + "/wallet").listFiles((FileFilter)new WildcardFileFilter("*", IOCase.INSENSITIVE));
            // wallet source may have null value, this case should be considered as sqlnet (case with only 2 files inside)
            boolean sqlNetCase = (walletFiles != null && walletFiles.length == 2 && (walletSource == null || walletSource == WalletConfiguration.WalletSource.SQLNET));

            // wallet root source only needs a non-empty wallet directory
            boolean walletRootCase = walletFiles != null && walletFiles.length > 0 && WalletConfiguration.WalletSource.WALLET_ROOT.equals(walletSource);
            if (sqlNetCase || walletRootCase) {
                String srcWalletPathBase = srcWalletPath.substring(0, srcWalletPath.lastIndexOf("/") + 1);
                String dstWalletPath = srcWalletPathBase + vdbConfiguration.getOracleVariables().getDbUniqueName();
                final String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";

                final String scriptFileName = walletRootCase ? "restore_wallet_walletroot.sh" : "restore_wallet_sqlnet.sh";
                final File restoreWalletScript = copyResourceFile(scriptFileName, vdbScriptsDirectoryPath, scriptFileName);
                changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreWalletScript.getAbsolutePath());
                vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Execute rename script: " + restoreWalletScript.getAbsolutePath());
                try {
                    List<String> scriptParameters = new ArrayList<String>();
                    scriptParameters.add(vdbConfiguration.getMountConfiguration().getTarget());
                    scriptParameters.add(dstWalletPath);
                    executeScript(vdbConfiguration, restoreWalletScript.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
                } finally {
                    Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), restoreWalletScript.getAbsolutePath());
                }
                return new WalletConfiguration(dstWalletPath, walletSource);
            }
        }
        return null;
    }

    /**
     * Splits the group command output on whitespace and returns oinstall when present, else the
     * first token; blank output throws.
     */
    public String getFirstGroupForUser(String osUser, VdbStatus vdbStatus) throws AgentException, IOException, InterruptedException {
        vdbStatus.addLogMessage(MessageFormat.format("Finding out the groups to which user ''{0}'' belongs.", osUser));
        String userGroupsOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildGetGroupForUserCommand(osUser), vdbStatus);
        if (StringUtils.isBlank(userGroupsOutput)) {
            throw new AgentException(MessageFormat.format("Failed to get groups to which ''{0}'' user belongs. No groups received.", osUser));
        } else {
            String[] groups = userGroupsOutput.split("\\s+");
            // prefer "oinstall" when the user belongs to it
            String group = Arrays.stream(groups).filter(g -> ORACLE_INVENTORY_GROUP.equalsIgnoreCase(g)).findFirst().orElse(groups[0]);
            vdbStatus.addLogMessage(MessageFormat.format("Found {0,number,#} group{1}, choose the first group from the list - {2}", groups.length, groups.length > 1 ? "s" : "", group));
            return group;
        }
    }

    /**
     * Valid when the line has exactly one '=', the value starts with a digit, and its digits and
     * dots are not all zeros. Examples: =10G and =0.5G are valid; =0G and =000M are invalid; =G10
     * and an empty value are invalid.
     */
    private boolean isValidDbRecoveryFileDestSize(String line) {
        String[] lineSplit = line.split("=");
        return lineSplit.length == 2 && StringUtils.isNotBlank(lineSplit[1]) && lineSplit[1].trim().matches("\\d.*") && !lineSplit[1].replaceAll("[^\\d.]", "")
                .trim().matches("0+");
    }

    /**
     * Creates the data directory, gives it to the Postgres OS user and initializes a cluster there
     * as that user. It then deletes the contents so only the empty, correctly owned directory
     * remains; any output from the delete fails.
     */
    public void createEmptyPostgresCluster(VdbConfiguration vdbConfiguration) throws Exception {
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        fileSystemService.createDirectory(localDataDir);
        changeOwnerForFileOrDirectory(vdbConfiguration.getPostgresVariables().toDatabaseVariables(), localDataDir);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Local cluster directory ''{0}'' created.", localDataDir));
        String command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildCreateClusterPostgres(vdbConfiguration));
        String createClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create Postgres Cluster completed successfully. Execution output:\n{0}", createClusterOutput));
        // the created cluster content is removed, only the prepared directory is kept
        String removeLocalPostgresClusterDirectoryCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*"));
        String removeClusterDirectoryOutput = CommandLineExecutor.executeCommandLine(removeLocalPostgresClusterDirectoryCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeClusterDirectoryOutput)) {
            throw new AgentException(MessageFormat.format("Error on Local Postgres Cluster directory removing: ''{0}''. Command output: ''{1}'' ", removeLocalPostgresClusterDirectoryCommand, removeClusterDirectoryOutput));
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Local Postgres Cluster directory cleared.");
    }

    /**
     * Starts a Postgres VDB in two rounds: clean runtime files, rewrite postgresql.conf and start;
     * then point hba_file at a bundled pg_hba.conf, enable archive_mode, copy in the server's
     * config if the data directory had none, and restart. First starts also promote a standby and
     * drop subscriptions; every start resets the DB user's password and records the non-template
     * database names in the status.
     */
    public void startPostgresDB(VdbConfiguration vdbConfiguration, boolean isFirstStart) throws Exception {
        String pgCtlLogAbsolutePath = MessageFormat.format("{0}/logs/pg_ctl_start.log", vdbConfiguration.getMountConfiguration().getTarget());
        // Runs first so that target + dataDir below names an existing directory.
        renamePgDataDirIfNecessary(vdbConfiguration);
        fixSymlinksIfExists(vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Removing GI Cluster Process PID.");
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        // Stale PID, signal and old log files are removed as the Postgres OS user; any command
        // output fails the start.
        String removePidFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*.pid"));
        String removeClusterPidOutput = CommandLineExecutor.executeCommandLine(removePidFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeClusterPidOutput)) {
            throw new AgentException(MessageFormat.format("Error on GI Cluster Process PID removing: ''{0}''. Command output: ''{1}'' ", removePidFilesCommand, removeClusterPidOutput));
        }
        String removeSignalFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*.signal"));
        String removeClusterSignalOutput = CommandLineExecutor.executeCommandLine(removeSignalFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeClusterSignalOutput)) {
            throw new AgentException(MessageFormat.format("Error on GI Cluster Signal files removing: ''{0}''. Command output: ''{1}'' ", removeSignalFilesCommand, removeClusterSignalOutput));
        }
        String removeGiLogFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/log/*"));
        String removeGiLogOutput = CommandLineExecutor.executeCommandLine(removeGiLogFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeGiLogOutput)) {
            throw new AgentException(MessageFormat.format("Error on old GI log files removing: ''{0}''. Command output: ''{1}'' ", removeGiLogFilesCommand, removeGiLogOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Process PID, Signal files and old GI log files removed.");
        String expectedAutoConfLocation = MessageFormat.format("{0}/{1}", localDataDir, "postgresql.auto.conf");
        // PostgreSQL applies postgresql.auto.conf over postgresql.conf, so the old file is deleted
        // before the main config is rewritten.
        if (Files.exists(Paths.get(expectedAutoConfLocation))) {
            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), expectedAutoConfLocation);
        }
        String archivesDataDir = MessageFormat.format("{0}/{1}", localDataDir, "archives");
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create archives directory ''{0}''", archivesDataDir));
        // The archive_command and restore_command written into postgresql.conf copy WAL files into
        // and out of this directory.
        fileSystemService.createDirectoryAsOsUser(archivesDataDir, vdbConfiguration.getPostgresVariables().getOsUser(), vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Archives directory ''{0}'' created.", archivesDataDir));
        vdbConfiguration.getVdbStatus().addLogMessage("Modifying 'postgresql.conf'");
        String expectedPostgresqlConfLocation = MessageFormat.format("{0}/{1}", localDataDir, "postgresql.conf");
        replacePostgresqlConfValues(expectedPostgresqlConfLocation, vdbConfiguration);
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("'postgresql.conf' modified, content after the changes:\n" + FileUtils.readFileToString(new File(expectedPostgresqlConfLocation), Charsets.UTF_8));
        vdbConfiguration.getVdbStatus().addLogMessage("Starting Postgres Cluster");
        String command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "start"));
        String startClusterOutput = CommandLineExecutor.executeCommandLine(command, true, vdbConfiguration);
        // Failure is judged from FATAL: lines in the pg_ctl log file, not from the command output.
        String pgCtlLogFileContent = FileUtils.readFileToString(new File(pgCtlLogAbsolutePath), Charsets.UTF_8);
        List<String> pgCtlExecutionErrors = getPgCtlErrorLines(pgCtlLogFileContent);
        if (!pgCtlExecutionErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Postgres start failed with errors:\n{0}.\nFull execution output:\n{1}", StringUtils.join(pgCtlExecutionErrors, ";\n"), pgCtlLogFileContent));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Start Postgres Cluster completed successfully. Execution output:\n{0}", startClusterOutput));
        String pgConfigOldLocation = null;
        Path expectedPgConfigPath = Paths.get(expectedPostgresqlConfLocation);
        // With no config in the data directory, the location of the one the server uses is queried
        // now and copied in after the stop below.
        if (!Files.exists(expectedPgConfigPath)) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres config file not found at mounted directory ''{0}''. Will create a copy of default config.", localDataDir));
            command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand("show config_file", vdbConfiguration));
            pgConfigOldLocation = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
            if (StringUtils.isBlank(pgConfigOldLocation)) {
                throw new AgentException("Failed to query Postgres config file location.");
            }
            pgConfigOldLocation = pgConfigOldLocation.replaceAll("\\r?\\n", "").trim();
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres config file found at mounted directory ''{0}''. Will use it as a default config.", localDataDir));
        }
        File pgHbaFile = copyResourceFile("pg_hba.conf", localDataDir, "pg_hba.conf");
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Postgres hba file with default config copied to directory ''{0}''.", localDataDir));
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Switch Postgres config from default to VDB copy located at {0} and {1}", expectedPgConfigPath, pgHbaFile.getAbsolutePath()));
        String alterHbaPathSql = MessageFormat.format("alter system set hba_file=\"{0}\"", pgHbaFile.getAbsolutePath());
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand(alterHbaPathSql, vdbConfiguration));
        String alterPgHbaLocationOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        // psql prints exactly ALTER SYSTEM on success; any other text fails.
        if (!"ALTER SYSTEM".equals(alterPgHbaLocationOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter hba_file failed with error: {0}", alterPgHbaLocationOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("hba_file has been altered successfully");
        vdbConfiguration.getVdbStatus().addLogMessage("Enable Postgres archive_mode for the correct operation of the backup and snapshots.");
        String enableArchiveModeSql = "alter system set archive_mode=on;";
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand(enableArchiveModeSql, vdbConfiguration));
        String enableArchiveModeSqlOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        if (!"ALTER SYSTEM".equals(enableArchiveModeSqlOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter archive_mode failed with error: {0}", enableArchiveModeSqlOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Enable Postgres archive_mode has been done");
        // restart the cluster so the altered settings take effect
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "stop"));
        String stopClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Stop Postgres Cluster completed successfully. Execution output:\n{0}", stopClusterOutput));
        if (StringUtils.isNotBlank(pgConfigOldLocation)) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Default Postgres config file found at ''{0}'' directory. Copy it to DataDir ''{1}''", pgConfigOldLocation, localDataDir));
            fileSystemService.copyFile(pgConfigOldLocation, localDataDir, vdbConfiguration.getPostgresVariables().getOsUser());
            if (!Files.exists(expectedPgConfigPath)) {
                throw new AgentException(MessageFormat.format("Failed to copy Postgres config file from ''{0}'' to ''{1}''", pgConfigOldLocation, localDataDir));
            }
        }
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "start"));
        String secondStartClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Start Postgres Cluster completed successfully. Execution output:\n{0}", secondStartClusterOutput));
        // pg_is_in_recovery true means a standby copy, which is promoted on first start; the PATH
        // value is passed to the command builder.
        if (isFirstStart && !isPrimaryPostgresDb(vdbConfiguration.getPostgresVariables(), vdbConfiguration.getVdbStatus())) {
            logger.debug("It's going to promote Postgres VDB from slave to read/write mode:");
            String pathValue = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/snap/bin:/usr/lib/postgresql/14/bin/";
            command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPromoteClusterPostgres(vdbConfiguration, pathValue));
            String promoteClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Promote Postgres Cluster completed successfully. Execution output:\n{0}", promoteClusterOutput));
        }
        // Subscriptions copied from the source are dropped only on first start.
        if (isFirstStart) {
            removeSubscriptionsFromPgDb(vdbConfiguration);
        }
        alterPgDbUserPassword(vdbConfiguration);
        String postgresDatabases = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand("SELECT datname FROM pg_database WHERE datistemplate = false", vdbConfiguration)), vdbConfiguration);
        // One database name per output line, trimmed and joined with ', '.
        postgresDatabases = new BufferedReader(new StringReader(postgresDatabases)).lines().map(String::trim).collect(Collectors.joining(", "));
        vdbConfiguration.getVdbStatus().setDatabases(postgresDatabases);
        vdbConfiguration.getVdbStatus().markStepCompleted();
    }

    /**
     * Recreates the tablespace symlinks found in PGDATA/pg_tblspc so that they point into the VDB mount target.
     *
     * @param vdbConfiguration VdbConfiguration
     * @throws IOException if the symlinks cannot be listed
     */
    private static void fixSymlinksIfExists(VdbConfiguration vdbConfiguration) throws IOException {
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        Path pgTblspc = Paths.get(localDataDir + "/pg_tblspc");
        // Map from link name to link target. Each link is removed and recreated under the same
        // name with its target rewritten by replaceFirstTwoDirs onto the mount target, then
        // chowned to the Postgres OS user; command outputs are not checked.
        Map<String, String> tablespaceSymlinks = listSymlinks(pgTblspc);
        if (!tablespaceSymlinks.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("{0,number,#} symlinks found in the Postgres Data directory folder ''{1}''", tablespaceSymlinks.size(), pgTblspc.toAbsolutePath()));
            for (Map.Entry<String, String> symlinkEntry : tablespaceSymlinks.entrySet()) {
                String symlinkName = symlinkEntry.getKey();
                String symlinkTarget = symlinkEntry.getValue();
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Removing the symlink {0}.", symlinkName));
                String removeSymlinkCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(),  MessageFormat.format("rm {0}/{1}", pgTblspc.toAbsolutePath(), symlinkName));
                CommandLineExecutor.executeCommandLine(removeSymlinkCommand,vdbConfiguration);

                String symlinkTargetFixed = replaceFirstTwoDirs(symlinkTarget, vdbConfiguration.getMountConfiguration().getTarget());
                String symlinkNameAbsolutePath = MessageFormat.format("{0}/{1}", pgTblspc.toAbsolutePath(), symlinkName);
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create symlink with same name ''{0}'', but map it to VDB path ''{1}''.", symlinkName, symlinkNameAbsolutePath));
                String createSymlinkCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), MessageFormat.format("ln -s {0} {1}", symlinkTargetFixed, symlinkNameAbsolutePath));
                CommandLineExecutor.executeCommandLine(createSymlinkCommand,vdbConfiguration);

                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Give ownership on the symlink ''{0}'' to ''{1}''.", symlinkName, vdbConfiguration.getPostgresVariables().getOsUser()));
                CommandLineExecutor.executeCommandLine(buildChangeOwnerCommand(vdbConfiguration.getPostgresVariables().getOsUser(), vdbConfiguration.getPostgresVariables().getOsUser(), symlinkNameAbsolutePath), vdbConfiguration.getVdbStatus());
            }
        } else vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("No symlinks found in the Postgres Data directory folder ''{0}''", pgTblspc.toAbsolutePath()));
    }

    /**
     * Method removes subscription from DB cluster
     *
     * @param vdbConfiguration affected VDB configuration with postgresVariables
     * @throws IOException if cannot start command line
     * @throws InterruptedException if command line execution interrupted
     */
    private static void removeSubscriptionsFromPgDb(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException {
        try {
            vdbConfiguration.getVdbStatus().addLogMessage("Postgres subscriptions remove has been started");
            PostgresVariables variables = vdbConfiguration.getPostgresVariables();

            List<String> dbNames = getPgDatabaseNamesInCluster(vdbConfiguration);
            for (String dbName : dbNames) {
                dbName = dbName.trim();
                if (isNotBlank(dbName)) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Try to get rid of subscriptions for database ''{0}'' ", dbName));
                    String command = removeSubscriptionsFromPgDbCommand(variables, dbName);
                    String commandOutput = executeCommandLine(buildBashExecuteAsUserWithEnv(variables.getOsUser(), command), vdbConfiguration);
                    // Any output containing 'error:' or 'error ' in any case fails; the exception
                    // is logged and rethrown.
                    if (commandOutput.toLowerCase().contains("error:") || commandOutput.toLowerCase().contains("error ")) {
                        throw new AgentException(MessageFormat.format("Error during removing subscriptions in Postgres: ''{0}''. Command output: ''{1}'' ", command, commandOutput));
                    } else vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Successfully removed subscriptions for database ''{0}'' ", dbName));
                }
            }

            String successLogMessage = "All postgres subscriptions have been successfully removed";
            logger.info(successLogMessage);
            vdbConfiguration.getVdbStatus().addLogMessage(successLogMessage);
        } catch (Exception e) {
            logger.error("Could not remove subscriptions due to error", e);
            throw e;
        }
    }

    /**
     * Method returns list of all DBs in cluster
     *
     * @return list containing DB names (except new line char)
     */
    private static List<String> getPgDatabaseNamesInCluster(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException {
        PostgresVariables variables = vdbConfiguration.getPostgresVariables();
        String command = GenericCommandBuilder.getPgDatabaseNamesInClusterCommand(variables);
        String commandOutput = executeCommandLine(buildBashExecuteAsUserWithEnv(variables.getOsUser(), command), vdbConfiguration);
        // Blank output gives an empty, immutable list.
        if (isNotBlank(commandOutput)) {
            return Arrays.asList(commandOutput.split("\\r?\\n"));
        } else return emptyList();
    }

    /**
     * Method returns whether PostgreSQL database is primary or stand-by replica
     * @param vdbStatus VdbStatus
     * @param postgresVariables PostgresVariables
     */
    static boolean isPrimaryPostgresDb(PostgresVariables postgresVariables, VdbStatus vdbStatus) throws Exception {
        String output = executeCommandLine(
                buildBashExecuteAsUserWithEnv(
                        postgresVariables.getOsUser(),
                        buildPostgresInlineSqlCommand(
                                "select pg_is_in_recovery();",
                                postgresVariables)), vdbStatus)
                .trim().replaceAll("\n", "").toLowerCase();

        // Output is trimmed, newlines removed and lower-cased: 't' (in recovery) means standby and
        // returns false, 'f' returns true, anything else throws.
        switch (output) {
            case "t":
                return false;
            case "f":
                return true;
            default:
                throw new AgentException(MessageFormat.format(
                        "Could not define whether Postgres database primary or slave by retrieved output is ''{0}''. Expected either 't' or 'f' ", output));
        }
    }

    /**
     * Add ListenAddresses configuration
     *
     * @param vdbConfiguration VdbConfiguration
     */
    private static void alterRemoteConnection(VdbConfiguration vdbConfiguration) throws Exception {
        vdbConfiguration.getVdbStatus().addLogMessage("Configure Postgres to allow remote connection");
        String alterListenAddressesSql = "ALTER SYSTEM SET listen_addresses TO \"*\";";
        String command = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), buildPostgresInlineSqlCommand(alterListenAddressesSql, vdbConfiguration));
        String alterListenAddressesOutput = executeCommandLine(command, vdbConfiguration);
        // Success requires the exact output ALTER SYSTEM.
        if (!"ALTER SYSTEM".equals(alterListenAddressesOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter listen_addresses failed with error: {0}", alterListenAddressesOutput));
        }
    }

    /**
     * Replace the line that starts with "host" to allow all <br>
     * "host    all             all             ::1/128                 trust"
     * <p>
     *
     * @param pgHbaConfLocation - pg_hba.conf file
     * @throws AgentException if the file cannot be read or written
     */
    private void replacePgHbaConfValues(String pgHbaConfLocation) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        // 'host' is both removed and in the replace map; the removal check comes first, so every
        // line whose first space-separated word is host is dropped and a single catch-all md5 line
        // is appended at the end. Lines separated only by tabs split into one part and are kept.
        removeKeysList.add("host");
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("host",
                "host    all             all             0.0.0.0/0                 md5");

        List<String> lines = new ArrayList<>();
        File file = new File(pgHbaConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file);
             BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = reader.readLine()) != null) {
                String[] split = line.split(" ");
                if (split.length > 1) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }

                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to read \"pg_hba.conf\" content: ''{0}''. Errors: ''{1}''", pgHbaConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to write \"pg_hba.conf\" content: ''{0}''. Errors: ''{1}''", pgHbaConfLocation, ex.getMessage()));
        }
    }

    /**
     * Replace PG AUTO CONF file with:  <br>
     * hba_file = 'MountConfiguration.target/DATA_DIR_NAME/pg_hba.conf' <br>
     *
     * @param autoConfLocation - postgresql auto conf file
     * @param vdbConfiguration  - vdbConfiguration
     * @throws AgentException if the file cannot be read or written
     */
    private void replaceAutoConfPGValues(String autoConfLocation, VdbConfiguration vdbConfiguration) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();


        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        // Sets hba_file to <target><dataDir>/pg_hba.conf; an existing hba_file line is replaced in
        // place, otherwise the setting is appended.
        replaceMap.put("hba_file", MessageFormat.format("hba_file = ''{0}''", Paths.get(MessageFormat.format("{0}/{1}", localDataDir, "pg_hba.conf"))));

        List<String> lines = new ArrayList<>();
        File file = new File(autoConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = removeCommentFromTail(reader.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read PG Auto Conf content: ''{0}''. Errors: ''{1}''", autoConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file); BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write PG Auto Conf content: ''{0}''. Errors: ''{1}''", autoConfLocation, ex.getMessage()));
        }
    }

    /**
     * Replace PG Conf file with:  <br>
     * Listen addresses = '*' <br>
     * port = Postgres port <br>
     * archive command =''test ! -f <local data dir>/archives/%f && cp %p <local data dir>/archives/%f''<br>
     * restore_command =''cp <local data dir>/archives/%f "%p"''<br>
     * hba_file = 'MountConfiguration.target/DATA_DIR_NAME/pg_hba.conf' <br>
     * archive_mode, logging_collector, log_directory, log_filename <br>
     * <p>
     *
     * @param postgresqlConfLocation - postgresql conf file
     * @param vdbConfiguration - vdbConfiguration
     * @throws AgentException if the file cannot be read or written
     */
    private void replacePostgresqlConfValues(String postgresqlConfLocation, VdbConfiguration vdbConfiguration) throws AgentException {

        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        String archivesDataDir = MessageFormat.format("{0}/{1}", localDataDir, "archives");

        // Keys are matched after trimming the text before '='. Commented-out settings become blank
        // after removeCommentFromTail and are dropped, so their replacement is appended at the
        // end: '#port = 5432' disappears and 'port = <port>' is appended, while 'port = 5432' is
        // replaced in place.
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("listen_addresses", "listen_addresses = '*'");
        replaceMap.put("port", MessageFormat.format("port = {0,number,#}", vdbConfiguration.getPostgresVariables().getPort()));
        // The doubled quotes become single quotes: archive_command ='test ! -f <dir>/%f && cp %p
        // <dir>/%f'.
        replaceMap.put("archive_command", MessageFormat.format("archive_command =''test ! -f {0}/%f && cp %p {0}/%f''", archivesDataDir));
        replaceMap.put("restore_command", MessageFormat.format("restore_command =''cp {0}/%f \"%p\"''", archivesDataDir));
        replaceMap.put("hba_file", MessageFormat.format("hba_file = ''{0}''", Paths.get(MessageFormat.format("{0}/{1}", localDataDir, "pg_hba.conf"))));
        replaceMap.put("archive_mode", "archive_mode = 'on'");
        replaceMap.put("logging_collector", "logging_collector = on");
        replaceMap.put("log_directory", "log_directory = 'log'");
        replaceMap.put("log_filename", "log_filename = 'postgresql.log'");

        List<String> lines = new ArrayList<>();
        File file = new File(postgresqlConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = removeCommentFromTail(reader.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to read ''{0}'' content. Errors: ''{1}''", postgresqlConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to write ''{0}'' content. Errors: ''{1}''", postgresqlConfLocation, ex.getMessage()));
        }
    }

    /**
     * Completion of DB VDB deployments requires renaming of the unpacked PGDATA directory to the cluster name<br>
     * <p>
     * Expected Postgres directory structure: <br>
     * - /deployment/path <br>
     * - 14 (based on database version) <br>
     * - clusterName <br>
     * - DB data files <br>
     * <p>
     *
     * @param vdbConfiguration VdbConfiguration with mounted /deployment/path
     * @throws AgentException when PostgresVariables are wrong or renaming failed
     */
    private static void renamePgDataDirIfNecessary(VdbConfiguration vdbConfiguration) throws AgentException {
        // The major version is the text before the first '.' and then before the first ',', e.g.
        // 14.5 gives 14; the data directory must then be the only subdirectory of target/14.
        String majorVersion = vdbConfiguration.getPostgresVariables().getDbVersion().split("\\.")[0].split(",")[0];
        String versionDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), majorVersion);
        File[] versionDirContent = new File(versionDir).listFiles(File::isDirectory);
        if (versionDirContent == null || versionDirContent.length != 1) {
            throw new AgentException(MessageFormat.format(
                    "Postgres directories structure is malformed, expected one data directory in ''{0}'' but found {1}",
                    versionDir, versionDirContent == null || versionDirContent.length == 0 ? "none" : StringUtils.join(versionDirContent, ", ")));
        } else {
            String originalDataDirName = stream(versionDirContent).map(File::getName).findFirst().get();
            // Renamed with mv as the Postgres OS user only when the name differs ignoring case;
            // any mv output fails.
            if (!vdbConfiguration.getPostgresVariables().getClusterName().equalsIgnoreCase(originalDataDirName)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                        "PG cluster data directory name ''{0}'' is different from expected ''{1}''. Rename it to ''{1}''",
                        originalDataDirName, vdbConfiguration.getPostgresVariables().getClusterName()));

                String renameFrom = versionDirContent[0].getAbsolutePath();
                String renameTo = MessageFormat.format("{0}/{1}", versionDir, vdbConfiguration.getPostgresVariables().getClusterName());
                String renameDataDirCommand = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), buildMoveCommand(renameFrom, renameTo));
                String renameDataDirCommandOutput = executeCommandLine(renameDataDirCommand, vdbConfiguration);
                if (isNotEmpty(renameDataDirCommandOutput)) {
                    throw new AgentException(MessageFormat.format(
                            "Error on PG DataDir renaming from ''{0}'' to ''{1}''. Command text: ''{2}''. Command output: ''{3}''",
                            renameFrom, renameTo, renameDataDirCommand, renameDataDirCommandOutput));
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                            "PG DataDir renamed successfully from ''{0}'' to ''{1}''", renameFrom, renameTo));
                }
            }
        }
    }

    /**
     * Method that calls postgresql command to alter user password
     */
    private static void alterPgDbUserPassword(VdbConfiguration vdbConfiguration) throws AgentException {
        String alterDbUserPasswordCommand = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), alterPgDbUserPasswordCommand(vdbConfiguration.getPostgresVariables()));
        String alterDbUserPasswordCommandOutput = executeCommandLine(alterDbUserPasswordCommand, vdbConfiguration);
        // Success requires the exact output ALTER ROLE.
        if (!"ALTER ROLE".equals(alterDbUserPasswordCommandOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter DbUser password failed with error: {0}", alterDbUserPasswordCommandOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("PG DbUser password successfully altered.");
    }

    /**
     * Codes are the keys of the properties resource; values are ignored. On failure, including a
     * missing resource, the error is logged and the list becomes empty only if nothing was loaded
     * before.
     */
    private static void readCommonExcludedErrorCodes() {
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("exluded_error_codes.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Properties keys end at the first unescaped '=', ':' or whitespace, so both
            // 'ORA-01555' and 'ORA-01555=any' give ORA-01555.
            commonExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Failed to load common excluded error codes properties file", e);
            if (Objects.isNull(commonExcludedErrorCodes)) {
                commonExcludedErrorCodes = Collections.emptyList();
            }
        }
    }

    private static void readCustomerExcludedErrorCodes() {
        LocalDateTime now = LocalDateTime.now();
        // Reloads only when nothing has loaded yet or the last success is more than 10 seconds
        // old.
        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTime) || lastCustomerExcludedErrorCodesRetrievedTime.plusSeconds(10).isBefore(now)) {
            Properties properties = new Properties();
            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE))) {
                properties.load(reader);
                // The timestamp moves only on success, so failures retry on every call.
                lastCustomerExcludedErrorCodesRetrievedTime = now;
                customerExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
            } catch (Exception e) {
                logger.error("Failed to load customer excluded error codes properties file", e);
                if (Objects.isNull(customerExcludedErrorCodes)) {
                    // mutable, the default codes are added below
                    customerExcludedErrorCodes = new ArrayList<>();
                }
            }
            // These two RMAN codes are appended after every reload attempt that passed the time
            // check.
            customerExcludedErrorCodes.add("RMAN-06908");
            customerExcludedErrorCodes.add("RMAN-06909");
        }
    }

    private String replacePdbSeed(String param) {
        // Only the exact name PDB$SEED is changed.
        if (param.equals("PDB$SEED")) {
            return "PDB_SEED";
        }
        return param;
    }

    /**
     * An RDS source is recognized solely by rds_info.json in the target.
     */
    public boolean isRdsSource(VdbConfiguration vdbConfiguration) {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        return rdsInfoFile.exists();
    }

    /**
     * Parses rds_info.json with Jackson; null when the file does not exist.
     */
    public RdsInfo getRdsInfo(VdbConfiguration vdbConfiguration) throws IOException {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        if (!rdsInfoFile.exists()) {
            return null;
        }
        String rdsInfoFileContent = FileUtils.readFileToString(rdsInfoFile, Charsets.UTF_8);
        return (new ObjectMapper()).readValue(rdsInfoFileContent, RdsInfo.class);
    }

    public List<String> getFileSystemIoOptionsValues(String scriptOutput) {
        return getLines(scriptOutput, ".*" + FILE_SYSTEM_IO_OPTIONS + ".*", FILE_SYSTEM_IO_OPTIONS);
    }

    /**
     * Maintains the agent's own server section of oranfstab. Lines outside it are kept (trimmed,
     * comments stripped); the section is pulled out, then on start the export line for the target
     * is replaced or added, and on stop it is removed. A file without the section gets a new one
     * with server, local (own host), path (mount IP) and export lines. The section is written at
     * the end after a separator line.
     */
    public void updateOranfstabValues(String oranfstabAbsolutePath, boolean isStart, VdbConfiguration vdbConfiguration) throws AgentException {
        if (StringUtils.isBlank(vdbConfiguration.getMountConfiguration().getOwnHost())) {
            throw new AgentException("MountConfiguration.ownIp should not be empty.");
        }
        boolean isValnetraSection = false;
        List<String> lines = new ArrayList<>();
        List<String> accSectionLines = new ArrayList<>();
        File oranfstabFile = new File(oranfstabAbsolutePath);
        //read whole oranfstab
        try (FileReader fileReader = new FileReader(oranfstabFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                line = line.trim();
                // A server line naming the agent's app opens the section; any other server line
                // closes it.
                if(line.startsWith("server:") && line.contains("Valnetra_App")){
                    isValnetraSection = true;

                    //just adding line to another list because we will work with it in another way
                    accSectionLines.add(line);
                    line=""; //remove it from main lines list

                }
                if(line.startsWith("server:") && !line.contains("Valnetra_App")){
                    isValnetraSection = false;
                }
                if(isValnetraSection & StringUtils.isNotBlank(line)){
                    accSectionLines.add(line);
                    line=""; //remove it from main lines list
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }

            }

            if (!accSectionLines.isEmpty()) {

                boolean changesApplied = false;
                for (int i = 0; i < accSectionLines.size(); i++) {
                    // I am processing only the export section of the accSectionLines list it is not our responsability, just keep the host/mount properties values
                    String ourLine = accSectionLines.get(i);
                    if(StringUtils.isNotBlank(ourLine)) {
                        if (ourLine.startsWith("export:")) {

                            // Example: 'export: /mnt/v1 mount: /pool/v1' gives /mnt/v1.
                            String exportPath = substringExportPath(ourLine);

                            //update exhisting export if needed
                            if (isStart & vdbConfiguration.getMountConfiguration().getTarget().equals(exportPath)) {
                                accSectionLines.set(i, MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));
                                changesApplied = true;
                                break;
                            } else if (!isStart & vdbConfiguration.getMountConfiguration().getTarget().equals(exportPath)) {
                                accSectionLines.set(i, "");
                                changesApplied = true;
                                break;
                            }
                        }
                    }
                }

                if(!changesApplied & isStart) {
                    accSectionLines.add(MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));
                }

            }else {//starting from scratch with ourlines list

                accSectionLines.add(MessageFormat.format("server: {0}", "Valnetra_App"));
                accSectionLines.add(MessageFormat.format("local: {0}", vdbConfiguration.getMountConfiguration().getOwnHost()));
                accSectionLines.add(MessageFormat.format("path: {0}", vdbConfiguration.getMountConfiguration().getIp()));
                accSectionLines.add(MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));

            }

            // Stopping leaves an empty string where the export line was; blank lines are removed
            // here.
            accSectionLines.removeIf(sectionLine -> sectionLine.trim().isEmpty());
            
            if(!lines.isEmpty()) {
                // Separator written between existing content and the section; newLine adds another
                // line break after it.
                lines.add("\r\n");
            }
            lines.addAll(accSectionLines);//Add at the end of the list
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read oranfstab content from ''{0}''. Errors: ''{1}''", oranfstabAbsolutePath, ex.getMessage()));
        }

        //write oranfstab lines
        try (FileWriter fileWriter = new FileWriter(oranfstabFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write oranfstab content to ''{0}''. Errors: ''{1}''", oranfstabAbsolutePath, ex.getMessage()));
        }

    }

    public static String substringExportPath(@NonNull String line) {
        // Find the standard keywords
        int EXPORT_START_INDEX = line.indexOf("export:");

        if (EXPORT_START_INDEX == -1) {
            throw new IllegalArgumentException("Export section is missing from the input string.");
        }

        // Start from the end of the keyword
        int exportPathStart = EXPORT_START_INDEX + "export:".length();

        // Find the index of the mount keyword
        int exportPathEnd = line.indexOf("mount:", exportPathStart);

        // If 'mount:' is found, exportPathEnd is its index; otherwise, it is the end of the string
        if (exportPathEnd == -1) {
            exportPathEnd = line.length();
        }

        // Extract the export path using substring, and trim to remove any leading/trailing whitespace
        String exportPath = line.substring(exportPathStart, exportPathEnd).trim();

        // Throw an exception if the extracted substring is empty, meaning there's no path available
        if (exportPath.isEmpty()) {
            throw new IllegalArgumentException("Export path is empty.");
        }

        return exportPath;
    }

    /**
     * Sets mode 755 on the path; any command output counts as failure.
     */
    public void changeFileMod(File destinationFile) throws AgentException, IOException, InterruptedException {
        String changeModeCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile.getAbsolutePath(), "755");
        String outputChangeModeCommand = CommandLineExecutor.executeCommandLineWithMockedLogs(changeModeCommand);
        if (StringUtils.isNotEmpty(outputChangeModeCommand)) {
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ", changeModeCommand, outputChangeModeCommand));
        }
    }

    /**
     * Runs an absolute script path as osUser with dbHomeDir through the Oracle builder; arguments
     * are joined with single spaces and not passed through quoteShellArgument.
     */
    public String executeScriptWithoutSid(String dbHomeDir, String osUser, String scriptAbsolutePath, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
        if (params != null) {
            scriptCommandBuilder.append(" ").append(StringUtils.join(params, " "));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithoutParams(dbHomeDir, osUser, scriptCommandBuilder.toString());
        return CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);
    }

    /**
     * Rewrites my.cnf in place: data directory under target/mysql_full_backup, socket and pid file
     * in /tmp named by the VDB id, logs under target/log, the VDB port, bind to all addresses and
     * mysqlx off. log_error and mysqlx-bind-address lines are removed and advanced parameters
     * merged. Keys are matched by trimmed name in any section; unmatched entries are appended at
     * the end of the file, under its last section.
     */
    List<String> processMyCnfContentForMySql(VdbConfiguration vdbConfiguration, String myCnfAbsolutePath) throws AgentException {
        boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
        int dbPort = isXtraBackup ? vdbConfiguration.getMysqlXtraBackupParameters().getPort() : vdbConfiguration.getMysqlRdsParameters().getPort();
        List<String> directoriesToCreate = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("datadir", MessageFormat.format("datadir = {0}/mysql_full_backup", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("socket", MessageFormat.format("socket = /tmp/acc-mysql-{0}.sock", vdbConfiguration.getVdbId()));
        replaceMap.put("pid-file", MessageFormat.format("pid-file = /tmp/acc-mysqld-{0}.pid", vdbConfiguration.getVdbId()));
        replaceMap.put("log-error", MessageFormat.format("log-error = {0}/log/error-clone.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("log_bin", MessageFormat.format("log_bin = {0}/log/mysql-clone-bin", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("port", MessageFormat.format("port = {0,number,#}", dbPort));
        replaceMap.put("general_log_file", MessageFormat.format("general_log_file = {0}/log/mysql-general.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("slow_query_log_file", MessageFormat.format("slow_query_log_file = {0}/log/mysql-slow.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("bind-address", MessageFormat.format("bind-address = {0}", "0.0.0.0"));
        replaceMap.put("mysqlx", "mysqlx = OFF");

        //Remove these parameters
        List<String> removeKeysList = new ArrayList<>();
        removeKeysList.add("log_error");
        removeKeysList.add("mysqlx-bind-address");

        addMysqlOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);

        List<String> lines = new ArrayList<>();
        File myCnfFile = new File(myCnfAbsolutePath);
        //read original content from my.cnf file
        try (FileReader fileReader = new FileReader(myCnfFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                // Section headers such as [mysqld] contain no '=' and pass through unchanged.
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();
                    //Remove FULL line
                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        //Replace current line in file with 'calculated' line
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read my.cnf content: ''{0}''. Errors: ''{1}''", myCnfAbsolutePath, ex.getMessage()));
        }

        //write my.cnf file
        try (FileWriter fileWriter = new FileWriter(myCnfFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

            return directoriesToCreate;
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write my.cnf content: ''{0}''. Errors: ''{1}''", myCnfAbsolutePath, ex.getMessage()));
        }
    }

    void processLogIndexContentForMySql(VdbConfiguration vdbConfiguration, String logIndexPath) throws AgentException {
        List<String> lines = new ArrayList<>();
        File logIndexFile = new File(logIndexPath);
        //read original content from right log index path file
        try (FileReader fileReader = new FileReader(logIndexFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (StringUtils.isNotBlank(line) && line.contains("/")) {
                    String fileName = line.substring(line.lastIndexOf("/") + 1);
                    lines.add(MessageFormat.format("{0}/log/{1}", vdbConfiguration.getMountConfiguration().getTarget(), fileName));
                }
            }
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read mysql-clone-bin.index content: ''{0}''. Errors: ''{1}''", logIndexPath, ex.getMessage()));
        }

        //write log index file
        try (FileWriter fileWriter = new FileWriter(logIndexFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write mysql-clone-bin.index content: ''{0}''. Errors: ''{1}''", logIndexPath, ex.getMessage()));
        }

    }
}
