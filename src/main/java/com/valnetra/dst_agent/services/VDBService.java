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

/**
 * Creates VDBs from mounted ZFS disks for Oracle, PostgreSQL, MySQL and MSSQL. Each creation runs
 * asynchronously, and its status is tracked per vdbId.
 */
public class VDBService {

    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private static final String MDF_DATA_EXT = "mdf";
    private static final String LDF_LOG_EXT = "ldf";

    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;
    private final int mysqlStartTotalSecBeforeFail;

    private int mysqlWaitPeriodBetweenProcessCheckSec;
    private int mysqlStopTotalSecBeforeFail;

    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final DatabaseService databaseService;
    private final ScriptGeneratorService scriptGeneratorService;

    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();
    /**
     * At most 20 workflows run at the same time; further submissions wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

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
     * The grant is best effort. A failure is only logged as a warning and does not stop the
     * workflow.
     */
    public void grantAccessToMainPoolDir() {
        try {
            CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildGrantExecutionPermissionsCommand("/main_pool/", "777"));
        } catch (AgentException e) {
            logger.warn("Error on granting access to main pool directory: {}", e.getMessage(), e);
        }
    }

    /**
     * Directories are handled before files, both under the mount target. The first non-empty
     * command output throws and skips the files step.
     */
    public void grantAccessToMysqlFiles(VdbConfiguration vdbConfiguration) {
        findDirectoriesAndChangePermissions(vdbConfiguration, vdbConfiguration.getMountConfiguration().getTarget());
        findFilesAndChangePermissions(vdbConfiguration, vdbConfiguration.getMountConfiguration().getTarget());
    }

    private static void findDirectoriesAndChangePermissions(VdbConfiguration vdbConfiguration, String path) {
        final String changePermissionsCommand = GenericCommandBuilder.buildFindDirectoriesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor.executeCommandLine(changePermissionsCommand, vdbConfiguration.getVdbStatus());
        // The command is expected to print nothing. Any output at all is treated as a failure.
        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on change directories permissions. Command: ''{0}''. Command output: ''{1}'' ", changePermissionsCommand, changePermissionsCommandOutput));
        }
    }

    private static void findFilesAndChangePermissions(VdbConfiguration vdbConfiguration, String path) {
        final String changePermissionsCommand = GenericCommandBuilder.buildFindFilesAndChangePermissionsCommand(path);
        String changePermissionsCommandOutput = CommandLineExecutor.executeCommandLine(changePermissionsCommand, vdbConfiguration.getVdbStatus());
        if (StringUtils.isNotEmpty(changePermissionsCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on change directories permissions. Command: ''{0}''. Command output: ''{1}'' ", changePermissionsCommand, changePermissionsCommandOutput));
        }
    }

    public void startVdbCreation(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = new VdbStatus()
                .setStatus(Status.IN_PROGRESS)
                .setCreation(new Date());
        vdbConfiguration.setVdbStatus(vdbStatus);
        // The configuration is registered before the job is queued, so its status can be looked up
        // by vdbId while the job is still waiting for a pool thread. A repeated vdbId replaces the
        // earlier entry.
        vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        // Drops the first and last character of the version's string form, so a value printed as
        // "(abc)" is logged as "abc".
        vdbStatus.addLogMessage(MessageFormat.format("Dst Agent {0}", this.processService.getArtifactVersion().toString().replaceAll("^.|.$", "")), "DEBUG");
        // The workflow runs on the shared pool, so this method returns at once. An exception from
        // an unknown VDB type is thrown on the worker thread, not to the caller.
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

    private void startOracleWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            // Refuses to start when an instance with the target SID is already running. This is
            // checked before anything is mounted.
            if (processService.isOracleInstanceUp(vdbConfiguration, vdbConfiguration.getOracleVariables().getOracleDstSid())) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage(MessageFormat.format("Oracle instance for SID ''{0}'' is already running! ", vdbConfiguration.getOracleVariables().getOracleDstSid()), "ERROR");
                return;
            }

            // local_listener is rejected for RAC-to-RAC before any mount happens.
            if (vdbConfiguration.getMountConfiguration().isRacToRac()
                    && vdbConfiguration.getAdvancedParams().stream().anyMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("The 'local_listener' parameter is only applicable to single-node configuration and cannot be used for RAC configuration.", "ERROR");
                return;
            }

            vdbConfiguration.getOracleVariables().setOsGroup(processService.getFirstGroupForUser(vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getVdbStatus()));

            MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();

            // The target directory must be free before the ZFS disk is mounted onto it.
            if (!isDirectoryAvailable(mountConfiguration)) {
                throw new AgentException(MessageFormat.format("Directory {0} is occupied by another vdb.", mountConfiguration.getTarget()));
            }

            mountZfsNetworkDiskOrReuse(vdbConfiguration);
            grantAccessToMainPoolDir();

            enableDnfsIfRequired(vdbConfiguration);

            vdbStatus
                    .setPercent(1)
                    .addLogMessage(vdbConfiguration.getMountConfiguration().buildSource() + " Zfs network disk mount completed.");

        } catch (Exception e) {
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            vdbStatus
                    .setStatus(Status.ERROR)
                    .addLogMessage(message, "ERROR");
            logger.error("error during startVdbCreation {}", message, e);
            return;
        } finally {
            // Runs on success, on failure and on the early returns above, so the details always
            // reflect the latest status.
            vdbStatus.updateDetails(vdbConfiguration);
        }

        try {
            verifyPostSqlScriptIfDefined(vdbConfiguration);
            verifyPsuAndTimezone(vdbConfiguration);
            // Stage labels count up to expectedStages. With no preserved objects there are 4
            // stages, labelled 1, 2, 3, 4. With preserved objects there are 5, and the labels
            // shown are 1, 2, 4, 5, because the import step sets no stage name.
            int expectedStages = vdbConfiguration.getPreserveDbObjects() == null ? 4 : 5;
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(1 of {0,number,#}) Running OS pre script", expectedStages));
            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(2 of {0,number,#}) VDB starting", expectedStages));

            String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(logPath);

            DatabaseVariables databaseVariables = vdbConfiguration.getOracleVariables().toDatabaseVariables();
            processService.changeOwnerForFileOrDirectory(databaseVariables, logPath);

            String scriptPath = MessageFormat.format("/{0}/scripts", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(scriptPath);
            processService.changeOwnerForFileOrDirectory(databaseVariables, scriptPath);

            vdbStatus.addLogMessage(MessageFormat.format("/{0}/logs and /{0}/scripts directories created", vdbConfiguration.getMountConfiguration().getTarget()));

            identifyOracleVersion(vdbConfiguration);
            // The unique name is always the destination SID, whatever the source used.
            vdbConfiguration.getOracleVariables().setDbUniqueName(vdbConfiguration.getOracleVariables().getOracleDstSid());

            File[] flagFiles = fileSystemService.getFlagFiles(vdbConfiguration);
            // A null listing and a listing with several flag files both end the workflow as ERROR.
            // The return still runs the finally block, which keeps ERROR because only IN_PROGRESS
            // is turned into UP.
            if (flagFiles == null || flagFiles.length > 1) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("Found more than one flag file: " + StringUtils.join(flagFiles, " ; "));
                return;
            }
            if (flagFiles.length >= 1) {
                File flagFile = flagFiles[0];
                vdbStatus.addLogMessage(flagFile.getName() + " flag file found. set dataDir to " + "DB");
                // The RAC, standby and plain rman flags fall through into the rds_rman_recovery
                // case, so all four share one recovery path. The earlier cases only set the
                // cluster or standby flags first.
                switch (flagFile.getName()) {
                    case "pg_replication_started.flag": {
                        startPostgresDB(vdbConfiguration, flagFile);
                        break;
                    }
                    case "rman_rac_recovery.flag": {
                        vdbConfiguration.getOracleVariables().setClusterDatabase(true);
                        // falls through to the rman recovery
                    }
                    case "rman_standby_recovery.flag": {
                        // This name check is needed because the rman_rac_recovery case falls
                        // through here, and a RAC recovery must not also be marked as standby.
                        if ("rman_standby_recovery.flag".equals(flagFile.getName())) {
                            vdbConfiguration.getOracleVariables().setStandby(true);
                        }
                    }
                    case "rman_recovery.flag": {
                        // fall-through.
                    }
                    case "rds_rman_recovery.flag": {
                        vdbStatus
                                .setTotalSteps(11)
                                .addLogMessage("Execute rman recovery scripts & start DB");

                        // The rman recovery cases look for init*.ora under target/DB. The other
                        // flag cases use spfile*.ora under target/DB, and the no-flag case uses
                        // spfile*.ora in the target root.
                        processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget() + "/" + "DB", "init*.ora", vdbConfiguration);
                        // The source lock file is removed only when the VDB is created on a host
                        // other than the source.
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
                    case "rac_to_rac_started.flag": {
                        processService.findAndInitializeSrcOracleSid(vdbConfiguration.getMountConfiguration().getTarget() + "/" + "DB", "spfile*.ora", vdbConfiguration);
                        if (!vdbConfiguration.isTheSameHost()) {
                            processService.removeSrcLockFile(vdbConfiguration);
                        }
                        processService.createCopyOfExistingOracleFiles(vdbConfiguration);
                        processService.executeRacToRacModifications(vdbConfiguration, "DB", true);
                        break;
                    }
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
                // No flag file means cold live files: the start is split into 4 steps, and the
                // data is expected directly under the target rather than under DB.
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

            exportPreservedOracleDbObjects(vdbConfiguration, OperationTypeEnum.IMPORT);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running SQL post script", expectedStages - 1, expectedStages));
            processService.executeSqlPostScriptOracle(vdbConfiguration);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running OS post script", expectedStages, expectedStages));
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

        } catch (Exception e) {
            logger.error("Error during Oracle database start occurred", e);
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
            // A forced stop overrides any other result. Otherwise only a run still IN_PROGRESS
            // becomes UP, so an ERROR set earlier in the workflow is kept.
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                vdbStatus.setStatus(Status.UP);
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

    private void startPostgresWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            vdbStatus.setTotalSteps(11);

            // For PostgreSQL the OS group is set to the same name as the OS user.
            vdbConfiguration.getPostgresVariables().setOsGroup(vdbConfiguration.getPostgresVariables().getOsUser());

            // The empty cluster is created before the disk is mounted, and it counts as the first
            // step out of 11.
            processService.createEmptyPostgresCluster(vdbConfiguration);
            vdbConfiguration.getVdbStatus().setPercent(1);

            mountZfsNetworkDiskOrReuse(vdbConfiguration);

            // Sets the mount target to 750. As with the find commands, any output means the change
            // failed.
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
            verifyPostSqlScriptIfDefined(vdbConfiguration);

            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);

            vdbStatus
                    .markStepCompleted()
                    .addLogMessage("Post-sql script verification completed");

            String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(logPath);

            DatabaseVariables databaseVariables = vdbConfiguration.getPostgresVariables().toDatabaseVariables();
            processService.changeOwnerForFileOrDirectory(databaseVariables, logPath);

            String scriptPath = MessageFormat.format("/{0}/scripts", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(scriptPath);
            processService.changeOwnerForFileOrDirectory(databaseVariables, scriptPath);

            vdbStatus
                    .markStepCompleted()
                    .addLogMessage(MessageFormat.format("/{0}/logs and /{0}/scripts directories created", vdbConfiguration.getMountConfiguration().getTarget()));

            File[] flagFiles = fileSystemService.getFlagFiles(vdbConfiguration);
            if (flagFiles == null || flagFiles.length > 1) {
                vdbStatus
                        .setStatus(Status.ERROR)
                        .addLogMessage("Found more than one flag file: " + StringUtils.join(flagFiles, " ; "));
                return;
            }
            // Only pg_replication_started.flag is accepted here. Any other flag throws, which
            // leads to the unmount and ERROR handling below.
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
                // Without a flag file, the database is started with no flag.
                startPostgresDB(vdbConfiguration, null);
            }
            processService.executeSqlPostScriptPostgres(vdbConfiguration);
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

        } catch (Exception e) {
            // Start-stage failures unmount the disk unless the no_umount debug option blocks it.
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
            // As in the Oracle workflow, a forced stop wins, and only IN_PROGRESS becomes UP.
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                vdbStatus.setStatus(Status.UP);
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

}
