package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

public class ProcessService {
    private final FileSystemService fileSystemService;

    public boolean isClusterResourceCanBeSafelyRemoved(VdbConfiguration vdbConfiguration, String gridOracleHome) throws Exception {
        String command = MessageFormat.format("{0}/bin/crsctl stat res -w \"NAME co ora.{1}.db\"", gridOracleHome, vdbConfiguration.getOracleVariables().getOracleDstSid());
        String sqlPlusCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv("grid", command);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing isServerPoolRegistered query: " + sqlPlusCommand);
        String output = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("isServerPoolRegistered query output: " + output);

        boolean isOffline = output.contains("STATE=OFFLINE");
        if (isOffline) {
            String pfileCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getOracleVariables().getOsUser(),
                    MessageFormat.format("srvctl config database -d {0} | grep pfile", vdbConfiguration.getOracleVariables().getOracleDstSid()));
            String pfileLocationOutput = CommandLineExecutor.executeCommandLine(pfileCommand, false, vdbConfiguration);
            if (StringUtils.isNotBlank(pfileLocationOutput)) {
                String[] split = pfileLocationOutput.split(":");
                if (split.length == 2) {
                    String filePath = split[1].trim();
                    Path path = Paths.get(filePath);
                    // removable only when the pfile lives under a main or secondary server pool directory
                    if (path.getNameCount() > 2) {
                        String firstPathElement = path.getName(0).toString();
                        String secondPathElement = path.getName(1).toString();
                        return (firstPathElement.equalsIgnoreCase("main_pool") || firstPathElement.equalsIgnoreCase("secondary_pool")) && secondPathElement.contains("0000");
                    }
                }
            }
        }
        return false;
    }

    public void stopPostgresCluster(VdbConfiguration vdbConfiguration) throws Exception {
        String logPath = MessageFormat.format("/{0}/logs", vdbConfiguration.getMountConfiguration().getTarget());
        fileSystemService.createDirectory(logPath);
        DatabaseVariables databaseVariables = vdbConfiguration.getMountConfiguration().isOracle() ?
                vdbConfiguration.getOracleVariables().toDatabaseVariables() : vdbConfiguration.getPostgresVariables().toDatabaseVariables();
        changeOwnerForFileOrDirectory(databaseVariables, logPath);
        String pgCtlLogAbsolutePath = MessageFormat.format("/{0}/logs/pg_ctl_stop.log", vdbConfiguration.getMountConfiguration().getTarget());
        String stopClusterCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "stop"));
        vdbConfiguration.getVdbStatus().addLogMessage("Executing shutdown Postgres Cluster: " + stopClusterCommand);
        String stopClusterOutput = CommandLineExecutor.executeCommandLine(stopClusterCommand, false, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Shutdown Postgres Cluster output: " + stopClusterOutput);
    }

    public void shutdownDestinationRacDB(VdbConfiguration vdbConfiguration) throws Exception {
        srvctlStopDatabase(vdbConfiguration, false);
    }

    public List<String> getOracleErrorLines(String output) {
        return getLines(output, ".*ORA-.*", "SQL> ");
    }

    public List<String> getRmanErrorLines(String output) {
        return getLines(output, ".*RMAN-.*", null);
    }

    public List<String> getSp2ErrorLines(String output) {
        return getLines(output, ".*SP2-.*", null);
    }

    public List<String> getTnsErrorLines(String output) {
        return getLines(output, ".*TNS-.*", null);
    }

    public List<String> getPlsErrorLines(String output) {
        return getLines(output, ".*PLS-.*", null);
    }

    public List<String> getOracleSelectLines(String output) {
        return getLines(output, ".*===file===.*", "===file===");
    }

    public List<String> getNidErrorLines(String output) {
        return getLines(output, ".*NID-.*", null);
    }

    public List<String> getPostgresErrorLines(String output) {
        return getLines(output, ".*ERROR:.*", null);
    }

    public List<String> getPowerShellErrorLines(String output) {
        return getLines(output, ".*FullyQualifiedErrorId.*", null);
    }

    public List<String> getMysqlErrorLines(String output) {
        return getLines(output, ".*ERROR \\d+ .*", null);
    }

    public List<String> getMysqldErrorLines(String output) {
        return getLines(output, ".*\\[ERROR\\]\\s+\\[MY-\\d+\\].*", null);
    }

    public List<String> getPgCtlErrorLines(String output) {
        return getLines(output, ".*FATAL: .*", null);
    }

    public List<String> getMysqlSuccessLines(String output) {
        return getLines(output, ".*mysqld.*ready for connections.*\\/tmp\\/acc-mysql-\\d+\\.sock.*port: \\d+.*", null);
    }

    public List<String> getBashErrorLines(String output) {
        return getLines(output, ".*bash:.*", null);
    }

    public List<String> getAnyErrorLines(String output, List<String> excludeErrorCodes) {
        List<String> result = new ArrayList<>();
        result.addAll(getRmanErrorLines(output));
        result.addAll(getOracleErrorLines(output));
        result.addAll(getSp2ErrorLines(output));
        result.addAll(getTnsErrorLines(output));
        result.addAll(getPlsErrorLines(output));
        result.addAll(getMysqlErrorLines(output));
        result.addAll(getMysqldErrorLines(output));
        if (excludeErrorCodes != null) {
            return excludeErrorCodes(result, excludeErrorCodes);
        }
        return result;
    }

    public List<String> excludeErrorCodes(List<String> errorLines, List<String> excludeErrorCodes) {
        if (excludeErrorCodes != null && !excludeErrorCodes.isEmpty()) {
            List<String> result = new ArrayList<>();
            for (String errorLine : errorLines) {
                String[] split = errorLine.split(":");
                if (split.length >= 2) {
                    String errorCode = split[0].trim();
                    if (!excludeErrorCodes.contains(errorCode)) {
                        result.add(errorLine);
                    }
                }
            }
            return result;
        }
        return errorLines;
    }

    private List<String> getLines(String content, String regex, String cutRegex) {
        List<String> lines = new ArrayList<>();
        for (String line : content.split("\\r?\\n")) {
            if (line.matches(regex)) {
                if (cutRegex != null) {
                    lines.add(line.replaceAll(cutRegex, ""));
                } else {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public void createCopyOfExistingOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
        File scriptFile = null;
        try {
            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
            String backupDirectoryPath = MessageFormat.format("{0}/dbs/{1}", vdbConfiguration.getOracleVariables().getOracleHome(), backupDirectoryName);
            if (Utils.isDirectoryExistAndNotEmpty(backupDirectoryPath)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Oracle system files backup directory ''{0}'' is not empty. Skip new backup creation", backupDirectoryPath), "WARNING");
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("No previous Oracle system files backup were found. Create new backup at ''{0}'' ", backupDirectoryPath));

                scriptFile = copyResourceFile("create_oracle_files_copy.sh", FileSystemService.TEMP_DIRECTORY, "create_oracle_files_copy.sh");
                changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), scriptFile.getAbsolutePath());

                List<String> scriptParameters = getDefaultScriptParameters(vdbConfiguration);
                scriptParameters.add(backupDirectoryName);

                vdbConfiguration.getVdbStatus().addLogMessage("Execute create copy of existing Oracle files");
                String scriptOutput = executeScript(vdbConfiguration.getOracleVariables(), FileSystemService.TEMP_DIRECTORY, scriptFile.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
                vdbConfiguration.getVdbStatus().addLogMessage("Copy of existing Oracle files execution output: " + scriptOutput);
            }
        } finally {
            if (scriptFile != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), scriptFile.getAbsolutePath());
            }
        }
    }

    public void restoreExistedOracleFiles(VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
        File scriptFile = null;
        try {
            scriptFile = copyResourceFile("restore_oracle_files_copy.sh", FileSystemService.TEMP_DIRECTORY, "restore_oracle_files_copy.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), scriptFile.getAbsolutePath());
            String backupDirectoryName = "ACC_BACKUP_FOR_" + Paths.get(vdbConfiguration.getMountConfiguration().getTarget()).getFileName().toString();
            List<String> scriptParameters = new ArrayList<String>() {{
                add(vdbConfiguration.getOracleVariables().getOracleDstSid());
                add(vdbConfiguration.getMountConfiguration().getTarget());
                add(vdbConfiguration.getOracleVariables().getOracleHome());
                add(backupDirectoryName);
            }};
            vdbConfiguration.getVdbStatus().addLogMessage("Execute restore existed Oracle files " + scriptFile.getAbsolutePath());
            String scriptOutput = executeScript(vdbConfiguration.getOracleVariables(), FileSystemService.TEMP_DIRECTORY, scriptFile.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().addLogMessage("Restore existed Oracle files script output: " + scriptOutput);
        } finally {
            if (scriptFile != null) {
                Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), scriptFile.getAbsolutePath());
            }
        }
    }

    public void findAndInitializeSrcOracleSid(String searchPath, String wildcardFilter, VdbConfiguration vdbConfiguration) throws AgentException {
        String fileName = findOnlyOneFile(searchPath, wildcardFilter, vdbConfiguration).getName();
        String sidFromFileName = Utils.extractSidFromFileName(fileName, wildcardFilter);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Previous SID: {0} (extracted from {1}/{2})", sidFromFileName, searchPath, fileName));
        vdbConfiguration.getOracleVariables().setOracleSrcSid(sidFromFileName);
    }

    public String getDbProcesses(VdbConfiguration vdbConfiguration) throws Exception {
        VdbType vdbType = vdbConfiguration.getMountConfiguration().getVdbType();
        String getDbProcessesCommand;
        String osUser;
        switch (vdbType) {
            case ORACLE:
                getDbProcessesCommand = GenericCommandBuilder.buildGetOracleProcessesCommand();
                osUser = vdbConfiguration.getOracleVariables().getOsUser();
                break;
            case MYSQL: {
                getDbProcessesCommand = GenericCommandBuilder.buildGetMysqlProcessesCommand(vdbConfiguration.getMountConfiguration().getTarget());
                boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
                osUser = isXtraBackup ? vdbConfiguration.getMysqlXtraBackupParameters().getOsUser() : vdbConfiguration.getMysqlRdsParameters().getOsUser();
                break;
            }
            case POSTGRES:
                getDbProcessesCommand = GenericCommandBuilder.buildGetPostgresProcessesCommand();
                osUser = vdbConfiguration.getPostgresVariables().getOsUser();
                break;
            default:
                throw new IllegalArgumentException("Unsupported VDB type: " + vdbType);
        }

        String getDbProcessesCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, getDbProcessesCommand);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Executing get {0} processes script using command line: {1}", vdbType.name(), getDbProcessesCommandAsOsUser));

        String commandOutput = CommandLineExecutor.executeCommandLine(getDbProcessesCommandAsOsUser, true, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Get {0} processes command line output: {1}", vdbType.name(), commandOutput));
        return commandOutput;
    }

    public boolean isOracleInstanceUp(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        return getOracleInstancePid(vdbConfiguration, searchSid) > 0;
    }

    public long getOracleInstancePid(VdbConfiguration vdbConfiguration, String searchSid) throws Exception {
        String oracleProcessesList = getDbProcesses(vdbConfiguration);
        String searchProcessName = "ora_pmon_" + searchSid;
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            String processName = columns[0];
            if (columns.length == 2 && processName.equalsIgnoreCase(searchProcessName)) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    public long getMysqlInstancePid(VdbConfiguration vdbConfiguration) throws Exception {
        String oracleProcessesList = getDbProcesses(vdbConfiguration);
        return Arrays.stream(oracleProcessesList.split("\\r?\\n")).map(s -> {
            String[] columns = s.split("\\s+");
            if (s.contains(vdbConfiguration.getMountConfiguration().getTarget()) && columns.length > 1 && StringUtils.isNumeric(columns[1])) {
                return columns[1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    public long getPostgresInstancePid(VdbConfiguration vdbConfiguration) throws Exception {
        String dbProcessesList = getDbProcesses(vdbConfiguration);
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();

        return Arrays.stream(dbProcessesList.split("\\r?\\n")).map(s -> {
            if (s.contains(localDataDir)) {
                String[] columns = s.split("\\s+");
                return columns[columns.length - 1];
            }
            return null;
        }).filter(Objects::nonNull).mapToLong(Long::valueOf).findAny().orElse(0);
    }

    public String getGridOracleHome(VdbConfiguration vdbConfiguration) throws Exception {
        String echoGridOracleHomeCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv("grid", GenericCommandBuilder.buildEchoGridOracleHome());
        vdbConfiguration.getVdbStatus().addLogMessage("Executing get ORACLE_HOME variable from 'grid' user using command line: " + echoGridOracleHomeCommandAsOracleUser);

        String gridOracleHome = CommandLineExecutor.executeCommandLine(echoGridOracleHomeCommandAsOracleUser, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage("ORACLE_HOME variable from 'grid' user command line output: " + gridOracleHome);
        if (StringUtils.isEmpty(gridOracleHome)) {
            throw new AgentException("Failed to get ORACLE_HOME variable from 'grid' user.");
        }
        return gridOracleHome;
    }

    public List<String> getOracleClusterNodes(VdbConfiguration vdbConfiguration, String gridOracleHome) throws Exception {
        String clusterNodeListCommandAsRootUser = GenericCommandBuilder.buildGetClusterNodeListCommand(gridOracleHome);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing get listing of the cluster nodes using command line: " + clusterNodeListCommandAsRootUser);

        String clusterNodeList = CommandLineExecutor.executeCommandLine(clusterNodeListCommandAsRootUser, vdbConfiguration);

        vdbConfiguration.getVdbStatus().addLogMessage("ORACLE_HOME variable from 'grid' user command line output: " + clusterNodeList);
        if (StringUtils.isEmpty(clusterNodeList)) {
            throw new AgentException("Failed to get listing of the cluster nodes.");
        }
        return Arrays.stream(clusterNodeList.split("\\r?\\n")).map(String::trim).collect(Collectors.toList());
    }

    public void srvctlAddDatabase(VdbConfiguration vdbConfiguration) throws Exception {
        String srvctlAddDatabaseCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), GenericCommandBuilder.buildSrvctlAddDatabaseCommand(vdbConfiguration));
        vdbConfiguration.getVdbStatus().addLogMessage("Executing add database command using Server Control Utility. Command line:\n" + srvctlAddDatabaseCommandAsUser);

        String srvctlAddDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(srvctlAddDatabaseCommandAsUser, vdbConfiguration);
        List<String> srvctlAddDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlAddDatabaseCommandOutput), getCopyOfAllExcludedErrorCodes());
        if (!srvctlAddDatabaseErrors.isEmpty()) {
            throw new AgentException("Failed to add database using Server Control Utility. Command output:\n" + srvctlAddDatabaseCommandOutput);
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility added database successfully. Command output:\n" + srvctlAddDatabaseCommandOutput);
    }

    public void srvctlRemoveDatabase(VdbConfiguration vdbConfiguration, boolean ignoreExitCode) throws Exception {
        String srvctlRemoveDatabaseCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), GenericCommandBuilder.buildSrvctlRemoveDatabaseCommand(vdbConfiguration));
        String srvctlRemoveDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(srvctlRemoveDatabaseCommandAsUser, ignoreExitCode, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Executed remove database command using Server Control Utility.\nCommand line:" + srvctlRemoveDatabaseCommandAsUser + "\nCommand output:\n" + srvctlRemoveDatabaseCommandOutput);
        List<String> srvctlRemoveDatabaseErrors = excludeErrorCodes(getOracleErrorLines(srvctlRemoveDatabaseCommandOutput), getCopyOfAllExcludedErrorCodes());
        if (srvctlRemoveDatabaseErrors.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility removed database successfully. Command output:\n" + srvctlRemoveDatabaseCommandOutput);
        } else {
            String message = "Failed to remove database using Server Control Utility. Command output:\n" + srvctlRemoveDatabaseCommandOutput;
            if (!ignoreExitCode) {
                throw new AgentException(message);
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage("[IGNORED] " + message, "WARNING");
            }
        }
    }

    public void srvctlAddInstance(VdbConfiguration vdbConfiguration, String racNodeName, String racInstance) throws Exception {
        String srvctlAddInstanceCommand = GenericCommandBuilder.buildSrvctlAddInstanceCommand(vdbConfiguration, racNodeName, racInstance);
        vdbConfiguration.getVdbStatus().addLogMessage("Executing add database instance using Server Control Utility. Command line: " + srvctlAddInstanceCommand);

        String srvctlAddInstanceCommandAsUser = GenericCommandBuilder.buildBashExecuteAsUserWithParams(vdbConfiguration.getOracleVariables().toDatabaseVariables(), srvctlAddInstanceCommand);
        String srvctlAddDatabaseCommandAsUserOutput = CommandLineExecutor.executeCommandLine(srvctlAddInstanceCommandAsUser, vdbConfiguration);
        List<String> srvctlAddInstanceErrors = excludeErrorCodes(getOracleErrorLines(srvctlAddDatabaseCommandAsUserOutput), getCopyOfAllExcludedErrorCodes());
        if (!srvctlAddInstanceErrors.isEmpty()) {
            throw new AgentException("Failed to add instance using Server Control Utility. Command output: " + srvctlAddDatabaseCommandAsUserOutput);
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Server Control Utility added instance successfully. Command output: " + srvctlAddDatabaseCommandAsUserOutput);
    }

}
