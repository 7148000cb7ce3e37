package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.MsSqlBackupVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class ProcessService {

    private final int connectionPort;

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

    public String freezeMsSqlForSnapshotCreation(MsSqlBackupVariables msSqlBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("DBCC FREEZE_IO(''{0}'');", msSqlBackupVariables.getDatabaseName());
        String instanceName = Constants.getFullInstanceName(msSqlBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName));
    }

    public String unfreezeMsSqlForSnapshotCreation(MsSqlBackupVariables msSqlBackupVariables) throws Exception {
        String sqlText = MessageFormat.format("DBCC THAW_IO(''{0}'');", msSqlBackupVariables.getDatabaseName());
        String instanceName = Constants.getFullInstanceName(msSqlBackupVariables.getInstanceName());
        return CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildMsSqlInlineSqlCommand(sqlText, instanceName));
    }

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
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=0");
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
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=10G");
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

    public String getListsOfProcessesFromOpenFiles(String targetDirectory, VdbConfiguration vdbConfiguration) throws Exception {
        String commandListsOfdProcessesFromOpenFiles = GenericCommandBuilder.buildListsOfdProcessesFromOpenFilesCommand(targetDirectory);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing get lists of processes from open files {0}, using command line: {1}", targetDirectory, commandListsOfdProcessesFromOpenFiles));
        String commandOutput = CommandLineExecutor.executeCommandLine(commandListsOfdProcessesFromOpenFiles, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Command line output:\n" + commandOutput);
        return commandOutput;
    }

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
        String killProcessesCommandCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, killProcessesCommand);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing kill " + vdbType.name() + " processes using command line: " + killProcessesCommandCommandAsOsUser);
        String commandOutput = CommandLineExecutor.executeCommandLine(killProcessesCommandCommandAsOsUser, true, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Kill " + vdbType.name() + " processes command line output: " + commandOutput);
        return commandOutput;
    }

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

    private static String toPowerShellLiteral(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
    }

}
