package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.WalletConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProcessService {

    public void executeSqlPostScriptMysql(final VdbConfiguration vdbConfiguration) {
        AdvancedParam postSqlScriptPath = Utils.getPostSqlScriptPathParameter(vdbConfiguration);

        if (postSqlScriptPath != null) {
            final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            try {
                MysqlXtraBackupParameters mysqlXtraBackupParameters = vdbConfiguration.getMysqlXtraBackupParameters();
                MysqlRdsParameters mysqlRdsParameters = vdbConfiguration.getMysqlRdsParameters();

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
                            String localPath = FileUtils.getTempDirectoryPath() + vdbConfiguration.getVdbId() + "\\" + fileName;
                            File localScriptFile = new File(localPath);
                            FileUtils.writeStringToFile(localScriptFile, FileUtils.readFileToString(new File(remotePath), Charsets.UTF_8), StandardCharsets.UTF_8);
                            osScriptPathParam.setValue(localPath);
                            osScriptPathToDelete = localScriptFile.getAbsolutePath();
                        }
                    }
                }
                String osScriptOutput = CommandLineExecutor.executeCommandLine(osScriptPathParam.getValue(), vdbConfiguration);
                if (SystemUtils.IS_OS_WINDOWS && !getPowerShellErrorLines(osScriptOutput).isEmpty()) {
                    throw new Exception(osScriptOutput);
                }
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("''{0}'' successfully completed  in {1}. Script output: {2}", stepName, Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), osScriptOutput));
            } catch (Exception e) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The OS {0} {1} failed. The detailed error is in the log.", stepName, osScriptPathParam.getValue()), "ERROR", "BROADCAST");
                if (ignoreExitCode) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The OS ''{0}'' script located at ''{1}'' failed with ignored error in {2}. The detailed ignored error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), e.getMessage()), "ERROR");
                } else {
                    throw new AgentException(MessageFormat.format("The OS ''{0}'' script located at ''{1}'' failed in {2}. The detailed error is in the script output: {3}", stepName, osScriptPathParam.getValue(), Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), e.getMessage()), e);
                }
            } finally {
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

    private String removeCommentFromTail(String line) {
        if (StringUtils.isNotBlank(line) && line.contains("#")) {
            return line.substring(0, line.indexOf("#"));
        }
        return line;
    }

    public void executeRacToRacModifications(final VdbConfiguration vdbConfiguration, String dataDir, boolean isRestart) throws Exception {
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
            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), MessageFormat.format("{0}/*.flag", vdbConfiguration.getMountConfiguration().getTarget()));

            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);

            //need to get instances list
            List<String> oracleClusterNodes;
            //racInstances holds a comma-separated list of cluster nodes
            if (StringUtils.isNotBlank(vdbConfiguration.getMountConfiguration().getRacInstances())) {
                oracleClusterNodes = Arrays.asList(vdbConfiguration.getMountConfiguration().getRacInstances().trim().split("\\s*,\\s*"));
            } else {
                oracleClusterNodes = getOracleClusterNodes(vdbConfiguration, gridOracleHome);
            }
            List<String> clusterDstSids = new ArrayList<>();
            for (int i = 0; i < oracleClusterNodes.size(); i++) {
                String oracleDstSid = vdbConfiguration.getOracleVariables().getOracleDstSid() + (i + 1);
                clusterDstSids.add(oracleDstSid);
            }
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.1 pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
            //Replace values in acc file
            replaceRacToRacPfileValues(oraclePFilePath, vdbConfiguration, null, dataDir);

            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.2 pfile content after the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));

            if (!isRestart) {
                vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #4.1 Executing DB stop using 'shutdown immediate' on " + vdbConfiguration.getOracleVariables().getOracleDstSid());
                shutdownOracleDB(vdbConfiguration);
            }
            if (startupIsCancelled(vdbConfiguration)) return;

            //create spfile from the modified pfile
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.3 execute modified pfile ");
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
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
            vdbConfiguration.getVdbStatus().addLogMessage("[RAC-TO-RAC] #5.1 pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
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

    private void executePfileFromSpfileScript(VdbConfiguration vdbConfiguration, List<String> rmList, String spfileName, String oracleTemporaryPFile, String dataDir) throws AgentException, IOException, InterruptedException {
        final Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());

        String startupNoMountPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));

        String scriptFileContent;
        scriptFileContent = createSpfileFromPfileCommand(vdbConfiguration, startupNoMountPath, oracleTemporaryPFile, spfileName, dataDir);

        rmList.add(startupNoMountPath);

        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
        vdbConfiguration
                .getVdbStatus()
                .addLogMessage(MessageFormat.format("Execute pfile from spfile script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludedErrorCodes)));

        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPath);

        final String startupNoMountScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh", sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());
        List<String> scriptErrors = excludeErrorCodes(getOracleErrorLines(startupNoMountScriptOutput), excludedErrorCodes);
        vdbConfiguration
                .getVdbStatus()
                .addLogMessage(MessageFormat.format("Pfile from spfile script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute pfile from spfile script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}", scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

}
