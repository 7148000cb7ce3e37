package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.MountRequest;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.PostgresVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.StorageTypeEnum;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mounts, unmounts and stops VDB processes. Progress and failures are reported through each
 * VdbStatus log.
 */
public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);
    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;
    private int mysqlWaitPeriodBetweenProcessCheckSec;
    private int mysqlStopTotalSecBeforeFail;
    private final FileSystemService fileSystemService;
    private final ProcessService processService;

    /**
     * A failed restore is logged as a warning and never propagated.
     */
    private void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) {
        try {
            processService.restoreExistedOracleFiles(vdbConfiguration);
        } catch (AgentException | IOException | InterruptedException e) {
            vdbConfiguration.getVdbStatus().addLogMessage("Restore existed Oracle files throw an error: " + e.getMessage(), "WARNING");
        }
    }

    /**
     * Socket and PID files are named per VDB ID under /tmp. deleteQuietly does not throw for
     * missing files, and the log line is written either way.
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
     * Refuses to mount if a matching mount is already present. Any failure becomes ERROR status
     * rather than an exception.
     */
    public void mountNFSFolder(MountRequest mountRequest, VdbStatus status) {
        try {
            String mountedFilesystemWithSrcOrDst = fileSystemService.checkMountedFilesystems(mountRequest.getMountConfiguration());
            if (mountedFilesystemWithSrcOrDst != null) {
                throw new AgentException(MessageFormat.format("At least one similar configuration already mounted to the host:  {0}", mountedFilesystemWithSrcOrDst));
            }
            // The OS group must be set before the request is converted into a VdbConfiguration for
            // mounting.
            mountRequest.setOsGroup(processService.getFirstGroupForUser(mountRequest.getOsUser(), status));
            mountZfsNetworkDiskOrReuse(mountRequest.toVdbConfiguration().setVdbStatus(status));
            status.setStatus(Status.UP);
        } catch (Exception e) {
            logger.error("error during mountNFSFolder", e);
            status
                    .setStatus(Status.ERROR)
                    .getLogs().add(Utils.currentTimestampBlock(e.getMessage(), "ERROR"));
        } finally {
            // Percent is set to 100 on success and on failure, so pollers always see the request
            // finished.
            status.setPercent(100)
                    .updateDetails(mountRequest);
        }
    }

    /**
     * The ISCSI storage type goes through drive-letter lookup; every other type goes through the
     * mount table. A target that is not mounted is only a warning and still ends STOPPED.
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
                    // Removal is attempted only after a re-check confirms the unmount took effect.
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
     * Returns null when the IQN is not listed, or blank when its letter is empty. It only logs a
     * warning, so the caller gets that value as-is.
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
     * Runs a bundled PowerShell script copied into the scripts directory. The result is a map from
     * IQN to drive letter, in script output order.
     */
    private Map<String, String> getISCSIDriveList(VdbStatus status, Path scriptsDirectoryPath) throws Exception {
        File driveListScript = processService.copyResourceFile("mssql/iSCSI_drive_list.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_drive_list.ps1");

        String driveListScriptOutput = CommandLineExecutor.executeCommandLine(driveListScript.getAbsolutePath(), status);

        // Any PowerShell error line rejects the whole listing before it is parsed.
        if (!processService.getPowerShellErrorLines(driveListScriptOutput).isEmpty()){
           throw new AgentException(MessageFormat.format("Error on get iSCSI drive list:\r\n{0}", driveListScriptOutput));
        }

        // Accepts both CRLF and LF line endings from the script output.
        String[] driveListOutputLines = driveListScriptOutput.split("\\r?\\n");

        Map<String, String> result = new LinkedHashMap<>();

        for (String line : driveListOutputLines){
            if (StringUtils.isNotBlank(line)){
                // Only lines with exactly one "===" count. The left side becomes the value and the
                // right side the key, so "E: === iqn.a" maps "iqn.a" to "E:". If an IQN appears
                // twice, the later line wins.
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
     * The target directory is removed only once no mount remains on it. Removal then applies to
     * the local directory, not to mounted content.
     */
    private void recheckUnmountAndRemoveDirectory(MountConfiguration mountConfiguration, VdbStatus status) throws Exception {
        if (Objects.isNull(fileSystemService.checkMountedFilesystems(mountConfiguration))) {
            Utils.removeFileSilently(status, mountConfiguration.getTarget());
        }
    }

    /**
     * Raises the force-stop flag on the starting VDB's status, then polls until that status leaves
     * IN_PROGRESS or the attempts run out. Outcomes are logged on the stopping VDB, never thrown.
     */
    private void cancelStartingDBAndAwaitWithRetry(VdbConfiguration vdbConfiguration, VdbConfiguration stoppingVDB) throws InterruptedException, AgentException {
        vdbConfiguration.getVdbStatus().setForceStop(true);
        VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();
        String dbName = getDbNameSafe(vdbConfiguration);

        int waitAttemptsLeft = attemptsToUnmount;
        // The first check only happens after one full wait period. With 10 attempts of 3 s,
        // polling covers up to 30 s.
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
     * Tries a forced unmount of the target until the mount disappears or attemptsToUnmount passes
     * are used. Returns whether the mount is gone after a final check.
     */
    private boolean unmountWithRetry(VdbStatus vdbStatus, MountConfiguration mountConfiguration) throws Exception {
        String mountDetails;
        int waitAttemptsLeft = attemptsToUnmount;
        do {
            // The wait comes before every attempt, so even the first unmount is delayed. With 5
            // attempts of 2 s, up to 10 s is spent sleeping.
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

        // The result comes from a fresh mount check, not the last loop value.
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
     * Force-kills the instance found for the given SID. A non-blank kill output counts as failure.
     * A process still alive afterwards is only warned about.
     */
    private void findAndKillOracleProcess(VdbConfiguration vdbConfiguration, String sid) throws Exception {
        OracleVariables oracleVariables = vdbConfiguration.getOracleVariables();
        long oracleInstancePid = processService.getOracleInstancePid(vdbConfiguration, sid);
        if (oracleInstancePid > 0) {
            // The "#" pattern prints the PID without grouping separators: 12345 shows as "12345",
            // not "12,345".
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
     * Stops the MySQL process for this VDB, re-reading its PID after every kill, and throws if it
     * survives. A missing process is only logged.
     */
    private void findAndKillMysqlProcess(VdbConfiguration vdbConfiguration, boolean isForceStop) throws Exception {
        long mysqlInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
        if (mysqlInstancePid > 0) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Found MYSQL process {0,number,#} .", mysqlInstancePid));
            int mysqlStopExecution = 0;
            // Each pass sends one kill, waits one check period, then looks again. The loop stops
            // when the process is gone or when the waited seconds reach
            // mysqlStopTotalSecBeforeFail. With a 5 s period and a 30 s budget that is at most 6
            // kills. The body runs at least once even with a zero budget. The period must be
            // positive, or the budget never advances while the process lives.
            do {
                // An empty signal leaves the kill command at its default signal; only a forced
                // stop sends -9.
                String killSignal = isForceStop ? "-9" : "";
                String killProcessCommandOutput = processService.killProcess(String.valueOf(mysqlInstancePid), vdbConfiguration, killSignal);
                if (StringUtils.isNotBlank(killProcessCommandOutput)) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Cannot kill MYSQL process. Command output: {0}", killProcessCommandOutput), "WARNING");
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("MYSQL process {0,number,#} for VDB ID {1} was killed", mysqlInstancePid, vdbConfiguration.getVdbId()));
                }
                TimeUnit.SECONDS.sleep(mysqlWaitPeriodBetweenProcessCheckSec);
                mysqlStopExecution += mysqlWaitPeriodBetweenProcessCheckSec;
                // The PID is looked up again, so a restarted process with a new PID becomes the
                // next target.
                mysqlInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
                if (mysqlInstancePid <= 0) {
                    vdbConfiguration.getVdbStatus().addLogMessage("An additional process check confirmed that the kill MYSQL command successfully stopped the process.");
                    break;
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#}. VDB mounted to {1} is still alive.", mysqlInstancePid, vdbConfiguration.getMountConfiguration().getTarget()), "WARNING");
                }
            } while (mysqlStopExecution < mysqlStopTotalSecBeforeFail);
            // Unlike Oracle and Postgres, a MySQL process that survives fails the caller with an
            // exception.
            if (mysqlInstancePid > 0) {
                throw new AgentException(MessageFormat.format("Kill MYSQL command fail to stop process with PID: {0,number,#} in {1,number,#} seconds. VDB mounted to {2} is still alive.", mysqlInstancePid, mysqlStopExecution, vdbConfiguration.getMountConfiguration().getTarget()));
            }
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("MYSQL instance for VDB ID {0} is not found in MYSQL processes.", vdbConfiguration.getVdbId()));
        }
    }

    private void findAndKillPostgresProcess(VdbConfiguration vdbConfiguration) throws Exception {
        PostgresVariables postgresVariables = vdbConfiguration.getPostgresVariables();
        long postgresInstancePid = processService.getPostgresInstancePid(vdbConfiguration);
        // Target and data dir are joined with no separator, so a target "/mnt/vdb" and a data dir
        // "/data" give "/mnt/vdb/data".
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
     * Force-kills every process that has files open under the mount target, except the agent's own
     * Java process. Kill failures are logged as ignored and do not stop the loop.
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
            // If the process lookup itself fails, this step is skipped with a warning instead of
            // failing the stop.
            return;
        }
        List<String> processList = Arrays.asList(processListString.split("\\r?\\n"));
        if (!processList.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Found {0} processes that opened files in {1}: {2}", processList.size(), targetDirectory, StringUtils.join(processList, ", ")));
            for (String pid : processList) {
                // The match is exact string equality on untrimmed lines, so both lookups must
                // print the PID the same way.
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


}
