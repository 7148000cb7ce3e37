package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    private String extractServiceNameFromOutput(String script12Output, VdbConfiguration vdbConfiguration) throws AgentException {
        List<String> serviceNameList = getLines(script12Output, ".*===service_name===.*", "===service_name===");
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
                    .orElseThrow(() -> new AgentException(java.text.MessageFormat.format(
                            "Select ''service_name'' did not return the required data. Found {0} {1}",
                            serviceNameList.size(),
                            serviceNameList.isEmpty() ? "" : String.join(", ", serviceNameList))));
        }
        return serviceName;
    }

    private List<String> getScript10Parameters(VdbConfiguration vdbConfiguration) {
        List<String> script10Parameters = getDefaultScriptParameters(vdbConfiguration);
        AdvancedParam nidTargetParam = getNidTargetParam(vdbConfiguration);
        script10Parameters.add(nidTargetParam.getValue());

        return script10Parameters;
    }

    private AdvancedParam getNidTargetParam(VdbConfiguration vdbConfiguration) {
        return vdbConfiguration.getAdvancedParams().stream()
                .filter(advancedParam -> SpecialParameters.acc_nid_target.name()
                        .equalsIgnoreCase(advancedParam.getName()))
                .findFirst()
                .orElse(new AdvancedParam(SpecialParameters.acc_nid_target.name(), "/"));
    }

    boolean startupIsCancelled(VdbConfiguration vdbConfiguration) {
        if(vdbConfiguration.getVdbStatus().isForceStop()) {
            vdbConfiguration.getVdbStatus().addLogMessage("StartVDB stopped because of forceStopVDB income request.", "WARNING");
        }
        return vdbConfiguration.getVdbStatus().isForceStop();
    }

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
                    throw new AgentException(java.text.MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            chpwdScript.getAbsolutePath(), org.apache.commons.lang3.StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput));
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            chpwdScript.getAbsolutePath(), org.apache.commons.lang3.StringUtils.join(chpwdScriptExecutionErrors, "; "), chpwdScriptOutput), "WARNING");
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
                            throw new AgentException(java.text.MessageFormat.format(
                            "Errors in ''{0}'' script: ''{1}''. \nFull output: ''{2}''.",
                            serviceNameScript.getAbsolutePath(), org.apache.commons.lang3.StringUtils.join(scriptExecutionErrors, "; "), serviceNameScriptOutput));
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

    public File copyResourceFile(String fileNameFrom, String directoryPath, String fileNameTo) throws AgentException {
        File destinationFile = new File(directoryPath, fileNameTo);
        try (InputStream initialStream = getClass().getClassLoader().getResourceAsStream(fileNameFrom);
             OutputStream outStream = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[Objects.requireNonNull(initialStream).available()];
            initialStream.read(buffer);
            outStream.write(buffer);
        } catch (Exception e) {
            throw new AgentException(java.text.MessageFormat.format("Failed copy resource file to target directory - {0}", e.getMessage()));
        }
        return destinationFile;
    }

    public void changeOwnerForFileOrDirectory(DatabaseVariables databaseVariables, String fileOrDirectoryPath) throws AgentException {
        final String changeOwnerCommand = GenericCommandBuilder.buildChangeOwnerCommand(
                databaseVariables.getOsUser(), databaseVariables.getOsGroup(), fileOrDirectoryPath);
        String outputChangeOwnerCommand = CommandLineExecutor.executeCommandLineWithMockedLogs(changeOwnerCommand);
        if (StringUtils.isNotEmpty(outputChangeOwnerCommand)) {
            throw new AgentException(java.text.MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ", changeOwnerCommand, outputChangeOwnerCommand));
        }
        if(fileOrDirectoryPath.trim().endsWith(".sh")) {
            String grantExecutionPermissionsOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildGrantExecutionPermissionsCommand(fileOrDirectoryPath, "u+x"));
            if (StringUtils.isNotEmpty(grantExecutionPermissionsOutput)) {
                throw new AgentException(java.text.MessageFormat.format("Can not make file ''{0}'' executable. Command output: ''{1}'' ", fileOrDirectoryPath, grantExecutionPermissionsOutput));
            }
        }
    }

    public String executeScript(VdbConfiguration vdbConfiguration, String fileName, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        return executeScript(vdbConfiguration.getOracleVariables(),
                vdbConfiguration.getMountConfiguration().getTarget() + "/scripts", fileName, params, logs);
    }

    public String executeScript(OracleVariables oracleVariables, String path, String fileName, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(java.text.MessageFormat.format("{0}/{1}", path, fileName));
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

    public String executeScript(VdbConfiguration vdbConfiguration, String fileName, List<String> params, String oracleSid, List<String> logs) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        StringBuilder scriptCommandBuilder = new StringBuilder(
                java.text.MessageFormat.format("{0}{1}/{2}", vdbConfiguration.getMountConfiguration().getTarget(), "/scripts", fileName));
        if (params != null) {
            for (String param : params) {
                scriptCommandBuilder.append(" ").append(param);
            }
        }
        final String executeAsUserCommand = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables(),
                scriptCommandBuilder.toString(), oracleSid);

        return executeAndLogBashCommand(logs, startTimestamp, executeAsUserCommand);
    }

    private static String quoteShellArgument(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private String executeAndLogBashCommand(List<String> logs, Timestamp startTimestamp, String executeAsUserCommand) throws IOException, InterruptedException, AgentException {
        String bashCommandOutput = CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);

        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Script executed in " + Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        }

        return bashCommandOutput;
    }

    private void executeAlterDatabaseAndServiceNameScript(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> rmList, List<String> excludeCodes) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatabaseScriptPath = java.text.MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatabaseScriptContent = alterDatabaseCommandRman(vdbConfiguration, alterDatabaseScriptPath, oracleFiles, dataDir);
        rmList.add(alterDatabaseScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatabaseScriptPath);
        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Executing alter database and service name script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatabaseScriptPath, String.join(", ", excludeCodes)));
        String alterDatabaseScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Alter database and service name script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatabaseScriptErrors = getAnyErrorLines(alterDatabaseScriptOutput, excludeCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(java.text.MessageFormat.format("Failed to execute alter database Script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}",
                    alterDatabaseScriptContent, alterDatabaseScriptOutput, org.apache.commons.lang3.StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

    private void renameAndAlterDatafiles(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> rmList, List<String> excludeCodes) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String alterDatafilesScriptPath = java.text.MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatafilesScriptContent = createFileWithAlterDatafilesOnlyCommands(vdbConfiguration, alterDatafilesScriptPath, oracleFiles, dataDir);
        rmList.add(alterDatafilesScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatafilesScriptPath);
        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Rename and alter datafiles script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatafilesScriptPath, String.join(", ", excludeCodes)));
        String alterDatafilesScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Rename and alter datafiles executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatafilesScriptErrors = getAnyErrorLines(alterDatafilesScriptOutput, excludeCodes);
        if (!alterDatafilesScriptErrors.isEmpty()) {
            throw new AgentException(java.text.MessageFormat.format("Failed to rename and  alter datafiles. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle Script file errors:\n{2}",
                    alterDatafilesScriptContent, alterDatafilesScriptOutput, org.apache.commons.lang3.StringUtils.join(alterDatafilesScriptErrors, ";\n")));
        }
    }

    private Map<String, List<String>> executeValuesSelect(VdbConfiguration vdbConfiguration, List<String> rmList, boolean shutdownImmediate, String pfilePath) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String selectFilesScriptPath = java.text.MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String selectFilesScriptContent = selectFilesCommand(vdbConfiguration, selectFilesScriptPath, shutdownImmediate, pfilePath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, selectFilesScriptPath);
        rmList.add(selectFilesScriptPath);
        List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
        excludedErrorCodes.add("ORA-01109");
        excludedErrorCodes.add("ORA-19755");
        excludedErrorCodes.add("ORA-19750");
        excludedErrorCodes.add("ORA-27037");
        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", selectFilesScriptPath, String.join(", ", excludedErrorCodes)));
        String selectFilesScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());

        vdbConfiguration.getVdbStatus().addLogMessage(java.text.MessageFormat.format("Select files script executed in {0}",
                Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));

        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(selectFilesScriptOutput), excludedErrorCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. " +
                            "Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    selectFilesScriptContent, selectFilesScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }

        List<String> blockChangeTrackingStatus = getLines(selectFilesScriptOutput, ".*===bct_status_key===.*", "===bct_status_key===");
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
                blockChangeTrackingFilename = getLines(selectFilesScriptOutput, ".*===bct_filename_key===.*", "===bct_filename_key===");
            }
            renameAndEnableBlockChangeTrackingFlow(vdbConfiguration, rmList, blockChangeTrackingFilename);
        }

        List<String> logFiles = getLines(selectFilesScriptOutput, ".*===logfile===.*", "===logfile===");
        List<String> dataFiles = getLines(selectFilesScriptOutput, ".*===datafile===.*", "===datafile===");
        List<String> tempFiles = getLines(selectFilesScriptOutput, ".*===tempfile===.*", "===tempfile===");

        if (!logFiles.isEmpty() && !dataFiles.isEmpty()) {
            return new LinkedHashMap<String, List<String>>() {{
                put("===logfile===", logFiles);
                put("===datafile===", dataFiles);
                put("===tempfile===", tempFiles);
            }};
        } else {
            throw new AgentException(java.text.MessageFormat.format("Select Oracle files script return no required data for {0} {1}",
                    logFiles.isEmpty() ? "logFiles" : "", dataFiles.isEmpty() ? "dataFiles" : ""));
        }
    }

}
