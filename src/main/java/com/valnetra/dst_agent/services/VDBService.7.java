package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.OperationTypeEnum;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.model.representation.rds.RdsInfo;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {

    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;

    private final FileSystemService fileSystemService;
    private final ProcessService processService;

    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(20);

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

    private boolean isDirectoryAvailable(MountConfiguration mountConfiguration) throws IOException, InterruptedException {
        String target = quoteForShell(mountConfiguration.getTarget());
        String result = CommandLineExecutor.executeCommandLineWithMockedLogs(MessageFormat.format("test -d {0} && echo 'TRUE' || echo 'FALSE'", target));
        if (Boolean.parseBoolean(result)) {
            String files = CommandLineExecutor.executeCommandLineWithMockedLogs(MessageFormat.format("ls -A {0}", target));
            return StringUtils.isEmpty(files);
        }
        return true;
    }

    private static String quoteForShell(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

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

    public VdbStatus getVDBStatus(String vdbId) {
        VdbStatus vdbStatus = null;
        VdbConfiguration vdbConfiguration = vdbOperations.get(vdbId);
        if (vdbConfiguration != null) {
            vdbStatus = vdbConfiguration.getVdbStatus();
            vdbStatus.updateDetails(vdbConfiguration);
        }
        return vdbStatus;
    }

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
                int expectedStages = threadVdbConfiguration.getPreserveDbObjects() == null ? 1 : 2;
                switch (vdbType) {
                    case ORACLE:
                    case POSTGRES:
                        if (fileSystemService.checkMountedFilesystems(threadVdbConfiguration.getMountConfiguration()) != null) {
                            // Perform DB shutdown
                            if (threadVdbConfiguration.getMountConfiguration().isRacToRac()) {
                                threadVdbConfiguration.getVdbStatus()
                                        .setPercent(10)
                                        .addLogMessage("Executing DB stop using 'srvctl stop database' on " + threadVdbConfiguration.getOracleVariables().getOracleDstSid());
                                processService.shutdownDestinationRacDB(threadVdbConfiguration);
                            } else {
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

                            if (vdbType == VdbType.ORACLE) {
                                // restore previously existing Oracle files
                                restoreExistedOracleFiles(threadVdbConfiguration);
                            }

                            threadVdbConfiguration.getVdbStatus()
                                    .setPercent(100)
                                    .setStatus(Status.STOPPED)
                                    .addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped. Directory ''{1}'' unmounted.",
                                            threadVdbConfiguration.getVdbId(), threadVdbConfiguration.getMountConfiguration().getTarget()));

                            recheckUnmountAndRemoveDirectory(threadVdbConfiguration.getMountConfiguration(), vdbStatus);
                        } else {
                            threadVdbConfiguration.getVdbStatus()
                                    .setPercent(100)
                                    .setStatus(Status.ABSENT)
                                    .addLogMessage(MessageFormat.format("Directory ''{0}'' is not mounted! No DB instance to stop.", threadVdbConfiguration.getMountConfiguration().getTarget()));
                        }
                        break;

                    case MYSQL:
                        stopMysqlVDB(threadVdbConfiguration, false);
                        threadVdbConfiguration.getVdbStatus()
                                .setPercent(100)
                                .setStatus(Status.STOPPED)
                                .addLogMessage(MessageFormat.format("VDB with id ''{0}'' stopped.", threadVdbConfiguration.getVdbId()));
                        break;
                    case MSSQL: {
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
                threadVdbConfiguration.getVdbStatus()
                        .setStatus(Status.ERROR)
                        .addLogMessage("Stop VDB error: " + e.getMessage(), "ERROR");
            } finally {
                threadVdbConfiguration.getVdbStatus().updateDetails(threadVdbConfiguration);
            }
        });

        return threadVdbConfiguration.getVdbStatus();
    }

    public VdbStatus forceStopVDB(VdbConfiguration vdbConfiguration) {
        vdbConfiguration.setVdbStatus(new VdbStatus().setStatus(Status.IN_PROGRESS));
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

                        boolean unmounted = unmountWithRetry(vdbConfiguration.getVdbStatus(), mountConfiguration);
                        if (!unmounted) {
                            if (!SystemUtils.IS_OS_AIX) {
                                findAndKillProcessByOpenedFiles(vdbConfiguration);
                            }
                            unmounted = unmountWithRetry(vdbConfiguration.getVdbStatus(), mountConfiguration);
                        }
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
}
