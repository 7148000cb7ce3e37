package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final int attemptsToUnmount;
    private final int waitPeriodBeforeRetryUnmountSec;
    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();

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

    private VdbConfiguration getVdbByMountConfigurations(VdbConfiguration requestVdbConfiguration) {
        return vdbOperations.values()
                .stream()
                .filter(vdbConfiguration -> vdbConfiguration.getMountConfiguration().equals(requestVdbConfiguration.getMountConfiguration()))
                .findFirst()
                .orElse(null);
    }

    private String mountISCSI(MountConfiguration mountConfiguration, VdbStatus mountStatus, Path scriptsDirectoryPath, String instanceName) throws Exception {
        initiatorSetup(mountConfiguration, mountStatus, scriptsDirectoryPath);

        String driveLetter = getNextFreeDriveLetter(mountStatus);
        String driveNumber = getDriveNumber();
        reconnectDisk(driveNumber, driveLetter, mountStatus, scriptsDirectoryPath);

        diskPermissions(driveLetter, mountStatus, scriptsDirectoryPath, instanceName);
        return driveLetter;
    }

    private void unmountISCSI(String driveLetter, String iqn, VdbStatus status, Path scriptsDirectoryPath) throws Exception {
        File unmountScript = processService.copyResourceFile("mssql/iSCSI_unmount.ps1", scriptsDirectoryPath.toAbsolutePath().toString(), "iSCSI_unmount.ps1");
        String unmountScriptRunCommand = MessageFormat.format("{0} -drvletter {1} -iqn {2}",
                unmountScript.getAbsolutePath(),
                StringUtils.isBlank(driveLetter) ? "''" : driveLetter,
                quotePowerShellArgument(iqn));
        String unmountScriptOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(unmountScriptRunCommand);
        String driveAbbreviation = StringUtils.isBlank(driveLetter) ? "unknown drive" : MessageFormat.format("drive ''{0}''", driveLetter);
        if (!processService.getPowerShellErrorLines(unmountScriptOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on iSCSI unmount of {0}:\r\n{1}", driveAbbreviation, unmountScriptOutput));
        }
        status.addLogMessage(MessageFormat.format("iSCSI unmount of {0} completed successfully:\r\n{1}", driveAbbreviation, unmountScriptOutput));
    }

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

    private static String quotePowerShellArgument(Object value) {
        return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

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
            freeDriveLetters = freeDriveLetters.replace(existingDriveLetter, "");
        }
        if (StringUtils.isBlank(freeDriveLetters)) {
            throw new AgentException("No free drive letter left!");
        }
        String freeDriveLetter = freeDriveLetters.substring(0, 1);
        status.addLogMessage("Finding next free drive letter command completed successfully: " + freeDriveLetter);
        return freeDriveLetter;
    }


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

    public VdbStatus stopMysqlVDB(VdbConfiguration vdbConfiguration, boolean isForceStop) {
        vdbConfiguration.setVdbStatus(new VdbStatus().setStatus(Status.IN_PROGRESS));
        vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);

        try {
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

}
