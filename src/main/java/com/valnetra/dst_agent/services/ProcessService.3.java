package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.WalletConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.rds.RdsInfo;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ProcessService {
    private final FileSystemService fileSystemService;

    /**
     * This method runs the restore scripts in a fixed order against the mounted VDB. Each step's
     * output is scanned for errors that are not on that step's exclude list. Any failure ends the
     * sequence with an AgentException.
     */
    public void rmanRecoveryAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
        List<String> rmList = new ArrayList<>();

        String vdbFsPath = vdbConfiguration.getMountConfiguration().getTarget();
        // All restore scripts are copied into the scripts subdirectory of the mount target.
        String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
        boolean isStandby = vdbConfiguration.getOracleVariables().isStandby();
        try {
            RdsInfo rdsInfo = getRdsInfo(vdbConfiguration);
            boolean isMultitenant = rdsInfo != null && Boolean.TRUE.equals(rdsInfo.getIsMultitenant());
            // A multitenant RDS source uses the staging SID. Otherwise the source SID is used. A
            // null rdsInfo or a null multitenant flag counts as non-multitenant.
            String stagingDbSid = isMultitenant
                    ? rdsInfo.getStagingDbSid()
                    : vdbConfiguration.getOracleVariables().getOracleSrcSid();

            // Every copied script is recorded in rmList so that it is removed both on success and
            // on failure. Ownership is set from the database variables before any script runs.
            File restoreScript1 = copyResourceFile("restore_script_1.sh", vdbScriptsDirectoryPath, "restore_script_1.sh");
            rmList.add(restoreScript1.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1.getAbsolutePath());

            File restoreScript2 = copyResourceFile("restore_script_2.sh", vdbScriptsDirectoryPath, "restore_script_2.sh");
            rmList.add(restoreScript2.getAbsolutePath());
            // The multitenant variant of script 3 is chosen here, but it is copied under its own
            // name, so only the name of the file that runs differs.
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

            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), MessageFormat.format("{0}/*.flag", vdbFsPath));
            int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);

            vdbConfiguration.getVdbStatus().addLogMessage(" #1 copying files started.");
            List<String> script1Parameters = getDefaultScriptParameters(vdbConfiguration);
            script1Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            script1Parameters.add(stagingDbSid);
            String script1Output = executeScript(
                    vdbConfiguration,
                    restoreScript1.getName(),
                    script1Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
            // Each step takes its own copy of the base exclude list. Codes added for one step
            // therefore never leak into another step's check.
            List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
            // Step 1 scans only Oracle error lines before removing excluded codes. Later steps use
            // getAnyErrorLines, which takes the exclude list directly.
            List<String> script1ExecutionErrors = excludeErrorCodes(getOracleErrorLines(script1Output), excludedErrorCodes);
            if (!script1ExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format(
                        "Failed with errors:\n{0}.\nFull execution output:\n{1}",
                        StringUtils.join(script1ExecutionErrors, ";\n"), script1Output));
            }
            // Cancellation is checked only after the error check passes. A cancelled run returns
            // without an exception and without marking the step completed.
            if (startupIsCancelled(vdbConfiguration)) {
                return;
            }
            // A step is marked completed only after its output has passed the error check and no
            // cancellation was requested.
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== #1 copying files completed. Execution output:\n" + script1Output);

            // The temporary pfile path is built from the mount target, the data directory and the
            // destination SID. For "/mnt/vdb", "data" and "ORCL" it is /mnt/vdb/data/initORCL.ora.
            File oraclePFile = new File(MessageFormat.format("{0}/{1}/init{2}.ora", vdbFsPath, dataDir, vdbConfiguration.getOracleVariables().getOracleDstSid()));
            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(oraclePFile, Charsets.UTF_8));
            // The pfile must be rewritten before step 2, which creates the spfile. Its content is
            // logged before and after so that the replacement can be compared.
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
            // Only step 3 builds its default parameters with the staging SID.
            List<String> script3Parameters = getDefaultScriptParameters(vdbConfiguration, stagingDbSid);
            // Steps 3, 5, 6 and 7 receive GI_RMAN_STANDBY or GI_RMAN according to the standby
            // flag.
            script3Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            // The same-host flag is passed as Y or N.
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

            // ORA-19750 is tolerated here because it is handled by the block change tracking flow
            // below, not treated as a failure.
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

            List<String> blockChangeTrackingStatus = getLines(script4Output, ".*===bct_status_key===.*", "===bct_status_key===");
            // ORA-19750 in the output counts as block change tracking being on, even without the
            // ENABLED marker line. This is why the code is excluded from the step 4 error check
            // below.
            boolean wasEnabled = script4Output.contains("ORA-19750");
            if (blockChangeTrackingStatus.contains("ENABLED") || wasEnabled) {
                List<String> blockChangeTrackingFilename;
                // Every line containing ORA-19750 is assumed to read exactly "ORA-19750: change
                // tracking file: " followed by a quoted name. For "ORA-19750: change tracking
                // file: '/u01/bct.chg'", cutting the prefix leaves "'/u01/bct.chg'" and dropping
                // the first and last characters gives /u01/bct.chg. A shorter line throws, and the
                // outer catch turns that into a failed startup.
                if (wasEnabled) {
                    // The file name follows the ORA-19750 prefix, wrapped in quotes
                    blockChangeTrackingFilename = Arrays.stream(script4Output.split("\n")).filter(l -> l.contains("ORA-19750"))
                            .map(l -> l.substring("ORA-19750: change tracking file: ".length())).map(l -> l.substring(1, l.length() - 1)).collect(Collectors.toList());
                } else {
                    blockChangeTrackingFilename = getLines(script4Output, ".*===bct_filename_key===.*", "===bct_filename_key===");
                }
                // This runs before the step 4 error check, so the rename flow happens even when
                // the output also holds errors that will fail the step. The flow receives rmList
                // and may add its own files for removal.
                this.renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, blockChangeTrackingFilename);
            }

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

            // The wallet is restored after step 4 and before recovery. The returned configuration
            // is kept so that the encryption wallet status can be verified at the very end. A
            // WALLET_ROOT source also needs its path updated.
            WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);
            if (walletConfiguration != null && walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), false);
            }
            // The PITR archive share must be mounted before script 5, which receives the archive
            // source path as an argument. The local mount point is the archive source path itself,
            // so the script sees the archive at the same path the configuration names.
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
            List<String> script5ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script5ExcludeCodes.add("RMAN-06054");
            script5ExcludeCodes.add("RMAN-07517");
            script5ExcludeCodes.add("RMAN-07518");
            script5ExcludeCodes.add("RMAN-07519");
            vdbConfiguration.getVdbStatus().addLogMessage(" #5 Rman recover database started with exclude codes: " + String.join(", ", script5ExcludeCodes));
            List<String> script5Parameters = getDefaultScriptParameters(vdbConfiguration);
            script5Parameters.add(String.valueOf(oracleVersion));
            script5Parameters.add(isStandby ? "GI_RMAN_STANDBY" : "GI_RMAN");
            script5Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            script5Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
            // "NONE" stands in for both PITR arguments when point-in-time recovery is off. The
            // script always receives the same number of positional arguments.
            script5Parameters.add(vdbConfiguration.getOraclePitrParameters() != null ? vdbConfiguration.getOraclePitrParameters().getVdbPitrTime() : "NONE");
            script5Parameters.add(vdbConfiguration.getOraclePitrParameters() != null ? vdbConfiguration.getOraclePitrParameters().getArchiveSource() : "NONE");
            String script5Output;
            // The finally block unmounts the PITR share even when script 5 throws. Unmounting
            // happens before script 5's output is scanned, so the share is gone whether or not
            // recovery succeeded.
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

            List<String> script6ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script6ExcludeCodes.add("RMAN-06054");
            // The extra codes are tolerated only for standby sources. Non-standby runs fail on
            // them.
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

            // Datafiles are renamed only when both the rename-from and rename-to values are
            // non-blank. Otherwise this whole block, including the datafile query, is skipped.
            if (StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameFrom()) &&
                StringUtils.isNotBlank(vdbConfiguration.getOracleVariables().getDatafileRenameTo())) {
                Map<String, List<String>> oracleFiles = executeDatafilesOnlySelect(vdbConfiguration, rmList);
                // The query result is expected to carry the "===datafile===" key. A missing key
                // throws here.
                vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found " + oracleFiles.get("===datafile===").size() + " Oracle datafiles");
                if (startupIsCancelled(vdbConfiguration)) {
                    return;
                }
                List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodes();
                // The end backup codes are added on top of a fresh base copy, so they apply only
                // to the datafile rename step.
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
            // ORA-04080 is tolerated for every source except RDS.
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
            // ORA-65088 is tested before the general error check. When it appears, the 7_2
            // recovery script runs instead of failing the step, and any other errors left in the
            // 7_1 output are not reported.
            if (script7ExecutionErrors.stream().anyMatch(s1 -> s1.startsWith("ORA-65088"))) {
                vdbConfiguration.getVdbStatus().addLogMessage("GI_RMAN_STANDBY open resetlogs fails. Execution output:\n" + script7Output, "WARNING");
                vdbConfiguration.getVdbStatus().addLogMessage(" =========== #7_2 Open multitenant database after GI_RMAN_STANDBY open resetlogs fails.");
                // The parameters are copied so that appending the parallel process count for 7_2
                // leaves script7Parameters unchanged.
                List<String> script7_2Parameters = new ArrayList<>(script7Parameters);
                script7_2Parameters.add(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()));
                String script7_2Output = executeScript(
                    vdbConfiguration,
                    restoreScript7_2.getName(),
                    script7_2Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
                // 7_2 is judged against the same exclude list as 7_1, including the standby and
                // non-RDS additions.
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

            // 7_3 starts from the 7_1 list, so the standby and non-RDS additions also apply here,
            // plus two codes specific to 7_3.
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

            List<String> script8ExcludeCodes = getCopyOfAllExcludedErrorCodes();
            script8ExcludeCodes.add("ORA-19528");
            script8ExcludeCodes.add("ORA-01543");
            script8ExcludeCodes.add("ORA-02154");
            vdbConfiguration.getVdbStatus().addLogMessage(" #8 Oracle temp procedure started with exclude codes: " + String.join(", ", script8ExcludeCodes));
            List<String> script8Parameters = getDefaultScriptParameters(vdbConfiguration);
            // Script 8 runs once with "NONE" in place of a PDB name. It runs again below for each
            // PDB that script 9 reports.
            script8Parameters.add("NONE");
            script8Parameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            String script8Output = executeScript(
                    vdbConfiguration,
                    restoreScript8.getName(),
                    script8Parameters,
                    vdbConfiguration.getVdbStatus().getLogs());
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
            // The PDB list comes from script 9's marked output lines. Script 9 must therefore
            // finish before the per-PDB loop. An empty list skips the loop.
            List<String> pdbs = getLines(script9Output, ".*===pdb===.*", "===pdb===");
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("{0} PDB`s found: {1}", pdbs.size(), StringUtils.join(pdbs, ", ")));

            for (String pdb : pdbs) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("  ''{0}'' PDB procedure started with error exclude list: {1}", pdb, String.join(", ", script8LoopExcludeCodes)));
                List<String> script8PdbParameters = getDefaultScriptParameters(vdbConfiguration);
                script8PdbParameters.add(replacePdbSeed(pdb));
                script8PdbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
                String script8PdbOutput = executeScript(
                        vdbConfiguration,
                        restoreScript8.getName(),
                        script8PdbParameters,
                        vdbConfiguration.getVdbStatus().getLogs());
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" =========== Oracle temp procedure for PDB ''{0}'' completed. Execution output:\n{1}", pdb, script8PdbOutput));
            }

            // Steps 10 to 12 reuse script9ExcludeCodes, which holds only the base codes.
            vdbConfiguration.getVdbStatus().addLogMessage(" #10 Oracle restart with exclude codes: " + String.join(", ", script9ExcludeCodes));
            // Step 10 builds its parameters through getScript10Parameters instead of the default
            // builder.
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

            // The service name is read from script output and stored on the status before cleanup,
            // so it is set even though the scripts are removed right after.
            String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
            String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
            vdbConfiguration.getVdbStatus().setServiceName(serviceName);
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));

            // Scripts are removed before the started flag is created.
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            // The started flag is written only after all steps, the service name lookup and the
            // script cleanup have finished. A cancelled or failed run never leaves this flag
            // behind.
            this.createSmallFileFileByCommandLine(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbFsPath, "db_started.flag"), vdbConfiguration.getMountConfiguration().getTarget());
            vdbConfiguration.getVdbStatus().addLogMessage("Rman recovery scripts and start DB executed successfully.");
            // The wallet status is verified only when a wallet was restored earlier in this run.
            if (walletConfiguration != null) {
                this.verifyEncryptionWalletStatus(vdbConfiguration);
            }
        } catch (Exception e) {
            // Every exception, including an AgentException thrown by a step, is rewrapped with
            // only its message. The original type and stack trace are not carried. A null message
            // is formatted as the text null.
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
        }
    }

}
