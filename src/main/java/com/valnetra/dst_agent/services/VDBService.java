/*
 * Starts, stops and force-stops VDBs of four engines (Oracle, PostgreSQL, MySQL, SQL Server), and
 * mounts or unmounts their storage. Shell, file and script work is delegated to ProcessService,
 * FileSystemService, DatabaseService and ScriptGeneratorService. The start, stop and force-stop
 * entry points register the request's VdbConfiguration in a concurrent map keyed by VDB id, attach
 * a fresh VdbStatus and hand the long-running work to a fixed pool of 20 threads, so callers get a
 * status object back at once and poll getVDBStatus for progress. Each start mounts NFS or iSCSI
 * storage, runs optional OS and SQL scripts around the database start, and releases the storage on
 * failure unless the no_umount debug option blocks it. Force stop cooperates with a running start
 * through the status's forceStop flag, which the start workflows turn into STOPPED in their
 * finally blocks. Preserved DB objects are exported before a stop and imported after a start.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.DebugParameters;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.OperationTypeEnum;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.StringParameters;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.model.representation.StorageTypeEnum;
import java.nio.file.Path;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.google.common.base.Charsets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import com.valnetra.dst_agent.exceptions.BrokenConnectionException;
import com.valnetra.dst_agent.model.MssqlDbStructureInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Set;
import java.util.stream.LongStream;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.exception.ExceptionUtils;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.representation.rds.RdsInfo;
import org.apache.commons.lang3.SystemUtils;
import com.valnetra.dst_agent.model.MountRequest;
import com.valnetra.dst_agent.model.PostgresVariables;
import java.util.LinkedHashMap;
import java.util.stream.IntStream;
import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.CompileInvalidObjectsContextData;
import com.valnetra.dst_agent.model.script.generation.context.DataContext;
import com.valnetra.dst_agent.model.script.generation.context.DropSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportTablesContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportTablesContextData;
import java.nio.charset.StandardCharsets;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlTablesContextData;
import static com.valnetra.dst_agent.utils.Utils.shellQuote;

public class VDBService {

    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private static final String MDF_DATA_EXT = "mdf";
    private static final String LDF_LOG_EXT = "ldf";

    /**
     * Number of tries used by unmountWithRetry and by cancelStartingDBAndAwaitWithRetry.
     * Multiplied by waitPeriodBeforeRetryUnmountSec it gives the longest wait; for example, 12
     * tries of 5 seconds allow about 60 seconds.
     */
    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;
    /**
     * Upper bound for waiting on the mysqld start. The poll loop divides it by a 2-second delay,
     * so 60 gives 30 polls, and any value below 2 still gives the single poll that the do-while
     * always runs.
     */
    private final int mysqlStartTotalSecBeforeFail;

    /**
     * Read only by findAndKillMysqlProcess. It is the pause after each kill before the PID is
     * checked again, and its running sum is compared with mysqlStopTotalSecBeforeFail to end the
     * kill loop. With 5 and 30, the process is signalled at most six times.
     */
    private int mysqlWaitPeriodBetweenProcessCheckSec;
    private int mysqlStopTotalSecBeforeFail;

    /**
     * Collaborators injected once and shared by every pool thread. This class orchestrates them
     * and passes the VdbConfiguration or VdbStatus along, so their log lines land in the same
     * status the caller polls.
     */
    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final ScriptGeneratorService scriptGeneratorService;

    /**
     * Registry of the latest configuration per VDB id. Start, stop, force stop and MySQL stop put
     * into it. getVDBStatus reads it by id, and getVdbByMountConfigurations scans it by equal
     * mount configuration, so a stop request can reuse state gathered during the start. A later
     * request with the same id replaces the earlier entry.
     */
    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();
    /**
     * All start and stop work runs here, so at most 20 workflows progress at once and further
     * submissions queue until a thread frees up. An exception inside a task does not reach the
     * caller that submitted it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

    /**
     * Copies the retry and timeout settings from the configuration at construction, so they stay
     * fixed for the life of the service.
     */
    @Inject
    public VDBService(ProcessService processService, FileSystemService fileSystemService, DatabaseService databaseService, ScriptGeneratorService scriptGeneratorService, GeneratorAppConfiguration configuration) {
        this.processService = processService;
        this.fileSystemService = fileSystemService;
        this.databaseService = databaseService;
        this.scriptGeneratorService = scriptGeneratorService;
        this.attemptsToUnmount = configuration.getAttemptsToUnmount();
        this.waitPeriodBeforeRetryUnmountSec = configuration.getWaitPeriodBeforeRetryUnmountSec();
        this.mysqlStartTotalSecBeforeFail = configuration.getMysqlStartTotalSecBeforeFail();
        this.mysqlWaitPeriodBetweenProcessCheckSec = configuration.getMysqlWaitPeriodBetweenProcessCheckSec();
        this.mysqlStopTotalSecBeforeFail = configuration.getMysqlStopTotalSecBeforeFail();
    }

    /**
     * Opens /main_pool/ with mode 777 through a generated shell command. A failure is only logged
     * as a warning, so the Oracle and MySQL prepare phases continue even when the permission
     * change fails.
     */
    public void grantAccessToMainPoolDir() {
        try {
            CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildGrantExecutionPermissionsCommand("/main_pool/", "777"));
        } catch (AgentException e) {
            logger.warn("Error on granting access to main pool directory: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs the directory pass before the file pass over the mount target. Each pass throws on any
     * command output, so a failed directory pass skips the file pass entirely.
     */
    public void grantAccessToMysqlFiles(VdbConfiguration vdbConfiguration) {
        findDirectoriesAndChangePermissions(vdbConfiguration, vdbConfiguration.getMountConfiguration().getTarget());
        findFilesAndChangePermissions(vdbConfiguration, vdbConfiguration.getMountConfiguration().getTarget());
    }

    /**
     * The generated find-and-change command is expected to print nothing. Any output, even a
     * harmless notice, is treated as failure and turned into an AgentException carrying both the
     * command and its output.
     */
    private static void findDirectoriesAndChangePermissions(VdbConfiguration vdbConfiguration, String path) {
        final String changePermissionsCommand = GenericCommandBuilder.buildFindDirectoriesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor.executeCommandLine(changePermissionsCommand, vdbConfiguration.getVdbStatus());
        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on change directories permissions. Command: ''{0}''. Command output: ''{1}'' ", changePermissionsCommand, changePermissionsCommandOutput));
        }
    }

    /**
     * Same contract as the directory variant, but for files. startMySqlWorkflow also calls it on
     * the single my.cnf path after rewriting that file.
     */
    private static void findFilesAndChangePermissions(VdbConfiguration vdbConfiguration, String path) {
        final String changePermissionsCommand = GenericCommandBuilder.buildFindFilesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor.executeCommandLine(changePermissionsCommand, vdbConfiguration.getVdbStatus());
        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on change directories permissions. Command: ''{0}''. Command output: ''{1}'' ", changePermissionsCommand, changePermissionsCommandOutput));
        }
    }

    /**
     * Registers the configuration with a new IN_PROGRESS status before submitting the task, so a
     * getVDBStatus call made right after this method returns already finds the VDB.
     */
    public void startVdbCreation(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = new VdbStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date());
        vdbConfiguration.setVdbStatus(vdbStatus);
        vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        // The regex removes the first and last character of the version's string form, so a value
        // rendered as "[1.4.2]" is logged as "1.4.2".
        vdbStatus.addLogMessage(MessageFormat.format("Dst Agent {0}", this.processService.getArtifactVersion().toString().replaceAll("^.|.$", "")), "DEBUG");
        // The engine switch runs on a pool thread. An unsupported type throws inside that task
        // rather than to this method's caller.
        executor.execute(() -> {
            switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
                case ORACLE: {
                    startOracleWorkflow(vdbConfiguration);
                    break;
                }
                case POSTGRES: {
                    startPostgresWorkflow(vdbConfiguration);
                    break;
                }
                case MYSQL: {
                    startMySqlWorkflow(vdbConfiguration);
                    break;
                }
                case MSSQL: {
                    startMsSqlWorkflow(vdbConfiguration);
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
        });
    }

    /**
     * Runs in two phases. The prepare phase mounts storage and returns with ERROR on any failure
     * without unmounting. The start phase unmounts the storage on failure (unless no_umount is
     * set) before marking ERROR. Both phases publish details in their finally blocks; the second
     * one turns a surviving IN_PROGRESS into UP, or into STOPPED when force stop was requested.
     */
    private void startOracleWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            // Refuses to continue when an instance already runs under the destination SID. The
            // return still passes through the finally block, so the ERROR details are published.
            if (processService.isOracleInstanceUp(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleDstSid())) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage(MessageFormat.format("Oracle instance for SID ''{0}'' is already running! ", vdbConfiguration.getOracleVariables().getOracleDstSid()), "ERROR");
                return;
            }

            // The local_listener advanced parameter is rejected for RAC-to-RAC mounts before
            // anything is mounted, so a rejected request leaves no storage behind.
            if (vdbConfiguration.getMountConfiguration().isRacToRac()
                    && vdbConfiguration.getAdvancedParams().stream().anyMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("The 'local_listener' parameter is only applicable to single-node configuration and cannot be used for RAC configuration.", "ERROR");
                return;
            }

            // The OS group is taken as the first group of the Oracle OS user and stored on the
            // Oracle variables for the later steps that read them.
            vdbConfiguration.getOracleVariables().setOsGroup(processService.getFirstGroupForUser(vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getVdbStatus()));

            MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();

            // An existing, non-empty target directory counts as occupied by another VDB. A missing
            // or empty directory lets the mount proceed.
            if (!isDirectoryAvailable(mountConfiguration)) {
                throw new AgentException(MessageFormat.format("Directory {0} is occupied by another vdb.", mountConfiguration.getTarget()));
            }

            // Mounting comes before the /main_pool/ permission change and the dNFS setup, so a
            // mount failure ends the prepare phase before either of them runs.
            mountZfsNetworkDiskOrReuse(vdbConfiguration);
            grantAccessToMainPoolDir();

            // Adjusts oranfstab under ORACLE_HOME before the database is started, and only when
            // dNFS is enabled on the Oracle variables.
            enableDnfsIfRequired(vdbConfiguration);

            // Percent 1 marks the end of the prepare phase. The progress steps of the start phase
            // are set later by the chosen recovery branch.
            vdbStatus
                    .setPercent(1)
                    .addLogMessage(vdbConfiguration.getMountConfiguration().buildSource() + " Zfs network disk mount completed.");

        } catch (Exception e) {
            // Prepare failures leave any mount in place. Only the status becomes ERROR, and the
            // method returns before the start phase begins.
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            vdbStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage(message, "ERROR");
            logger.error("error during startVdbCreation {}", message, e);
            return;
        } finally {
            vdbStatus.updateDetails(vdbConfiguration);
        }

        try {
            // Neither verification stops the workflow. The post-SQL check logs its own
            // AgentException, and the PSU and timezone check turns every failure into a warning.
            // Only an IOException raised while reading the post-SQL script reaches the catch
            // below.
            verifyPostSqlScriptIfDefined(vdbConfiguration);
            verifyPsuAndTimezone(vdbConfiguration);
            // Four stages always run: OS pre script, VDB start, SQL post script, OS post script.
            // Preserving DB objects inserts an import stage third, so with preserveDbObjects set
            // the labels run from 1 to 5 and exportPreservedOracleDbObjects labels itself "(3 of
            // 5)".
            int expectedStages = vdbConfiguration.getPreserveDbObjects() == null ? 4 : 5;
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(1 of {0,number,#}) Running OS pre script", expectedStages));
            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(2 of {0,number,#}) VDB starting", expectedStages));

            // The logs and scripts directories are created inside the mount target and handed to
            // the database OS user before the database starts, so processes running as that user
            // can write into them.
            String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(logPath);

            DatabaseVariables databaseVariables = vdbConfiguration.getOracleVariables().toDatabaseVariables();
            processService.changeOwnerForFileOrDirectory(databaseVariables, logPath);

            String scriptPath = MessageFormat.format("/{0}/scripts", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(scriptPath);
            processService.changeOwnerForFileOrDirectory(databaseVariables, scriptPath);

            vdbStatus.addLogMessage(MessageFormat.format("/{0}/logs and /{0}/scripts directories created", vdbConfiguration.getMountConfiguration().getTarget()));

            // The detected version is stored on the Oracle variables before any recovery script
            // runs. The unique name is then set equal to the destination SID.
            identifyOracleVersion(vdbConfiguration);
            vdbConfiguration.getOracleVariables().setDbUniqueName(vdbConfiguration.getOracleVariables().getOracleDstSid());

            // At most one flag file may exist. A null listing or more than one flag ends the
            // workflow with ERROR. No flag selects the cold-copy branch, and exactly one flag
            // selects a case by its file name.
            File[] flagFiles = fileSystemService.getFlagFiles(vdbConfiguration);
            if (flagFiles == null || flagFiles.length > 1) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("Found more than one flag file: " + StringUtils.join(flagFiles, " ; "));
                return;
            }
            // The cases fall through deliberately. rman_rac_recovery.flag marks a cluster database
            // and rman_standby_recovery.flag marks standby; both, like rman_recovery.flag and
            // rds_rman_recovery.flag, end in the shared RMAN recovery block. A flag name matching
            // no case does nothing here, and the workflow goes on to the import and post-script
            // stages.
            if (flagFiles.length >= 1) {
                File flagFile = flagFiles[0];
                vdbStatus.addLogMessage(flagFile.getName() + " flag file found. set dataDir to " + "DB");
                switch (flagFile.getName()) {
                    // A PostgreSQL replication flag found on this mount starts the PostgreSQL
                    // cluster instead of an Oracle recovery.
                    case "pg_replication_started.flag": {
                        startPostgresDB(vdbConfiguration, flagFile);
                        break;
                    }
                    case "rman_rac_recovery.flag": {
                        // Cluster mode is set here, and execution then continues into the standby
                        // case without setting standby, because that case checks the file name
                        // first.
                        vdbConfiguration.getOracleVariables().setClusterDatabase(true);
                        // falls through to the rman recovery
                    }
                    case "rman_standby_recovery.flag": {
                        // The name check matters because the RAC flag also falls through into this
                        // case; without it, a RAC recovery would also be marked standby.
                        if ("rman_standby_recovery.flag".equals(flagFile.getName())) {
                            vdbConfiguration.getOracleVariables().setStandby(true);
                        }
                    }
                    case "rman_recovery.flag": {
                        // fall-through.
                    }
                    case "rds_rman_recovery.flag": {
                        // Shared RMAN path for four flag names, with 11 progress steps. The source
                        // SID comes from an init*.ora in the DB subdirectory. The source lock file
                        // is removed only when source and VDB are on different hosts. Existing
                        // Oracle files are copied aside, and recovery starts the database.
                        // RAC-to-RAC mounts then get their cluster modifications with the final
                        // argument false.
                        vdbStatus
                                .setTotalSteps(11)
                                .addLogMessage("Execute rman recovery scripts & start DB");

                        processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget() + "/" + "DB", "init*.ora", vdbConfiguration);
                        if (!vdbConfiguration.isTheSameHost()) {
                            processService.removeSrcLockFile(vdbConfiguration);
                        }
                        processService.createCopyOfExistingOracleFiles(vdbConfiguration);
                        processService.rmanRecoveryAndStartDB(vdbConfiguration, "DB");
                        if (vdbConfiguration.getMountConfiguration().isRacToRac()) {
                            processService.executeRacToRacModifications(vdbConfiguration, "DB", false);
                        }
                        break;
                    }
                    // RAC-to-RAC start without recovery. The SID comes from an spfile*.ora, and
                    // the cluster modifications run with the final argument true instead of a
                    // recovery step.
                    case "rac_to_rac_started.flag": {
                        processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget() + "/" + "DB", "spfile*.ora", vdbConfiguration);
                        if (!vdbConfiguration.isTheSameHost()) {
                            processService.removeSrcLockFile(vdbConfiguration);
                        }
                        processService.createCopyOfExistingOracleFiles(vdbConfiguration);
                        processService.executeRacToRacModifications(vdbConfiguration, "DB", true);
                        break;
                    }
                    // Live-copy restart with 9 progress steps. The SID comes from an spfile*.ora
                    // in the DB subdirectory, and the RMAN live datafiles are renamed before the
                    // database starts.
                    case "db_started.flag": {
                        vdbStatus
                                .setTotalSteps(9)
                                .addLogMessage("Execute rename rman live files & start DB.");
                        processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget() + "/" + "DB", "spfile*.ora", vdbConfiguration);
                        if (!vdbConfiguration.isTheSameHost()) {
                            processService.removeSrcLockFile(vdbConfiguration);
                        }
                        processService.createCopyOfExistingOracleFiles(vdbConfiguration);
                        processService.renameRmanLiveDatabaseFilesAndStartDB(vdbConfiguration, "DB");
                        break;
                    }
                }
            } else {
                // No flag file means a cold copy. The spfile is searched directly in the mount
                // target rather than in its DB subdirectory, and only 4 progress steps are
                // expected.
                vdbStatus
                        .setTotalSteps(4)
                        .addLogMessage("Flag file not found. set dataDir to " + "DB")
                        .addLogMessage("Execute rename cold live files & start DB.");
                processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget(), "spfile*.ora", vdbConfiguration);
                if (!vdbConfiguration.isTheSameHost()) {
                    processService.removeSrcLockFile(vdbConfiguration);
                }
                processService.createCopyOfExistingOracleFiles(vdbConfiguration);
                processService.renameColdLiveDatabaseFilesAndStartDB(vdbConfiguration, "DB");
            }

            // Runs after the database is open, and returns immediately when no DB objects are
            // preserved.
            exportPreservedOracleDbObjects(vdbConfiguration, OperationTypeEnum.IMPORT);

            // The last two stage labels are computed from expectedStages: with 5 stages they read
            // "(4 of 5)" and "(5 of 5)", with 4 stages "(3 of 4)" and "(4 of 4)".
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running SQL post script", expectedStages - 1, expectedStages));
            processService.executeSqlPostScriptOracle(vdbConfiguration);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running OS post script", expectedStages, expectedStages));
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

        } catch (Exception e) {
            logger.error("Error during Oracle database start occurred", e);
            // A failure after mounting releases the mount so the target can be used again. When
            // the no_umount debug option is set, only a warning is logged and the mount stays.
            if (Utils.umountDisabled(vdbConfiguration)) {
                vdbStatus.addLogMessage(MessageFormat.format("Disk unmount is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name())
                        , "WARNING");
            } else {
                fileSystemService.unmountSilently(vdbConfiguration.getMountConfiguration(), vdbStatus);
            }

            vdbStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage("Error during Oracle database start occurred:" + e.getMessage(), "ERROR");

        } finally {
            // Force stop wins over any other outcome. Otherwise only a still-IN_PROGRESS status
            // becomes UP, so an ERROR recorded in the start phase, including the flag-file check,
            // is kept.
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                vdbStatus.setStatus(Status.UP);
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

    /**
     * Same two-phase shape as the Oracle workflow, with 11 progress steps counted by
     * markStepCompleted. The empty PostgreSQL cluster is created before the storage is mounted,
     * and there is no occupied-directory check.
     */
    private void startPostgresWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            vdbStatus.setTotalSteps(11);

            // The OS group is set to the OS user's own name rather than looked up.
            vdbConfiguration.getPostgresVariables().setOsGroup(vdbConfiguration.getPostgresVariables().getOsUser());

            processService.createEmptyPostgresCluster(vdbConfiguration);
            // Percent 1 is set as soon as the empty cluster exists, before the storage is mounted.
            vdbConfiguration.getVdbStatus().setPercent(1);

            mountZfsNetworkDiskOrReuse(vdbConfiguration);

            // After mounting, the target gets mode 750. The command must print nothing, otherwise
            // the prepare phase fails with the output in the message.
            final String grantPermissionsOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildGrantExecutionPermissionsCommand(vdbConfiguration.getMountConfiguration().getTarget(), "750"));
            if (StringUtils.isNotEmpty(grantPermissionsOutput)) {
                throw new AgentException(MessageFormat.format("Error on granting access u=rwx,g=rx (0750) to ''{0}'' directory. Command output: ''{1}'' ", vdbConfiguration.getMountConfiguration().getTarget(), grantPermissionsOutput));
            }

            vdbStatus
                    .markStepCompleted()
                    .addLogMessage(vdbConfiguration.getMountConfiguration().buildSource() + " Zfs network disk mount completed.");

        } catch (Exception e) {
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            vdbStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage(message, "ERROR");
            logger.error(message, e);
            return;
        } finally {
            vdbStatus.updateDetails(vdbConfiguration);
        }

        try {
            // For PostgreSQL the post-SQL check only verifies that the file exists and is not
            // empty; the trailing-slash rule applies to Oracle alone.
            verifyPostSqlScriptIfDefined(vdbConfiguration);

            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);

            vdbStatus
                    .markStepCompleted()
                    .addLogMessage("Post-sql script verification completed");

            String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(logPath);

            // Ownership of the logs and scripts directories goes to the PostgreSQL OS user taken
            // from the PostgreSQL variables.
            DatabaseVariables databaseVariables = vdbConfiguration.getPostgresVariables().toDatabaseVariables();
            processService.changeOwnerForFileOrDirectory(databaseVariables, logPath);

            String scriptPath = MessageFormat.format("/{0}/scripts", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(scriptPath);
            processService.changeOwnerForFileOrDirectory(databaseVariables, scriptPath);

            vdbStatus
                    .markStepCompleted()
                    .addLogMessage(MessageFormat.format("/{0}/logs and /{0}/scripts directories created", vdbConfiguration.getMountConfiguration().getTarget()));

            // Only pg_replication_started.flag is accepted here. Any other single flag throws, and
            // the catch below turns that into an unmount and ERROR.
            File[] flagFiles = fileSystemService.getFlagFiles(vdbConfiguration);
            if (flagFiles == null || flagFiles.length > 1) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("Found more than one flag file: " + StringUtils.join(flagFiles, " ; "));
                return;
            }
            if (flagFiles.length == 1) {
                File flagFile = flagFiles[0];
                vdbStatus.addLogMessage(flagFile.getName() + " flag file found. set dataDir to " + "DB");
                switch (flagFile.getName()) {
                    case "pg_replication_started.flag": {
                        startPostgresDB(vdbConfiguration, flagFile);
                        break;
                    }

                    default:
                        throw new IllegalStateException("Unexpected value: " + flagFile.getName());
                }
            } else {
                // No flag means a first start. startPostgresDB then writes the replication flag,
                // so later starts of the same volume take the restart case above.
                startPostgresDB(vdbConfiguration, null);
            }
            // The SQL and OS post scripts run only after the cluster start returned without an
            // exception.
            processService.executeSqlPostScriptPostgres(vdbConfiguration);
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

        } catch (Exception e) {
            // Same cleanup as the Oracle start phase: unmount unless no_umount is set, then ERROR
            // with the exception message.
            logger.error("Error during PostgreSQL database start occurred", e);
            if (Utils.umountDisabled(vdbConfiguration)) {
                vdbStatus.addLogMessage(MessageFormat.format("Disk unmount is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name())
                        , "WARNING");
            } else {
                fileSystemService.unmountSilently(vdbConfiguration.getMountConfiguration(), vdbStatus);
            }

            vdbStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage("Error during PostgreSQL database start occurred:" + e.getMessage(), "ERROR");

        } finally {
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                vdbStatus.setStatus(Status.UP);
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }


    /**
     * Single-phase SQL Server start with 7 progress steps. Storage is either an iSCSI disk or a
     * folder path. startMsSqlVdb rebuilds the database around the found data files. Any failure
     * drops the half-built database and disconnects the disk through cleanUpFailedMssqlVdb, unless
     * no_umount is set.
     */
    private void startMsSqlWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            // Initialize status
            vdbStatus.setTotalSteps(7);
            MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();

            // Prepare paths
            Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            // The scripts directory created just above receives the iSCSI helper scripts and the
            // generated SQL files; startMsSqlVdb deletes it in its finally block.
            String instanceName = Constants.getFullInstanceName(vdbConfiguration);

            vdbStatus.setPercent(1);

            // Prepare source drive
            String rootPath;
            // Only the ISCSI storage type mounts a disk. The root then becomes the assigned drive,
            // so letter "Y" gives "Y:\". Any other type uses the configured source path with a
            // trailing backslash.
            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                String mountDrive = mountISCSI(mountConfiguration, vdbConfiguration.getVdbStatus(), scriptsDirectoryPath, instanceName);
                rootPath = mountDrive + ":\\";
                vdbStatus.addLogMessage("ISCSI drive mounting completed");
            } else {
                // Use local folder path directly
                rootPath = mountConfiguration.buildSource() + "\\";
            }
            // Write access to the root is checked before any script or database command touches
            // it.
            fileSystemService.checkTargetDirectoryWritePermission(rootPath);
            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Target directory ''{0}'' has all required permissions.", rootPath));
            // Same stage arithmetic as the Oracle workflow: 4 stages, or 5 when preserved DB
            // objects are imported as the third.
            int runningStages = vdbConfiguration.getPreserveDbObjects() == null ? 4 : 5;


            // The OS pre and post scripts here receive the root path of the data files, whereas
            // the Oracle and PostgreSQL workflows pass null.
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(1 of {0,number,#}) Running OS pre script", runningStages));
            // Run pre-OS script if present
            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, rootPath, false);

            // Start the MsSql database
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(2 of {0,number,#}) VDB starting", runningStages));
            // The preserved-object import needs the rebuilt database online and reachable by name,
            // so it follows startMsSqlVdb.
            startMsSqlVdb(vdbConfiguration, rootPath, scriptsDirectoryPath);
            exportPreservedMssqlDbObjects(vdbConfiguration, OperationTypeEnum.IMPORT);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running SQL post script", runningStages - 1, runningStages));
            // Run SQL post script if present
            processService.executeSqlPostScriptMsSql(vdbConfiguration, rootPath);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running OS post script", runningStages, runningStages));
            // Run post-OS script if present
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, rootPath, true);

            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("MSSQL database ''{0}'' started successfully.", vdbConfiguration.getMsSqlVariables().getDatabaseName()));
        } catch (Exception e) {
            logger.error("Error during MsSql database start occurred", e);
            // cleanUpFailedMssqlVdb drops the login and database and disconnects an iSCSI disk.
            // Its own errors are only logged, so ERROR is still set afterwards.
            if (!Utils.umountDisabled(vdbConfiguration))
                cleanUpFailedMssqlVdb(vdbConfiguration);
            vdbStatus.setStatus(Status.ERROR).addLogMessage("Error during MsSql database start occurred:" + e.getMessage(), "ERROR");
        } finally {
            // Same final-status rule as the other workflows: force stop gives STOPPED, a surviving
            // IN_PROGRESS gives UP, and any other status is kept.
            if (vdbStatus.isForceStop())
                vdbStatus.setStatus(Status.STOPPED);
            else if (vdbStatus.getStatus() == Status.IN_PROGRESS)
                vdbStatus.setStatus(Status.UP);
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

    /**
     * Two phases like the Oracle workflow. The start phase walks a fixed percent ladder (16, 32,
     * 48, 64, 80, 96) and checks for cancellation between steps. An early return on cancellation
     * still passes through the finally block, which records STOPPED when force stop was requested.
     */
    private void startMySqlWorkflow(VdbConfiguration vdbConfiguration) {

        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
        MysqlXtraBackupParameters mysqlXtraBackupParameters = vdbConfiguration.getMysqlXtraBackupParameters();
        MysqlRdsParameters mysqlRdsParameters = vdbConfiguration.getMysqlRdsParameters();

        // Exactly one source mode must be configured. Both or neither throws before anything is
        // mounted and before the status is touched.
        if ((mysqlXtraBackupParameters == null && mysqlRdsParameters == null) || (mysqlXtraBackupParameters != null && mysqlRdsParameters != null)){
            throw new AgentException("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters.");
        }
        // Every connection setting below is read from whichever parameter object is present. In
        // RDS mode, the password used with dbUser comes from getDbPassword rather than a GI
        // password.
        boolean isXtraBackup = mysqlXtraBackupParameters != null;

        String osUser = isXtraBackup ? mysqlXtraBackupParameters.getOsUser() : mysqlRdsParameters.getOsUser();
        String mysqlBinariesPath = isXtraBackup ? mysqlXtraBackupParameters.getMysqlBinariesPath() : mysqlRdsParameters.getMysqlBinariesPath();
        String dbUser = isXtraBackup ? mysqlXtraBackupParameters.getDbUser() : mysqlRdsParameters.getDbUser();
        String giPassword = isXtraBackup ? mysqlXtraBackupParameters.getGiPassword() : mysqlRdsParameters.getDbPassword();
        int dbPort = isXtraBackup ? mysqlXtraBackupParameters.getPort() : mysqlRdsParameters.getPort();
        String vdbPassword = isXtraBackup ? mysqlXtraBackupParameters.getVdbPassword() : mysqlRdsParameters.getVdbPassword();
        String host = isXtraBackup ? mysqlXtraBackupParameters.getHost(): mysqlRdsParameters.getHost();

        //Mount Zfs
        try {
            // Prepare phase: occupied-directory check, mount, /main_pool/ permissions, then
            // directory and file permissions under the target. Any failure ends with ERROR and no
            // unmount.
            if (!isDirectoryAvailable(mountConfiguration)) {
                throw new AgentException(MessageFormat.format("Directory {0} is occupied by another vdb.", mountConfiguration.getTarget()));
            }
            mountZfsNetworkDiskOrReuse(vdbConfiguration);
            grantAccessToMainPoolDir();
            grantAccessToMysqlFiles(vdbConfiguration);

            // Percent 1 marks the storage as ready; every later percent value belongs to the start
            // phase.
            vdbStatus.setPercent(1).addLogMessage(vdbConfiguration.getMountConfiguration().buildSource() + " Zfs network disk mount completed.");
        } catch (Exception e) {
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            vdbStatus.setStatus(Status.ERROR) .addLogMessage(message, "ERROR");
            logger.error("error during startVdbCreation {}", message, e);
            return;
        } finally {
            vdbStatus.updateDetails(vdbConfiguration);
        }

        // Declared outside the try so the catch can kill a mysqld that this run started; 0 means
        // no process has been seen yet.
        long mysqldInstancePid = 0;
        try {

            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);
            vdbStatus.setPercent(16);

            // Used only by the XtraBackup prepare step, which runs on the backup directory inside
            // the mount.
            String fullBackupAbsolutePath = MessageFormat.format("{0}/mysql_full_backup",mountConfiguration.getTarget());

// rename mysql logs
            // Build error log for start MYSQL
            String mysqlErrorLogAbsolutePath = MessageFormat.format("{0}/log/error-clone.log", vdbConfiguration.getMountConfiguration().getTarget());
            // The log directory is created first. A previous error-clone.log is then renamed with
            // a time suffix in the yyyy-MM-dd_HH-mm-ss pattern, so the poll loop below reads only
            // this start's output.
            fileSystemService.createDirectory(MessageFormat.format("{0}/log", vdbConfiguration.getMountConfiguration().getTarget()));
            String renameOldLogCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, GenericCommandBuilder.buildSafeRenameCommand(mysqlErrorLogAbsolutePath, MessageFormat.format("{0}/log/error-clone-{1}.log", vdbConfiguration.getMountConfiguration().getTarget(), Utils.convertDateToString(new Date(), "yyyy-MM-dd_HH-mm-ss"))));
            CommandLineExecutor.executeCommandLine(renameOldLogCommand, true, vdbConfiguration);

            String myCnfVdbAbsolutePath = MessageFormat.format("{0}/db_param/my.cnf", mountConfiguration.getTarget());
            // In XtraBackup mode my.cnf is recopied from my.cnf.original on every start, so the
            // replacements below always start from the unmodified file. In RDS mode the existing
            // my.cnf is edited in place.
            if(isXtraBackup) {
                String myCnfOriginalAbsolutePath = MessageFormat.format("{0}/db_param/my.cnf.original", mountConfiguration.getTarget());
                fileSystemService.copyFile(myCnfOriginalAbsolutePath, myCnfVdbAbsolutePath, null);
            }
            // When cancellation is reported the method returns at once; the finally block then
            // sets STOPPED if force stop was requested.
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Processing binary log.index file ---------------------------------------
            String logIndexPath = MessageFormat.format("{0}/log/mysql-clone-bin.index", vdbConfiguration.getMountConfiguration().getTarget());
            // The binary log index is optional. When present, its content is logged before and
            // after processLogIndexContentForMySql rewrites it; when absent, the start continues.
            if (Files.exists(Paths.get(logIndexPath))){
                vdbStatus.addLogMessage("MYSQL log index content before the changes (" + logIndexPath + "):\n" + FileUtils.readFileToString(new File(logIndexPath), Charsets.UTF_8));

                // perform the replacement
                processService.processLogIndexContentForMySql(vdbConfiguration, logIndexPath);

                // log
                vdbStatus.addLogMessage("MYSQL log index content after the changes (" + logIndexPath+ "):\n" + FileUtils.readFileToString(new File(logIndexPath), Charsets.UTF_8));
            } else {
                vdbStatus.addLogMessage( "MYSQL log index file not found(" + logIndexPath + "), continue execution");
            }
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }
            // ---------------------------------------------- Processing binary log.index

            // Processing my.cnf file -------------------------------------------------
            // 1. log
            vdbStatus.addLogMessage("MYSQL config content before the changes (" + myCnfVdbAbsolutePath + "):\n" + FileUtils.readFileToString(new File(myCnfVdbAbsolutePath), Charsets.UTF_8));
            // 2. perform the replacement
            processService.processMyCnfContentForMySql(vdbConfiguration, myCnfVdbAbsolutePath);
            // 3. log
            vdbStatus.addLogMessage("MYSQL config content after the changes (" + myCnfVdbAbsolutePath + "):\n" + FileUtils.readFileToString(new File(myCnfVdbAbsolutePath), Charsets.UTF_8));

            // ------------------------------------------ Processing my.cnf file

            findFilesAndChangePermissions(vdbConfiguration, myCnfVdbAbsolutePath);
            // After the generic permission command on my.cnf just above, ProcessService applies
            // its own permission change to the same path before mysqld reads it.
            processService.changeFileOrDirectoryPermissions(vdbConfiguration, myCnfVdbAbsolutePath);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }
            // XtraBackup mode only: the backup is prepared with --prepare before mysqld starts,
            // and any error line in its output aborts the start. RDS mode goes from percent 16
            // straight to 48.
            if(isXtraBackup) {
                // XTRA BACKUP MODE Prepare the backup (make it consistent)
                String prepareFullBackupCommand = MessageFormat.format("{0} --prepare --target-dir={1}", shellQuote(mysqlXtraBackupParameters.getPxbBinariesPath()), shellQuote(fullBackupAbsolutePath));
                String prepareFullBackupCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, prepareFullBackupCommand);
                String prepareFullBackupCommandOutput = CommandLineExecutor.executeCommandLine(prepareFullBackupCommandAsOsUser, vdbStatus);
                List<String> prepareFullBackupErrorLines = processService.getAnyErrorLines(prepareFullBackupCommandOutput, null);
                if (!prepareFullBackupErrorLines.isEmpty()) {
                    String msg = MessageFormat.format("XtraBackup prepare the backup (make it consistent) execution errors: {0}", StringUtils.join(prepareFullBackupErrorLines, "; "));
                    logger.error(msg);
                    throw new AgentException(msg);
                }
                vdbStatus.setPercent(32).addLogMessage("Switch the MYSQL files out of apply-log-only mode completed successfully. XtraBackup output:\n" + prepareFullBackupCommandOutput);
                if (processService.startupIsCancelled(vdbConfiguration)) {
                    return;
                }
            }


            // Start MySQL server
            String startDbWithPreparedConfigCommand = MessageFormat.format("nohup {0} --defaults-file={1} > /dev/null 2>&1 &", shellQuote(mysqlBinariesPath + "bin/mysqld"), shellQuote(myCnfVdbAbsolutePath));
            // mysqld is launched through nohup in the background with its console output
            // discarded, so success can only be judged from the error log and the process list.
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, startDbWithPreparedConfigCommand), vdbStatus);

            // Poll loop. Each pass sleeps 2 seconds, rereads the error log (a missing file is only
            // logged), fails at once if no mysqld PID exists, and looks for success lines. It ends
            // on the first success line, on a status change, or when attemptsLeft reaches 0; with
            // mysqlStartTotalSecBeforeFail set to 60, that is at most 30 passes.
            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            int retryDelaySec = 2;
            int attemptsLeft = mysqlStartTotalSecBeforeFail / retryDelaySec;
            String mysqlLogFileContent = "";
            List<String> mysqlLogSuccessLines = new ArrayList<>();
            do {
                // Sleeps before the first read, giving mysqld time to create its log.
                TimeUnit.SECONDS.sleep(retryDelaySec);
                try {
                    mysqlLogFileContent = FileUtils.readFileToString(new File(mysqlErrorLogAbsolutePath), Charsets.UTF_8);
                } catch (IOException e) {
                    vdbStatus.addLogMessage(MessageFormat.format("No log file has been created yet, expected location: {0}", mysqlErrorLogAbsolutePath));
                }

                mysqldInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
                // A zero PID after launch means mysqld is not running, so there is nothing to wait
                // for. The elapsed time and the log content go into the error.
                if (mysqldInstancePid == 0) {
                    throw new AgentException(MessageFormat.format("MYSQL start failed after {2} with no mysqld process running. MYSQL start log file location: {0}\nMYSQL start log file full content:\n{1}\n", mysqlErrorLogAbsolutePath, StringUtils.isNotBlank(mysqlLogFileContent) ? mysqlLogFileContent : "NO CONTENT", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
                }

                // Success lines are searched only once the log has content; until then the list
                // stays empty and the loop continues.
                if (StringUtils.isNotBlank(mysqlLogFileContent)){
                    mysqlLogSuccessLines = processService.getMysqlSuccessLines(mysqlLogFileContent);
                    if(mysqlLogSuccessLines.isEmpty()) {
                        vdbStatus.addLogMessage("Success or errors markers have not yet been found.");
                    }
                }
                attemptsLeft--;
                if (processService.startupIsCancelled(vdbConfiguration)) {
                    return;
                }
            } while (vdbStatus.getStatus() == Status.IN_PROGRESS && mysqlLogSuccessLines.isEmpty() && attemptsLeft > 0);

            // The post-loop checks run in this order: attempts exhausted with no success line, then
            // status no longer IN_PROGRESS, then no success line.
            if (attemptsLeft <= 0 && mysqlLogSuccessLines.isEmpty()) {
                throw new AgentException(MessageFormat.format("No changes in MYSQL log file after {0}\nMYSQL log file content:\n{1}\n ", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), mysqlLogFileContent));
            }

            // A status other than IN_PROGRESS here means another thread changed it while the loop
            // waited, so the start does not go on.
            if (vdbConfiguration.getVdbStatus().getStatus() != Status.IN_PROGRESS) {
                throw new AgentException(MessageFormat.format("Expect IN_PROGRESS status for start VDB ID {0} process but actual status is {1}", vdbConfiguration.getVdbId(), vdbStatus.getStatus().name()));
            }

            if (mysqlLogSuccessLines.isEmpty()) {
                throw new AgentException(MessageFormat.format("MYSQL start failed after {2} with no successful message from mysqld. MYSQL start log file location: {0}\nMYSQL start log file full content:\n{1}\n", mysqlErrorLogAbsolutePath, StringUtils.isNotBlank(mysqlLogFileContent) ? mysqlLogFileContent : "NO CONTENT", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
            }

            vdbStatus.addLogMessage(MessageFormat.format("Background process of start MYSQL reported success in {0}. Full log content:\n{1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), mysqlLogFileContent));
            vdbStatus.setPercent(48);


            // Proof check that MySQL started and we can connect locally
            String connectToLocalInstanceCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote("select version();"), dbPort, shellQuote(host));
            String connectToLocalInstanceCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, connectToLocalInstanceCommand), vdbStatus);
            List<String> connectToLocalInstanceErrorLines = processService.getAnyErrorLines(connectToLocalInstanceCommandOutput, null);
            if (!connectToLocalInstanceErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Connect locally to the MYSQL instance execution errors: {0}", StringUtils.join(connectToLocalInstanceErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            vdbStatus.setPercent(64).addLogMessage("Connect locally to the MYSQL instance completed successfully. MYSQL output:\n" + connectToLocalInstanceCommandOutput);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Create the VDB user for connecting to the VDB
            String createVdbUserSql = MessageFormat.format("CREATE USER IF NOT EXISTS ''{0}''@''%'' IDENTIFIED BY ''{1}''; ALTER USER ''{0}''@''%'' IDENTIFIED BY ''{1}''; GRANT ALL PRIVILEGES ON *.* TO ''{0}''@''%''; FLUSH PRIVILEGES;", "vdbagent", sqlStringContent(vdbPassword));
            String createVdbUserSqlBashCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote(createVdbUserSql), dbPort, shellQuote(host));
            String createVdbUserBashCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, createVdbUserSqlBashCommand), vdbStatus);
            List<String> createVdbUserBashErrorLines = processService.getAnyErrorLines(createVdbUserBashCommandOutput, null);
            if (!createVdbUserBashErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Create vdbagent user with VDB password execution errors: {0}", StringUtils.join(createVdbUserBashErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            vdbStatus.setPercent(80).addLogMessage("Create 'vdbagent' user with VDB password completed successfully. MYSQL output:\n" + createVdbUserBashCommandOutput);



            // Locking root is best effort. Any failure, including the AgentException thrown inside
            // this block, is logged at TRACE level and the start continues.
            try {
                // Lock the root user
                String lockRootUserSql = MessageFormat.format("ALTER USER ''{0}''@''localhost'' ACCOUNT LOCK; FLUSH PRIVILEGES;", "root");
                String lockRootUserBashCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote(lockRootUserSql), dbPort, shellQuote(host));
                String lockRootUserBashCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, lockRootUserBashCommand), vdbStatus);
                List<String> lockRootUserBashErrorLines = processService.getAnyErrorLines(lockRootUserBashCommandOutput, null);
                if (!lockRootUserBashErrorLines.isEmpty()) {
                    String msg = MessageFormat.format("Failed to lock the 'root' user. Error:\n{0}", StringUtils.join(lockRootUserBashErrorLines, "\n"));
                    logger.debug(msg);
                    throw new AgentException(msg);
                }
                vdbStatus.addLogMessage("Lock the 'root' user completed successfully.", "TRACE");
            }catch (Exception e) {
                vdbStatus.addLogMessage("Failed to lock the 'root' user. Error:" + "\n" + e.getMessage(), "TRACE");
            }
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Execute SQL script if exists
            processService.executeSqlPostScriptMysql(vdbConfiguration);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

            vdbStatus.setPercent(96);

        }
        catch (Exception e) {
            // Failure path. The status becomes ERROR, and a mysqld found during polling is killed
            // with -9. Unless no_umount is set, the storage is unmounted and the /tmp socket and
            // PID files are removed. The no_umount return still runs the finally block.
            vdbStatus.setStatus(Status.ERROR) .addLogMessage("Error during MYSQL database start occurred:" + e.getMessage(), "ERROR");
            if (mysqldInstancePid > 0) {
                try {
                    vdbStatus.addLogMessage(MessageFormat.format("MYSQL background process PID {0,number,#} remained running. Trying to kill it.", mysqldInstancePid), "WARNING");
                    String killProcessCommandOutput = processService.killProcess(String.valueOf(mysqldInstancePid), vdbConfiguration, "-9");
                    List<String> killProcessCommandErrorLines = processService.getAnyErrorLines(killProcessCommandOutput, null);
                    if (!killProcessCommandErrorLines.isEmpty()) {
                        vdbStatus.addLogMessage(MessageFormat.format("An attempt to stop the MYSQL background process PID {0,number,#} failed: {1}", mysqldInstancePid, killProcessCommandOutput), "WARNING");
                    } else {
                        vdbStatus.addLogMessage(MessageFormat.format("MYSQL background process PID {0,number,#} was stopped successfully.", mysqldInstancePid));
                    }
                } catch (Exception ex) {
                    vdbStatus.addLogMessage(MessageFormat.format("An attempt to stop the MYSQL background process PID {0,number,#} failed: {1}", mysqldInstancePid, ex.getMessage()), "WARNING");
                }
            }
            if (Utils.umountDisabled(vdbConfiguration)) {
                vdbStatus.addLogMessage(MessageFormat.format("Disk unmount is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name()), "WARNING");
                return;
            }
            fileSystemService.unmountSilently(vdbConfiguration.getMountConfiguration(), vdbStatus);
            deleteLocalMysqlFiles(vdbConfiguration);
        } finally {
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else {
                if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                    vdbStatus.setStatus(Status.UP);
                }
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

    /**
     * Escapes a value for a single-quoted MySQL string by doubling backslashes and single quotes,
     * so O'Brien\ becomes O''Brien\\. String.valueOf turns a null value into the text "null".
     */
    private static String sqlStringContent(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Finds a registered configuration with an equal mount configuration; this can be the same
     * one, since startVdbCreation registered it. Otherwise it registers this one. stopMsSqlVdb
     * then drops the login and database and disconnects the disk, and any error is only logged on
     * that configuration's status.
     */
    private void cleanUpFailedMssqlVdb(VdbConfiguration vdbConfiguration) {
        VdbConfiguration previousConfiguration = getVdbByMountConfigurations(vdbConfiguration);
        if (previousConfiguration == null) {
            vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        } else {
            vdbConfiguration = previousConfiguration;
        }
        vdbConfiguration.getVdbStatus()
                .addLogMessage(MessageFormat
                        .format("Mssql Vdb has been failed with id ''{0}'', hence going to stop", vdbConfiguration.getVdbId()));
        //Stop it
        try {
            // The drive letter is non-null only for iSCSI storage whose IQN was found, and is
            // added to the log line in that case.
            final String driveLetter = stopMsSqlVdb(vdbConfiguration);
            vdbConfiguration.getVdbStatus()
                    .addLogMessage(MessageFormat.format("Mssql VDB with id ''{0}'' stopped.{1}",
                            vdbConfiguration.getVdbId(),
                            driveLetter != null
                                    ? MessageFormat.format("Drive ''{0}'' unmounted.", driveLetter)
                                    : ""));

        } catch (Exception e) {
            vdbConfiguration.getVdbStatus()
                    .addLogMessage(MessageFormat
                            .format("Stop of Mssql VDB with id ''{0}'' has been failed due to error {1}",
                                    vdbConfiguration.getVdbId(),
                                    e.getMessage()));
        }
    }

    /**
     * Lists files matching the pattern under rootPath and pairs each with its final and temporary
     * paths, built from the index after the last underscore of the base name; "Sales_Data_5.mdf"
     * gives 5. Holders are sorted by index. Files without a numeric suffix are appended
     * afterwards, with indexes above the highest parsed one.
     */
    private List<FileMetadataHolder> findAllFilesAndWrapWithHolders(String rootPath,
                                                                    String fileExt,
                                                                    VdbConfiguration vdbConfiguration,
                                                                    String fileAbsolutePathTemplate,
                                                                    String tempFileAbsolutePathTemplate) {
        //At first, detect first gen-these files, which has no index at the filename
        final List<File> fileWithoutIndexes = new ArrayList<>();
        // The mapper records unparsable files in a side list, which relies on this stream being
        // sequential, as Arrays.stream is.
        final List<FileMetadataHolder> fileMetadataHolderList = Arrays.stream(processService.findFiles(rootPath, fileExt, vdbConfiguration))
                .map(file -> {
                    long index;
                    try {
                        final String[] splitName = FilenameUtils.getBaseName(file.getName()).split("_");
                        // Integer.parseInt limits indexes to the int range. A name with no
                        // underscore yields the whole base name, which normally fails to parse and
                        // sends the file to the unindexed list.
                        index = Integer.parseInt(splitName[splitName.length - 1]);
                    } catch (Exception e) {
                        logger.warn("Error during a parsing MDF/LDF filename index. Probably faced into an old version file.", e);
                        fileWithoutIndexes.add(file);
                        return null;
                    }
                    return buildFileMetadataHolder(file, index,
                            fileAbsolutePathTemplate, tempFileAbsolutePathTemplate);
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(fmh -> fmh.fileIndex))
                .collect(Collectors.toList());

        // Unindexed files get consecutive indexes after the maximum: parsed indexes 3 and 4 plus
        // one unindexed file give it 5, and with no parsed index the first unindexed file gets 1.
        if (!fileWithoutIndexes.isEmpty()) {
            long maxIndex = fileMetadataHolderList.stream()
                    .mapToLong(fmh -> fmh.fileIndex)
                    .max()
                    .orElse(0L);

            for (File fileWithoutIndex : fileWithoutIndexes) {
                fileMetadataHolderList.add(buildFileMetadataHolder(fileWithoutIndex, ++maxIndex,
                        fileAbsolutePathTemplate,
                        tempFileAbsolutePathTemplate));
            }
        }
        return fileMetadataHolderList;
    }

    /**
     * Fills the index into both templates. index + "" passes a String, so MessageFormat applies no
     * number grouping, which would otherwise turn 1000 into 1,000 in some locales. file is null
     * for placeholder holders created for missing indexes.
     */
    private static FileMetadataHolder buildFileMetadataHolder(File file,
                                                              long index,
                                                              String fileAbsolutePathTemplate,
                                                              String tempFileAbsolutePathTemplate) {
        return new FileMetadataHolder(
                MessageFormat.format(fileAbsolutePathTemplate, index + ""),
                MessageFormat.format(tempFileAbsolutePathTemplate, index + ""),
                file, index
        );
    }

    /**
     * Rebuilds a SQL Server database around existing data files. It checks FILESTREAM
     * prerequisites, reads the TCP port, moves data, log and FILESTREAM items to temporary names,
     * and creates a new database whose files take the final names. It then takes that database
     * offline, replaces its files with the moved ones, brings it online and creates the login. The
     * scripts directory is deleted in the finally block on every path.
     */
    private void startMsSqlVdb(VdbConfiguration vdbConfiguration, String rootPath, Path scriptsDirectoryPath) throws AgentException {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        String databaseName = vdbConfiguration.getMsSqlVariables().getDatabaseName();
        String instanceName = Constants.getFullInstanceName(vdbConfiguration);

        try {

            precheckFilestream(vdbConfiguration, rootPath);

            //Get MSSQL port
            String mssqlPortQuery = "SELECT TOP (1) port FROM sys.dm_tcp_listener_states WHERE is_ipv4 = 1 AND type = 0 AND ip_address <> ''127.0.0.1'' AND state = 0";
            String mssqlPortQueryCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders", instanceName, mssqlPortQuery);
            String msSqlPortCommandOutput = CommandLineExecutor.executeCommandLine(mssqlPortQueryCommand, vdbConfiguration);
            String msSqlPort = msSqlPortCommandOutput.trim();
            // An empty result means no non-loopback IPv4 TCP listener was found. The
            // BrokenConnectionException is caught below and turned into a hint about enabling TCP.
            if (StringUtils.isBlank(msSqlPort)) {
                throw new BrokenConnectionException("Port query execution returned no results. No data was fetched from the query. Please check DB connection");
            }

            // Passing "{0}" as an argument leaves a literal {0} in each template for the file
            // index. Root "Y:\" and database Sales give "Y:\Sales_Data_{0}.mdf", which formatting
            // with 3 later turns into "Y:\Sales_Data_3.mdf".
            String vdbMdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Data_{2}.mdf", rootPath, databaseName, "{0}");
            String vdbLdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Log_{2}.ldf", rootPath, databaseName, "{0}");
            String vdbFileStreamAbsolutePathTemplate = MessageFormat.format("{0}{1}_ValnetraFileStream_{2}", rootPath, databaseName, "{0}");
            String tempMdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Data_Temp_{2}.mdf", rootPath, databaseName, "{0}");
            String tempLdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Log_Temp_{2}.ldf", rootPath, databaseName, "{0}");
            String tempFileStreamAbsolutePathTemplate = MessageFormat.format("{0}{1}_ValnetraFileStream_Temp_{2}", rootPath, databaseName, "{0}");


            // Search for filestream directories
            List<FileMetadataHolder> filestreamFiles = getFilestreamDirectories(rootPath, vdbConfiguration,
                    tempFileStreamAbsolutePathTemplate, vdbFileStreamAbsolutePathTemplate);

            // Search for all *.mdf files and move them to their temporary names
            List<FileMetadataHolder> mdfFiles = findAllFilesAndWrapWithHolders(rootPath, "*.mdf", vdbConfiguration,
                    vdbMdfFileAbsolutePathTemplate, tempMdfFileAbsolutePathTemplate);

            // Each found file is logged. Only files whose current path differs from their
            // temporary path are moved, which keeps the step repeatable.
            for (FileMetadataHolder holder : mdfFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();
                vdbStatus.addLogMessage("Found mdf: " + originalFileAbsolutePath);
                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveFile(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbStatus.addLogMessage(MessageFormat.format("MDF file renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }

            //Same like *.mdf, but for *.ldf
            List<FileMetadataHolder> ldfFiles = findAllFilesAndWrapWithHolders(rootPath, "*.ldf", vdbConfiguration,
                    vdbLdfFileAbsolutePathTemplate, tempLdfFileAbsolutePathTemplate);

            // Log files follow the same move-aside rule as the data files, with their own
            // templates.
            for (FileMetadataHolder holder : ldfFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();
                vdbStatus.addLogMessage("Found ldf: " + originalFileAbsolutePath);
                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveFile(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbStatus.addLogMessage(MessageFormat.format("LDF file renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }

            vdbStatus.markStepCompleted();

            // Data-file indexes are expected to run without gaps from 3 upwards. Each gap gets a
            // placeholder holder with a null file, so files 3 and 5 add a placeholder for 4, and
            // the list is re-sorted by index.
            List<FileMetadataHolder> allMdfFiles = new ArrayList<>(mdfFiles);
            List<Long> missingIndexes = findMissingFilesIndexes(mdfFiles);
            if (!missingIndexes.isEmpty()) {
                for (Long missingIndex : missingIndexes) {
                    allMdfFiles.add(buildFileMetadataHolder(null, missingIndex, vdbMdfFileAbsolutePathTemplate, tempMdfFileAbsolutePathTemplate));
                }
                allMdfFiles = allMdfFiles.stream().sorted(Comparator.comparingLong(fmh -> fmh.fileIndex)).collect(Collectors.toList());
            }

            // There are two ways to build the empty database. Without DbStructure.json, one script
            // creates it with every data, FILESTREAM and log file and then removes the
            // placeholders. With the file, the filegroup and file-ID layout recorded in the JSON
            // is rebuilt step by step.
            Path dbStructureFile = Paths.get(rootPath, "DbStructure.json");
            if (!Files.exists(dbStructureFile)) {
                // For each gap, the generated SQL empties and removes the placeholder data file
                // after creation. Placeholders only keep the files after a gap in index order
                // while the database is created.
                String mdfAdditionalFilesReferences = missingIndexes.stream().map(h -> MessageFormat.format("DBCC SHRINKFILE([{0}_Data_{1}], EMPTYFILE); ALTER DATABASE [{0}] REMOVE FILE [{0}_Data_{1}]; ", databaseName, h)).collect(Collectors.joining(" \r\n"));
                String mdfFilesReferences = allMdfFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_Data_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                String filestreamReferences = "";
                if (!filestreamFiles.isEmpty()) {
                    filestreamReferences = MessageFormat.format(",FILEGROUP [{0}_Filestream] CONTAINS FILESTREAM\r\n", databaseName) + filestreamFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_FilestreamData_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                }
                String ldfFilesReferences = ldfFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_Log_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                // The script ends by taking the new database offline, so its files can be replaced
                // by the moved originals below.
                String emptyDatabasesScriptContent = MessageFormat.format("CREATE DATABASE [{0}] \r\nON \r\n{1} \r\n{2} \r\nLOG ON \r\n{3}; \r\nGO\r\nUSE [{0}];\r\n{4}ALTER DATABASE [{0}] SET OFFLINE WITH ROLLBACK  IMMEDIATE",
                        databaseName, mdfFilesReferences, filestreamReferences, ldfFilesReferences, mdfAdditionalFilesReferences);
                // Each generated script is written into the scripts directory and run with
                // Invoke-Sqlcmd -InputFile and no query timeout. Any error line in the output
                // aborts the start.
                Path createEmptyDatabaseScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script1.sql");
                Files.write(createEmptyDatabaseScriptPath, emptyDatabasesScriptContent.getBytes());
                String createEmptyDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createEmptyDatabaseScriptPath.toAbsolutePath(), instanceName);
                String createEmptyDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(createEmptyDatabaseScriptRunCommand, vdbConfiguration);
                List<String> createEmptyDatabaseErrors = processService.getAnyErrorLines(createEmptyDatabaseScriptOutput, null);
                if (!createEmptyDatabaseErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format("Error on creating empty database, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createEmptyDatabaseScriptRunCommand, createEmptyDatabaseScriptOutput, StringUtils.join(createEmptyDatabaseErrors, "\n")));
                }
                vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Empty database ''{0}'' created successfully. Script output:\n{1}", databaseName, createEmptyDatabaseScriptOutput));
            } else {
                // The JSON must deserialise into a non-empty list of MssqlDbStructureInfo rows; an
                // empty list is an error that carries the file content.
                String dbStructureFileContent = FileUtils.readFileToString(dbStructureFile.toFile(), Charsets.UTF_8);
                vdbStatus.addLogMessage(MessageFormat.format("Going to serialize DbStructure file content {0} list of objects", dbStructureFileContent));
                List<MssqlDbStructureInfo> mssqlDbStructureInfo = new ObjectMapper().readValue(dbStructureFileContent, new TypeReference<List<MssqlDbStructureInfo>>() {
                });

                if (mssqlDbStructureInfo.isEmpty()) {
                    throw new AgentException(MessageFormat.format("DB structure file ''{0}'' is empty or content is malformed. File content: {1}", dbStructureFile.toAbsolutePath(), dbStructureFileContent == null ? "null" : dbStructureFileContent));
                }

                // The database is first created with only the first data file on PRIMARY and the
                // first log file. Every other file is added in later steps, in file-ID order.
                FileMetadataHolder firstMdfFileHolder = allMdfFiles.get(0);
                String mdfFilesReferences = MessageFormat.format("(NAME = [{0}_Data_{1}], \r\nFILENAME = ''{2}'' )", databaseName, firstMdfFileHolder.fileIndex + "", firstMdfFileHolder.vdbFileAbsolutePath);
                FileMetadataHolder firstLdfFileHolder = ldfFiles.get(0);
                String ldfFilesReferences = MessageFormat.format("(NAME = [{0}_Log_{1}], \r\nFILENAME = ''{2}'' )", databaseName, firstLdfFileHolder.fileIndex + "", firstLdfFileHolder.vdbFileAbsolutePath);
                String emptyDatabasesScriptContent = MessageFormat.format("CREATE DATABASE [{0}] \r\nON PRIMARY \r\n{1} \r\nLOG ON \r\n{2}; \r\nGO", databaseName, mdfFilesReferences, ldfFilesReferences);
                vdbStatus.addLogMessage(MessageFormat.format("Executing empty database query:\n{0}", emptyDatabasesScriptContent));
                Path createEmptyDatabaseScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script1.sql");
                Files.write(createEmptyDatabaseScriptPath, emptyDatabasesScriptContent.getBytes());
                String createEmptyDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createEmptyDatabaseScriptPath.toAbsolutePath(), instanceName);
                String createEmptyDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(createEmptyDatabaseScriptRunCommand, vdbConfiguration);
                List<String> createEmptyDatabaseErrors = processService.getAnyErrorLines(createEmptyDatabaseScriptOutput, null);
                if (!createEmptyDatabaseErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format("Error on creating empty database, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createEmptyDatabaseScriptRunCommand, createEmptyDatabaseScriptOutput, StringUtils.join(createEmptyDatabaseErrors, "\n")));
                }
                vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Empty database ''{0}'' created successfully. Script output:\n{1}", databaseName, createEmptyDatabaseScriptOutput));

                // Filegroup IDs from 1 to the highest are checked for gaps. Each gap gets a
                // placeholder row named ForDrop_<id> with that ID, so groups {1, 2, 4} add
                // ForDrop_3.
                List<Long> missingGroupIndexes = findMissingGroupIndexes(mssqlDbStructureInfo);
                List<MssqlDbStructureInfo> mssqlDbStructureInfoWithMissing = new ArrayList<>(mssqlDbStructureInfo);
                for (Long missingGroupIndex : missingGroupIndexes) {
                    mssqlDbStructureInfoWithMissing.add(new MssqlDbStructureInfo("ForDrop_" + missingGroupIndex, missingGroupIndex, "ForDrop_" + missingGroupIndex, missingGroupIndex,
                            "ForDrop_" + missingGroupIndex, "ForDrop_" + missingGroupIndex, "ForDrop_" + missingGroupIndex));
                }

                // Keeps one row per filegroup ID (the first one seen) and drops ID 1, the PRIMARY
                // group that CREATE DATABASE already made. The result is sorted by ID, so ADD
                // FILEGROUP runs in ID order, placeholders included.
                List<MssqlDbStructureInfo> sortedDistinctFileGroupsWithMissing = mssqlDbStructureInfoWithMissing
                        .stream()
                        .filter(h -> h.getFileGroupID() > 1)
                        .collect(Collectors.groupingBy(
                                MssqlDbStructureInfo::getFileGroupID,
                                Collectors.collectingAndThen(
                                        Collectors.toList(),
                                        list -> list.get(0) // Pick the first occurrence
                                )
                        ))
                        .values()
                        .stream()
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileGroupID))
                        .collect(Collectors.toList());

                if (!sortedDistinctFileGroupsWithMissing.isEmpty()) {
                    String createFileGroupsSql = sortedDistinctFileGroupsWithMissing.stream().map(fgh -> {
                        // A group whose row describes FILESTREAM is created with CONTAINS
                        // FILESTREAM; every other group is a row filegroup.
                        if (fgh.getFileDescription().equals("FILESTREAM")) {
                            return MessageFormat.format("ALTER DATABASE [{0}] ADD FILEGROUP [{1}] CONTAINS FILESTREAM;", databaseName, fgh.getFileGroupName());
                        } else {
                            return MessageFormat.format("ALTER DATABASE [{0}] ADD FILEGROUP [{1}];", databaseName, fgh.getFileGroupName());
                        }
                    }).collect(Collectors.joining("\n"));
                    vdbStatus.addLogMessage(MessageFormat.format("Executing create file groups query:\n{0}", createFileGroupsSql));
                    Path createFileGroupsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script2.sql");
                    Files.write(createFileGroupsScriptPath, createFileGroupsSql.getBytes());
                    String createFileGroupsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createFileGroupsScriptPath.toAbsolutePath(), instanceName);
                    String createFileGroupsScriptOutput = CommandLineExecutor.executeCommandLine(createFileGroupsScriptRunCommand, vdbConfiguration);
                    List<String> createFileGroupsErrors = processService.getAnyErrorLines(createFileGroupsScriptOutput, null);
                    if (!createFileGroupsErrors.isEmpty()) {
                        throw new AgentException(MessageFormat.format("Error on creating file groups, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createFileGroupsScriptRunCommand, createFileGroupsScriptOutput, StringUtils.join(createFileGroupsErrors, "\n")));
                    }

                    // Placeholder groups are removed once all groups exist, which leaves the real
                    // groups in their positions.
                    String dropMissingGroupsSql = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> fgh.getFileGroupName().startsWith("ForDrop_"))
                            .map(fgh -> MessageFormat.format("ALTER DATABASE [{0}] REMOVE FILEGROUP [{1}];", databaseName, fgh.getFileGroupName())).collect(Collectors.joining("\n"));
                    if (StringUtils.isNotBlank(dropMissingGroupsSql)) {
                        vdbStatus.addLogMessage(MessageFormat.format("Executing drop missing groups query:\n{0}", dropMissingGroupsSql));
                        Path dropMissingGroupsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script3.sql");
                        Files.write(dropMissingGroupsScriptPath, dropMissingGroupsSql.getBytes());
                        String dropMissingGroupsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", dropMissingGroupsScriptPath.toAbsolutePath(), instanceName);
                        String dropMissingGroupsScriptOutput = CommandLineExecutor.executeCommandLine(dropMissingGroupsScriptRunCommand, vdbConfiguration);
                        List<String> dropMissingGroupsErrors = processService.getAnyErrorLines(dropMissingGroupsScriptOutput, null);
                        if (!dropMissingGroupsErrors.isEmpty()) {
                            throw new AgentException(MessageFormat.format("Error on dropping missing groups, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", dropMissingGroupsScriptRunCommand, dropMissingGroupsScriptOutput, StringUtils.join(dropMissingGroupsErrors, "\n")));
                        }
                    } else {
                        vdbStatus.addLogMessage("No missing groups found to drop.");
                    }
                } else {
                    vdbStatus.addLogMessage("No missing file groups to handle");
                }

                // Non-FILESTREAM files with ID 3 or higher are rebuilt here; IDs 1 and 2 are the
                // primary data and log files made by CREATE DATABASE. Gaps, such as 3 and 5
                // leaving 4, become placeholder rows named like real data files.
                List<MssqlDbStructureInfo> nonFilestreamRecords = mssqlDbStructureInfo
                        .stream()
                        .filter(h -> h.getFileID() >= 3)
                        .filter(h -> !h.getFileDescription().equals("FILESTREAM"))
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID))
                        .collect(Collectors.toList());
                List<Long> missingFileIndexes = findMissingFileIndexes(nonFilestreamRecords, 3);
                List<MssqlDbStructureInfo> allRecordsWithMissing = new ArrayList<>(nonFilestreamRecords);
                if (!missingFileIndexes.isEmpty()) {
                    List<String> allGroupForRawElements = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> !fgh.getFileGroupName().startsWith("ForDrop_"))
                            .filter(h -> !h.getFileDescription().equals("FILESTREAM"))
                            .map(MssqlDbStructureInfo::getFileGroupName)
                            .collect(Collectors.toList());
                    // With no secondary row file group, the missing files go to PRIMARY.
                    String groupForMissingRawElements = allGroupForRawElements.isEmpty() ? "PRIMARY" : allGroupForRawElements.get(allGroupForRawElements.size() - 1);
                    for (Long missingFileIndex : missingFileIndexes) {
                        String fileLogicalName = MessageFormat.format("{0}_Data_{1}", databaseName, missingFileIndex + "");
                        String filePhysicalName = MessageFormat.format(vdbMdfFileAbsolutePathTemplate, missingFileIndex + "");
                        // The placeholder's logical name matches the name the ADD FILE step gives
                        // a data file with that ID, so the later SHRINKFILE and REMOVE FILE find
                        // it. Its ForDrop_ marker is what the drop filter below checks through
                        // getFileGroupDescription.
                        allRecordsWithMissing.add(new MssqlDbStructureInfo(groupForMissingRawElements, missingFileIndex, "ForDrop_" + missingFileIndex, missingFileIndex, fileLogicalName, filePhysicalName, "ROWS"));
                    }
                } else {
                    vdbStatus.addLogMessage("No missing files indexes to handle");
                }

                // Rows with ID 65537 or higher that are described as FILESTREAM are rebuilt
                // alongside the others. Their gaps are filled with placeholders in the last real
                // FILESTREAM group.
                List<MssqlDbStructureInfo> filestreamRecords = mssqlDbStructureInfo
                        .stream()
                        .filter(h -> h.getFileID() >= 65537)
                        .filter(h -> h.getFileDescription().equals("FILESTREAM"))
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID))
                        .collect(Collectors.toList());
                allRecordsWithMissing.addAll(filestreamRecords);
                List<Long> missingFilestreamIndexes = findMissingFileIndexes(filestreamRecords, 65537);
                if (!missingFilestreamIndexes.isEmpty()) {
                    List<String> allGroupForFilestreamElements = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> !fgh.getFileGroupName().startsWith("ForDrop_"))
                            .filter(h -> h.getFileDescription().equals("FILESTREAM"))
                            .map(MssqlDbStructureInfo::getFileGroupName)
                            .collect(Collectors.toList());
                    String groupForMissingFilestreamElements = allGroupForFilestreamElements.get(allGroupForFilestreamElements.size() - 1);
                    for (Long missingFilestreamIndex : missingFilestreamIndexes) {
                        String fileLogicalName = MessageFormat.format("{0}_ValnetraFileStream_{1}", databaseName, missingFilestreamIndex + "");
                        String filePhysicalName = MessageFormat.format(vdbFileStreamAbsolutePathTemplate, missingFilestreamIndex + "");
                        allRecordsWithMissing.add(new MssqlDbStructureInfo(groupForMissingFilestreamElements, missingFilestreamIndex, "ForDrop_" + missingFilestreamIndex, missingFilestreamIndex, fileLogicalName, filePhysicalName, "FILESTREAM"));
                    }
                } else {
                    vdbStatus.addLogMessage("No missing filestream indexes to handle");
                }

                // All files, real and placeholder, are added in one script sorted by file ID. Each
                // file is named and placed from its ID through the templates, not from the paths
                // stored in the JSON. A blank group name means PRIMARY.
                List<MssqlDbStructureInfo> sortedAllRecordsWithMissing = allRecordsWithMissing.stream().sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID)).collect(Collectors.toList());

                // The list is empty only when the JSON holds no row file with ID 3 or higher and
                // no FILESTREAM file; then the database keeps just its two initial files.
                if (!sortedAllRecordsWithMissing.isEmpty()) {
                    String sortedAllRecordsWithMissingSql = sortedAllRecordsWithMissing.stream().map(h -> {
                        String filegroup = (StringUtils.isNotBlank(h.getFileGroupName())) ? h.getFileGroupName() : "PRIMARY";
                        if (h.getFileDescription().equals("FILESTREAM")) {
                            // h.getFileID() + "" keeps the ID free of number grouping in both the
                            // logical name and the path.
                            return MessageFormat.format("ALTER DATABASE [{0}]\nADD FILE\n(\n\tNAME = [{0}_ValnetraFileStream_{1}],\n\tFILENAME = ''{2}''\n)\n TO FILEGROUP [{3}];\n", databaseName, h.getFileID() + "", MessageFormat.format(vdbFileStreamAbsolutePathTemplate, h.getFileID() + ""), filegroup);
                        } else {
                            return MessageFormat.format("ALTER DATABASE [{0}]\nADD FILE\n(\n\tNAME = [{0}_Data_{1}],\n\tFILENAME = ''{2}''\n)\nTO FILEGROUP [{3}];\n", databaseName, h.getFileID() + "", MessageFormat.format(vdbMdfFileAbsolutePathTemplate, h.getFileID() + ""), filegroup);
                        }
                    }).collect(Collectors.joining("\n"));
                    vdbStatus.addLogMessage(MessageFormat.format("Executing create file records query:\n{0}", sortedAllRecordsWithMissingSql));
                    Path sortedAllRecordsWithMissingScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script4.sql");
                    Files.write(sortedAllRecordsWithMissingScriptPath, sortedAllRecordsWithMissingSql.getBytes());
                    String sortedAllRecordsWithMissingScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", sortedAllRecordsWithMissingScriptPath.toAbsolutePath(), instanceName);
                    String sortedAllRecordsWithMissingScriptOutput = CommandLineExecutor.executeCommandLine(sortedAllRecordsWithMissingScriptRunCommand, vdbConfiguration);
                    List<String> sortedAllRecordsWithMissingErrors = processService.getAnyErrorLines(sortedAllRecordsWithMissingScriptOutput, null);
                    if (!sortedAllRecordsWithMissingErrors.isEmpty()) {
                        throw new AgentException(MessageFormat.format("Error on creating all file records with missing elements, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", sortedAllRecordsWithMissingScriptRunCommand, sortedAllRecordsWithMissingScriptOutput, StringUtils.join(sortedAllRecordsWithMissingErrors, "\n")));
                    }

                    // Placeholders are emptied with DBCC SHRINKFILE EMPTYFILE and then removed,
                    // leaving the real files with the IDs they were added under.
                    String dropMissingRecordsSql = sortedAllRecordsWithMissing.stream().filter(fgh -> fgh.getFileGroupDescription().startsWith("ForDrop_")).map(h -> MessageFormat.format("use [{1}]\nDBCC SHRINKFILE({0}, EMPTYFILE)\nALTER DATABASE [{1}] REMOVE FILE [{0}];\n", h.getFileLogicalName(), databaseName)).collect(Collectors.joining("\n"));
                    if (StringUtils.isNotBlank(dropMissingRecordsSql)) {
                        vdbStatus.addLogMessage(MessageFormat.format("Executing dropping missing file records query:\n{0}", dropMissingRecordsSql));
                        Path dropMissingRecordsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script5.sql");
                        Files.write(dropMissingRecordsScriptPath, dropMissingRecordsSql.getBytes());
                        String dropMissingRecordsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", dropMissingRecordsScriptPath.toAbsolutePath(), instanceName);
                        String dropMissingRecordsScriptOutput = CommandLineExecutor.executeCommandLine(dropMissingRecordsScriptRunCommand, vdbConfiguration);
                        List<String> dropMissingRecordsErrors = processService.getAnyErrorLines(dropMissingRecordsScriptOutput, null);
                        if (!dropMissingRecordsErrors.isEmpty()) {
                            throw new AgentException(MessageFormat.format("Error on dropping missing file records, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", dropMissingRecordsScriptRunCommand, dropMissingRecordsScriptOutput, StringUtils.join(dropMissingRecordsErrors, "\n")));
                        }
                    } else {
                        vdbStatus.addLogMessage("No missing file records to drop");
                    }


                } else {
                    vdbStatus.addLogMessage("No missing files records to handle");
                }

                // The -Query text sits inside a PowerShell single-quoted string, hence
                // escapePowerShellSingleQuoted. Any output counts as failure.
                String shutdownDatabaseSql = MessageFormat.format("ALTER DATABASE [{0}] SET OFFLINE WITH ROLLBACK  IMMEDIATE", databaseName);
                String shutdownDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' -QueryTimeout 0", instanceName, escapePowerShellSingleQuoted(shutdownDatabaseSql));
                String shutdownDatabaseOutput = CommandLineExecutor.executeCommandLine(shutdownDatabaseCommand, vdbConfiguration);
                if (StringUtils.isNotEmpty(shutdownDatabaseOutput)) {
                    throw new AgentException(MessageFormat.format("Error on shutdown database.\nCommand:\n{0}\nCommand output:\n{1}", shutdownDatabaseCommand, shutdownDatabaseOutput));
                }
            }

            // Rename the files
            renameFiles(mdfFiles, vdbStatus);
            // Each rename deletes what the new database created at the final path and moves the
            // original from its temporary name into place: data files first, then FILESTREAM
            // directories, then log files.
            renameDirectories(filestreamFiles, vdbStatus);
            renameFiles(ldfFiles, vdbStatus);

            vdbStatus.markStepCompleted().addLogMessage("Database files replaced successfully.");

            // Bringing the database online makes SQL Server open the replaced files. Any output
            // from the command is treated as failure.
            String startModifiedDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''ALTER DATABASE [{1}] SET ONLINE'' -QueryTimeout 0", instanceName, escapePowerShellSingleQuoted(databaseName));
            String startModifiedDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(startModifiedDatabaseScriptRunCommand, vdbConfiguration);
            if (StringUtils.isNotEmpty(startModifiedDatabaseScriptOutput)) {
                throw new AgentException(MessageFormat.format("Error on starting modified database, command: ''{0}''. Command output: ''{1}'' ", startModifiedDatabaseScriptRunCommand, startModifiedDatabaseScriptOutput));
            }

            /*
                Create login: copy the login script and run it with vars:
                        DBNAME --> database_name
                        DBUSER --> db_user
                        DBPASSWORD --> db_user_password
             */
            File mssqlCreateLoginScript = processService.copyResourceFile("mssql/mssql_create_login.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_create_login.sql");
            // The login script receives DBNAME, DBUSER and DBPASSWORD as Invoke-Sqlcmd variables.
            // Each value is escaped for the single-quoted PowerShell strings of $VariablesArray,
            // and the database name is wrapped in brackets.
            String createLoginSqlScriptRunCommand = MessageFormat.format("$VariablesArray = ''DBNAME=[{0}]'', ''DBUSER={1}'', ''DBPASSWORD={2}''; Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{3}\" -Variable $VariablesArray -ServerInstance \"{4}\" -QueryTimeout 0", escapePowerShellSingleQuoted(databaseName), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getNewDbPassword()), mssqlCreateLoginScript.getAbsolutePath(), instanceName);
            // Same command with the password masked, for the status log
            String createLoginSqlScriptLogCommand = MessageFormat.format("$VariablesArray = ''DBNAME=[{0}]'', ''DBUSER={1}'', ''DBPASSWORD={2}''; Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{3}\" -Variable $VariablesArray -ServerInstance \"{4}\" -QueryTimeout 0", escapePowerShellSingleQuoted(databaseName), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()), "******", mssqlCreateLoginScript.getAbsolutePath(), instanceName);
            // Any output from the login script counts as failure; the masked command and the
            // output are logged first.
            String createLoginOutput = CommandLineExecutor.executeCommandLine(createLoginSqlScriptRunCommand, vdbConfiguration);
            vdbStatus.addLogMessage(MessageFormat.format("Create DB login command: {0}\n\rScript output: {1} ", createLoginSqlScriptLogCommand, createLoginOutput));
            if (StringUtils.isNotEmpty(createLoginOutput)) {
                throw new AgentException(MessageFormat.format("Error on create DB login, command output: ''{0}'' ", createLoginOutput));
            }

            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Database ''{0}'' is up and running.", databaseName));

            // The port read at the start is recorded only after everything has succeeded. A
            // non-numeric value throws here and is wrapped like any other failure.
            vdbConfiguration.getVdbStatus().setMsSqlPort(Integer.parseInt(msSqlPort));

        } catch (BrokenConnectionException e) {
            // A lost connection keeps its type so the workflow's catch logs it. Before that, the
            // status gets ERROR with a hint to enable TCP for the instance.
            logger.error("Failed to start MSSQL VDB with error", e);
            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage("It looks like that the TCP is disabled for this instance. Please enable it in SQL Server Configuration Manager.", "ERROR");
            throw e;
        } catch (Exception e) {
            logger.error("Failed to start MSSQL VDB with error", e);
            // Every other failure is wrapped, with the original exception's toString in the
            // message.
            throw new AgentException(MessageFormat.format("Failed to start MSSQL VDB with error: {0}", e));
        } finally {
            try {
                // Also removes the iSCSI helper scripts that mountISCSI copied into the same
                // directory.
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e.getMessage(), e);
            }
        }
    }

    /**
     * Pairs a found item with the index derived from its name, the final path the database uses
     * for that index, and the temporary path it waits under. file is null for placeholders created
     * for missing indexes.
     */
    private static class FileMetadataHolder {
        private final String vdbFileAbsolutePath;
        private final String tempFileAbsolutePath;
        private final File file;
        private final long fileIndex;

        public FileMetadataHolder(String vdbFileAbsolutePath, String tempFileAbsolutePath, File file, long fileIndex) {
            this.vdbFileAbsolutePath = vdbFileAbsolutePath;
            this.tempFileAbsolutePath = tempFileAbsolutePath;
            this.file = file;
            this.fileIndex = fileIndex;
        }
    }

    /**
     * Doubles the apostrophe and the Unicode single-quote variants listed in the class, all of
     * which PowerShell accepts as a single quote, so the value can sit inside a single-quoted
     * string: O'Neil becomes O''Neil. Null stays null.
     */
    private static String escapePowerShellSingleQuoted(String value) {
        return value == null ? null : value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * Puts a backtick, PowerShell's escape character, before backticks, double quotes, dollar
     * signs and the listed Unicode double-quote variants, so a$b becomes a`$b inside a
     * double-quoted string. Null stays null.
     */
    private static String escapePowerShellDoubleQuoted(String value) {
        return value == null ? null : value.replaceAll("([`\"$\u201C\u201D\u201E])", "`$1");
    }

    /**
     * FILESTREAM directories are found by a case-insensitive name pattern in the root. If any
     * exist, the storage type must be ISCSI and the FILESTREAM access level must be 2. A blank or
     * non-numeric query result lets the check pass; only another number fails it.
     */
    private static void precheckFilestream(VdbConfiguration vdbConfiguration, final String rootPath) {
        final String instanceName = escapePowerShellDoubleQuoted(Constants.getFullInstanceName(vdbConfiguration));
        File[] filestreamDirectories = new File(rootPath).listFiles((FileFilter) new WildcardFileFilter("*_ValnetraFileStream_*", IOCase.INSENSITIVE));

        if (filestreamDirectories != null && filestreamDirectories.length > 0) {
            if (!StorageTypeEnum.ISCSI.name().equals(vdbConfiguration.getMountConfiguration().getStorageType())) {
                throw new AgentException("The FILESTREAM files are present in the database and require to use ISCSI device");
            }

            // As in the port query, the doubled quotes are PowerShell escapes inside the
            // single-quoted -Query string.
            String filestreamAccessLevelQuery = "SELECT value_in_use FROM sys.configurations WHERE lower(name) = ''filestream access level''";
            String filestreamAccessLevelCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders", instanceName, filestreamAccessLevelQuery);
            String filestreamAccessLevelCommandOutput = CommandLineExecutor.executeCommandLine(filestreamAccessLevelCommand, vdbConfiguration);
            String filestreamAccessLevel = filestreamAccessLevelCommandOutput.trim();

            if (StringUtils.isNotBlank(filestreamAccessLevel) && StringUtils.isNumeric(filestreamAccessLevel) && !"2".equals(filestreamAccessLevel)) {
                throw new AgentException("FILESTREAM option is not enabled with required setting - 2 = Full access (T-SQL + Win streaming APIs)");
            }
        }
    }

    /**
     * Same index-and-rename scheme as for data files, but moving directories. An AgentException
     * whose message contains all three quoted fragments is treated as "no FILESTREAM directories"
     * and yields an empty list; any other AgentException propagates.
     */
    private List<FileMetadataHolder> getFilestreamDirectories(String rootPath, VdbConfiguration vdbConfiguration, String tempFileStreamAbsolutePathTemplate, String vdbFileStreamAbsolutePathTemplate) throws IOException {
        List<FileMetadataHolder> filestreamFiles;

        try {
            filestreamFiles = findAllFilesAndWrapWithHolders(rootPath, "*_ValnetraFileStream_*", vdbConfiguration, vdbFileStreamAbsolutePathTemplate, tempFileStreamAbsolutePathTemplate);

            for (FileMetadataHolder holder : filestreamFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();

                vdbConfiguration.getVdbStatus().addLogMessage("Found FILESTREAM: " + originalFileAbsolutePath);

                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveDirectory(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("FILESTREAM directory renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }
        } catch (AgentException e) {
            if (e.getMessage().contains("Failed because no") && e.getMessage().contains("files were found in") && e.getMessage().contains("directory")) {
                filestreamFiles = Collections.emptyList();
            } else {
                throw e;
            }
        }
        return filestreamFiles;
    }

    /**
     * Deletes the file the new database created at the final path, since FileUtils.moveFile
     * refuses an existing destination. It then tries FileUtils.moveFile, Files.move and a cmd move
     * in turn, with a 5-second pause after each failure. The rename fails only when the third call
     * also throws.
     */
    private void renameFiles(List<FileMetadataHolder> files, VdbStatus vdbStatus) throws InterruptedException, IOException {
        for (FileMetadataHolder file : files) {
            Path vdbFilePath = Paths.get(file.vdbFileAbsolutePath);
            Files.deleteIfExists(vdbFilePath);

            try {
                FileUtils.moveFile(FileUtils.getFile(file.tempFileAbsolutePath), FileUtils.getFile(file.vdbFileAbsolutePath));
                vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using FileUtils.moveFile({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
            } catch (Exception e) {
                String message = MessageFormat.format("The action FileUtils.moveFile({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e));
                vdbStatus.addLogMessage(message, "ERROR");
                logger.warn(message);
                Thread.sleep(5000L);

                try {
                    Files.move(Paths.get(file.tempFileAbsolutePath), vdbFilePath);
                    vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using Files.move({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                } catch (Exception e1) {
                    String message1 = MessageFormat.format("The action Files.move({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e1));
                    vdbStatus.addLogMessage(message1, "ERROR");
                    logger.warn(message1);
                    Thread.sleep(5000L);

                    try {
                        CommandLineExecutor.executeCommandLine(MessageFormat.format("cmd /c move {0} {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath), vdbStatus);
                        vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using Windows ''move'' command ({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    } catch (Exception e2) {
                        String message2 = MessageFormat.format("The Windows ''move'' command ({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e2));
                        vdbStatus.addLogMessage(message2, "ERROR");
                        logger.warn(message2);
                        throw new AgentException(MessageFormat.format("Could not rename file from {0} to {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    }
                }
            }
        }
    }

    /**
     * Directory counterpart of renameFiles. The new FILESTREAM container at the final path is
     * deleted recursively (a missing one is skipped) before the same three-step move with 5-second
     * pauses.
     */
    private void renameDirectories(List<FileMetadataHolder> files, VdbStatus vdbStatus) throws InterruptedException, IOException {
        for (FileMetadataHolder file : files) {
            Path vdbFilePath = Paths.get(file.vdbFileAbsolutePath);
            FileUtils.deleteDirectory(vdbFilePath.toFile());

            try {
                FileUtils.moveDirectory(FileUtils.getFile(file.tempFileAbsolutePath), FileUtils.getFile(file.vdbFileAbsolutePath));
                vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using FileUtils.moveDirectory({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
            } catch (Exception e) {
                String message = MessageFormat.format("The action FileUtils.moveDirectory({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e));
                vdbStatus.addLogMessage(message, "ERROR");
                logger.warn(message);
                Thread.sleep(5000L);

                try {
                    Files.move(Paths.get(file.tempFileAbsolutePath), vdbFilePath);
                    vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using Files.move({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                } catch (Exception e1) {
                    String message1 = MessageFormat.format("The action Files.move({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e1));
                    vdbStatus.addLogMessage(message1, "ERROR");
                    logger.warn(message1);
                    Thread.sleep(5000L);
                    try {
                        CommandLineExecutor.executeCommandLine(MessageFormat.format("cmd /c move {0} {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath), vdbStatus);
                        vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using Windows ''move'' command ({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    } catch (Exception e2) {
                        String message2 = MessageFormat.format("The Windows ''move'' command ({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e2));
                        vdbStatus.addLogMessage(message2, "ERROR");
                        logger.warn(message2);
                        throw new AgentException(MessageFormat.format("Could not rename file from {0} to {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    }
                }
            }
        }
    }

    /**
     * Returns the indexes from 3 up to the highest present that no holder has, so {1, 3, 6} gives
     * [4, 5]. An empty list or a highest index below 3 gives no gaps.
     */
    private List<Long> findMissingFilesIndexes(List<FileMetadataHolder> files) {
        if (files.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = files.stream()
                .map(file -> file.fileIndex)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(3L);

        return LongStream.rangeClosed(3L, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Same gap search over filegroup IDs starting at 1, so {1, 2, 4} gives [3].
     */
    private List<Long> findMissingGroupIndexes(List<MssqlDbStructureInfo> dbInfoFiles) {
        if (dbInfoFiles.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = dbInfoFiles.stream()
                .map(MssqlDbStructureInfo::getFileGroupID)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(1L);

        return LongStream.rangeClosed(1L, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Same gap search over file IDs from startIndex, which callers set to 3 for row files and
     * 65537 for FILESTREAM files; {65537, 65539} gives [65538].
     */
    private List<Long> findMissingFileIndexes(List<MssqlDbStructureInfo> dbInfoRecords, long startIndex) {
        if (dbInfoRecords.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = dbInfoRecords.stream()
                .map(MssqlDbStructureInfo::getFileID)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(startIndex);

        return LongStream.rangeClosed(startIndex, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Drops the login, takes the database offline and drops it. For ISCSI storage it then
     * disconnects the disk found by IQN. Returns that drive letter, or null for other storage
     * types or when no letter matched. Any failure is rethrown as an AgentException with the
     * original message, and the scripts directory is removed in the finally block.
     */
    private String stopMsSqlVdb(VdbConfiguration vdbConfiguration) throws AgentException {
        String databaseName = vdbConfiguration.getMsSqlVariables().getDatabaseName();
        Path scriptsDirectoryPath = null;

        final String instanceName = escapePowerShellDoubleQuoted(Constants.getFullInstanceName(vdbConfiguration));
        final String databaseNameLiteral = escapePowerShellSingleQuoted(databaseName);
        // For use inside [..], the closing bracket is doubled first and the result is then escaped
        // for the single-quoted -Query string, so a]b becomes a]]b. The plain literal without
        // bracket doubling is used for the DBNAME variable.
        final String databaseIdentifier = escapePowerShellSingleQuoted(StringUtils.replace(databaseName, "]", "]]"));

        try {
            scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();

            File mssqlDropLoginScript = processService.copyResourceFile("mssql/mssql_drop_login.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_drop_login.sql");
            String dropLoginSqlScriptRunCommand = MessageFormat.format("$VariablesArray = ''DBNAME={0}'', ''DBUSER={1}''; " +
                            "Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{2}\" -Variable $VariablesArray " +
                            "-ServerInstance \"{3}\" -QueryTimeout 0 -Verbose | Out-Null",
                    databaseNameLiteral, escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()),  escapePowerShellDoubleQuoted(mssqlDropLoginScript.getAbsolutePath()), instanceName);
            String dropLoginOutput = CommandLineExecutor.executeCommandLine(dropLoginSqlScriptRunCommand, vdbConfiguration);

            // Success is judged by scanning for PowerShell error lines rather than by empty
            // output, unlike the offline and drop commands below.
            List<String> dropLoginOutputErrors = processService.getPowerShellErrorLines(dropLoginOutput);

            if (!dropLoginOutputErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Error on drop DB login, command output: ''{0}'' ", dropLoginOutput));
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Drop DB login command: {0}\n\rScript output: {1} ", dropLoginSqlScriptRunCommand, dropLoginOutput));
            }

            // OFFLINE WITH ROLLBACK IMMEDIATE ends open sessions so the DROP that follows is not
            // blocked by them. Any output counts as failure.
            String offlineDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''ALTER DATABASE [{1}] SET OFFLINE WITH ROLLBACK IMMEDIATE'' -QueryTimeout 0", instanceName, databaseIdentifier);
            String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand, vdbConfiguration);
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on put database offline, command: ''{0}''. Command output: ''{1}'' ", offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            String dropDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''DROP DATABASE [{1}]''" , instanceName, databaseIdentifier);
            String dropDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(dropDatabaseCommand, vdbConfiguration);
            if (StringUtils.isNotEmpty(dropDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on drop database, command: ''{0}''. Command output: ''{1}'' ", dropDatabaseCommand, dropDatabaseCommandOutput));
            }

            String driveLetter = null;
            if (StorageTypeEnum.ISCSI.name().equals(vdbConfiguration.getMountConfiguration().getStorageType()) &&
                    StringUtils.isNotBlank(vdbConfiguration.getMountConfiguration().getStorageType())) {

                // The drive letter can be null when the IQN is not listed; unmountISCSI then
                // passes an empty argument instead.
                driveLetter = getDriveLetterByIqn(vdbConfiguration.getMountConfiguration().getIqn(), vdbConfiguration.getVdbStatus(), scriptsDirectoryPath);

                unmountISCSI(driveLetter, vdbConfiguration.getMountConfiguration().getIqn(), vdbConfiguration.getVdbStatus(), scriptsDirectoryPath);
            }

            return driveLetter;
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to stop MSSQL VDB with error: {0}", e.getMessage()));
        } finally {
            try {
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e1) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e1.getMessage(), e1);
            }
        }
    }

    /**
     * A null flag file means first start. After that start succeeds, a pg_replication_started.flag
     * is written into the target, so later starts of the same volume are treated as restarts.
     */
    private void startPostgresDB(VdbConfiguration vdbConfiguration, File flagFile) throws Exception {
        boolean isFirstStart = null == flagFile;
        
        // isFirstStart selects "start" or "restart" in the log line and is passed on unchanged to
        // ProcessService.startPostgresDB.
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute PostgreSQL {0}start DB cluster", isFirstStart ? StringUtils.EMPTY : "re"));

        processService.startPostgresDB(vdbConfiguration, isFirstStart);

        if (isFirstStart) {
            processService.createSmallFileFileByCommandLine(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "pg_replication_started.flag"), vdbConfiguration.getMountConfiguration().getTarget());
        }
    }

    /**
     * Asks DatabaseService for the version using ORACLE_HOME and the OS user, then stores it on
     * the Oracle variables for the recovery and start steps.
     */
    private void identifyOracleVersion(VdbConfiguration vdbConfiguration) throws AgentException {
        DbVersionRequest versionRequest = new DbVersionRequest(VdbType.ORACLE,
                                                               vdbConfiguration.getOracleVariables().getOracleHome(),
                                                               vdbConfiguration.getOracleVariables().getOsUser(),
                                                               null);
        String oracleVersion = databaseService.getDbVersion(versionRequest);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The Oracle version was identified as ''{0}''", oracleVersion));
        vdbConfiguration.getOracleVariables().setOracleVersion(oracleVersion);
    }

    /**
     * Checks an optional post-SQL script: the trimmed path must exist and the file must have at
     * least one line, and for Oracle the last non-blank line must end with "/". Failures are
     * logged with ERROR and BROADCAST but not thrown, so the start continues. An IOException while
     * reading does propagate.
     */
    private void verifyPostSqlScriptIfDefined(VdbConfiguration vdbConfiguration) throws IOException {
        AdvancedParam postSqlScriptPathParameter = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        if (postSqlScriptPathParameter != null) {
            try {
                String postSqlScriptPath = postSqlScriptPathParameter.getValue().trim();
                if (!Files.exists(Paths.get(postSqlScriptPath))){
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file does not exist", postSqlScriptPath));
                }
                List<String> postSqlScriptLines = FileUtils.readLines(new File(postSqlScriptPath), Charsets.UTF_8);
                if (postSqlScriptLines.isEmpty()) {
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should not be empty", postSqlScriptPath));
                }

                switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
                    case ORACLE:
                        // Walks back over trailing blank lines: ["select 1 from dual;", "/", "", "
                        // "] stops at "/" and passes. If every line is blank, the walk stops at
                        // the first line and that blank line fails the check.
                        int backwardPointer = 1;
                        String lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer);

                        // skip trailing blank lines to find the last meaningful line
                        while ((StringUtils.isBlank(lastLine) && (postSqlScriptLines.size() > backwardPointer))) {
                            backwardPointer += 1;
                            lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer);
                        }
                        if (!lastLine.trim().endsWith("/")) {
                            throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should end with ''/''", postSqlScriptPath));
                        }
                        break;
                }
            } catch (AgentException e) {
                vdbConfiguration.getVdbStatus().addLogMessage(e.getMessage(), "ERROR", "BROADCAST");
            }
        }
    }

    /**
     * Runs only when rds_info.json exists in the target. The file must carry both PSU and
     * timezone. The staging host's Oracle version must equal the RDS PSU at the level
     * Utils.getVersion(..., 1) returns, and a timezone_<ver>.dat file must exist under
     * ORACLE_HOME. Every failure, including a malformed file, is downgraded to a warning.
     */
    private void verifyPsuAndTimezone(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException {
        try {
            String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
            File rdsInfoFile = new File(rdsInfoFilepath);
            if (rdsInfoFile.exists()) {
                String rdsInfoFileContent = FileUtils.readFileToString(rdsInfoFile, Charsets.UTF_8);
                RdsInfo rdsInfo = new ObjectMapper().readValue(rdsInfoFileContent, RdsInfo.class);
                if (rdsInfo != null && !StringUtils.isBlank(rdsInfo.getTimezone()) && !StringUtils.isBlank(rdsInfo.getPsu())) {
                    // PSU Check
                    // -- Get staging server PSU version
                    String psuFromStagingHost = DatabaseService.getOraVersion(new DbVersionRequest(VdbType.ORACLE,
                        vdbConfiguration.getOracleVariables().getOracleHome(),
                        vdbConfiguration.getOracleVariables().getOsUser(),
                        ""));
                    String majorPsuFromStagingHost = Utils.getVersion(psuFromStagingHost, 1);
                    String majorPsuFromRdsSide = Utils.getVersion(rdsInfo.getPsu(), 1);
                    if (!majorPsuFromStagingHost.equals(majorPsuFromRdsSide)) {
                        throw new AgentException(MessageFormat.format("The staging host PSU and RDS PSU versions do not match. Local Oracle PSU ''{0}'' expect to be equal or starts with RDS PSU ''{1}''", psuFromStagingHost, rdsInfo.getPsu()));
                    }
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Verification #1 [OK] The staging host PSU major version ''{0}'' and RDS PSU major versions ''{1}'' do match", majorPsuFromStagingHost, majorPsuFromRdsSide));

                    // Timezone Check
                    // # check tz file existence
                    String timezonePhysicalFileCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), "ls $ORACLE_HOME/oracore/zoneinfo/timezone_$ver.dat | wc -l",
                            MessageFormat.format("ver={0}", rdsInfo.getTimezone())
                    );
                    // The command counts matching timezone files as the Oracle OS user, with ver
                    // set to the RDS timezone. Output that is blank, non-numeric or below 1 fails
                    // the check.
                    String timezoneFromStagingHost = CommandLineExecutor.executeCommandLine(timezonePhysicalFileCommandAsOsUser, vdbConfiguration);
                    if (StringUtils.isBlank(timezoneFromStagingHost) || !StringUtils.isNumeric(timezoneFromStagingHost) || Integer.parseInt(timezoneFromStagingHost.trim()) < 1) {
                        throw new AgentException(MessageFormat.format("Timezone physical file check failed: Timezone ''{0}'' not found on staging host Oracle. Command output: {1}", rdsInfo.getTimezone(), timezoneFromStagingHost));
                    }
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Verification #2 [OK] The timezone ''{0}'' found on staging host.", rdsInfo.getTimezone()));

                } else {
                    throw new AgentException(MessageFormat.format("RDS Info file ''{0}'' content cannot is malformed. File content: {1}", rdsInfoFilepath, rdsInfoFileContent == null ? "null" : rdsInfoFileContent));
                }
            }
        } catch (Exception e) {
            // A failed verification is only logged as a warning; the process goes on
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Verification of Psu and Timezone is not passed but we still continue process. Original error is {0}", e.getMessage()), "WARNING");
        }
    }

    /**
     * A missing target directory is available. An existing one is available only when ls -A prints
     * nothing, meaning it holds no entries, hidden ones included.
     */
    private boolean isDirectoryAvailable(MountConfiguration mountConfiguration) throws IOException, InterruptedException {
        String target = shellQuote(mountConfiguration.getTarget());
        String result = CommandLineExecutor.executeCommandLineWithMockedLogs(MessageFormat.format("test -d {0} && echo 'TRUE' || echo 'FALSE'", target));
        // Boolean.parseBoolean ignores case, so the echoed TRUE reads as true and any other output
        // as false.
        if (Boolean.parseBoolean(result)) {
            String files = CommandLineExecutor.executeCommandLineWithMockedLogs(MessageFormat.format("ls -A {0}", target));
            return StringUtils.isEmpty(files);
        }
        return true;
    }

    /**
     * When the filesystem is already mounted, it is unmounted and mounted again. If that fails,
     * resetting permissions and confirming write access on the target is accepted as reusing the
     * existing mount. Only when that also fails is the original error thrown. Log lines go
     * straight into the status's log list.
     */
    private void mountZfsNetworkDiskOrReuse(VdbConfiguration vdbConfiguration) throws Exception {
        VdbStatus status = vdbConfiguration.getVdbStatus();
        List<String> logs = status.getLogs();
        MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
        if (fileSystemService.checkMountedFilesystems(mountConfiguration) != null) {
            try {
                logs.add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " filesystem already mounted. Try to unmount it."));
                fileSystemService.unmountSilently(mountConfiguration, status);
                logs.add(Utils.currentTimestampBlock(mountConfiguration.buildSource() + " unmounted successfully."));
                logs.add(Utils.currentTimestampBlock("Try to mount NFS " + mountConfiguration.buildSource()));
                mountNfsAndPrepare(vdbConfiguration, logs);
            } catch (Exception e) {
                try {
                    logs.add(Utils.currentTimestampBlock("Exception occur, trying to recover after: " + e.getMessage()));
                    //CHECK DIRECTORY PERMISSION
                    processService.changeFileOrDirectoryPermissions(vdbConfiguration, mountConfiguration.getTarget());
                    logs.add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " reset permissions completed successfully."));
                    fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget());
                    logs.add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " check directory write permission completed successfully."));
                } catch (Exception exception) {
                    String msg = MessageFormat.format("NFS ''{0}'' error: {1}", mountConfiguration.buildSource(), e.getMessage());
                    logs.add(Utils.currentTimestampBlock(msg, "ERROR"));
                    throw new AgentException(msg);
                }
            }
        } else {
            logs.add(Utils.currentTimestampBlock("Filesystem is not mounted. Try to mount NFS " + mountConfiguration.buildSource()));
            mountNfsAndPrepare(vdbConfiguration, logs);
        }
    }

    /**
     * Mounts with cluster options for RAC-to-RAC, then resets permissions on the target and checks
     * that it is writable. Any failing step throws to the caller.
     */
    private void mountNfsAndPrepare(VdbConfiguration vdbConfiguration, List<String> logs) throws Exception {
        MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
        fileSystemService.mount(mountConfiguration, mountConfiguration.isRacToRac(), logs);
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("''{0}'' mounted {2} successfully. Local path: {1}.", mountConfiguration.buildSource(), mountConfiguration.getTarget(), (mountConfiguration.isRacToRac() ? " with cluster mount options" : ""))));
        //CHECK DIRECTORY PERMISSION
        processService.changeFileOrDirectoryPermissions(vdbConfiguration, mountConfiguration.getTarget());
        logs.add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " reset permissions completed successfully."));
        fileSystemService.checkTargetDirectoryWritePermission(mountConfiguration.getTarget());
        logs.add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " check directory write permission completed successfully."));
    }

    /**
     * Returns null for an unknown id. Otherwise it refreshes the status details from the
     * registered configuration before returning it.
     */
    public VdbStatus getVDBStatus(String vdbId) {
        VdbStatus vdbStatus = null;
        VdbConfiguration vdbConfiguration = vdbOperations.get(vdbId);
        if (vdbConfiguration != null) {
            vdbStatus = vdbConfiguration.getVdbStatus();
            vdbStatus.updateDetails(vdbConfiguration);
        }
        return vdbStatus;
    }

    /**
     * Reuses the configuration registered for an equal mount, so values found during the start
     * stay available, and copies the new preserveDbObjects setting onto it; otherwise registers
     * the request. A fresh IN_PROGRESS status replaces the old one and is returned while the stop
     * runs on the pool.
     */
    public VdbStatus stopVdb(VdbConfiguration vdbConfiguration) {
        VdbConfiguration previousConfiguration = getVdbByMountConfigurations(vdbConfiguration);
        if (previousConfiguration == null) {
            vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        } else {
            previousConfiguration.setPreserveDbObjects(vdbConfiguration.getPreserveDbObjects());
            vdbConfiguration = previousConfiguration;
        }
        vdbConfiguration.setVdbStatus(new VdbStatus().setStatus(Status.IN_PROGRESS));
        vdbConfiguration.getVdbStatus().setPercent(1);
        VdbConfiguration threadVdbConfiguration = vdbConfiguration;

        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        executor.execute(() -> {
            try {
                VdbType vdbType = threadVdbConfiguration.getMountConfiguration().getVdbType();
                // One stage, or two when preserved objects are exported first. The stop stage
                // label repeats the total, such as "(2 of 2) VDB stopping" or "(1 of 1) VDB
                // stopping".
                int expectedStages = threadVdbConfiguration.getPreserveDbObjects() == null ? 1 : 2;
                switch (vdbType) {
                    case ORACLE:
                    case POSTGRES:
                        // Oracle and PostgreSQL are stopped only when the filesystem is mounted;
                        // otherwise the status becomes ABSENT and nothing is stopped.
                        if (fileSystemService.checkMountedFilesystems(threadVdbConfiguration.getMountConfiguration()) != null) {
                            // Perform DB shutdown
                            if (threadVdbConfiguration.getMountConfiguration().isRacToRac()) {
                                // RAC-to-RAC stops through srvctl and skips the preserved-object
                                // export and the dNFS disable that the single-instance Oracle path
                                // runs.
                                threadVdbConfiguration.getVdbStatus()
                                        .setPercent(10)
                                        .addLogMessage("Executing DB stop using 'srvctl stop database' on " + threadVdbConfiguration.getOracleVariables().getOracleDstSid());
                                processService.shutdownDestinationRacDB(threadVdbConfiguration);
                            } else {
                                // The export runs before shutdown because it drives sqlplus
                                // scripts against the running database. dNFS is disabled only
                                // after the instance is down.
                                if (vdbType == VdbType.ORACLE) {
                                    // -- export db objects
                                    exportPreservedOracleDbObjects(threadVdbConfiguration, OperationTypeEnum.EXPORT);
                                    threadVdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {0,number,#}) VDB stopping", expectedStages));
                                    threadVdbConfiguration.getVdbStatus()
                                            .setPercent(10)
                                            .addLogMessage("Executing DB stop using 'shutdown immediate' on " + threadVdbConfiguration.getOracleVariables().getOracleDstSid());
                                    processService.shutdownOracleDB(threadVdbConfiguration);
                                    // shutdown is complete, disable dNFS if required
                                    disableDnfsIfRequired(threadVdbConfiguration);
                                } else {
                                    processService.stopPostgresCluster(threadVdbConfiguration);
                                }
                            }


                            // Unmount filesystem
                            fileSystemService.unmount(threadVdbConfiguration.getMountConfiguration());

                            // Oracle files copied aside at start are restored only after the
                            // unmount succeeded.
                            if (vdbType == VdbType.ORACLE) {
                                // restore previously existing Oracle files
                                restoreExistedOracleFiles(threadVdbConfiguration);
                            }

                            threadVdbConfiguration.getVdbStatus()
                                    .setPercent(100)
                                    .setStatus(Status.STOPPED)
                                    .addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped. Directory ''{1}'' unmounted.",
                                            threadVdbConfiguration.getVdbId(), threadVdbConfiguration.getMountConfiguration().getTarget()));

                            // Removes the target directory once the mount list confirms it is
                            // gone.
                            recheckUnmountAndRemoveDirectory(threadVdbConfiguration.getMountConfiguration(), vdbStatus);
                        } else {
                            threadVdbConfiguration.getVdbStatus()
                                    .setPercent(100)
                                    .setStatus(Status.ABSENT)
                                    .addLogMessage(MessageFormat.format("Directory ''{0}'' is not mounted! No DB instance to stop.", threadVdbConfiguration.getMountConfiguration().getTarget()));
                        }
                        break;

                    case MYSQL:
                        // stopMysqlVDB installs its own new status on the configuration, so the
                        // STOPPED status set next lands on that newer object.
                        stopMysqlVDB(threadVdbConfiguration, false);
                        threadVdbConfiguration.getVdbStatus()
                                .setPercent(100)
                                .setStatus(Status.STOPPED)
                                .addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped.", threadVdbConfiguration.getVdbId()));
                        break;
                    case MSSQL: {
                        // Preserved objects are exported while the database still runs.
                        // stopMsSqlVdb then drops the login and database and disconnects the disk.
                        exportPreservedMssqlDbObjects(threadVdbConfiguration, OperationTypeEnum.EXPORT);
                        threadVdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {0,number,#}) VDB stopping", expectedStages));
                        String driveLetter = stopMsSqlVdb(threadVdbConfiguration);
                        threadVdbConfiguration.getVdbStatus()
                                .setPercent(100)
                                .setStatus(Status.STOPPED)
                                .addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped.{1}", threadVdbConfiguration.getVdbId(),
                                        driveLetter != null ? MessageFormat.format("Drive ''{0}'' unmounted.", driveLetter) : ""));
                        break;
                    }

                    default:
                        throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
                }
            } catch (Exception e) {
                // Any failure during the stop, including an unsupported type, sets ERROR. The
                // finally block publishes details either way.
                threadVdbConfiguration.getVdbStatus()
                        .setStatus(Status.ERROR)
                        .addLogMessage("Stop VDB error: " + e.getMessage(), "ERROR");
            } finally {
                threadVdbConfiguration.getVdbStatus().updateDetails(threadVdbConfiguration);
            }
        });

        return threadVdbConfiguration.getVdbStatus();
    }

    /**
     * Registers the request under its id. When the filesystem is mounted, the kill runs on the
     * pool: a start still active for the same mount is first asked to stop through its forceStop
     * flag, then processes are killed by engine, and the unmount is retried. If the mount stays
     * busy, processes holding files under it are killed before one more round. An unmounted
     * filesystem gives ABSENT synchronously.
     */
    public VdbStatus forceStopVDB(VdbConfiguration vdbConfiguration) {
        vdbConfiguration.setVdbStatus(new VdbStatus().setStatus(Status.IN_PROGRESS));
        // Looked up before this request is registered, so it finds the configuration of a start
        // tracked for the same mount, if there is one.
        VdbConfiguration startingVDB = getVdbByMountConfigurations(vdbConfiguration);
        boolean isOracle = vdbConfiguration.getMountConfiguration().isOracle();

        vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        try {
            if (fileSystemService.checkMountedFilesystems(vdbConfiguration.getMountConfiguration()) != null) {

                OracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
                MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
                VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();

                executor.execute(() -> {
                    try {
                        // Any status other than UP counts as a start that still needs cancelling.
                        // Its forceStop flag is set and awaited before the engine's processes are
                        // killed, and for Oracle both the source and destination SIDs are
                        // targeted.
                        if (startingVDB != null && startingVDB.getVdbStatus().getStatus() != Status.UP) {
                            vdbConfiguration.getVdbStatus()
                                    .setPercent(10)
                                    .addLogMessage(MessageFormat.format("#1 Executing forceStop on starting {0} {1} by setting forceStop flag and waiting for startVDB process to gracefully exit.", vdbType.name(), getDbNameSafe(vdbConfiguration)));
                            cancelStartingDBAndAwaitWithRetry(startingVDB, vdbConfiguration);
                            switch (vdbType) {
                                case ORACLE:
                                    findAndKillOracleProcess(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleSrcSid());
                                    findAndKillOracleProcess(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleDstSid());
                                    break;
                                case POSTGRES:
                                    findAndKillPostgresProcess(vdbConfiguration);
                                    break;
                                case MYSQL:
                                    stopMysqlVDB(vdbConfiguration, true);
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
                            }
                        } else {
                            vdbConfiguration.getVdbStatus()
                                    .setPercent(10)
                                    .addLogMessage(MessageFormat.format("#1 Force stop DB using {0} process kill command.", vdbType.name()));
                            switch (vdbType) {
                                case ORACLE:
                                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Check for running Oracle target DB instance: {0}", "ora_pmon_" + oracleVariables.getOracleDstSid()));
                                    findAndKillOracleProcess(vdbConfiguration, oracleVariables.getOracleDstSid());
                                    break;
                                case POSTGRES:
                                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Check for running Postgres target DB instance in directory: {0}", vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir()));
                                    findAndKillPostgresProcess(vdbConfiguration);
                                    break;
                                case MYSQL:
                                    stopMysqlVDB(vdbConfiguration, true);
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
                            }
                        }

                        // Unmount filesystem
                        vdbConfiguration.getVdbStatus().setPercent(70).addLogMessage(MessageFormat.format("Try to unmount network filesystem ''{0}'' mounted to ''{1}'' with retry every {2} for next {3} seconds",
                                mountConfiguration.buildSource(), mountConfiguration.getTarget(), waitPeriodBeforeRetryUnmountSec, waitPeriodBeforeRetryUnmountSec * attemptsToUnmount));

                        // The log message above announces a window of
                        // waitPeriodBeforeRetryUnmountSec × attemptsToUnmount seconds, such as 5 ×
                        // 12 = 60.
                        boolean unmounted = unmountWithRetry(vdbConfiguration.getVdbStatus(), mountConfiguration);
                        if (!unmounted) {
                            // The open-files kill is skipped on AIX; the second unmount round runs
                            // either way.
                            if (!SystemUtils.IS_OS_AIX) {
                                findAndKillProcessByOpenedFiles(vdbConfiguration);
                            }
                            unmounted = unmountWithRetry(vdbConfiguration.getVdbStatus(), mountConfiguration);
                        }
                        // Oracle files are restored only when the unmount succeeded. A filesystem
                        // still mounted after both rounds ends in ERROR.
                        if (unmounted) {
                            if (isOracle) {
                                restoreExistedOracleFiles(vdbConfiguration);
                            }
                            vdbConfiguration.getVdbStatus().setStatus(Status.STOPPED).setPercent(100);
                        } else {
                            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage("Ran out of all possibilities to stop the database. Tried to kill DB process by PID also to kill process by opened files.", "ERROR");
                        }
                    } catch (Exception e) {
                        logger.error("error during force stop", e);
                        vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage(e.getMessage(), "ERROR");
                    } finally {
                        vdbConfiguration.getVdbStatus().updateDetails(vdbConfiguration);
                    }
                });
            } else {
                // With nothing mounted, ABSENT is set here on the calling thread and no task is
                // submitted.
                vdbConfiguration.getVdbStatus()
                        .setStatus(Status.ABSENT)
                        .setPercent(100)
                        .addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.", vdbConfiguration.getMountConfiguration().buildSource()), "WARNING");
            }
        } catch (Exception e) {
            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR)
                    .addLogMessage("Force stop VDB error: " + e.getMessage(), "ERROR");
        } finally {
            vdbConfiguration.getVdbStatus().updateDetails(vdbConfiguration);
        }
        return vdbConfiguration.getVdbStatus();
    }

    /**
     * Returns the destination SID for Oracle, the cluster name for PostgreSQL, and an empty string
     * for every other type; the value is used in log messages.
     */
    private static String getDbNameSafe(VdbConfiguration vdbConfiguration) {
        switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
            case ORACLE:
                return vdbConfiguration.getOracleVariables().getOracleDstSid();
            case POSTGRES:
                return vdbConfiguration.getPostgresVariables().getClusterName();
            default:
                return "";
        }
    }

    /**
     * A restore failure is logged as a warning, so a stop that already unmounted still reports
     * STOPPED.
     */
    private void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) {
        try {
            processService.restoreExistedOracleFiles(vdbConfiguration);
        } catch (AgentException | IOException | InterruptedException e) {
            vdbConfiguration.getVdbStatus().addLogMessage("Restore existed Oracle files throw an error: " + e.getMessage(), "WARNING");
        }
    }

    /**
     * Removes the socket and PID files in /tmp named after the VDB id. deleteQuietly ignores
     * missing files, so the log lines appear either way.
     */
    private void deleteLocalMysqlFiles(VdbConfiguration vdbConfiguration) {
        String sockFile = MessageFormat.format("/tmp/acc-mysql-{0}.sock", vdbConfiguration.getVdbId());
        FileUtils.deleteQuietly(new File(sockFile));
        vdbConfiguration.getVdbStatus().addLogMessage( sockFile + " was deleted.");

        String pidFile = MessageFormat.format("/tmp/acc-mysqld-{0}.pid", vdbConfiguration.getVdbId());
        FileUtils.deleteQuietly(new File(pidFile));
        vdbConfiguration.getVdbStatus().addLogMessage(pidFile + " was deleted.");
    }

    /**
     * Refuses when any matching source or target is already mounted, unlike the start workflows,
     * which remount. Otherwise it resolves the OS group and mounts through a configuration built
     * from the request that shares the given status. The status ends as UP or ERROR, always at 100
     * percent.
     */
    public void mountNFSFolder(MountRequest mountRequest, VdbStatus status) {
        try {
            String mountedFilesystemWithSrcOrDst = fileSystemService.checkMountedFilesystems(mountRequest.getMountConfiguration());
            if (mountedFilesystemWithSrcOrDst != null) {
                throw new AgentException(MessageFormat.format("At least one similar configuration already mounted to the host:  {0}", mountedFilesystemWithSrcOrDst));
            }
            mountRequest.setOsGroup(processService.getFirstGroupForUser(mountRequest.getOsUser(), status));
            mountZfsNetworkDiskOrReuse(mountRequest.toVdbConfiguration().setVdbStatus(status));
            status.setStatus(Status.UP);
        } catch (Exception e) {
            logger.error("error during mountNFSFolder", e);
            status
                    .setStatus(Status.ERROR)
                    .getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            status.setPercent(100)
                    .updateDetails(mountRequest);
        }
    }

    /**
     * ISCSI storage is disconnected by the drive letter found for its IQN. Any other storage is
     * unmounted when mounted and its directory removed; an unmounted one only gets a warning. Both
     * paths end with STOPPED unless an exception sets ERROR.
     */
    public void unmountVolumeFolder(MountConfiguration mountConfiguration, VdbStatus status) {
        try {
            Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())){

                String driveLetter = getDriveLetterByIqn(mountConfiguration.getIqn(), status, scriptsDirectoryPath);

                unmountISCSI(driveLetter, mountConfiguration.getIqn(), status, scriptsDirectoryPath);

            }else {
                String mountLine = fileSystemService.checkMountedFilesystems(mountConfiguration);
                if (mountLine != null) {
                    status.getLogs().add(Utils.currentTimestampBlock("Found mounted filesystem: " + mountLine));
                    fileSystemService.unmount(mountConfiguration);
                    status.getLogs().add(Utils.currentTimestampBlock(mountConfiguration.getTarget() + " unmounted."));
                    recheckUnmountAndRemoveDirectory(mountConfiguration, status);
                } else {
                    status.getLogs().add(Utils.currentTimestampBlock(MessageFormat.format("Source directory {0} is not mounted! Nothing to unmount from local side: {1}", mountConfiguration.buildSource(), mountConfiguration.getTarget()), "WARNING"));
                }
            }
            status.setStatus(Status.STOPPED);
        } catch (Exception e) {
            logger.error("error during unmountNFSFolder", e);
            status
                    .setStatus(Status.ERROR)
                    .getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            status.setPercent(100)
                    .updateDetails(mountConfiguration);
        }
    }

    /**
     * Returns null when the IQN is not in the drive list, after logging a warning; callers
     * continue with the null letter.
     */
    public String getDriveLetterByIqn(String iqn, VdbStatus status, Path scriptsDirectoryPath) throws Exception {

        Map<String, String> iscsiDriveList = getISCSIDriveList(status, scriptsDirectoryPath);
        String letter = iscsiDriveList.get(iqn);
        if (StringUtils.isBlank(letter)){
            status.addLogMessage(MessageFormat.format("Cannot find iSCSI drive letter for iqn ''{0}''", iqn), "WARNING");

        }

        return letter;
    }

    /**
     * Runs the drive-list script and maps each "letter===iqn" output line to iqn → letter,
     * trimming both parts, so "E === target1" gives target1 → E. Lines that do not split into
     * exactly two parts are ignored, and a repeated IQN keeps the last letter.
     */
    private Map<String, String> getISCSIDriveList(VdbStatus status, Path scriptsDirectoryPath) throws Exception {
        File driveListScript = processService.copyResourceFile("mssql/iSCSI_drive_list.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_drive_list.ps1");

        String driveListScriptOutput = CommandLineExecutor.executeCommandLine(driveListScript.getAbsolutePath(), status);

        if (!processService.getPowerShellErrorLines(driveListScriptOutput).isEmpty()){
           throw new AgentException(MessageFormat.format("Error on get iSCSI drive list:\r\n{0}", driveListScriptOutput));
        }

        String[] driveListOutputLines = driveListScriptOutput.split("\\r?\\n");

        Map<String, String> result = new LinkedHashMap<>();

        for (String line : driveListOutputLines){
            if (StringUtils.isNotBlank(line)){
                String[] split = line.split("===");
                if (split.length == 2){
                    result.put(split[1].trim(), split[0].trim());
                }
            }
        }

        status.addLogMessage(MessageFormat.format("iSCSI get drive list completed successfully:\r\n{0}", driveListScriptOutput));
        return result;
    }

    /**
     * Deletes the target directory only when the mount list no longer shows this mount, so a path
     * that is still mounted is left alone.
     */
    private void recheckUnmountAndRemoveDirectory(MountConfiguration mountConfiguration, VdbStatus status) throws Exception {
        if (Objects.isNull(fileSystemService.checkMountedFilesystems(mountConfiguration))) {
            Utils.removeFileSilently(status, mountConfiguration.getTarget());
        }
    }

    /**
     * Sets forceStop on the starting configuration, then waits in steps of
     * waitPeriodBeforeRetryUnmountSec while its status stays IN_PROGRESS, for at least one step
     * and at most attemptsToUnmount. The outcome is logged on the stopping configuration's status
     * as a timeout, an unexpected status, or the status the start reported.
     */
    private void cancelStartingDBAndAwaitWithRetry(VdbConfiguration vdbConfiguration, VdbConfiguration stoppingVDB) throws InterruptedException, AgentException {
        vdbConfiguration.getVdbStatus().setForceStop(true);
        VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();
        String dbName = getDbNameSafe(vdbConfiguration);

        int waitAttemptsLeft = attemptsToUnmount;
        do {
            TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
            waitAttemptsLeft--;
        } while (vdbConfiguration.getVdbStatus().getStatus() == Status.IN_PROGRESS && waitAttemptsLeft > 0);
        if (waitAttemptsLeft <= 0) {
            stoppingVDB.getVdbStatus().addLogMessage(MessageFormat.format("No changes in startVDB status after forceStop for starting {0} {1} after {2} seconds.", vdbType.name(), dbName, attemptsToUnmount * waitPeriodBeforeRetryUnmountSec), "WARNING");
        } else if (vdbConfiguration.getVdbStatus().getStatus() != Status.STOPPED) {
            stoppingVDB.getVdbStatus().addLogMessage(MessageFormat.format("Expect STOPPED status for startVDB {0} {1} but actual is: ''{2}''", vdbType.name(), dbName, vdbConfiguration.getVdbStatus().getStatus().name()), "WARNING");
        } else {
            stoppingVDB.getVdbStatus().addLogMessage(MessageFormat.format("Background process {0} startVDB {1} reported ''{2}'' status after {3} seconds. ", vdbType.name(), dbName, vdbConfiguration.getVdbStatus().getStatus().name(), (attemptsToUnmount - waitAttemptsLeft + 1) * waitPeriodBeforeRetryUnmountSec));
        }
    }

    /**
     * Each attempt sleeps, runs unmount on the target and rechecks the mount list, at least once
     * and at most attemptsToUnmount times. A successful attempt also removes the target directory.
     * A final recheck after the loop decides the result.
     */
    private boolean unmountWithRetry(VdbStatus vdbStatus, MountConfiguration mountConfiguration) throws Exception {
        String mountDetails;
        int waitAttemptsLeft = attemptsToUnmount;
        do {
            TimeUnit.SECONDS.sleep(waitPeriodBeforeRetryUnmountSec);
            String unmountOutput = fileSystemService.unmount(mountConfiguration.getTarget(), true);
            mountDetails = fileSystemService.checkMountedFilesystems(mountConfiguration);
            if (mountDetails != null) {
                vdbStatus.addLogMessage(MessageFormat.format("Attempt {0} of {1} - Filesystem cannot be unmounted. Unmount command output: ''{2}''. Current mount details: ''{3}'' ", attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, unmountOutput, mountDetails));

            } else {
                vdbStatus.addLogMessage(MessageFormat.format("Filesystem ''{0}'' unmounted successfully after {1} of {2} attempts in {3} seconds.", mountConfiguration.buildSource(), attemptsToUnmount - waitAttemptsLeft + 1, attemptsToUnmount, (attemptsToUnmount - waitAttemptsLeft + 1) * waitPeriodBeforeRetryUnmountSec));
                recheckUnmountAndRemoveDirectory(mountConfiguration, vdbStatus);
            }
            waitAttemptsLeft--;
        } while (mountDetails != null && waitAttemptsLeft > 0);

        mountDetails = fileSystemService.checkMountedFilesystems(mountConfiguration);
        if (mountDetails == null) {
            vdbStatus.addLogMessage(MessageFormat.format("NFS ''{0}'' successfully unmounted from directory ''{1}'' in {2} attempt(s) to unmount it.", mountConfiguration.buildSource(), mountConfiguration.getTarget(), (attemptsToUnmount - waitAttemptsLeft + 1)));
            return true;
        } else {
            vdbStatus.addLogMessage(MessageFormat.format("NFS ''{0}'' mounted under directory ''{1}'' is still in mount list after {2} attempts to unmount it.", mountConfiguration.buildSource(), mountConfiguration.getTarget(), (attemptsToUnmount - waitAttemptsLeft + 1)), "WARNING");
            return false;
        }
    }

    /**
     * Finds the instance PID for the given SID and kills it forcefully. Non-blank kill output is
     * logged as a failure, and a second PID lookup warns if the instance survived. No PID means
     * there is nothing to kill.
     */
    private void findAndKillOracleProcess(VdbConfiguration vdbConfiguration, String sid) throws Exception {
        OracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
        long oracleInstancePid = processService.getOracleInstancePid(vdbConfiguration, sid);
        if (oracleInstancePid > 0) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill Oracle process {1,number,#}  ''{0}''.", sid, oracleInstancePid));
            String killProcessCommandOutput = processService.killProcessForcefully(String.valueOf(oracleInstancePid), vdbConfiguration);
            if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Cannot kill process. Command output: {0}", killProcessCommandOutput), "WARNING");
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle process {0,number,#} for DB ''{1}'' was killed as ''{2}'' user.", oracleInstancePid, sid, oracleVariables.getOsUser()));
            }
            if (processService.getOracleInstancePid(vdbConfiguration, sid) > 0) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill process command fail to stop Oracle process with PID: {0,number,#}. ''{1}'' DB is still alive.", oracleInstancePid, sid), "WARNING");
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle instance for DB ''{0}'' is not found in Oracle processes.", oracleVariables.getOracleDstSid()));
        }
    }

    /**
     * Repeats kill, wait and PID check until the process is gone or the waits add up to
     * mysqlStopTotalSecBeforeFail. Signal -9 is used only for force stop, the default signal
     * otherwise. A process still alive afterwards throws. With waits of 5 seconds and a limit of
     * 30, the kill is sent at most six times.
     */
    private void findAndKillMysqlProcess(VdbConfiguration vdbConfiguration, boolean isForceStop) throws Exception {
        long mysqlInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
        if (mysqlInstancePid > 0) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Found MYSQL process {0,number,#} .", mysqlInstancePid));
            int mysqlStopExecution = 0;
            do {
                String killSignal = isForceStop ? "-9" : "";
                String killProcessCommandOutput = processService.killProcess(String.valueOf(mysqlInstancePid), vdbConfiguration, killSignal);
                if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Cannot kill MYSQL process. Command output: {0}", killProcessCommandOutput), "WARNING");
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("MYSQL process {0,number,#} for VDB ID {1} was killed", mysqlInstancePid, vdbConfiguration.getVdbId()));
                }
                TimeUnit.SECONDS.sleep(mysqlWaitPeriodBetweenProcessCheckSec);
                mysqlStopExecution += mysqlWaitPeriodBetweenProcessCheckSec;
                mysqlInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
                // A PID of 0 or less means mysqld is gone, which ends the loop before the time
                // limit.
                if (mysqlInstancePid <= 0) {
                    vdbConfiguration.getVdbStatus().addLogMessage("An additional process check confirmed that the kill MYSQL command successfully stopped the process.");
                    break;
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#}. VDB mounted to {1} is still alive.", mysqlInstancePid, vdbConfiguration.getMountConfiguration().getTarget()), "WARNING");
                }
            } while (mysqlStopExecution < mysqlStopTotalSecBeforeFail);
            if (mysqlInstancePid > 0) {
                throw new AgentException(MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#} in {1,number,#} seconds. VDB mounted to {2} is still alive.", mysqlInstancePid, mysqlStopExecution, vdbConfiguration.getMountConfiguration().getTarget()));
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("MYSQL instance for VDB ID {0} is not found in MYSQL processes.", vdbConfiguration.getVdbId()));
        }
    }

    /**
     * Same single kill-and-recheck as for Oracle, using the PID found for the PostgreSQL data
     * directory under the mount target.
     */
    private void findAndKillPostgresProcess(VdbConfiguration vdbConfiguration) throws Exception {
        PostgresVariables postgresVariables = vdbConfiguration.getPostgresVariables();
        long postgresInstancePid = processService.getPostgresInstancePid(vdbConfiguration);
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        if (postgresInstancePid > 0) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill Postgres DB process {0,number,#} working in ''{1}''.", postgresInstancePid, localDataDir));
            String killProcessCommandOutput = processService.killProcessForcefully(String.valueOf(postgresInstancePid), vdbConfiguration);
            if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Cannot kill process. Command output: {0}", killProcessCommandOutput), "WARNING");
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres process {0,number,#} for DB in ''{1}'' was killed as ''{2}'' user.", postgresInstancePid, localDataDir, postgresVariables.getOsUser()));
            }
            if (processService.getPostgresInstancePid(vdbConfiguration) > 0) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill process command fail to stop Postgres process with PID: {0,number,#}. DB working in ''{1}'' is still alive.", postgresInstancePid, localDataDir), "WARNING");
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres processes for DB working in ''{0}'' is not found.", localDataDir));
        }
    }

    /**
     * Lists the PIDs holding files under the target through ProcessService, and skips the whole
     * step when that listing fails. Every PID except the agent's own Java process is killed
     * forcefully, and each kill failure is only logged.
     */
    private void findAndKillProcessByOpenedFiles(VdbConfiguration vdbConfiguration) throws Exception {
        String targetDirectory = vdbConfiguration.getMountConfiguration().getTarget();
        String javaProcessesId;
        String processListString;
        try {
            javaProcessesId = processService.getOwnJavaProcessesId(vdbConfiguration);
            processListString = processService.getListsOfProcessesFromOpenFiles(targetDirectory, vdbConfiguration);

        } catch (Exception e) {
            String msg = MessageFormat.format("Skip the execution of the find&kill process by opened files because ''lsof'' command was executed with an error: {0}", e.getMessage());
            vdbConfiguration.getVdbStatus().addLogMessage(msg, "WARNING");
            logger.error(msg, e);
            return;
        }
        List<String> processList = Arrays.asList(processListString.split("\\r?\\n"));
        if (!processList.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}", processList.size(), targetDirectory, StringUtils.join(processList, ", ")));
            for (String pid : processList) {
                if (!pid.equals(javaProcessesId)) {//skip the agent's own java process
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Trying to kill {0} process... ", pid));
                    try {
                        String killProcessCommandOutput = processService.killProcessForcefully(pid, vdbConfiguration);
                        if (StringUtils.isBlank(killProcessCommandOutput)) {
                            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Process {0} blocking directory {1} was killed.", pid, targetDirectory));
                        } else {
                            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, killProcessCommandOutput), "WARNING");
                        }
                    } catch (Exception e) {
                        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("[IGNORE] Cannot kill process {0}. Command output: {1}", pid, ExceptionUtils.getMessage(e)), "WARNING");
                    }
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Process {0} belongs to GI-Agent application. Skip it from kill list.", pid), "WARNING");
                }
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("No files are open in directory ''{0}''", targetDirectory));
        }
    }

    /**
     * Copies shutdown_abort.sh into the target's scripts directory, adds it to rmList for the
     * caller to remove, and runs it as the Oracle owner with ORACLE_HOME and the destination SID.
     * Oracle error lines left after removing the excluded codes throw.
     */
    private void executeShutdownAbortScript(VdbConfiguration vdbConfiguration, List<String> rmList) throws AgentException, IOException, InterruptedException {
        OracleVariables oracleVariables = vdbConfiguration.getOracleVariables();

        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        File shutdownAbortScript = processService.copyResourceFile("shutdown_abort.sh", vdbScriptsDirectoryPath, "shutdown_abort.sh");
        rmList.add(shutdownAbortScript.getAbsolutePath());
        processService.changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), shutdownAbortScript.getAbsolutePath());

        List<String> scriptParameters = new ArrayList<>();
        scriptParameters.add(oracleVariables.getOracleHome());
        scriptParameters.add(oracleVariables.getOracleDstSid());

        String stopScriptOutput = processService.executeScript(vdbConfiguration, shutdownAbortScript.getName(), scriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());

        List<String> stopScriptExecutionErrors = processService.excludeErrorCodes(processService.getOracleErrorLines(stopScriptOutput),
                ProcessService.getCopyOfAllExcludedErrorCodes());
        if (!stopScriptExecutionErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Oracle errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                    shutdownAbortScript.getAbsolutePath(), StringUtils.join(stopScriptExecutionErrors, "; "), stopScriptOutput));
        }

        vdbConfiguration.getVdbStatus().setPercent(33).addLogMessage("#1 DB stop using ''shutdown abort'' completed successfully");
    }

    /**
     * Returns the first registered configuration whose MountConfiguration equals the request's,
     * relying on MountConfiguration.equals. With several matches, the map's iteration order
     * decides which one is found.
     */
    private VdbConfiguration getVdbByMountConfigurations(VdbConfiguration requestVdbConfiguration) {
        return vdbOperations.values()
                .stream()
                .filter(vdbConfiguration -> vdbConfiguration.getMountConfiguration().equals(requestVdbConfiguration.getMountConfiguration()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The order matters. The initiator connects the target, then a free drive letter and the last
     * iSCSI disk number are read. The disk is reconnected under that letter, and finally the SQL
     * Server service account gets access to the drive.
     */
    private String mountISCSI(MountConfiguration mountConfiguration, VdbStatus mountStatus, Path scriptsDirectoryPath, String instanceName) throws Exception {
        initiatorSetup(mountConfiguration, mountStatus, scriptsDirectoryPath);

        String driveLetter = getNextFreeDriveLetter(mountStatus);
        String driveNumber = getDriveNumber();
        reconnectDisk(driveNumber, driveLetter, mountStatus, scriptsDirectoryPath);

        diskPermissions(driveLetter, mountStatus, scriptsDirectoryPath, instanceName);
        return driveLetter;
    }

    /**
     * A blank letter is passed as '' so the script still receives the -drvletter parameter. The
     * IQN is quoted as a PowerShell literal, and any PowerShell error line fails the unmount.
     */
    private void unmountISCSI(String driveLetter, String iqn, VdbStatus status, Path scriptsDirectoryPath) throws Exception {
        File unmountScript = processService.copyResourceFile("mssql/iSCSI_unmount.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_unmount.ps1");
        String unmountScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2}",
                unmountScript.getAbsolutePath(),
                StringUtils.isBlank(driveLetter) ? "''" : driveLetter,
                quotePowerShellArgument(iqn));
        String unmountScriptOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(unmountScriptRunCommand);
        String driveDescription = StringUtils.isBlank(driveLetter) ? "unknown drive" : MessageFormat.format("drive ''{0}''", driveLetter);
        if (!processService.getPowerShellErrorLines(unmountScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI unmount of {0}:\r\n{1}", driveDescription, unmountScriptOutput));
        }
        status.addLogMessage(MessageFormat.format("iSCSI unmount of {0} completed successfully:\r\n{1}", driveDescription, unmountScriptOutput));
    }

    /**
     * Credentials are added only when the user or the password is non-blank, each quoted as a
     * PowerShell literal. The storage IP and IQN are quoted the same way, and any PowerShell error
     * line fails the setup.
     */
    private void initiatorSetup(MountConfiguration mountConfiguration, VdbStatus mountStatus, Path scriptsDirectoryPath) throws AgentException, IOException, InterruptedException {
        File initiatorSetupScript = processService.copyResourceFile("mssql/iSCSI_initiator_setup.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_initiator_setup.ps1");
        String authenticationArguments = StringUtils.isBlank(mountConfiguration.getStorageUser()) && StringUtils.isBlank(mountConfiguration.getStoragePassword()) ? "" :
                MessageFormat.format(" -storageUser {0} -storagePassword {1}",
                        quotePowerShellArgument(mountConfiguration.getStorageUser()),
                        quotePowerShellArgument(mountConfiguration.getStoragePassword()));

        String initiatorSetupScriptRunCommand = MessageFormat.format("{0} -giserver {1} -iqn {2}{3}",
                initiatorSetupScript.getAbsolutePath(),
                quotePowerShellArgument(mountConfiguration.getIp()),
                quotePowerShellArgument(mountConfiguration.getIqn()),
                authenticationArguments);

        String initiatorSetupScriptOutput = CommandLineExecutor.executeCommandLine(initiatorSetupScriptRunCommand, mountStatus);
        if (!processService.getPowerShellErrorLines(initiatorSetupScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI initiator setup command: ''{0}'' ", initiatorSetupScriptOutput));
        }

        mountStatus.addLogMessage("iSCSI initiator setup completed successfully:\r\n" +initiatorSetupScriptOutput);
    }

    /**
     * Wraps any value in single quotes after doubling embedded apostrophes and their Unicode
     * variants ($0$0 repeats the match), so it's becomes 'it''s'. A null value becomes 'null'.
     */
    private static String quotePowerShellArgument(Object value) {
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

    /**
     * Both values are required. The "already in use" output from Set-Partition is tolerated and
     * logged; any other PowerShell error line fails the reconnect.
     */
    private void reconnectDisk(String driveNumber, String driveLetter,VdbStatus mountStatus, Path scriptsDirectoryPath) throws Exception{
        if (StringUtils.isBlank(driveNumber) || StringUtils.isBlank(driveLetter)) {
            throw new AgentException("Both driveNumber and driveLetter cannot be empty");
        }

        File reconnectDiskScript = processService.copyResourceFile("mssql/iSCSI_reconnect_disk.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_reconnect_disk.ps1");

        String reconnectDiskRunCommand = MessageFormat.format("{0} -drvletter ''{1}'' -drvnumber ''{2}''", reconnectDiskScript.getAbsolutePath(), driveLetter, driveNumber);
        String reconnectDiskScriptOutput = CommandLineExecutor.executeCommandLine(reconnectDiskRunCommand, mountStatus);

        if(reconnectDiskScriptOutput.contains("The requested access path is already in use")){
            mountStatus.addLogMessage("Ignore error 'Set-Partition : The requested access path is already in use.'");
        }else if (!processService.getPowerShellErrorLines(reconnectDiskScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI reconnect disk command: ''{0}'' ", reconnectDiskScriptOutput));
        }
        mountStatus.addLogMessage("iSCSI reconnect disk completed successfully:\r\n" +reconnectDiskScriptOutput);
    }

    /**
     * The drive is opened to the SQL Server service account returned by getMsUserGroup, the
     * account the instance runs under when it opens the database files there.
     */
    private void diskPermissions(String driveLetter, VdbStatus mountStatus, Path scriptsDirectoryPath, String instanceName) throws Exception {
        if (StringUtils.isBlank(driveLetter)) {
            throw new AgentException("driveLetter cannot be empty");
        }

        String userGroup = getMsUserGroup(instanceName);

        File diskPermissionsScript = processService.copyResourceFile("mssql/iSCSI_disk_permissions.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_disk_permissions.ps1");

        String diskPermissionsRunCommand = MessageFormat.format("{0} -drvletter ''{1}'' -userGroup ''{2}''", diskPermissionsScript.getAbsolutePath(), driveLetter, userGroup);
        String diskPermissionsOutput = CommandLineExecutor.executeCommandLine(diskPermissionsRunCommand, mountStatus);
        if (!processService.getPowerShellErrorLines(diskPermissionsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on modifying drive permissions: ''{0}'' ", diskPermissionsOutput));
        }
        mountStatus.addLogMessage("Modifying drive permissions completed successfully:\r\n" + diskPermissionsOutput);
    }

    /**
     * The doubled quotes in the query are PowerShell escapes inside the single-quoted -Query
     * string, so SQL Server receives LIKE 'SQL Server (%'. The trimmed output is returned; blank
     * output or PowerShell error lines throw.
     */
    private String getMsUserGroup(String instanceName) throws Exception {
        final String getMsUserGroupQuery = "SELECT service_account FROM sys.dm_server_services WHERE servicename LIKE ''SQL Server (%''";
        String getMsUserGroupQueryCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                instanceName, getMsUserGroupQuery);

        String getMsUserGroupOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(getMsUserGroupQueryCommand);

        if (!StringUtils.isBlank(getMsUserGroupOutput) && processService.getPowerShellErrorLines(getMsUserGroupOutput).isEmpty()) {
            String msUserGroup = getMsUserGroupOutput.trim();
            if(StringUtils.isBlank(msUserGroup)){
                throw new AgentException(MessageFormat.format("MSSQL user group cannot be extracted: ''{0}'' ", getMsUserGroupOutput));
            }
            return msUserGroup;
        }
        throw new AgentException(MessageFormat.format("Error on get MSSQL user group: ''{0}'' ", getMsUserGroupOutput));
    }

    /**
     * Asks PowerShell for the number of the last listed iSCSI disk ([-1] picks the final element)
     * and returns the last output line.
     */
    private String getDriveNumber() throws Exception {
        String getDriveNumberQuery = "(Get-Disk | ?{$_.BusType -eq 'iSCSI'}).Number[-1]";
        String getDriveNumberOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(getDriveNumberQuery);

        if (!StringUtils.isBlank(getDriveNumberOutput) && processService.getPowerShellErrorLines(getDriveNumberOutput).isEmpty()) {
            String[] split = getDriveNumberOutput.split("\\r?\\n");
            if (split.length > 0) {
                return split[split.length - 1];
            }
            throw new AgentException(MessageFormat.format("Drive Number cannot be extracted: ''{0}'' ", getDriveNumberOutput));
        }
        throw new AgentException(MessageFormat.format("Error on get Drive Number: ''{0}'' ", getDriveNumberOutput));
    }

    /**
     * Candidates run from Z down to A. Every single-letter drive name reported by Get-PSDrive is
     * removed, and the first letter left is returned, so with C, D and Z in use the result is Y.
     */
    private String getNextFreeDriveLetter(VdbStatus status) throws AgentException, IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();
        IntStream.range('A', 'Z' + 1).forEach(i -> sb.append((char) i));
        String freeDriveLetters = sb.reverse().toString();

        String getNextFreeDriveLetterQuery = "Get-PSDrive | Select-Object -ExpandProperty 'Name' | Select-String -Pattern '^[a-z]$'";
        String nextFreeDriveLetterOutput = CommandLineExecutor.executeCommandLine(getNextFreeDriveLetterQuery, status);

        if (StringUtils.isBlank(nextFreeDriveLetterOutput)) {
            throw new AgentException("No output for finding next free drive letter");
        }
        if (!processService.getPowerShellErrorLines(nextFreeDriveLetterOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on finding next free drive letter: ''{0}'' ", nextFreeDriveLetterOutput));
        }

        String[] existingDriveLetters = nextFreeDriveLetterOutput.trim().split("\\r?\\n");
        for (String existingDriveLetter : existingDriveLetters) {
            // String.replace removes each reported letter from the candidate string exactly as
            // printed, case included.
            freeDriveLetters = freeDriveLetters.replace(existingDriveLetter, "");
        }
        if (StringUtils.isBlank(freeDriveLetters)) {
            throw new AgentException("No free drive letter left!");
        }
        String freeDriveLetter = freeDriveLetters.substring(0, 1);
        status.addLogMessage("Finding next free drive letter command completed successfully: " + freeDriveLetter);
        return freeDriveLetter;
    }

    /**
     * Acts only when dNFS is enabled. A missing oranfstab is created empty as the Oracle OS user
     * so that user owns it, then updateOranfstabValues is called with true. The file content is
     * logged before and after the change.
     */
    private void enableDnfsIfRequired(VdbConfiguration vdbConfiguration) throws IOException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Use Direct NFS (dNFS) is{0} enabled for this VDB.",
                vdbConfiguration.getOracleVariables().isDnfsEnabled() ? "" : " not"));

        if (!vdbConfiguration.getOracleVariables().isDnfsEnabled()) {
            return;
        }

        String oranfstabAbsolutePath = vdbConfiguration.getOracleVariables().getOracleHome() + "/dbs/oranfstab";
        File oranfstabfile = new File(oranfstabAbsolutePath);

        if (!oranfstabfile.exists()) {
            String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(oranfstabAbsolutePath);
            String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(vdbConfiguration.getOracleVariables().getOsUser(), createFileCommand);
            String createFileCommandAsOracleUserOutput = CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser, vdbConfiguration);

            if (StringUtils.isNotBlank(createFileCommandAsOracleUserOutput)) {
                throw new AgentException(MessageFormat.format("Cannot create empty ''{0}'' file as os user ''{1}'', error: {2}",
                        oranfstabAbsolutePath, vdbConfiguration.getOracleVariables().getOsUser(), createFileCommandAsOracleUserOutput));
            }
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The oranfstab file does not exist at expected location ''{0}''. Creating empty file.", oranfstabAbsolutePath));
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle oranfstab file ({0}) content before the changes:\n{1}", oranfstabAbsolutePath, FileUtils.readFileToString(new File(oranfstabAbsolutePath), Charsets.UTF_8)));
        }

        processService.updateOranfstabValues(oranfstabAbsolutePath, true, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle oranfstab file ({0}) content after the changes:\n{1}", oranfstabAbsolutePath, FileUtils.readFileToString(new File(oranfstabAbsolutePath), Charsets.UTF_8)));
    }

    /**
     * Counterpart run after shutdown. A missing oranfstab only produces a warning; otherwise
     * updateOranfstabValues is called with false, and the content is logged before and after.
     */
    private void disableDnfsIfRequired(VdbConfiguration vdbConfiguration) throws IOException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Disable Direct NFS (dNFS) is{0} required for this VDB.",
                vdbConfiguration.getOracleVariables().isDnfsEnabled() ? "" : " not"));

        if (!vdbConfiguration.getOracleVariables().isDnfsEnabled()) {
            return;
        }

        String oranfstabAbsolutePath = vdbConfiguration.getOracleVariables().getOracleHome() + "/dbs/oranfstab";
        File oranfstabfile = new File(oranfstabAbsolutePath);
        if (!oranfstabfile.exists()) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The oranfstab file not found at expected location ''{0}'' however dNFS is enabled for this VDB..", oranfstabAbsolutePath), "WARNING");
            return;
        }

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle oranfstab file ({0}) content before the changes:\n{1}", oranfstabAbsolutePath, FileUtils.readFileToString(new File(oranfstabAbsolutePath), Charsets.UTF_8)));

        processService.updateOranfstabValues(oranfstabAbsolutePath, false, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle oranfstab file ({0}) content after the changes:\n{1}", oranfstabAbsolutePath, FileUtils.readFileToString(new File(oranfstabAbsolutePath), Charsets.UTF_8)));
    }

    /**
     * Runs synchronously, replacing the status and registering the configuration by id. Graceful
     * mode kills mysqld, retries the unmount and removes the /tmp files only after a successful
     * unmount. Force mode kills with -9 and only removes the files, leaving the unmount to
     * forceStopVDB, which retries it next.
     */
    public VdbStatus stopMysqlVDB(VdbConfiguration vdbConfiguration, boolean isForceStop) {
        vdbConfiguration.setVdbStatus(new VdbStatus().setStatus(Status.IN_PROGRESS));
        vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);

        try {
            // With nothing mounted there is no mysqld to look for, so the status becomes ABSENT at
            // 100 percent.
            if(fileSystemService.checkMountedFilesystems(vdbConfiguration.getMountConfiguration()) == null) {
                vdbConfiguration.getVdbStatus().setStatus(Status.ABSENT).setPercent(100).addLogMessage(MessageFormat.format("Network file system ''{0}'' is not mounted.", vdbConfiguration.getMountConfiguration().buildSource()), "WARNING");
            } else {
                MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
                try {
                    findAndKillMysqlProcess(vdbConfiguration, isForceStop);

                    vdbConfiguration.getVdbStatus().setPercent(70);
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Try to unmount network filesystem ''{0}'' mounted to ''{1}'' with retry every {2} for next {3} seconds",
                            mountConfiguration.buildSource(), mountConfiguration.getTarget(), waitPeriodBeforeRetryUnmountSec, waitPeriodBeforeRetryUnmountSec * attemptsToUnmount));

                    if(!isForceStop) {
                        boolean unmounted = unmountWithRetry(vdbConfiguration.getVdbStatus(), mountConfiguration);
                        if (!unmounted) {
                            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage("Ran out of all possibilities to stop the database. ", "ERROR");
                        } else {
                            deleteLocalMysqlFiles(vdbConfiguration);
                            vdbConfiguration.getVdbStatus().setStatus(Status.STOPPED).setPercent(100);
                        }
                    } else
                        deleteLocalMysqlFiles(vdbConfiguration);
                } catch (Exception e) {
                    logger.error("error during MYSQL VDB stop", e);
                    vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage(e.getMessage(), "ERROR");
                } finally {
                    vdbConfiguration.getVdbStatus().updateDetails(vdbConfiguration);
                }
            }
        } catch (Exception e) {
            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage("Stop MYSQL VDB error: " + e.getMessage(), "ERROR");
        } finally {
            vdbConfiguration.getVdbStatus().updateDetails(vdbConfiguration);
        }
        return vdbConfiguration.getVdbStatus();
    }

    /**
     * Handles both directions despite the name. IMPORT drops and re-imports the preserved schemas,
     * recompiles them and imports tables per schema; EXPORT dumps schemas, and tables per schema.
     * The preserve volume is mounted for the duration, generated scripts run through
     * sqlplus_wrapper.sh, and every failure becomes a warning. The finally block removes generated
     * files and unmounts.
     */
    public void exportPreservedOracleDbObjects(VdbConfiguration vdbConfiguration,
                                               OperationTypeEnum operationType) throws AgentException {
        if (vdbConfiguration.getPreserveDbObjects() == null) {
            return;
        }
        if (operationType == OperationTypeEnum.IMPORT) {
            // These fixed labels match the five start stages and two stop stages counted by the
            // callers when objects are preserved.
            vdbConfiguration.getVdbStatus().setStageName("(3 of 5) Importing DB objects");
        } else {
            vdbConfiguration.getVdbStatus().setStageName("(1 of 2) Exporting DB objects");
        }

        List<String> rmList = new ArrayList<>();
        boolean isMountSuccessful = false;
        String objectScriptsDirectoryPath = vdbConfiguration.getPreserveDbObjects().getVolume();
        try {
            vdbConfiguration.getVdbStatus().addLogMessage("Preserve DB objects is enabled. Mounting DB objects location: "
                    + vdbConfiguration.getPreserveDbObjects().getVolume());
            // The share is mounted from the VDB's storage IP onto a local path equal to the volume
            // string. isMountSuccessful lets the finally block unmount only what was mounted here.
            String mountSource = MountConfiguration.buildMountSourcePath(vdbConfiguration.getPreserveDbObjects().getVolume(),
                    vdbConfiguration.getMountConfiguration().getIp());
            String mountTarget = vdbConfiguration.getPreserveDbObjects().getVolume();
            fileSystemService.mount(null, mountSource, mountTarget, false,
                    false, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(
                    MessageFormat.format("Preserve DB objects share ''{0}'' successfully mounted. Local path: ''{1}''.",
                            mountSource,
                            mountTarget)));

            isMountSuccessful = true;

            // The wrapper is copied into the share and given to the Oracle owner, since every
            // generated script below runs through it.
            File sqlPlusWrapperScript = processService.copyResourceFile("sqlplus_wrapper.sh", objectScriptsDirectoryPath, "sqlplus_wrapper.sh");
            processService.changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            if (operationType == OperationTypeEnum.IMPORT) {
                // Schemas are dropped before the import restores them. The drop list is built as a
                // quoted SQL list, doubling quotes inside names, so HR and O'X give 'HR','O''X',
                // and a null entry becomes ''.
                if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
                    //Drop schemas

                    DataContext dropScriptDataContext = DropSchemasContextData.builder()
                            .schemasList("'" + vdbConfiguration.getPreserveDbObjects().getSchemas().stream()
                                    .map(schema -> StringUtils.defaultString(schema).replace("'", "''"))
                                    .collect(Collectors.joining("','")) + "'")
                            .build();
                    String dropScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_DROP_SCHEMAS,
                            Language.SQL, dropScriptDataContext);
                    File dropScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_drop_schemas.sql");
                    FileUtils.writeStringToFile(dropScriptFile,
                            dropScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(dropScriptFile.getAbsolutePath());

                    // The wrapper runs from the share with parameters from
                    // getSqlplusWrapperScriptParameters. The drop step's output is logged but not
                    // checked.
                    String dropScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, dropScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects drop script executed successfully.\nFull execution output:\n{0}", dropScriptOutput)
                    );

                    //Import schemas
                    DataContext importScriptDataContext = ImportSchemasContextData.builder()
                            .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                            .dmpFileName("oracle_schemas")
                            .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                            .build();

                    // The import reads the dump oracle_schemas that the export branch below
                    // writes.
                    String importScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_IMPORT_SCHEMAS,
                            Language.SQL, importScriptDataContext);
                    File importScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_import_schemas.sql");
                    FileUtils.writeStringToFile(importScriptFile,
                            importScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(importScriptFile.getAbsolutePath());

                    String importScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, importScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );
                    // Success is detected by "final job state = completed" after whitespace
                    // normalising and lowercasing. A failed import returns at once, skipping the
                    // compile step and the table imports, while the finally block still runs.
                    String normalizedImportScriptOutput = StringUtils.normalizeSpace(importScriptOutput).toLowerCase();
                    boolean isJobsSuccessful = StringUtils.contains(normalizedImportScriptOutput, "final job state = completed");

                    if (!isJobsSuccessful) {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects import script failed.\nFull execution output:\n{0}", importScriptOutput),
                                "WARNING"
                        );
                        return;
                    }

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects import script executed successfully.\nFull execution output:\n{0}", importScriptOutput)
                    );

                    //Compile invalid objects
                    DataContext compileScriptDataContext = CompileInvalidObjectsContextData.builder()
                            .schemasList(StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "))
                            .build();
                    // The compile list joins the schema names with ", " without quoting, unlike
                    // the drop list.
                    String compileScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_COMPILE_INVALID_OBJECTS,
                            Language.SQL, compileScriptDataContext);
                    File compileScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_compile_invalid_objects.sql");
                    FileUtils.writeStringToFile(compileScriptFile,
                            compileScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(compileScriptFile.getAbsolutePath());

                    String compileScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, compileScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects compile script executed successfully.\nFull execution output:\n{0}", compileScriptOutput)
                    );
                }
                // Table entries are trimmed, kept only if they contain a dot, split at the first
                // dot and grouped by schema with duplicates removed and names sorted. " HR.EMP",
                // "HR.DEPT", "HR.EMP" and "X" give HR → [DEPT, EMP]. For import only the schema is
                // used, to pick the dump oracle_HR_tables.
                if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
                    //Import tables
                    Map<String, List<String>> schemaTables = vdbConfiguration.getPreserveDbObjects().getTables().stream()
                            .filter(StringUtils::isNotBlank)
                            .map(String::trim)
                            .filter(s -> s.contains("."))
                            .map(s -> s.split("\\.", 2))
                            .collect(Collectors.groupingBy(
                                    arr -> arr[0],
                                    Collectors.collectingAndThen(
                                            Collectors.mapping(arr -> arr[1], Collectors.toSet()),
                                            set -> set.stream().sorted().collect(Collectors.toList())
                                    )
                            ));

                    // Every schema overwrites the same import script file, so rmList collects that
                    // path once per schema.
                    for (String schema : schemaTables.keySet()) {
                        DataContext importTablesDataContext = ImportTablesContextData.builder()
                                .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                                .dmpFileName(MessageFormat.format("oracle_{0}_tables", schema))
                                .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                                .build();
                        String importTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_IMPORT_TABLES, Language.SQL,
                                importTablesDataContext);
                        File importTablesScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_import_tables.sql");
                        FileUtils.writeStringToFile(importTablesScriptFile,
                                importTablesScriptContent,
                                StandardCharsets.UTF_8);
                        rmList.add(importTablesScriptFile.getAbsolutePath());

                        String importTablesScriptOutput = processService.executeScript(
                                vdbConfiguration.getOracleVariables(),
                                vdbConfiguration.getPreserveDbObjects().getVolume(),
                                "sqlplus_wrapper.sh",
                                processService.getSqlplusWrapperScriptParameters(vdbConfiguration, importTablesScriptFile.getAbsolutePath()),
                                vdbConfiguration.getVdbStatus().getLogs()
                        );
                        // The schema's import log decides the outcome when it exists, through its
                        // error lines. Without the log, the job-state marker in the wrapper output
                        // decides.
                        String tablesImportLogFileName = MessageFormat.format("{0}/oracle_{1}_tables_imp.log",
                                vdbConfiguration.getPreserveDbObjects().getVolume(), schema);
                        File tablesImportLogFile = new File(tablesImportLogFileName);
                        if (tablesImportLogFile.exists()) {
                            String tablesImportLogContent = FileUtils.readFileToString(tablesImportLogFile, Charsets.UTF_8);
                            List<String> tablesImportErrorLines = processService.getAnyErrorLines(tablesImportLogContent, null);
                            if (!tablesImportErrorLines.isEmpty()) {
                                vdbConfiguration.getVdbStatus().addLogMessage(
                                        MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' failed.\nLog file ''{1}'' content:\n{2}",
                                                schema,
                                                tablesImportLogFileName,
                                                tablesImportLogContent),
                                        "WARNING"
                                );
                                continue;
                            }

                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                                            schema,
                                            tablesImportLogFileName,
                                            tablesImportLogContent)
                            );
                            continue;
                        }

                        String normalizedImportTablesScriptOutput = StringUtils.normalizeSpace(importTablesScriptOutput).toLowerCase();
                        boolean isJobsSuccessful = StringUtils.contains(normalizedImportTablesScriptOutput, "final job state = completed");
                        if (!isJobsSuccessful) {
                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' failed.\nFull execution output:\n{1}",
                                            schema,
                                            importTablesScriptOutput),
                                    "WARNING"
                            );
                            continue;
                        }

                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' executed successfully.\nFull execution output:\n{1}",
                                        schema,
                                        importTablesScriptOutput)
                        );
                    }
                }
            } else if (operationType == OperationTypeEnum.EXPORT) {
                // The export list joins schema names with "," unquoted, and the dump is always
                // named oracle_schemas, matching the import above.
                if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
                    //Export schemas
                    DataContext exportSchemasDataContext = ExportSchemasContextData.builder()
                            .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                            .dmpFileName("oracle_schemas")
                            .schemasList(StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ","))
                            .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                            .build();
                    String exportSchemasScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_EXPORT_SCHEMAS, Language.SQL,
                            exportSchemasDataContext);
                    File exportSchemasScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_export_schemas.sql");
                    FileUtils.writeStringToFile(exportSchemasScriptFile,
                            exportSchemasScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(exportSchemasScriptFile.getAbsolutePath());

                    String exportSchemasScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, exportSchemasScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );
                    String normalizedExportSchemasScriptOutput = StringUtils.normalizeSpace(exportSchemasScriptOutput).toLowerCase();
                    boolean isJobsSuccessful = StringUtils.contains(normalizedExportSchemasScriptOutput, "final job state = completed");

                    if (!isJobsSuccessful) {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export script failed.\nFull execution output:\n{0}",
                                        exportSchemasScriptOutput),
                                "WARNING"
                        );
                    } else {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export script executed successfully.\nFull execution output:\n{0}",
                                        exportSchemasScriptOutput)
                        );
                    }
                }

                if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
                    //Export tables
                    Map<String, List<String>> schemaTables = vdbConfiguration.getPreserveDbObjects().getTables().stream()
                            .filter(StringUtils::isNotBlank)
                            .map(String::trim)
                            .filter(s -> s.contains("."))
                            .map(s -> s.split("\\.", 2))
                            .collect(Collectors.groupingBy(
                                    arr -> arr[0],
                                    Collectors.collectingAndThen(
                                            Collectors.mapping(arr -> arr[1], Collectors.toSet()),
                                            set -> set.stream().sorted().collect(Collectors.toList())
                                    )
                            ));

                    for (String schema : schemaTables.keySet()) {
                        // Each schema's tables go to the dump oracle_<schema>_tables, which the
                        // import reads back under the same name.
                        String schemaFileMask = MessageFormat.format("oracle_{0}_tables", schema);
                        List<String> tables = schemaTables.get(schema);
                        DataContext exportTablesDataContext = ExportTablesContextData.builder()
                                .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                                .dmpFileName(schemaFileMask)
                                .schema(schema)
                                .tablesList(StringUtils.join(tables, ","))
                                .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                                .build();

                        String exportTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_EXPORT_TABLES, Language.SQL,
                                exportTablesDataContext);
                        File exportTablesScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_export_tables.sql");
                        FileUtils.writeStringToFile(exportTablesScriptFile,
                                exportTablesScriptContent,
                                StandardCharsets.UTF_8);
                        rmList.add(exportTablesScriptFile.getAbsolutePath());

                        String exportTablesScriptOutput = processService.executeScript(
                                vdbConfiguration.getOracleVariables(),
                                vdbConfiguration.getPreserveDbObjects().getVolume(),
                                "sqlplus_wrapper.sh",
                                processService.getSqlplusWrapperScriptParameters(vdbConfiguration, exportTablesScriptFile.getAbsolutePath()),
                                vdbConfiguration.getVdbStatus().getLogs()
                        );

                        // The export log oracle_<schema>_tables.log decides when present.
                        // Otherwise error lines in the wrapper output decide, unlike the import,
                        // which looks for the job-state marker.
                        String tablesExportLogFileName = MessageFormat.format("{0}/oracle_{1}_tables.log",
                                vdbConfiguration.getPreserveDbObjects().getVolume(), schema);
                        File tablesExportLogFile = new File(tablesExportLogFileName);
                        if (tablesExportLogFile.exists()) {
                            String tablesExportLogContent = FileUtils.readFileToString(tablesExportLogFile, Charsets.UTF_8);
                            List<String> tablesExportErrorLines = processService.getAnyErrorLines(tablesExportLogContent, null);
                            if (!tablesExportErrorLines.isEmpty()) {
                                vdbConfiguration.getVdbStatus().addLogMessage(
                                        MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' failed.\nLog file ''{1}'' content:\n{2}",
                                                schema,
                                                tablesExportLogFileName,
                                                tablesExportLogContent),
                                        "WARNING"
                                );
                                continue;
                            }

                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                                            schema,
                                            tablesExportLogFileName,
                                            tablesExportLogContent)
                            );
                            continue;
                        }

                        List<String> tablesExportErrorLines = processService.getAnyErrorLines(exportTablesScriptOutput, null);

                        if (!tablesExportErrorLines.isEmpty()) {
                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' failed.\nFull execution output:\n{1}",
                                            schema,
                                            exportTablesScriptOutput),
                                    "WARNING"
                            );
                            continue;
                        }

                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' executed successfully.\nFull execution output:\n{1}",
                                        schema,
                                        exportTablesScriptOutput)
                        );
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only a warning, so the calling start or stop carries on without the
            // preserved objects.
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Failed to execute export of preserved DB objects: {0}", e.getMessage()),
                    "WARNING"
            );
        } finally {
            // removeFilesIfAllowed receives every generated path. The share is then unmounted only
            // if this call mounted it, and an unmount failure is a warning.
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            if (isMountSuccessful) {
                vdbConfiguration.getVdbStatus().addLogMessage("Unmounting preserve DB objects share: " + vdbConfiguration.getPreserveDbObjects().getVolume());
                try {
                    fileSystemService.unmount(vdbConfiguration.getPreserveDbObjects().getVolume(), false);
                    vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(
                            MessageFormat.format("Preserve DB objects share ''{0}'' successfully unmounted.",
                                    vdbConfiguration.getPreserveDbObjects().getVolume())));
                } catch (Exception e) {
                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Failed to unmount preserved DB objects share ''{0}'': {1}",
                                    vdbConfiguration.getPreserveDbObjects().getVolume(), e.getMessage()),
                            "WARNING"
                    );
                }
            }
        }
    }

  /**
   * Exports preserved SQL server database objects (tables or schemas) to the configured volume,
   * or imports them from it, depending on the operation type.
   * Failures are logged as warnings in the VDB status instead of being thrown.
   *
   * @param vdbConfiguration contains the deployment configuration for the operation.
   * @param operationType the type of operation to be performed (IMPORT or EXPORT).
   */
  public void exportPreservedMssqlDbObjects(VdbConfiguration vdbConfiguration, OperationTypeEnum operationType) throws AgentException {
    // Nothing happens without preserveDbObjects. Otherwise the share is reached directly through
    // the path from buildMountSourcePath plus a backslash, without any mount step.
    if (vdbConfiguration.getPreserveDbObjects() == null) {
      return;
    }

    if (operationType == OperationTypeEnum.IMPORT) {
      vdbConfiguration.getVdbStatus().setStageName("(3 of 5) Importing DB objects");
    } else {
      vdbConfiguration.getVdbStatus().setStageName("(1 of 2) Exporting DB objects");
    }

    List<File> rmList = new ArrayList<>();
    String objectScriptsDirectoryPath = vdbConfiguration.getPreserveDbObjects().getVolume();
    try {
      vdbConfiguration.getVdbStatus().addLogMessage("Preserve DB objects is enabled. DB objects location: " + vdbConfiguration.getPreserveDbObjects().getVolume());
      String rootPath = MountConfiguration.buildMountSourcePath(objectScriptsDirectoryPath, vdbConfiguration.getMountConfiguration().getIp()) + "\\";
      String instanceName = Constants.getFullInstanceName(vdbConfiguration);

      if (operationType == OperationTypeEnum.IMPORT) {
        // Import runs the SQL files mssql_schemas.sql and mssql_tables.sql, which an earlier
        // export wrote to the share, against the VDB database. The schema import fails only by
        // exception; the table import also checks its output for error lines.
        if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
          try {
            String importSchemaSqlPath = rootPath + "mssql_schemas.sql";
            // Each value in the command is a single-quoted PowerShell literal, so paths and names
            // with spaces or quotes stay one argument.
            String importSchemaCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile {0} -ServerInstance {1} -Database {2} -QueryTimeout 0",
                    toPowerShellLiteral(importSchemaSqlPath), toPowerShellLiteral(instanceName),
                    toPowerShellLiteral(vdbConfiguration.getMsSqlVariables().getDatabaseName()));
            String importSchemaScriptOutput = CommandLineExecutor.executeCommandLine(importSchemaCommand, true, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                    "Preserve DB objects import schemas ''{0}'' for database ''{1}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                    StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importSchemaScriptOutput));
          } catch (Exception e) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Preserve DB objects import schemas ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' error:\n{2}",
                            StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), e.getMessage()), "WARNING");
          }
        }

        if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
          try {
            String importTablesSqlPath = rootPath + "mssql_tables.sql";
            String importTablesCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile {0} -ServerInstance {1} -Database {2} -QueryTimeout 0",
                    toPowerShellLiteral(importTablesSqlPath), toPowerShellLiteral(instanceName),
                    toPowerShellLiteral(vdbConfiguration.getMsSqlVariables().getDatabaseName()));
            String importTablesScriptOutput = CommandLineExecutor.executeCommandLine(importTablesCommand, vdbConfiguration);
            List<String> importTablesErrorLines = processService.getAnyErrorLines(importTablesScriptOutput, null);
            if (!importTablesErrorLines.isEmpty()) {
              vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                      "Preserve DB objects import tables ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' content:\n{2}",
                      StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importTablesScriptOutput), "WARNING");
            } else {
              vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                      "Preserve DB objects import tables ''{0}'' for database ''{1}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                      StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importTablesScriptOutput));
            }
          } catch (Exception e) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Preserve DB objects import tables ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' error:\n{2}",
                            StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), e.getMessage()), "WARNING");
          }
        }
      } else if (operationType == OperationTypeEnum.EXPORT) {
        // Export needs write access to the share and a numeric TCP port. The port, instance name,
        // database, quoted name lists and target SQL file path fill generated PowerShell scripts,
        // which are written to a local scripts directory, run, and judged by the job-state marker
        // in their output.
        fileSystemService.checkTargetDirectoryWritePermission(rootPath);

        Path scriptsDirectoryPath =  Utils.initializeScriptsDirectoryPath();
        String mssqlPortQuery = "SELECT TOP (1) port FROM sys.dm_tcp_listener_states WHERE is_ipv4 = 1 AND type = 0 AND ip_address <> ''127.0.0.1'' AND state = 0";
        String mssqlPortQueryCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                toPowerShellLiteral(instanceName), mssqlPortQuery);
        String msSqlPortCommandOutput = CommandLineExecutor.executeCommandLine(mssqlPortQueryCommand, vdbConfiguration);
        String msSqlPort = msSqlPortCommandOutput.trim();

        // Unlike startMsSqlVdb, this check also rejects a non-numeric port before any script is
        // generated.
        if (StringUtils.isBlank(msSqlPort) || !StringUtils.isNumeric(msSqlPort)) {
          throw new BrokenConnectionException("Port query execution returned no results. No data was fetched from the query. Please check DB connection");
        }

        if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
          String schemaSqlFilePath = rootPath + "mssql_schemas.sql";
          // The schema list becomes "a", "b" by joining with ", " between double quotes, and the
          // output SQL path is wrapped in double quotes for the generated script.
          DataContext exportSchemasDataContext = ExportMssqlSchemasContextData.builder().instanceName(vdbConfiguration.getMsSqlVariables().getInstanceName()).port(msSqlPort)
                  .database(vdbConfiguration.getMsSqlVariables().getDatabaseName()).schemasList("\"" + StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), "\", \"") + "\"")
                  .dmpFileName("\"" + schemaSqlFilePath + "\"")
                  .build();

          // Write the export_schemas script
          String exportSchemasScriptContent = scriptGeneratorService.generateScript(ActionTemplates.MSSQL_EXPORT_SCHEMAS, Language.SQL, exportSchemasDataContext);
          File exportSchemasScriptFile = new File(scriptsDirectoryPath + "/export_schemas.ps1");
          FileUtils.writeStringToFile(exportSchemasScriptFile, exportSchemasScriptContent, StandardCharsets.UTF_8);
          rmList.add(exportSchemasScriptFile);

          // Execute the script
          String exportSchemasScriptOutput = CommandLineExecutor.executeCommandLine(exportSchemasScriptFile.getAbsolutePath(), vdbConfiguration.getVdbStatus());
          String normalizedExportSchemasScriptOutput = StringUtils.normalizeSpace(exportSchemasScriptOutput).toLowerCase();
          boolean isJobsSuccessful = StringUtils.contains(normalizedExportSchemasScriptOutput, "final job state = completed");
          if (!isJobsSuccessful) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script failed.\nFull execution output:\n{0}", exportSchemasScriptOutput), "WARNING");
          } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script executed successfully.\nFull execution output:\n{0}", exportSchemasScriptOutput));
            // After a successful export, the generated SQL file is read back from the share and
            // its content is logged.
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script generated SQL script ''{0}''.\nSQL script content:\n{1}",
                    schemaSqlFilePath, FileUtils.readFileToString(new File(schemaSqlFilePath), Charsets.UTF_8)));
          }
        }

        if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
          String tablesSqlFilePath = rootPath + "mssql_tables.sql";
          // Tables use the same shape: the double-quoted list of table names and the
          // mssql_tables.sql path fill the table template.
          DataContext exportTablesDataContext = ExportMssqlTablesContextData.builder().instanceName(vdbConfiguration.getMsSqlVariables().getInstanceName()).port(msSqlPort)
                  .database(vdbConfiguration.getMsSqlVariables().getDatabaseName()).dmpFileName("\"" + tablesSqlFilePath + "\"")
                  .tablesList("\"" + StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), "\", \"") + "\"").build();

          // Write the export_tables script
          String exportTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.MSSQL_EXPORT_TABLES, Language.SQL, exportTablesDataContext);
          File exportTablesScriptFile = new File(scriptsDirectoryPath + "/export_tables.ps1");
          FileUtils.writeStringToFile(exportTablesScriptFile, exportTablesScriptContent, StandardCharsets.UTF_8);
          rmList.add(exportTablesScriptFile);

          // Execute the script
          String exportTablesScriptOutput = CommandLineExecutor.executeCommandLine(exportTablesScriptFile.getAbsolutePath(), vdbConfiguration.getVdbStatus());
          String normalizedExportTablesScriptOutput = StringUtils.normalizeSpace(exportTablesScriptOutput).toLowerCase();
          boolean isJobsSuccessful = StringUtils.contains(normalizedExportTablesScriptOutput, "final job state = completed");
          if (!isJobsSuccessful) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export tables failed.\nFull execution output:\n{0}", exportTablesScriptOutput), "WARNING");
          } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export tables executed successfully.\nFull execution output:\n{0}", exportTablesScriptOutput));
          }
        }
      }
    } catch (Exception e) {
      vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Failed to execute export of preserved DB objects: {0}", e.getMessage()), "WARNING");
    } finally {
      if (!rmList.isEmpty()) {
        // Only the generated PowerShell scripts are deleted; the SQL files on the share stay for
        // the next import.
        rmList.forEach(FileUtils::deleteQuietly);
      }
    }
  }

  /**
   * Renders a value as a single-quoted PowerShell string literal, doubling any embedded single quotes.
   */
  private static String toPowerShellLiteral(String value) {
    // A null value becomes 'null', and the $0$0 replacement repeats each matched quote, so O'Neil
    // gives 'O''Neil'.
    return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
  }

  /**
   * Installs or updates the SqlServer module on Windows if it is needed.
   * This method checks whether the operating system is Windows and then proceeds to
   * run a PowerShell script that installs or updates the SqlServer module. The script
   * is copied from the resources folder to the current working directory, executed, and then
   * deleted after execution.
   *
   * @throws RuntimeException if the operation fails
   */
  public void installSqlServerModuleIfNeeded() {
    if (SystemUtils.IS_OS_WINDOWS) {
      logger.info("The Windows operating system was detected. Checking if the SqlServer module needs to be updated...");

      File installSqlServerModuleScript = null;

      try {
        // The script goes into the canonical path of the working directory. Its output is
        // collected in a local log list and also written to the application log.
        String rootDir = new File(".").getCanonicalPath();
        installSqlServerModuleScript = processService.copyResourceFile("mssql/install_SqlServer_module.ps1", rootDir, "install_SqlServer_module.ps1");
        List<String> logs = new ArrayList<>();
        String installSqlServerModuleScriptOutput = CommandLineExecutor.executeCommandLine(installSqlServerModuleScript.getAbsolutePath(), logs);
        logger.info("The SqlServer module check script execution was successful. Output: {}", installSqlServerModuleScriptOutput);
      } catch (Exception e) {
        logger.error("The SqlServer module check script execution failed. Error: {}", e.getMessage(), e);
        throw new RuntimeException(e);
      } finally {
        if (installSqlServerModuleScript != null) {
          FileUtils.deleteQuietly(installSqlServerModuleScript);
        }
      }
    } else {
      logger.info("Since the operating system is not Windows, updating the SQL module is not necessary.");
    }
  }
}
