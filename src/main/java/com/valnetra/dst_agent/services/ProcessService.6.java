package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.StringParameters;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProcessService {

    // Rewrites every file path of a "name=path1,path2" line onto the new prefix, dropping the first folders of each path
    private String changePathForMultipleFilesInParameterValueForLiveDB(String wholeParameterLine, String newPathPrefix,
                                                                       List<String> directoriesToCreate) {
        // Quotes are stripped before splitting. The line must contain '=' or index 1 throws, and
        // any text after a second '=' is not carried over.
        String[] parameterLineSplit = wholeParameterLine.replaceAll("'", "").split("=");
        // Collapsing "//" avoids empty segments inside the prefix. The leading "" of an absolute
        // prefix restores the leading slash after the join.
        String[] pathPrefixSplit = newPathPrefix.replaceAll("//", "/").split("/");
        String parameterName = parameterLineSplit[0];
        String parameterValue = parameterLineSplit[1];
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            replaceFoldersFromLeftSideOfPath(2, pathPrefixSplit, parameterFilesSplit, i);
            if (null != directoriesToCreate) {
                // The rewritten file path is recorded without quotes, and only when the caller
                // passes a list.
                directoriesToCreate.add(parameterFilesSplit[i].replaceAll("'", ""));
            }
        }
        return MessageFormat.format("{0}={1}", parameterName, StringUtils.join(parameterFilesSplit, ","));
    }

    private String replaceFoldersFromLeftSideOfPath(String originalPath, String newDataPath,
                                                    int removeFoldersFromLeftSideOfOriginalPath) {
        String[] oldPathSplitByParts = originalPath.replaceAll("//", "/").split("/");
        String[] pathPrefixSplit = newDataPath.replaceAll("//", "/").split("/");
        // split drops trailing empty strings, so only a path made of slashes gives zero parts and
        // is returned unchanged.
        if (oldPathSplitByParts.length > 0) {
            // Same stripping as the array overload, but the joined path is returned without
            // quotes.
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts, removeFoldersFromLeftSideOfOriginalPath + 1, oldPathSplitByParts.length);
            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            return StringUtils.join(newPath, "/");
        } else {
            return originalPath;
        }
    }

    /**
     * Moves each comma-separated file in the value under prefix/dataDir, keeping only its file
     * name.
     */
    private String changePathForMultipleFilesInValue(String wholeParameterLine, String dataDir,
                                                     String newPathPrefix) {
        String parameterValue = wholeParameterLine.replaceAll("'", "");
        String[] parameterFilesSplit = parameterValue.split(",");
        for (int i = 0; i < parameterFilesSplit.length; i++) {
            String[] oldPathSplitByParts = parameterFilesSplit[i].split("/");
            if (oldPathSplitByParts.length > 0) {
                String oldFileName = oldPathSplitByParts[oldPathSplitByParts.length - 1];
                // "/u01/app/redo1.log" with prefix "/mnt" and dataDir "data" becomes
                // "'/mnt/data/redo1.log'". In MessageFormat, '' yields one quote.
                parameterFilesSplit[i] = MessageFormat.format("''{0}/{1}/{2}''", newPathPrefix, dataDir, oldFileName);
            }
        }
        return StringUtils.join(parameterFilesSplit, ",");
    }

    private void replaceFoldersFromLeftSideOfPath(int removeFoldersFromLeftSideOfOriginalPath,
                                                  String[] pathPrefixSplit,
                                                  String[] parameterFilesSplit,
                                                  int i) {
        String parameterFilePath = parameterFilesSplit[i];
        String[] oldPathSplitByParts = parameterFilePath.replaceAll("//", "/").split("/");
        if (oldPathSplitByParts.length > 0) {
            // The +1 skips the empty first element of an absolute path. Removing 2 folders from
            // "/u01/oradata/ORCL/control01.ctl" keeps ["ORCL", "control01.ctl"], and under prefix
            // "/mnt/vdb" this becomes "'/mnt/vdb/ORCL/control01.ctl'". A path with fewer than 3
            // parts makes copyOfRange throw IllegalArgumentException.
            String[] removedFromLeft = Arrays.copyOfRange(oldPathSplitByParts, removeFoldersFromLeftSideOfOriginalPath + 1, oldPathSplitByParts.length);
            String[] newPath = ArrayUtils.addAll(pathPrefixSplit, removedFromLeft);
            parameterFilesSplit[i] = MessageFormat.format("''{0}''", StringUtils.join(newPath, "/"));
        }
    }

    /**
     * Rewrites an Oracle pfile in place for the target: drops, replaces or appends parameters,
     * then writes every kept line back.
     */
    private void replacePfileValues(String oraclePFilePath,
                                    VdbConfiguration vdbConfiguration,
                                    String dataDir,
                                    boolean isClusterDatabase,
                                    boolean isRacToRac,
                                    boolean isFirstStart) throws AgentException {

        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("*.audit_file_dest",
                MessageFormat.format("*.audit_file_dest=''{0}/admin/{1}/adump''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_create_file_dest",
                MessageFormat.format("*.db_create_file_dest=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        dataDir));
        replaceMap.put("*.db_create_online_log_dest_1",
                MessageFormat.format("*.db_create_online_log_dest_1=''{0}/{1}''",
                        vdbConfiguration.getMountConfiguration().getTarget(),
                        dataDir));
        replaceMap.put("*.diagnostic_dest",
                MessageFormat.format("*.diagnostic_dest=''{0}''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.db_unique_name",
                MessageFormat.format("*.db_unique_name=''{0}''",
                        vdbConfiguration.getOracleVariables().getOracleDstSid()));
        replaceMap.put("*.db_recovery_file_dest",
                MessageFormat.format("*.db_recovery_file_dest=''{0}/FRA''",
                        vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("*.log_archive_dest_10",
                "*.log_archive_dest_10='LOCATION=USE_DB_RECOVERY_FILE_DEST'");
        replaceMap.put("*.log_archive_dest_state_10",
                "*.log_archive_dest_state_10='ENABLE'");

        int oracleVersion = getMajorDatabaseReleaseNumber(vdbConfiguration);
        //remove OLD unnecessary params
        if (oracleVersion <= 11) {
            removeKeysList.add("*.fal_server");
            removeKeysList.add("*._deferred_log_dest_is_valid");
            removeKeysList.add("*.log_archive_config");
            removeKeysList.add("*.remote_listener");
            removeKeysList.add("*.pga_aggregate_limit");
        }

        if (isClusterDatabase) {
            replaceMap.put("*.cluster_database", "*.cluster_database=false");
            removeKeysList.add("*.encrypt_new_tablespaces");
            removeKeysList.add("*.use_large_pages");
            removeKeysList.add("*.sql92_security");
            // These keys carry the source SID prefix, e.g. "ORCL.thread". They are removed even
            // for RAC to RAC, where other SID-prefixed lines are kept.
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".instance_number");
            removeKeysList.add(vdbConfiguration.getOracleVariables().getOracleSrcSid() + ".thread");
        }

        removeKeysList.add("*.dg_broker_config_file1");
        removeKeysList.add("*.dg_broker_config_file2");
        removeKeysList.add("*.fal_server");
        removeKeysList.add("*.fal_client");
        removeKeysList.add("*.log_archive_config");
        replaceMap.put("*.dg_broker_start", "*.dg_broker_start=FALSE");

        // The existing local_listener line is removed unless an advanced param with exactly that
        // name is given.
        if (vdbConfiguration.getAdvancedParams().stream().noneMatch(ap -> StringParameters.local_listener.name().equals(ap.getName()))) {
            removeKeysList.add("*.local_listener");
        }
        // This runs after the defaults are put, so an advanced param with the same "*.name" key
        // overrides the default value.
        addOracleOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);
        boolean addDefaultDbRecoveryFileDestSize = true;
        List<String> lines = new ArrayList<>();
        File f1 = new File(oraclePFilePath);
        try (FileReader fr = new FileReader(f1); BufferedReader br = new BufferedReader(fr)) {
            String line;
            // The whole pfile is read into memory before the writer below opens it, because
            // FileWriter truncates the file on open. The loop ends only when removeCommentFromTail
            // returns null, so it has to pass the end-of-file null through.
            while ((line = removeCommentFromTail(br.readLine())) != null) {
                String[] split = line.split("=");
                // Lines without '=' or with nothing after it are kept unchanged, unless blank.
                // Only split[0] and split[1] are read, so a value holding '=' stays whole in the
                // kept line.
                if (split.length >= 2) {
                    String key = split[0].trim();
                    // Every *.log_archive_dest_N line is dropped before the replace map is
                    // checked. So the log_archive_dest_10 entry is never substituted in place; it
                    // stays in the map and is appended after the loop. log_archive_dest_state_10
                    // does not match this pattern and is replaced in place.
                    if (key.matches("(?i)\\*\\.log_archive_dest_\\d+")) {
                        line = "";
                    } else if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (!isRacToRac && line.contains(".__")) {
                        line = "";
                    } else if (!isRacToRac && isClusterDatabase && !key.startsWith("*.")) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        // Removing the entry means only the first line with this key is rewritten;
                        // a later duplicate falls through and is kept as is. Keys never seen in
                        // the file stay in the map and are added at the end.
                        line = replaceMap.remove(key);
                    } else if (line.startsWith("*.control_files=")) {
                        line = changePathForMultipleFilesInParameterValue(
                                line,
                                dataDir,
                                vdbConfiguration.getMountConfiguration().getTarget(),
                                isFirstStart);
                    } else if (line.startsWith("*.db_recovery_file_dest_size=")) {
                        // An invalid size line is dropped and the flag stays set, so the 10G
                        // default is appended instead.
                        if (isValidDbRecoveryFileDestSize(line)) {
                            addDefaultDbRecoveryFileDestSize = false;
                        } else {
                            line = "";
                        }
                    } else if (line.startsWith("*.db_name")) {
                        String oldValue = split[1].replaceAll("'", "").trim();
                        String newValue = vdbConfiguration.getOracleVariables().getOracleDstSid().toUpperCase().trim();
                        // The SID is written upper-cased. Outside the first start the line is
                        // rewritten only when the name already equals the target ignoring case;
                        // otherwise the original name is kept.
                        if (isFirstStart || oldValue.equalsIgnoreCase(newValue)) {
                            line = MessageFormat.format("*.db_name=''{0}''", newValue);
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
            // HashMap gives no order, so the appended lines come in no fixed order.
            lines.addAll(replaceMap.values());

        } catch (Exception ex) {
            String errorMsg = MessageFormat.format("Failed to read pfile content: ''{0}''. Errors: ''{1}''",
                    oraclePFilePath, ex.getMessage());
            throw new AgentException(errorMsg);
        }

        try (FileWriter fw = new FileWriter(f1); BufferedWriter out = new BufferedWriter(fw)) {
            for (String line : lines) {
                out.write(line);
                out.newLine();
            }

            out.flush();
        } catch (Exception ex) {
            String errorMsg = MessageFormat.format("Failed to write pfile content: ''{0}''. Errors: ''{1}''",
                    oraclePFilePath, ex.getMessage());
            throw new AgentException(errorMsg);
        }
    }

    private int getMajorDatabaseReleaseNumber(VdbConfiguration vdbConfiguration) throws AgentException {
        String oracleVersion = vdbConfiguration.getOracleVariables().getOracleVersion();
        String[] versionParts = oracleVersion.split("\\.");
        if (versionParts.length > 1) {
            return Integer.parseInt(versionParts[0]);
        } else {
            throw new AgentException(MessageFormat.format("OracleVersion ''{0}'' is malformed.", oracleVersion));
        }
    }

    /**
     * Merges user advanced params into the pfile edit. Names in SpecialParameters are skipped and
     * "remove" deletes the key. StringParameters values are quoted and the rest are written raw,
     * e.g. "*.processes=300".
     */
    private void addOracleOptionalParameters(VdbConfiguration vdbConfiguration,
                                             Map<String, String> replaceMap,
                                             List<String> removeKeysList) {
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());
        List<String> stringParameters = Arrays.stream(StringParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());
        vdbConfiguration.getVdbStatus().addLogMessage("Exclude following parameters: " + String.join(", ", excludeParameters), "DEBUG");
        // The exclusion test is an exact, case-sensitive name match. Replacement keys are "*."
        // plus the name, so the name must match the pfile key's case.
        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams()
                .stream()
                .filter(advancedParam1 -> !excludeParameters.contains(advancedParam1.getName()))
                .collect(Collectors.toList());
        boolean isJobQueueProcessParamAdded = false;
        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                // This name is matched ignoring case, unlike the others, and is always written as
                // "*.job_queue_processes".
                if ("job_queue_processes".equalsIgnoreCase(advancedParam.getName())) {
                    String jobQueueProcessValue = getEligibleJobQueueProcessesValue(advancedParam.getValue());
                    replaceMap.put("*.job_queue_processes", "*.job_queue_processes=" + jobQueueProcessValue);
                    isJobQueueProcessParamAdded = true;
                } else if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = MessageFormat.format("*.{0}", advancedParam.getName());
                    removeKeysList.add(keyToRemove);
                    vdbConfiguration.getVdbStatus()
                            .addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'null', it  will be removed from pfile parameters during parsing.",
                                    keyToRemove), "DEBUG");
                } else if (stringParameters.contains(advancedParam.getName())) {
                    replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}=''{1}''", advancedParam.getName(), advancedParam.getValue()));
                } else {
                    replaceMap.put(MessageFormat.format("*.{0}", advancedParam.getName()),
                            MessageFormat.format("*.{0}={1}", advancedParam.getName(), advancedParam.getValue()));
                }
            }
        }

        // Without an explicit value the target gets job_queue_processes=0.
        if (!isJobQueueProcessParamAdded) {
            replaceMap.put("*.job_queue_processes", "*.job_queue_processes=0");
        }
    }

    /**
     * Keys here are bare names, and entries are written unquoted as "name = value".
     */
    private void addMysqlOptionalParameters(VdbConfiguration vdbConfiguration,
                                            Map<String, String> replaceMap,
                                            List<String> removeKeysList) {
        List<String> excludeParameters = Arrays.stream(SpecialParameters.values())
                .map(Enum::name)
                .collect(Collectors.toList());

        vdbConfiguration.getVdbStatus().addLogMessage("Exclude following parameters: " + String.join(", ", excludeParameters), "DEBUG");
        List<AdvancedParam> advancedParams = vdbConfiguration.getAdvancedParams()
                .stream()
                .filter(advancedParam1 -> !excludeParameters.contains(advancedParam1.getName()))
                .collect(Collectors.toList());

        if (!advancedParams.isEmpty()) {
            for (AdvancedParam advancedParam : advancedParams) {
                if ("remove".equalsIgnoreCase(advancedParam.getValue())) {
                    String keyToRemove = advancedParam.getName();
                    removeKeysList.add(keyToRemove);
                    vdbConfiguration.getVdbStatus()
                            .addLogMessage(MessageFormat.format("Value of the special parameter ''{0}'' set as 'remove', it  will be removed from config parameters during parsing.",
                                    keyToRemove), "DEBUG");
                } else {
                    replaceMap.put(advancedParam.getName(), MessageFormat.format("{0} = {1}", advancedParam.getName(), advancedParam.getValue()));
                }
            }
        }
    }

    public void changeFileOrDirectoryPermissions(VdbConfiguration vdbConfiguration,
                                                 String fileOrDirectory) throws AgentException {
        String osUser;
        String osGroup;
        switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
            case ORACLE:
                osUser = vdbConfiguration.getOracleVariables().getOsUser();
                osGroup = vdbConfiguration.getOracleVariables().getOsGroup();
                break;
            // There is no separate group here. The group is the user, taken from the XtraBackup
            // params when present, else from the RDS params.
            case MYSQL:
                boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
                osUser = isXtraBackup
                        ? vdbConfiguration.getMysqlXtraBackupParameters().getOsUser()
                        : vdbConfiguration.getMysqlRdsParameters().getOsUser();
                osGroup = osUser;
                break;
            case POSTGRES:
                osUser = vdbConfiguration.getPostgresVariables().getOsUser();
                osGroup = vdbConfiguration.getPostgresVariables().getOsGroup();
                break;
            default:
                throw new AgentException("Unsupported VDB type: " + vdbConfiguration.getMountConfiguration().getVdbType());
        }

        String chmodOutput;
        try {
            chmodOutput = CommandLineExecutor.executeCommandLine(
                    GenericCommandBuilder.buildChangeOwnerCommand(
                            osUser,
                            osGroup,
                            fileOrDirectory),
                    vdbConfiguration);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to change permissions of target directory ({0}) . Shell exception: ''{1}'' ",
                    fileOrDirectory,
                    ExceptionUtils.getMessage(e)));
        }
        // The change-owner command must print nothing on success; any output at all is reported as
        // failure.
        if (StringUtils.isNotEmpty(chmodOutput)) {
            throw new AgentException(MessageFormat.format("Failed to change permissions of target directory ({0}) . Shell error: ''{1}''",
                    fileOrDirectory,
                    chmodOutput));
        }
    }

    public File[] findFiles(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));
        // The cast picks the FileFilter overload of listFiles, since WildcardFileFilter is also a
        // FilenameFilter. Matching ignores case and does not descend into subdirectories.
        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter, IOCase.INSENSITIVE));
        // listFiles returns null when the path is not a directory or an I/O error occurs; that
        // case and no match both raise.
        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else {
            String filesNames = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.joining("\n  "));
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + wildcardFilter + " found " + files.length + " file(s): \n" + filesNames);
            return files;
        }
    }

    public File findOnlyOneFile(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", wildcardFilter, searchPath));
        // Exactly one match is required. None or several raise, and several are listed in the
        // message.
        File[] files = new File(searchPath).listFiles((FileFilter) new WildcardFileFilter(wildcardFilter, IOCase.INSENSITIVE));
        if (files == null || files.length == 0) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", wildcardFilter, searchPath));
        } else if (files.length > 1) {
            List<String> pathnames = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                    wildcardFilter,
                    searchPath,
                    StringUtils.join(pathnames, " ; ")));
        } else {
            File file = files[0];
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + wildcardFilter + " found exactly one file: " + file.getAbsolutePath());
            return file;
        }
    }

    public File findOnlyOneFileRecursively(String searchPath, String regexFileFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Search ''{0}'' file in ''{1}'' directory.", regexFileFilter, searchPath));

        // This descends into every subdirectory. The regex is tested against file names only and
        // is case-sensitive.
        Collection<File> files = FileUtils.listFiles(
                new File(searchPath),
                new RegexFileFilter(regexFileFilter),
                DirectoryFileFilter.DIRECTORY
        );
        if (files.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed because no ''{0}'' files were found in ''{1}'' directory", regexFileFilter, searchPath));
        } else if (files.size() > 1) {

            List<String> pathList = files.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            throw new AgentException(MessageFormat.format("Failed because found more than one ''{0}'' file in directory ''{1}''. List of files: [{2}]",
                    regexFileFilter,
                    searchPath,
                    StringUtils.join(pathList, " ; ")));
        } else {
            // The size is exactly one here, so findFirst always has a value.
            File file = (files.stream().findFirst().get());
            vdbConfiguration.getVdbStatus().addLogMessage("Search " + regexFileFilter + " found exactly one file: " + file.getAbsolutePath());
            return file;
        }
    }
}
