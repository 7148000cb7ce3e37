/*
 * Runs database-side operations for an agent on PostgreSQL, Oracle, SQL Server and MySQL. It reads
 * server or home versions and current timestamps, holds a database still before a snapshot and
 * releases it afterwards, checks and switches Oracle dNFS, probes connectivity and collects schema
 * metadata. Most operations build a shell or PowerShell command, run it through
 * CommandLineExecutor and read its text output; ProcessService copies the bundled scripts, changes
 * their owner and picks out error lines. beginBackup and endBackup are a pair called around a
 * snapshot: both dispatch on the request's type string and record progress and failures on the
 * passed VdbStatus rather than throwing. For PostgreSQL the pair shares a lock file named from the
 * volume id or the port, so both calls must carry the same identifiers.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.acc_dbutils.DataSourceHandler;
import com.valnetra.dst_agent.acc_dbutils.DataSourceHandlerFactory;
import com.valnetra.dst_agent.acc_dbutils.DataSourceRecord;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.enums.DnfsStatus;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseConfiguration;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.DbBackupRequest;
import com.valnetra.dst_agent.model.DbTimestampRequest;
import com.valnetra.dst_agent.model.DbVendor;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.MsSqlBackupVariables;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.PostgresVariables;
import com.valnetra.dst_agent.model.db.DbDefinition;
import com.valnetra.dst_agent.model.db.DbSchema;
import com.valnetra.dst_agent.model.db.DbSqlBasedObject;
import com.valnetra.dst_agent.model.db.DbTable;
import com.valnetra.dst_agent.model.representation.DbPingResponse;
import com.valnetra.dst_agent.model.representation.MsSqlInstanceResponse;
import com.valnetra.dst_agent.model.representation.OracleDnfsRequest;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.DBUtils;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseService {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseService.class);
    private final GeneratorAppConfiguration configuration;
    /**
     * Provides the helpers the backup, version and dNFS methods rely on: resource script copying,
     * ownership and mode changes, script execution, SQL Server freeze and unfreeze, and extraction
     * of error lines from Oracle, PostgreSQL, PowerShell, bash or generic output.
     */
    private final ProcessService processService;

    @Inject
    public DatabaseService(GeneratorAppConfiguration configuration, ProcessService processService) {
        this.configuration = configuration;
        this.processService = processService;
    }

    /**
     * Opens one connection from the passed configuration, not from the injected field of the same
     * name, and closes it at once. Success means the connection could be established; any
     * SQLException from opening it reaches the caller.
     */
    public void testConnection(DatabaseConfiguration configuration) throws SQLException {

        Connection connection = DBUtils.openSingleConnection(configuration, null);
        DBUtils.closeConnection(connection);
    }

    /**
     * Validates the request for its type first, so a missing dbHome, osUser or instanceName fails
     * before any command runs. It then dispatches per vendor. SQL Server needs only the instance
     * name. Any type not listed raises UnsupportedOperationException.
     */
    public String getDbVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        validateDbVersionRequest(dbHomeVersionRequest);
        switch (dbHomeVersionRequest.getType()) {
            case POSTGRES:
                return getPgVersion(dbHomeVersionRequest);
            case ORACLE:
                return getOraVersion(dbHomeVersionRequest);
            case MSSQL:
                return getMSSqlVersion(dbHomeVersionRequest.getInstanceName());
            case MYSQL:
                return getMysqlVersion(dbHomeVersionRequest);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs the version command for the MySQL home and returns the version taken from the last
     * output line that matches ABSTRACT_VERSION_WITH_SUFFIX_PATTERN. Blank output, error lines in
     * the output, and output with no matching line each raise an AgentException that quotes the
     * command and its output.
     */
    private String getMysqlVersion(DbVersionRequest dbHomeVersionRequest) {
        try {
            String dbVersionCommand = GenericCommandBuilder.buildMysqlHomeVersionCommand(dbHomeVersionRequest);
            String dbVersionOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(dbVersionCommand);
            if (StringUtils.isBlank(dbVersionOutput)) {
                throw new AgentException(
                        MessageFormat.format("No output on extracting Mysql database version. Command:\n{0} ",
                                dbVersionCommand));
            }

            // Any line ProcessService flags as an error fails the call, even when a version string
            // is also present in the same output.
            List<String> dbVersionErrorLines = processService.getAnyErrorLines(dbVersionOutput, null);
            if (!dbVersionErrorLines.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed to extract Mysql database version.\nCommand:\n{0}\nErrors:\n{1}\nCommand output:\n{2} ", dbVersionCommand,
                        StringUtils.join(dbVersionErrorLines, "; "),
                        dbVersionOutput));
            }

            // The split pattern accepts both LF and CRLF endings, so the method reads Windows and
            // Unix output alike.
            String[] lines = dbVersionOutput.split("\\r?\\n");

            // Scanning from the end returns the match nearest the bottom of the output. For
            // example, with a banner line and a version line both matching, the later version line
            // wins.
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                Matcher matcher = Constants.ABSTRACT_VERSION_WITH_SUFFIX_PATTERN.matcher(line);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            throw new AgentException(MessageFormat.format(
                    "Could not extract Mysql database version from output.\nCommand:\n{0}\nCommand output:\n{1} ", dbVersionCommand,
                    dbVersionOutput));

        } catch (Exception e) {
            // AgentExceptions raised above already carry the command and output, so they pass
            // through unchanged. Any other failure is wrapped with only its message.
            if (e instanceof AgentException) {
                throw (AgentException) e;
            }
            throw new AgentException(MessageFormat.format("Failed to extract Mysql database version. Error: ''{0}''", e.getMessage()));
        }
    }

    /**
     * Runs the home version command and keeps only digits and dots from the text after the first
     * "Version". For example, output ending in "Version 19.3.0.0.0" yields "19.3.0.0.0". Any
     * failure, including null output, becomes an AgentException.
     */
    public static String getOraVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        try {
            String output = CommandLineExecutor.executeCommandLineWithMockedLogs(
                    GenericCommandBuilder.buildOraHomeVersionCommand(dbHomeVersionRequest));
            int pos = output.indexOf("Version");
            // The check is pos > 0, so output that begins with "Version" or lacks it entirely is
            // used from its start. Every digit and dot in what remains is kept and joined, not
            // only those of the first number.
            if (pos > 0) {
                output = output.substring(pos);
            }
            // Deleting every character other than a digit or dot also deletes the spaces. Two
            // numbers left in the text would therefore run together into one string.
            output = output.trim().replaceAll("[^\\d.]", "");
            return output;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get Oracle Home Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Pulls the version number out of the PostgreSQL binary's version line, which has the form
     * "name (PostgreSQL) version (build details)". It cuts after the marker, drops any
     * parenthesised trailer, and keeps only digits and dots.
     */
    private static String getPgVersion(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        try {
            String output = CommandLineExecutor.executeCommandLineWithMockedLogs(
                    GenericCommandBuilder.buildPgHomeVersionCommand(dbHomeVersionRequest));
            String postgresMarker = "(PostgreSQL)";
            int postgresPos = output.indexOf(postgresMarker);
            if (postgresPos > 0) {
                // The extra +1 skips the space after the marker. For "psql (PostgreSQL) 14.5
                // (Ubuntu 14.5-1)" this leaves "14.5 (Ubuntu 14.5-1)", and the cut below then
                // reduces it to "14.5".
                output = output.substring(postgresPos + postgresMarker.length() + 1);
            }

            String osMarker = "(";
            int osPos = output.indexOf(osMarker);
            // Only the text before the first remaining "(" is kept. This stops the digits of a
            // build or distribution suffix from being appended to the version.
            if (osPos > 0) {
                output = output.substring(0, osPos);
            }
            output = output.trim().replaceAll("[^\\d.]", "");
            return output;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get PostgreSQL Home Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Queries SERVERPROPERTY through Invoke-Sqlcmd against the full instance name from Constants.
     * Format-Table with hidden headers leaves only the value, which is trimmed and returned as is.
     */
    private static String getMSSqlVersion(String instanceName) throws AgentException {
        try {
            // MessageFormat inserts argument values without reading their quotes, so the doubled
            // quotes survive into the command. Inside the single-quoted PowerShell -Query string
            // they stand for one quote each, and SQL Server receives
            // SERVERPROPERTY('productversion').
            String mssqlVersionQuery = "SELECT SERVERPROPERTY(''productversion'') as version";
            String fullInstanceName = Constants.getFullInstanceName(instanceName);
            // In the pattern itself, the '' around {1} are MessageFormat escapes that become the
            // single quotes enclosing the query.
            String versionCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                    fullInstanceName, mssqlVersionQuery);
            String rawVersionData = CommandLineExecutor.executeCommandLineWithMockedLogs(versionCommand);
            return rawVersionData.trim();
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get MSSQL Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Quiesces one database before a snapshot by dispatching on the exact, case-sensitive type
     * strings "Oracle", "Postgres", "MsSql" and "MySql". Handlers report script errors by setting
     * ERROR on the status, and exceptions are caught here, so the caller reads the outcome from
     * the status, not from a thrown exception.
     */
    public void beginBackup(DbBackupRequest dbBackupRequest, VdbStatus status) {
        status.addLogMessage("Start backup process for " + dbBackupRequest.getDbType() + ": " + dbBackupRequest.getDatabaseName());
        // Handlers add the temporary files they create to this list, and the finally block deletes
        // them whether or not the phase succeeded.
        List<String> rmList = new ArrayList<>();
        try {
            switch (dbBackupRequest.getDbType()) {
                case "Oracle":
                    handleOracleBeginBackup(dbBackupRequest.getOracleVariables(), status, rmList);
                    break;
                case "Postgres":
                    switchPostgresBackup(dbBackupRequest, status, true);
                    break;
                case "MsSql":
                    handleMsSqlBeginBackup(dbBackupRequest.getMsSqlBackupVariables(), status);
                    break;
                case "MySql":
                    handleMysqlBackup(dbBackupRequest, status, true);
                    break;
                default:
                    throw new AgentException("Unsupported database type: " + dbBackupRequest.getDbType());
            }
            // A handler may already have set ERROR without throwing. That status is kept, and only
            // a clean run is raised to UP with the percentage set to 100.
            status.setPercent(100)
                    .setStatus(status.getStatus() == Status.ERROR ? Status.ERROR : Status.UP)
                    .addLogMessage(MessageFormat.format( "BeginBackup script completed execution on {0} DB {1}",
                            dbBackupRequest.getDbType(), dbBackupRequest.getDatabaseName()));
        } catch (Exception e) {
            logger.error("Error during beginBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).addLogMessage("Error during beginBackup execution:" + e.getMessage(), "ERROR");
        } finally {
            // The PostgreSQL branch never adds to this list, because it keeps its own list and
            // hands the lock file and script to its background thread for deletion.
            if (!rmList.isEmpty()) {
                Utils.removeFilesSilently(status, rmList);
            }
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Copies the bundled beginBackup.sh into the temp directory, makes the database OS user its
     * owner, and runs it as that user with the default backup parameters. Oracle error lines in
     * the output, minus the excluded codes, mark the status as ERROR; otherwise the full output is
     * logged.
     */
    private void handleOracleBeginBackup(OracleVariables oracleVariables, VdbStatus status, List<String> rmList) throws Exception {
        DatabaseVariables databaseVariables = oracleVariables.toDatabaseVariables();
        // The target name is fixed, so two Oracle backups running at once in this process would
        // write the same file.
        File beginBackupScript = processService.copyResourceFile("beginBackup.sh", FileSystemService.TEMP_DIRECTORY, "beginBackup.sh");
        // The script is registered for removal before ownership changes or execution, so it is
        // deleted even if one of those steps throws.
        rmList.add(beginBackupScript.getAbsolutePath());
        processService.changeOwnerForFileOrDirectory(databaseVariables, beginBackupScript.getAbsolutePath());
        status.addLogMessage("Start beginBackup on DB: " + databaseVariables.getOracleSid());
        String scriptOutput = executeScript(databaseVariables, beginBackupScript.getAbsolutePath(), 
                ProcessService.getDefaultBackupScriptParameters(databaseVariables), status.getLogs());

        // Codes from ProcessService's excluded list do not count as failures, so an output holding
        // only those codes still counts as clean.
        List<String> beginBackupExecutionErrors = processService.excludeErrorCodes(
                processService.getOracleErrorLines(scriptOutput),
                ProcessService.getCopyOfAllExcludedErrorCodes()
                );
        if (!beginBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("Oracle errors during beginBackup execution: {0}", StringUtils.join(beginBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No Oracle errors were found in script output:\n" + scriptOutput );
        }
    }

    private void handlePostgresBeginBackup_old(PostgresVariables postgresVariables, VdbStatus status) throws Exception {
        String beginPgDbBackupCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(postgresVariables.getOsUser(),
                GenericCommandBuilder.beginPgDbBackupCommand(postgresVariables));
        String beginPgDbBackupCommandOutput = CommandLineExecutor.executeCommandLine(beginPgDbBackupCommand, status);

        List<String> beginBackupExecutionErrors = processService.getPostgresErrorLines(beginPgDbBackupCommandOutput);
        if (!beginBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("PostgreSQL errors during beginBackup execution: {0}", StringUtils.join(beginBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No PostgreSQL errors were found in script output:\n" + beginPgDbBackupCommandOutput);
        }
    }

    /**
     * Begin phase starts a background backup script that waits on a lock file;
     * end phase writes "1" into that lock file to let the script finish.
     * @param dbBackupRequest
     * @param status
     * @param isBeginBackup
     */
    private void switchPostgresBackup(DbBackupRequest dbBackupRequest, VdbStatus status, boolean isBeginBackup) {
        // Selects the log wording only; the phase itself is chosen by isBeginBackup below.
        String backupPhaseName = isBeginBackup ? "begin" : "end";
        // The background thread uses this list after the method returns, so the files are removed
        // only when the backup script ends, not when this method exits.
        LinkedList<String> rmList = new LinkedList<>();
        try {
            // Files.createDirectory creates only the last path element, so TEMP_DIRECTORY must
            // already exist. The exists check skips creation on repeat calls.
            Path accTempDirectoryPath = Paths.get(FileSystemService.TEMP_DIRECTORY + "/valnetra_temp");
            if (!accTempDirectoryPath.toAbsolutePath().toFile().exists()) {
                Files.createDirectory(accTempDirectoryPath);
            }

            PostgresVariables postgresVariables = dbBackupRequest.getPostgresVariables();
            // A non-blank volume id is preferred and the port is the fallback. With no volume id
            // and port 5432, the files are acc_backup_5432.txt and 5432.sh, so two begins on the
            // same port share one lock file.
            String uniqueId = StringUtils.isNotBlank(dbBackupRequest.getVolumeId()) ?
                    dbBackupRequest.getVolumeId() :
                    String.valueOf(dbBackupRequest.getPostgresVariables().getPort());
            // The end phase rebuilds this same path from the same fields, and that shared path is
            // the only link between the two calls.
            File accBackupLockFile = new File(MessageFormat.format("{0}/acc_backup_{1}.txt", accTempDirectoryPath, uniqueId));
            if  (isBeginBackup) {
                // Any stale lock file is removed and "0" is written, so the new script starts in
                // the waiting state and not with the release signal of an earlier end phase.
                FileUtils.deleteQuietly(accBackupLockFile);
                FileUtils.writeStringToFile(accBackupLockFile, "0", StandardCharsets.UTF_8);
                // Ownership goes to the database OS user because the script runs as that user and
                // must read the lock file.
                CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildChangeOwnerCommand(
                        postgresVariables.getOsUser(), "", accBackupLockFile.getAbsolutePath()), status);
                rmList.add(accBackupLockFile.getAbsolutePath());

                // The script copy is named after the same unique id, so parallel backups on
                // different volumes or ports get separate copies.
                String targetFileName = uniqueId + ".sh";
                File destinationFile = processService.copyResourceFile("postgresql/start_backup.sh", accTempDirectoryPath.toString(), targetFileName);
                processService.changeFileMod(destinationFile);
                CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildChangeOwnerCommand(
                        postgresVariables.getOsUser(), "", destinationFile.getAbsolutePath()), status);
                rmList.add(destinationFile.getAbsolutePath());

                // Each argument is wrapped in double quotes and passed to the script in this
                // order: port, database name, user, password, lock file path and database home
                // directory. {1} gets a string built from the port, so no number formatting
                // applies.
                String backupSqlCommand = MessageFormat.format("\"{0}\" \"{1}\" \"{2}\" \"{3}\" \"{4}\" \"{5}\" \"{6}\"",
                        destinationFile.getAbsoluteFile(),
                        postgresVariables.getPort() + "",
                        postgresVariables.getDbName(),
                        postgresVariables.getDbUser(),
                        postgresVariables.getNewDbPassword(),
                        accBackupLockFile,
                        postgresVariables.getDbHomeDir());

                String backupBashSqlCommandsAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(postgresVariables.getOsUser(), backupSqlCommand);
                // Shared with the background thread so this thread can see, after its wait,
                // whether the script failed early.
                AtomicBoolean hasError = new AtomicBoolean(false);
                // The script keeps running until the end phase writes "1" to the lock file, so it
                // runs on its own thread while this call returns. The thread logs its own result
                // to the status and deletes the lock file and script when the command returns.
                Thread backUpThread = new Thread(() -> {
                    String backupSqlCommandOutput;
                    try {
                        backupSqlCommandOutput = CommandLineExecutor.executeCommandLine(backupBashSqlCommandsAsUser, status);
                    } catch (Exception e) {
                        // If the command cannot be run, the flag is set, ERROR is recorded and the
                        // files are removed. The thrown exception ends only this background thread
                        // and does not reach the caller.
                        hasError.set(true);
                        String msg = MessageFormat.format("Postgres backup script for VDB ''{0}'' on port {1,number,#} startup failed:\n{2}",
                                postgresVariables.getClusterName(), postgresVariables.getPort(), e.getMessage());
                        logger.error(msg, e);
                        status.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(msg, "ERROR"));
                        Utils.removeFilesSilently(status, rmList);
                        throw new AgentException(msg, e);
                    }
                    List<String> errors = processService.getPostgresErrorLines(backupSqlCommandOutput);
                    // The flag is overwritten with the outcome of the finished run. A script that
                    // ends cleanly within the wait leaves it false.
                    hasError.set(!errors.isEmpty());
                    if (!errors.isEmpty()) {
                        String msg = MessageFormat.format(
                                "Postgres backup script for VDB ''{0}'' on port {1,number,#} execution failed:\n{2}",
                                postgresVariables.getClusterName(), postgresVariables.getPort(),
                                StringUtils.join(errors, "\r\n"));
                        logger.error(msg);
                        status.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(msg, "ERROR"));
                    } else {
                        String msg = MessageFormat.format(
                                "Postgres backup script for VDB ''{0}'' on port {1,number,#} executed successfully, output: {2}",
                                postgresVariables.getClusterName(), postgresVariables.getPort(),
                                backupSqlCommandOutput.trim());
                        logger.info(msg);
                        status.getLogs().add(Utils.currentTimestampBlock(msg));
                    }
                    Utils.removeFilesSilently(status, rmList);
                });

                // Daemon status keeps a waiting script thread from holding the JVM open at
                // shutdown.
                backUpThread.setDaemon(true);
                backUpThread.start();
                // A three-second wait gives the script time to fail at startup. Only failures
                // reported within that window make the method return early; later failures reach
                // the status only through the thread's own log entries.
                Thread.sleep(3000);
                // On early failure the thread has already set ERROR, so returning skips the UP
                // status below while the finally block still updates the details.
                if (hasError.get()) {
                    return;
                }
                String msg = MessageFormat.format("Postgres begin backup script for VDB ''{0}'' on port {1,number,#} is started",
                        postgresVariables.getClusterName(), postgresVariables.getPort());
                logger.info(msg);
                status.getLogs().add(Utils.currentTimestampBlock(msg));
            } else {
                // Writing "1" releases the waiting begin-phase script. commons-io creates the file
                // if it is missing, so this step succeeds even when no begin phase ran for this
                // id.
                FileUtils.writeStringToFile(accBackupLockFile, "1", StandardCharsets.UTF_8);
                String msg = MessageFormat.format("Postgres end backup notification for VDB ''{0}'' on port {1,number,#} is passed successfully",
                        postgresVariables.getClusterName(), postgresVariables.getPort());
                logger.info(msg);
                status.getLogs().add(Utils.currentTimestampBlock(msg));
            }
            // Reached in the begin phase only if no failure was flagged within the wait, so ERROR
            // can still be set later by the background thread.
            status.setStatus(Status.UP);
        } catch (Exception e) {
            // Covers failures in preparing the directory, lock file, script or ownership, and in
            // writing the release signal. The status is set to ERROR rather than rethrown, so the
            // calling switch sees no exception.
            String msg = MessageFormat.format("Error during {0} backup execution:\n{1}", backupPhaseName, e.getMessage());
            logger.error(msg, e);
            status.setStatus(Status.ERROR).getLogs().add(Utils.currentTimestampBlock(msg, "ERROR"));
        } finally {
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Delegates the freeze to ProcessService and judges the result only by PowerShell error lines
     * in its output. Errors set ERROR on the status without throwing, and a clean run logs the
     * full output.
     */
    private void handleMsSqlBeginBackup(MsSqlBackupVariables msSqlBackupVariables, VdbStatus status) throws Exception {
        status.addLogMessage("Start beginBackup on DB: " + msSqlBackupVariables.getDatabaseName());
        String freezingCommandOutput = processService.freezeMsSqlForSnapshotCreation(msSqlBackupVariables);
        List<String> beginBackupExecutionErrors = processService.getPowerShellErrorLines(freezingCommandOutput);
        if (!beginBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("MsSQL errors during beginBackup execution: {0}", StringUtils.join(beginBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No MsSQL errors were found in script output:\n" + freezingCommandOutput);
        }
    }

    /**
     * Runs one mysql client statement as the given OS user: FLUSH TABLES WITH READ LOCK for the
     * begin phase and UNLOCK TABLES for the end phase. Connection details come from whichever
     * parameter set the request carries.
     */
    private void handleMysqlBackup(DbBackupRequest dbBackupRequest,
                                             VdbStatus status,
                                             boolean isBeginBackup) throws Exception {
        MysqlXtraBackupParameters mysqlXtraBackupParameters = dbBackupRequest.getMysqlXtraBackupParameters();
        MysqlRdsParameters mysqlRdsParameters = dbBackupRequest.getMysqlRdsParameters();

        // Exactly one of the two parameter sets must be present. A request with both or with
        // neither is rejected before any command is built.
        if (((mysqlXtraBackupParameters == null) && (mysqlRdsParameters == null)) ||
                ((mysqlXtraBackupParameters != null) && (mysqlRdsParameters != null))) {
            throw new AgentException("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters.");
        }

        // Each connection field below is read from the parameter set that is present; the two sets
        // are never mixed.
        boolean isXtraBackup = mysqlXtraBackupParameters != null;
        String osUser = isXtraBackup ? mysqlXtraBackupParameters.getOsUser() : mysqlRdsParameters.getOsUser();
        String mysqlBinariesPath = isXtraBackup ? mysqlXtraBackupParameters.getMysqlBinariesPath() : mysqlRdsParameters.getMysqlBinariesPath();
        String dbUser = isXtraBackup ? mysqlXtraBackupParameters.getDbUser() : mysqlRdsParameters.getDbUser();
        int dbPort = isXtraBackup ? mysqlXtraBackupParameters.getPort() : mysqlRdsParameters.getPort();
        String vdbPassword = isXtraBackup ? mysqlXtraBackupParameters.getVdbPassword() : mysqlRdsParameters.getVdbPassword();
        String host = isXtraBackup ? mysqlXtraBackupParameters.getHost() : mysqlRdsParameters.getHost();

        String backupSql = isBeginBackup ? "FLUSH TABLES WITH READ LOCK" : "UNLOCK TABLES";
        String phaseName = isBeginBackup ? "begin" : "end";

        // Every user-supplied value except the port is shell-quoted. The port uses {4,number,#} so
        // that port 33060 prints as 33060 and not as 33,060. The binaries path must end with a
        // separator because "bin/mysql" is appended directly.
        String backupBashCommand = MessageFormat.format(
                "{0}bin/mysql --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e \"{3}\"",
                Utils.shellQuote(mysqlBinariesPath),
                Utils.shellQuote(dbUser),
                Utils.shellQuote(vdbPassword),
                backupSql,
                dbPort,
                Utils.shellQuote(host));

        // The OS user name is quoted again for the wrapper that runs the command as that user.
        String backupBashCommandOutput = CommandLineExecutor.executeCommandLine(
                GenericCommandBuilder.buildBashExecuteAsUserWithEnv(Utils.shellQuote(osUser), backupBashCommand),
                status);

        // Any line ProcessService flags as an error marks the phase as failed. The message names
        // the phase so begin and end failures can be told apart.
        List<String> backupCommandErrorLines = processService.getAnyErrorLines(backupBashCommandOutput, null);

        if (!backupCommandErrorLines.isEmpty()) {
            String msg = MessageFormat.format("MYSQL errors during {0} backup execution: {1}", phaseName,
                    StringUtils.join(backupCommandErrorLines, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage(MessageFormat.format( "No MYSQL errors were found during {0} backup. Command output:\n{1}",
                    phaseName, backupBashCommandOutput));
        }
    }

    /**
     * The counterpart of beginBackup, releasing the database after the snapshot with the same type
     * strings and the same status handling: handler errors set ERROR, exceptions are caught,
     * temporary files are removed, and the details are updated in the finally block.
     */
    public void endBackup(DbBackupRequest dbBackupRequest, VdbStatus status) {
        List<String> rmList = new ArrayList<>();
        try {
            switch (dbBackupRequest.getDbType()) {
                case "Oracle":
                    handleOracleEndBackup(dbBackupRequest.getOracleVariables(), status, rmList);
                    break;
                case "Postgres":
                    switchPostgresBackup(dbBackupRequest, status, false);
                    break;
                case "MsSql":
                    handleMsSqlEndBackup(dbBackupRequest.getMsSqlBackupVariables(), status);
                    break;
                case "MySql":
                    handleMysqlBackup(dbBackupRequest, status, false);
                    break;
                default:
                    throw new AgentException("Unsupported database type: " + dbBackupRequest.getDbType());
            }

            // As in beginBackup, an ERROR already set by a handler survives; otherwise the status
            // becomes UP at 100 percent.
            status.setPercent(100)
                    .setStatus(status.getStatus() == Status.ERROR ? Status.ERROR : Status.UP)
                    .addLogMessage(MessageFormat.format( "EndBackup script completed execution on {0} DB {1}",
                            dbBackupRequest.getDbType(), dbBackupRequest.getDatabaseName()));
        } catch (Exception e) {
            logger.error("Error during endBackup execution: {}", e.getMessage(), e);
            status.setStatus(Status.ERROR).addLogMessage("Error during endBackup execution: " + e.getMessage(), "ERROR");
        } finally {
            if (!rmList.isEmpty()) {
                Utils.removeFilesSilently(status, rmList);
            }
            status.updateDetails(dbBackupRequest);
        }
    }

    /**
     * Mirrors handleOracleBeginBackup with endBackup.sh: it copies the script, hands it to the OS
     * user, runs it with the default backup parameters and filters excluded Oracle codes. It
     * registers the script for removal before running it.
     */
    private void handleOracleEndBackup(OracleVariables oracleVariables, VdbStatus status, List<String> rmList) throws Exception {
        DatabaseVariables databaseVariables = oracleVariables.toDatabaseVariables();
        File endBackupScript = processService.copyResourceFile("endBackup.sh", FileSystemService.TEMP_DIRECTORY, "endBackup.sh");
        rmList.add(endBackupScript.getAbsolutePath());
        processService.changeOwnerForFileOrDirectory(databaseVariables, endBackupScript.getAbsolutePath());
        status.addLogMessage("Start endBackup on DB: " + databaseVariables.getOracleSid());
        String scriptOutput = executeScript(databaseVariables, endBackupScript.getAbsolutePath(),
                ProcessService.getDefaultBackupScriptParameters(databaseVariables), status.getLogs());

        List<String> endBackupExecutionErrors = processService.excludeErrorCodes(
                processService.getOracleErrorLines(scriptOutput),
                ProcessService.getCopyOfAllExcludedErrorCodes()
        );
        if (!endBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("Oracle errors during endBackup execution: {0}", StringUtils.join(endBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No Oracle errors were found in script output:\n" + scriptOutput);
        }
    }

    private void handlePostgresEndBackup_old(PostgresVariables postgresVariables, VdbStatus status) throws Exception {
        String endPgDbBackupCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(postgresVariables.getOsUser(),
                GenericCommandBuilder.endPgDbBackupCommand(postgresVariables));
        String endPgDbBackupCommandOutput = CommandLineExecutor.executeCommandLine(endPgDbBackupCommand, status);

        List<String> endBackupExecutionErrors = processService.getPostgresErrorLines(endPgDbBackupCommandOutput);
        if (!endBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("Postgres errors during endBackup execution: {0}", StringUtils.join(endBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No Postgres errors were found in script output:\n" + endPgDbBackupCommandOutput);
        }
    }

    /**
     * Delegates the unfreeze to ProcessService and checks only for PowerShell error lines.
     * Failures set ERROR on the status rather than throwing.
     */
    private void handleMsSqlEndBackup(MsSqlBackupVariables msSqlBackupVariables, VdbStatus status) throws Exception {
        status.addLogMessage("Start endBackup on DB: " + msSqlBackupVariables.getDatabaseName());
        String unfreezingCommandOutput = processService.unfreezeMsSqlForSnapshotCreation(msSqlBackupVariables);
        List<String> endBackupExecutionErrors = processService.getPowerShellErrorLines(unfreezingCommandOutput);
        if (!endBackupExecutionErrors.isEmpty()) {
            String msg = MessageFormat.format("MsSQL errors during endBackup execution: {0}", StringUtils.join(endBackupExecutionErrors, "\r\n"));
            logger.error(msg);
            status.setStatus(Status.ERROR).addLogMessage(msg, "ERROR");
        } else {
            status.addLogMessage("No MsSQL errors were found in script output:\n" + unfreezingCommandOutput);
        }
    }

    /**
     * Builds "path p1 p2 ..." and runs it as the database OS user through GenericCommandBuilder.
     * The parameters are joined with single spaces and not quoted here, so a parameter containing
     * spaces reaches the script as several words.
     */
    public String executeScript(DatabaseVariables databaseVariables, String scriptAbsolutePath, List<String> params,
                                List<String> logs) throws AgentException, IOException, InterruptedException {

        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);

        // With null parameters the script runs with no arguments.
        if (params != null) {
            scriptCommandBuilder.append(" ").append(StringUtils.join(params, " "));
        }

        String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithParams(databaseVariables, scriptCommandBuilder.toString());

        return CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);
    }

    /**
     * Reads VERSION from V$INSTANCE over JDBC. The method returns null both when the query yields
     * no row and on any failure, so callers must treat null as unknown rather than as an error.
     * try-with-resources closes the result set, statement and connection in every case.
     */
    public String queryOracleVersion(DatabaseConfiguration configuration) {
        try (Connection connection = DBUtils.openSingleConnection(configuration, null);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT VERSION FROM V$INSTANCE")) {

            if (rs.next()) {
                return rs.getString("VERSION");
            } else {
                logger.warn("Oracle version query return nothing. Ignore version fetch.");
            }
        } catch (Exception e) {
            logger.error("Failed to query Oracle version. Ignore version fetch.");
        }
        return null;
    }

    /**
     * POSTGRES and ORACLE need both dbHome and osUser, MSSQL needs instanceName, and other types
     * pass with no checks.
     */
    public void validateDbVersionRequest(DbVersionRequest dbHomeVersionRequest) throws AgentException {
        switch (dbHomeVersionRequest.getType()) {
            case POSTGRES:
            case ORACLE:
                Utils.checkRequiredField("dbHome", dbHomeVersionRequest.getDbHome());
                Utils.checkRequiredField("osUser", dbHomeVersionRequest.getOsUser());
                break;
            case MSSQL:
                Utils.checkRequiredField("instanceName", dbHomeVersionRequest.getInstanceName());
            default:
        }
    }

    /**
     * Lists the installed SQL Server instance names and queries each one's version in turn. An
     * AgentException from any single instance aborts the whole list.
     */
    public List<MsSqlInstanceResponse> getMsSqlInstances() throws AgentException, IOException, InterruptedException {
        List<String> instanceNames = getMsSqlInstanceNames();
        return instanceNames.stream()
                .map(instanceName -> {
                    String version = getMSSqlVersion(instanceName);
                    return new MsSqlInstanceResponse(instanceName, version);
                })
                .collect(Collectors.toList());
    }

    /**
     * Windows only, because the names come from the registry through PowerShell. Output with
     * PowerShell error lines is rejected and quoted in full.
     */
    private List<String> getMsSqlInstanceNames() throws AgentException, IOException, InterruptedException {
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        // Reads the InstalledInstances value under the SQL Server registry key, which PowerShell
        // prints one name per line.
        String instancesCommand = " (get-itemproperty 'HKLM:\\SOFTWARE\\Microsoft\\Microsoft SQL Server').InstalledInstances";
        String instancesCommandOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(instancesCommand);
        if (!processService.getPowerShellErrorLines(instancesCommandOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on MSSQL instances request: ''{0}'' ", instancesCommandOutput));
        }
        // Splitting an empty string still yields a list of one empty element, so the list is never
        // empty. The isBlank test below is what actually rejects empty output.
        List<String> instancesList = Arrays.asList(instancesCommandOutput.split("\\r?\\n"));

        if (StringUtils.isBlank(instancesCommandOutput) || instancesList.isEmpty()) {
            throw new AgentException("No MSSQL instances were found");
        }

        return instancesList;
    }

    /**
     * Returns the database server's current time for PostgreSQL, Oracle or SQL Server. Any other
     * type raises UnsupportedOperationException.
     */
    public Timestamp getDbTimestamp(@Valid DbTimestampRequest dbTimestampRequest) {
        switch (dbTimestampRequest.getType()) {
            case POSTGRES:
                return getPgDbTimestamp(dbTimestampRequest);
            case ORACLE:
                return getOracleDbTimestamp(dbTimestampRequest);
            case MSSQL:
                return getMsSqlDbTimestamp(dbTimestampRequest);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Asks SQL Server for GETDATE() in the form yyyy/MM/dd HH:mm:ss, turns the slashes into
     * dashes, and parses the result with Timestamp.valueOf, which expects yyyy-MM-dd HH:mm:ss. Any
     * failure is wrapped in an AgentException.
     */
    private Timestamp getMsSqlDbTimestamp(DbTimestampRequest dbTimestampRequest) {
        try {
            // As in getMSSqlVersion, the doubled quotes pass through MessageFormat untouched and
            // become single quotes inside the PowerShell single-quoted query.
            String mssqlDbTimestampQuery = "SELECT FORMAT(GETDATE(), ''yyyy/MM/dd HH:mm:ss'')";
            String fullInstanceName = Constants.getFullInstanceName(dbTimestampRequest.getInstanceName());
            String timestampCommand = MessageFormat.format(
                    "Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                    fullInstanceName, mssqlDbTimestampQuery);
            String timestampOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(timestampCommand);
            String value = timestampOutput.replaceAll("/","-").trim();
            return Timestamp.valueOf(value);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get MSSQL Version. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * Unix only. It runs psql as the postgres OS user against the given home and port and parses
     * the single value. There is no try block, so a parse failure from Timestamp.valueOf reaches
     * the caller as IllegalArgumentException, not AgentException.
     */
    private Timestamp getPgDbTimestamp(DbTimestampRequest dbTimestampRequest) {
        if (!SystemUtils.IS_OS_UNIX) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        // Slashes in the format mean the value itself contains no dash, so the last dash in psql's
        // output belongs to the line of dashes under the column header.
        String sqlQuery = "SELECT TO_CHAR(NOW(), 'YYYY/MM/DD HH24:MI:SS')";
        // The OS user is fixed to postgres here rather than taken from the request; only the home
        // directory and port are request values.
        String command = MessageFormat.format(
                "sudo -Eu postgres  {0}/bin/psql -p {1} -c \"{2}\"",
                Utils.shellQuote(dbTimestampRequest.getDbHomeDir()),
                Utils.shellQuote(dbTimestampRequest.getDbPort()),
                sqlQuery);

        String timestampOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(command);
        // Everything after the last dash starts at the value line. The slashes are then replaced
        // so that Timestamp.valueOf accepts the value.
        int lastDashIndex = timestampOutput.lastIndexOf("-");
        timestampOutput = timestampOutput.substring(lastDashIndex + 1).replaceAll("/","-").trim();
        // After the trim, the first line is the value. The split drops the row-count footer that
        // psql prints after the result.
        return Timestamp.valueOf(timestampOutput.split("\n")[0]);
    }

    /**
     * Unix only. It runs sqlplus as sysdba under the Oracle OS user with ORACLE_HOME and
     * ORACLE_SID set, and parses the single formatted value. Failures, including a parse failure,
     * become an AgentException.
     */
    private Timestamp getOracleDbTimestamp(DbTimestampRequest dbTimestampRequest) {
        if (!SystemUtils.IS_OS_UNIX) {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        // The value uses slashes for the same reason as in the PostgreSQL query: the last dash in
        // the output then belongs to the dashes under the TIMESTAMP header.
        String sqlQuery = "select to_char(sysdate,'yyyy/mm/dd hh24:mi:ss') as TIMESTAMP from dual";

        // Each value is one quoted shell word, and so is the command that the OS user's shell runs.
        String home = Utils.shellQuote(dbTimestampRequest.getDbHomeDir());
        String sid = Utils.shellQuote(dbTimestampRequest.getDbSid());
        // The here-document feeds the query and exit to sqlplus. The -s flag suppresses the
        // banner, so the output holds mainly the header, the separator dashes and the value.
        String sqlplusCommand = MessageFormat.format("{0}/bin/sqlplus -s / as sysdba <<EOF\nset echo on;\nset feedback on;\n{1}\nexit;\nEOF",
                home, sqlQuery);
        // On AIX the environment is exported inside the command given to su, using only arguments
        // {2} and {3}. Elsewhere sudo sets ORACLE_HOME and ORACLE_SID directly and runs bash -c.
        String bashCommand = SystemUtils.IS_OS_AIX ?
            "su - {2} -c {3}" :
            "sudo ORACLE_HOME={0} ORACLE_SID={1} -Eu {2} bash -c {3}";

        String command = MessageFormat.format(bashCommand, home, sid, Utils.shellQuote(dbTimestampRequest.getOsUser()),
                        Utils.shellQuote(SystemUtils.IS_OS_AIX ? MessageFormat.format("export ORACLE_HOME={0};export ORACLE_SID={1};{2}",
                                home, sid, sqlplusCommand) : sqlplusCommand));
        try {
            String output = CommandLineExecutor.executeCommandLineWithMockedLogs(command);
            // The value follows the last dash. It is trimmed, its slashes are turned into dashes,
            // and only its first line is parsed, which drops the feedback line that comes after
            // it.
            int pos = output.lastIndexOf("-");
            output = output.substring(pos + 1).trim().replaceAll("/", "-");
            return Timestamp.valueOf(output.split("\n")[0]);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to get Oracle db timestamp. Message ''{0}''", e.getMessage()));
        }
    }

    /**
     * First confirms, as the OS user, that the database home exists; blank output or "No such file
     * or directory" raises an AgentException. Then it runs the dNFS check and reads its output to
     * decide the status.
     */
    public DnfsStatus getOracleDnfsStatus(OracleDnfsRequest request) {
        String checkDbHomeExistCommand = GenericCommandBuilder.buildCheckDbHomeExistCommand(request.getDbHomeDir());
        String checkDbHomeExistCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(request.getOsUser(),
                checkDbHomeExistCommand);
        String checkDbHomeExistCommandAsUserOutput = CommandLineExecutor.executeCommandLine(checkDbHomeExistCommandAsUser, true, new ArrayList<>());
        if (StringUtils.isBlank(checkDbHomeExistCommandAsUserOutput) || checkDbHomeExistCommandAsUserOutput.contains("No such file or directory")) {
            throw new AgentException(MessageFormat.format("Specified Db Home Directory ''{0}'' does not exists!{1}",
                    request.getDbHomeDir(), StringUtils.isBlank(checkDbHomeExistCommandAsUserOutput)? "" : " Lookup command output: " + checkDbHomeExistCommandAsUserOutput));
        }
        String oracleDnfsStatusCommand = GenericCommandBuilder.buildCheckOracleDnfsStatusCommand(request.getDbHomeDir());
        String oracleDnfsStatusCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUser(request.getOsUser(),
                oracleDnfsStatusCommand);
        String oracleDnfsStatusCommandAsUserOutput = CommandLineExecutor.executeCommandLine(oracleDnfsStatusCommandAsUser,
                true, new ArrayList<>());
        // Output naming an unknown user, a sudo policy plugin failure or denied permission means
        // the check itself could not run. It is reported as an error rather than read as a status.
        if (StringUtils.isNotBlank(oracleDnfsStatusCommandAsUserOutput)
                && (oracleDnfsStatusCommandAsUserOutput.contains("unknown user")
                || oracleDnfsStatusCommandAsUserOutput.contains("unable to initialize policy plugin")
                || oracleDnfsStatusCommandAsUserOutput.contains("Permission denied"))) {
            throw new AgentException(MessageFormat.format("Errors during checking Oracle dNFS status: {0}", oracleDnfsStatusCommandAsUserOutput));
        }

        // Blank output or a missing file reads as DISABLED, and any other output reads as ENABLED.
        // For example, a listing of the checked file gives ENABLED.
        if (StringUtils.isBlank(oracleDnfsStatusCommandAsUserOutput)
                || oracleDnfsStatusCommandAsUserOutput.contains("No such file or directory")) {
            return DnfsStatus.DISABLED;
        }

        return DnfsStatus.ENABLED;
    }

    /**
     * Copies configure_dnfs.sh into the system temp directory, runs it as the OS user with the
     * home, the user and "true" or "false", and returns the requested state unless the output
     * shows errors. The script copy is always deleted afterwards.
     */
    public DnfsStatus configureOracleDnfs(OracleDnfsRequest request, boolean enabled) throws IOException, InterruptedException {
        String enabledAsText = enabled ? "enable" : "disable";
        List<String> rmList = new ArrayList<>();
        try {
            String tempDirectoryPath = FileUtils.getTempDirectoryPath();

            // A random UUID name keeps concurrent calls from overwriting each other's script copy.
            String targetFileName = UUID.randomUUID() + ".sh";
            File destinationFile = processService.copyResourceFile("oracle/configure_dnfs.sh",
                    tempDirectoryPath, targetFileName);
            processService.changeFileMod(destinationFile);
            rmList.add(destinationFile.getAbsolutePath());

            logger.info(Utils.currentTimestampBlock(MessageFormat.format("Execute {0} Oracle dNFS using script : {1}",
                    enabledAsText, destinationFile.getAbsolutePath())));

            // The parameters are passed in this order: home directory, OS user, then the boolean
            // as "true" or "false".
            List<String> dnfsScriptParameters = new ArrayList<String>() {{
                add(request.getDbHomeDir());
                add(request.getOsUser());
                add(String.valueOf(enabled));
            }};

            String scriptOutput = processService.executeScriptWithoutSid(request.getDbHomeDir(), request.getOsUser(),
                    destinationFile.getAbsolutePath(), dnfsScriptParameters,
                    new ArrayList<>());

            // The same access-failure markers as in getOracleDnfsStatus stop the call before the
            // error lines are counted.
            if (StringUtils.isNotBlank(scriptOutput)
                    && (scriptOutput.contains("unknown user")
                    || scriptOutput.contains("unable to initialize policy plugin")
                    || scriptOutput.contains("Permission denied"))) {
                throw new AgentException(MessageFormat.format("Errors during {0} Oracle dNFS: {1}", enabledAsText, scriptOutput));
            }

            // Oracle and bash error lines are gathered into one list, and the size test below
            // decides whether they fail the call.
            List<String> scriptExecutionErrors = new ArrayList<>();
            scriptExecutionErrors.addAll(processService.getOracleErrorLines(scriptOutput));
            scriptExecutionErrors.addAll(processService.getBashErrorLines(scriptOutput));

            if (scriptExecutionErrors.size() > 1) {
                throw new AgentException(MessageFormat.format("Errors during {0} Oracle dNFS: {1}", enabledAsText,
                        StringUtils.join(scriptExecutionErrors, "\r\n")));
            }

            if (enabled) return DnfsStatus.ENABLED;
            return DnfsStatus.DISABLED;
        } finally {
            // A fresh VdbStatus serves only as the sink for removal messages, so they reach no
            // caller-visible status.
            Utils.removeFilesSilently(new VdbStatus(), rmList);
        }
    }

    /**
     * Builds a tree of one DbDefinition, its schemas, and each schema's tables with their details,
     * from the record's data source. Schemas and tables are listed on the calling thread; the
     * detail queries run as futures on a pool, and the method waits for all of them before
     * returning.
     */
    public List<DbDefinition> getDbMetadata(DataSourceRecord dataSourceRecord) throws Exception {
        final DataSourceHandler dataSourceHandler = DataSourceHandlerFactory.createHandler(dataSourceRecord);
        final List<DbDefinition> dbDefinitions = new ArrayList<>();
        // The pool has one thread per available processor and is shut down in the finally block,
        // so each call creates and releases its own pool.
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            // The data source must be initialised before any query below. The handler is shared by
            // every future and closed only after the join.
            dataSourceHandler.initDataSource(4);

            // The returned list always holds exactly this one definition, named after the record's
            // database name.
            DbDefinition dbDefinition = new DbDefinition(dataSourceRecord.getDbParameters().getDbName(), new LinkedHashSet<>());
            dbDefinitions.add(dbDefinition);
            List<String> schemas = dataSourceHandler.getSchemas();

            if (!schemas.isEmpty()) {
                List<CompletableFuture<Void>> schemaFutures = new ArrayList<>();
                // Each schema is added to the tree before its futures are queued, so the futures
                // fill objects that are already linked to the result.
                for (String schemaName : schemas) {
                    DbSchema dbSchema = new DbSchema(schemaName, new LinkedHashSet<>(), new LinkedHashSet<>());
                    dbDefinition.addSchema(dbSchema);

                    // Triggers come back grouped in a map; the groups are flattened into one set
                    // before they are added to the schema.
                    CompletableFuture<Void> enabledTriggersInSchemaFuture = CompletableFuture.runAsync(() -> {
                        Map<String, Set<DbSqlBasedObject>> enabledTriggersInSchema = dataSourceHandler.getEnabledTriggersInSchema(schemaName);
                        Set<DbSqlBasedObject> allTriggers = enabledTriggersInSchema.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        dbSchema.addSqlBasedObjects(allTriggers);
                    }, executor);
                    schemaFutures.add(enabledTriggersInSchemaFuture);

                    CompletableFuture<Void> functionsInSchemaFuture = CompletableFuture.runAsync(() -> dbSchema.addSqlBasedObjects(dataSourceHandler.getFunctionsInSchema(schemaName)), executor);
                    schemaFutures.add(functionsInSchemaFuture);

                    CompletableFuture<Void> proceduresInSchemaFuture = CompletableFuture.runAsync(() -> dbSchema.addSqlBasedObjects(dataSourceHandler.getProceduresInSchema(schemaName)), executor);
                    schemaFutures.add(proceduresInSchemaFuture);

                    CompletableFuture<Void> viewsInSchemaFuture = CompletableFuture.runAsync(() -> dbSchema.addSqlBasedObjects(dataSourceHandler.getViewsInSchema(schemaName)), executor);
                    schemaFutures.add(viewsInSchemaFuture);

                    // Tables are fetched synchronously, so all of them are added to the schema
                    // before the row-count future below reads getTables.
                    List<DbTable> allTablesInSchema = dataSourceHandler.getAllTablesInSchemas(new ArrayList<String>() {{
                        add(schemaName);
                    }});
                    if (!allTablesInSchema.isEmpty()) {
                        List<CompletableFuture<Void>> tableFutures = new ArrayList<>();
                        // Each table gets five futures: columns, foreign keys, primary key, unique
                        // constraints and other indexes. All of them write into the same DbTable
                        // object.
                        for (DbTable dbTable : allTablesInSchema) {
                            dbSchema.addTable(dbTable);

                            CompletableFuture<Void> columnsInTableFuture = CompletableFuture.runAsync(() -> dbTable.addColumns(dataSourceHandler.getColumnsInTable(schemaName, dbTable.getName())), executor);
                            tableFutures.add(columnsInTableFuture);

                            CompletableFuture<Void> enabledForeignKeysInTableFuture = CompletableFuture.runAsync(() -> dbTable.addForeignKeys(dataSourceHandler.getEnabledForeignKeysInTable(schemaName, dbTable.getName())), executor);
                            tableFutures.add(enabledForeignKeysInTableFuture);

                            CompletableFuture<Void> primaryKeyFuture = CompletableFuture.runAsync(() -> dbTable.addIndex(dataSourceHandler.getEnabledPrimaryKey(schemaName, dbTable.getName())), executor);
                            tableFutures.add(primaryKeyFuture);

                            CompletableFuture<Void> uniqueConstraintsFuture = CompletableFuture.runAsync(() -> dbTable.addIndices(dataSourceHandler.getEnabledUniqueConstraints(schemaName, dbTable.getName())), executor);
                            tableFutures.add(uniqueConstraintsFuture);

                            CompletableFuture<Void> userIndexesFuture = CompletableFuture.runAsync(() -> dbTable.addIndices(dataSourceHandler.getEnabledIndexes(schemaName, dbTable.getName())), executor);
                            tableFutures.add(userIndexesFuture);
                        }

                        // A single query per schema returns row counts keyed by table name. A
                        // table missing from the map gets 0; for example, a table absent from the
                        // result shows 0 rows rather than null.
                        CompletableFuture<Void> allTablesRowsCountFuture = CompletableFuture.runAsync(() -> {
                            Map<String, Long> allTablesRowsCount = dataSourceHandler.getAllTablesRowsCount(schemaName, null);
                            dbSchema.getTables().forEach(table -> table.setRowCount(allTablesRowsCount.getOrDefault(table.getName(), 0L)));
                        }, executor);
                        tableFutures.add(allTablesRowsCountFuture);

                        schemaFutures.addAll(tableFutures);
                    }
                }

                // join waits for every schema and table future. If any of them failed, it throws a
                // CompletionException, and the finally block still closes the handler and the
                // pool.
                CompletableFuture.allOf(schemaFutures.toArray(new CompletableFuture[0])).join();
            }
        } finally {
            dataSourceHandler.close();
            executor.shutdown();
        }

        return dbDefinitions;
    }

    /**
     * Connects directly through DriverManager with a URL built from the vendor's template and runs
     * the vendor's validation query. It returns a DbPingResponse instead of throwing for
     * connection or query failures; only a null vendor raises an exception.
     */
    public Object isDbAlive(@NotNull @Valid DatabaseConfiguration databaseConfiguration) {
        logger.debug("isDbAlive");
        Properties dbProperties = new Properties();
        dbProperties.put("user", databaseConfiguration.getUsername());
        dbProperties.put("password", databaseConfiguration.getPassword());
        DbVendor dbVendor = databaseConfiguration.getDbVendor();
        if (dbVendor == null) {
            throw new AgentException("DbVendor cannot be null");
        }
        String host = SystemUtils.IS_OS_AIX ? "0.0.0.0" : databaseConfiguration.getHost();

        // The template receives the host, port and SID in that order as String.format arguments,
        // so its placeholders must follow that order.
        String jdbcUrl = String.format(dbVendor.getJdbcUrlTemplate(),
                host, databaseConfiguration.getPort(), databaseConfiguration.getSid());

        try (Connection conn = DriverManager.getConnection(jdbcUrl, dbProperties);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(dbVendor.getValidationSql())) {
            // Alive means the validation query returned at least one row; an empty result gives
            // false with no error message.
            return new DbPingResponse(rs.next(), null);
        } catch (Exception e) {
            logger.error("DST DB check connectivity has been failed: {}", e.getMessage());
            // Any failure, whether in the driver, the URL, authentication or the query, becomes a
            // false response carrying the exception message.
            return new DbPingResponse(false, e.getMessage());
        }
    }
    
}
