package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.StringParameters;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds sqlplus scripts in the temp directory, runs them through sqlplus_wrapper.sh and rewrites
 * pfiles. Any Oracle error not in a step's exclusion list ends that step with an AgentException.
 */
public class ProcessService {

    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    private void renameAndEnableBlockChangeTrackingFlow(VdbConfiguration vdbConfiguration,
                                                               List<String> rmList,
                                                               List<String> blockChangeTrackingFilename) throws IOException, InterruptedException {
        // check old and new values, if the value is the same as new one return
        if (Objects.equals(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget())){
           return;
        }
        // The start time is used only to log how long the script took.
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        // Each script gets an 8-character random name in the temp directory, so concurrent runs do
        // not overwrite each other's files.
        String selectFilesScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        // The script path is registered for cleanup before it is created or run, so it is on the
        // caller's list even if execution later throws.
        rmList.add(selectFilesScriptPath);
        String renameBlockChangeTrackingFileScriptContent = renameBlockChangeTrackingFile(vdbConfiguration,
                selectFilesScriptPath,
                blockChangeTrackingFilename.get(0),
                replaceFoldersFromLeftSideOfPath(blockChangeTrackingFilename.get(0), vdbConfiguration.getMountConfiguration().getTarget(), 2));
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing select files script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", selectFilesScriptPath, ""));
        String renameBlockChangeTrackingFileScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                getSqlplusWrapperScriptParameters(vdbConfiguration, selectFilesScriptPath),
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select files script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        // An empty exclusion list means every Oracle error line fails this rename. The other
        // scripts here start from the shared excluded codes instead.
        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(renameBlockChangeTrackingFileScriptOutput), Collections.emptyList());
        if (!alterDatabaseScriptErrors.isEmpty()) {
            // The message carries the generated script, its full output and the remaining errors,
            // so a failure can be diagnosed from the exception alone.
            throw new AgentException(MessageFormat.format("Failed to execute rename block change tracking files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    renameBlockChangeTrackingFileScriptContent, renameBlockChangeTrackingFileScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

    private String renameBlockChangeTrackingFile(VdbConfiguration vdbConfiguration, String scriptFilePath,
                                                        String oldName, String newName) throws IOException, InterruptedException {
        // '' is MessageFormat's escape for a single quote, so both names end up single-quoted in
        // the SQL. "set define off" stops SQL*Plus from treating '&' in a path as a substitution
        // variable.
        String scriptFileContent = MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "startup mount;\n" +
                "alter database rename file ''{0}'' to ''{1}'';\n", oldName, newName);
        return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
    }

    /**
     * Return map { ===datafile===: [list of datafiles] }
     */
    private Map<String, List<String>> executeDatafilesOnlySelect(VdbConfiguration vdbConfiguration, List<String> rmList) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String selectDatafilesOnlyScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String selectDatafilesOnlyScriptContent = selectDatafilesOnlyCommand(vdbConfiguration, selectDatafilesOnlyScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, selectDatafilesOnlyScriptPath);
        rmList.add(selectDatafilesOnlyScriptPath);
        List<String> excludedErrorCodes = ProcessService.getCopyOfAllExcludedErrorCodes();
        // The select runs while the database may be mounted but not open, so ORA-01109 is
        // tolerated here.
        excludedErrorCodes.add("ORA-01109"); // ORA-01109: database not open
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select datafiles only script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", selectDatafilesOnlyScriptPath, String.join(", ", excludedErrorCodes)));
        String selectDatafilesOnlyScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Select datafiles only script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> alterDatabaseScriptErrors = excludeErrorCodes(getOracleErrorLines(selectDatafilesOnlyScriptOutput), excludedErrorCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute select Oracle files script. Oracle Script file content:\n{0}\nScript file output:\n{1}\nOracle errors:\n{2}",
                    selectDatafilesOnlyScriptContent, selectDatafilesOnlyScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
        // Only lines carrying the datafile marker are kept. Finding none is treated as a failure
        // even when no Oracle error was reported.
        List<String> datafiles = getLines(selectDatafilesOnlyScriptOutput, ".*===datafile===.*", "===datafile===");
        // return list with datafiles (list of datafiles returned or throw AgentException)
        if (datafiles.isEmpty()) {
            throw new AgentException("Select datafiles only script return no required data for datafiles");
        }
        // The result always has exactly one key, the marker itself, mapped to a non-empty list.
        return new LinkedHashMap<String, List<String>>() {{put("===datafile===", datafiles);}};
    }

    /**
     * Execute script defined in startupNoMountCommand
     */
    private void executeNoMountScript(VdbConfiguration vdbConfiguration,
                                             List<String> rmList,
                                             String spfileName,
                                             String oracleTemporaryPFile,
                                             String dataDir) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String startupNoMountPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String scriptFileContent = startupNoMountCommand(vdbConfiguration, startupNoMountPath, oracleTemporaryPFile, spfileName, dataDir);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPath);
        // Registered for cleanup before execution, as in the other script runners.
        rmList.add(startupNoMountPath);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        String startupNoMountScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        // Unlike the datafile select, this check uses getAnyErrorLines with the exclusions, so
        // errors of any kind, not just Oracle lines, can fail the step.
        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute startup nomount script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Execute script defined in startupNoMountCommandForLiveDB
     */
    private void executeNoMountScriptForLiveDB(VdbConfiguration vdbConfiguration, List<String> rmList, String spFilePath, String oracleTemporaryPFile) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String startupNoMountPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String scriptFileContent = startupNoMountCommandForLiveDB(vdbConfiguration, startupNoMountPath, oracleTemporaryPFile, spFilePath);
        rmList.add(startupNoMountPath);
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute no mount script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", startupNoMountPath, String.join(", ", excludeCodes)));
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, startupNoMountPath);
        String startupNoMountScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Mount script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute startup nomount script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    /**
     * Execute script defined in updateWalletRootCommand
     */
    private void executeUpdateWalletRootPath(VdbConfiguration vdbConfiguration, String walletRootPath, boolean doStartupAndShutdown) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        String updateWalletPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String scriptFileContent = updateWalletRootCommand(vdbConfiguration, updateWalletPath, walletRootPath, doStartupAndShutdown);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, updateWalletPath);
        // Both not-mounted and not-open are tolerated, since the script may run with or without
        // its own startup and shutdown.
        List<String> excludeCodes = getCopyOfAllExcludedErrorCodes();
        excludeCodes.add("ORA-01507"); // ORA-01507: database not mounted
        excludeCodes.add("ORA-01109"); // ORA-01109: database not open
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute update wallet root path ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", updateWalletPath, String.join(", ", excludeCodes)));
        String startupNoMountScriptOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Update wallet script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> scriptErrors = getAnyErrorLines(startupNoMountScriptOutput, excludeCodes);
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute update wallet root path script. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n{2}",
                    scriptFileContent, startupNoMountScriptOutput, StringUtils.join(scriptErrors, ";\n")));
        }
    }

    private void executeOracleTemporaryPFileScript(VdbConfiguration vdbConfiguration, String sqlScriptFilePath) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        // Only the shared exclusions apply; no step-specific codes are added.
        List<String> excludeCodes = ProcessService.getCopyOfAllExcludedErrorCodes();
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute Oracle temporary pfile script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", sqlScriptFilePath, String.join(", ", excludeCodes)));
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, sqlScriptFilePath);
        String createPfileOutput = executeScript(vdbConfiguration,
                "sqlplus_wrapper.sh",
                sqlplusWrapperScriptParameters,
                vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle temporary pfile script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> errors = getAnyErrorLines(createPfileOutput, excludeCodes);
        if (!errors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute create pfile. Script output:\n{0}\nScript errors:\n{1}",
                    createPfileOutput,
                    StringUtils.join(errors, ";\n")));
        }
    }

    /**
     * @return List of directories to create
     */
    private List<String> processPfileContentForLiveDB(VdbConfiguration vdbConfiguration, String pFile, String dataDir) throws AgentException {
        List<String> directoriesToCreate = new ArrayList<>();
        Map<String, String> replaceMap = getReplaceMapForPathParameters(vdbConfiguration, true, dataDir, directoriesToCreate);
        // In MessageFormat, '' yields one quote, so this writes *.db_unique_name='<destination
        // SID>'. The two lines below are plain strings, so their single quotes are literal.
        replaceMap.put("*.db_unique_name", MessageFormat.format("*.db_unique_name=''{0}''", vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.log_archive_dest_10", "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10", "*.log_archive_dest_state_10='ENABLE'");
        List<String> removeKeysList = new ArrayList<>();
        // local_listener is removed from the file unless an advanced parameter named
        // local_listener is configured.
        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        // The list passed here is discarded, so whatever the call collects in it is ignored.
        addOracleOptionalParameters(vdbConfiguration, replaceMap, new ArrayList<>());
        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File pfileHandle = new File(pFile);
        try (FileReader fileReader = new FileReader(pfileHandle);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            // Reading stops only when removeCommentFromTail returns null, so it must pass the
            // end-of-file null from readLine through.
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                // skip lines with words '.__'
                if (!line.contains(".__")) {
                    // The key is the text before the first '='. Lines without '=', or with nothing
                    // after it ("key="), give fewer than two parts and are kept as they are.
                    String[] split = line.split("=");
                    if (split.length >= 2) {
                        String key = split[0];
                        // The removal list is checked before the replace map, so a key present in
                        // both is dropped.
                        if (removeKeysList.contains(key)) {
                            line = "";
                        } else if (replaceMap.containsKey(key)) {
                            // Matched keys are removed from the map, so after the loop it holds
                            // only parameters absent from the file, and those are appended below.
                            // A key that appears twice is replaced only at its first occurrence;
                            // later copies are written back unchanged.
                            line = replaceMap.remove(key);
                        } else if (line.startsWith("*.control_files=")) {
                            line = changePathForMultipleFilesInParameterValueForLiveDB(line, vdbConfiguration.getMountConfiguration().getTarget(), null);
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
            }
            // The 10G default is appended only when no valid size line was kept. An invalid size
            // line is removed above and then replaced by this default.
            if (addDefaultDbRecoveryFileDestSize) {
                replaceMap.put("*.db_recovery_file_dest_size", "*.db_recovery_file_dest_size=10G"); // Default value if missing or invalid
            }
            // replaceMap is a HashMap, so the appended lines come out in no fixed order.
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''", pFile, ex.getMessage()));
        }

        // The pfile is truncated and rewritten only after the whole read succeeded, so a read
        // failure leaves the original file untouched.
        try (FileWriter fileWriter = new FileWriter(pfileHandle);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                bufferedWriter.write(s);
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''", pFile, ex.getMessage()));
        }

        return directoriesToCreate;
    }

    /**
     * @return job_queue_processes's value between 0 and 100
     */
    private String getEligibleJobQueueProcessesValue(String param) {
        try {
            int value = Integer.parseInt(param);
            if (value < 0 || value > 100) {
                logger.warn("job_queue_processes value must be between 0 and 100");
                return "0";
            }
            return String.valueOf(value);
        } catch (NumberFormatException ex) {
            logger.warn("job_queue_processes value {} is not integer", param);
            return "0";
        }
    }

    /**
     * @return path parameters replace map
     */
    private Map<String, String> getReplaceMapForPathParameters(VdbConfiguration vdbConfiguration, boolean isLiveDB, String dataDir, List<String> directoriesToCreate) {
        // Keys include the "*." prefix so they match pfile keys exactly. Example: target
        // "/mnt/vdb", dataDir "data", SID "DST1" give data "/mnt/vdb/data", audit
        // "/mnt/vdb/admin/DST1/adump" and recovery "/mnt/vdb/FRA".
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("*.diagnostic_dest", MessageFormat.format("*.diagnostic_dest=''{0}''", vdbConfiguration.getMountConfiguration().getTarget()));
        String vdbDataDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), dataDir);
        replaceMap.put("*.db_create_online_log_dest_1", MessageFormat.format("*.db_create_online_log_dest_1=''{0}''", vdbDataDir));
        replaceMap.put("*.db_create_file_dest", MessageFormat.format("*.db_create_file_dest=''{0}''", vdbDataDir));
        String vdbAuditFileDestDir = MessageFormat.format("{0}/admin/{1}/adump", vdbConfiguration.getMountConfiguration().getTarget(), vdbConfiguration.getOracleVariables().getOracleDstSid());
        replaceMap.put("*.audit_file_dest", MessageFormat.format("*.audit_file_dest=''{0}''", vdbAuditFileDestDir));
        String dbRecoveryFileDestDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "FRA");
        replaceMap.put("*.db_recovery_file_dest", MessageFormat.format("*.db_recovery_file_dest=''{0}''", dbRecoveryFileDestDir));
        // A null list is allowed for callers that only need the map; otherwise the three
        // directories are appended in data, audit, recovery order.
        if (null != directoriesToCreate) {
            directoriesToCreate.add(vdbDataDir);
            directoriesToCreate.add(vdbAuditFileDestDir);
            directoriesToCreate.add(dbRecoveryFileDestDir);
        }
        return replaceMap;
    }

    /**
     * Replaces the directory of every file in the parameter value with newPathPrefix/dataDir,
     * optionally adding a counter to each file name
     */
    private String changePathForMultipleFilesInParameterValue(String wholeParameterLine, String dataDir, String newPathPrefix, boolean addCounterToResultFilename) {
        // Quotes are stripped and the line is split on every '=', so a value that itself contains
        // '=' keeps only its first part. A line with no '=' throws ArrayIndexOutOfBoundsException
        // at index 1. Example: "*.control_files='/u01/a/c1.ctl','/u02/b/c2.ctl'" with dataDir
        // "data", prefix "/mnt/vdb" and the counter on gives
        // "*.control_files='/mnt/vdb/data/c1.ctl_1','/mnt/vdb/data/c2.ctl_2'".
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            // "/".split("/") yields an empty array, so this guard leaves such an entry unchanged
            // instead of indexing at -1.
            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1]; // The last element in the path
                if (addCounterToResultFilename) {
                    // The "#" pattern keeps counters free of grouping separators, so the 1000th
                    // file gets "_1000", not "_1,000".
                    oldFileName = MessageFormat.format("{0}_{1,number,#}", oldFileName, i + 1); // Concatenate counter to the end of file name
                }
                String newPath = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
                parameterFilesSplit[i] = newPath;
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }

}
