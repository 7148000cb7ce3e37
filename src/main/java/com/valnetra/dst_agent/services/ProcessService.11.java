package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.WalletConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class runs the OS-level scripts and commands that bring a VDB up on its mount target: the
 * Oracle RAC start script, the wallet restore, and Postgres cluster creation and start.
 */
public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    private final FileSystemService fileSystemService;

    /**
     * The start script is copied into the mount's scripts directory and is not deleted here; its
     * path is handed back through rmList. The script takes positional arguments in this order:
     * SID, Oracle home, grid home, data directory under the mount, and DB unique name.
     */
    private void executeRacToRacStartScript(VdbConfiguration vdbConfiguration, List<String> rmList, String gridOracleHome, String dataDir) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        final String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
        File startScript = copyResourceFile("restore_script_14_rac2rac_start.sh", vdbScriptsDirectoryPath, "restore_script_14_rac2rac_start.sh");
        rmList.add(startScript.getAbsolutePath());
        changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), startScript.getAbsolutePath());
        List<String> scriptParameters = new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
            add(gridOracleHome);
            add(vdbConfiguration.getMountConfiguration().getTarget() + "/" + dataDir);
            add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        }};
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute Rac to Rac start script {0}", startScript.getAbsolutePath()));
        String scriptOutput = executeScript(vdbConfiguration, startScript.getName(), scriptParameters, vdbConfiguration.getOracleVariables().getOracleDstSid(), vdbConfiguration.getVdbStatus().getLogs());
        // Oracle error lines whose codes are in the excluded list are tolerated. Any remaining
        // line fails the run, and the success log message is then never written.
        List<String> scriptErrors = excludeErrorCodes(getOracleErrorLines(scriptOutput), getCopyOfAllExcludedErrorCodes());
        if (!scriptErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Failed to execute Rac to Rac start script: {0}", StringUtils.join(scriptErrors, "; ")));
        }
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Rac to Rac start script executed in {0}, execution output : {1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), scriptOutput));
    }

    /**
     * Returns the new wallet location and source, or null when there is no wallet.path file or the
     * wallet directory does not match either case below.
     */
    private WalletConfiguration restoreWallet(VdbConfiguration vdbConfiguration) throws IOException, AgentException, InterruptedException {
        // The file name is matched case-insensitively. If several files match, only the first
        // returned by listFiles is read. A missing directory gives null, which counts as no file.
        File[] walletPathFile = new File(vdbConfiguration.getMountConfiguration().getTarget()).listFiles((FileFilter)new WildcardFileFilter("wallet.path", IOCase.INSENSITIVE));
        List<String> walletFileContent = ArrayUtils.isNotEmpty((Object[]) walletPathFile) ? FileUtils.readLines(walletPathFile[0], Charsets.UTF_8) : null;
        // wallet.path must hold one or two lines. The first is the source wallet path; the
        // optional second is a WalletSource constant name. Any other line count skips the restore
        // and returns null. An unknown name on line two makes valueOf throw
        // IllegalArgumentException.
        if (walletFileContent != null && walletFileContent.size() > 0 && walletFileContent.size() < 3) {
            String srcWalletPath = walletFileContent.get(0);
            WalletConfiguration.WalletSource walletSource = walletFileContent.size() > 1 ? WalletConfiguration.WalletSource.valueOf(walletFileContent.get(1)) : null;
            // listFiles returns null when the wallet directory does not exist, so neither case
            // below applies in that situation.
            File[] walletFiles = new File(vdbConfiguration.getMountConfiguration().getTarget() + "/wallet").listFiles((FileFilter)new WildcardFileFilter("*", IOCase.INSENSITIVE));
            // wallet source may have null value, this case should be considered as sqlnet (case with only 2 files inside)
            boolean sqlNetCase = (walletFiles != null && walletFiles.length == 2 && (walletSource == null || walletSource == WalletConfiguration.WalletSource.SQLNET));

            // wallet root source only needs a non-empty wallet directory
            boolean walletRootCase = walletFiles != null && walletFiles.length > 0 && WalletConfiguration.WalletSource.WALLET_ROOT.equals(walletSource);
            if (sqlNetCase || walletRootCase) {
                // Everything up to and including the last slash is kept, and the unique name
                // replaces the final segment. For example, "/u01/wallets/ORCL" with unique name
                // "VDB1" gives "/u01/wallets/VDB1". A path with no slash gives an empty base, so
                // the result is the unique name alone.
                String srcWalletPathBase = srcWalletPath.substring(0, srcWalletPath.lastIndexOf("/") + 1);
                String dstWalletPath = srcWalletPathBase + vdbConfiguration.getOracleVariables().getDbUniqueName();
                final String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";

                final String scriptFileName = walletRootCase ? "restore_wallet_walletroot.sh" : "restore_wallet_sqlnet.sh";
                final File restoreWalletScript = copyResourceFile(scriptFileName, vdbScriptsDirectoryPath, scriptFileName);
                changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreWalletScript.getAbsolutePath());
                vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Execute rename script: " + restoreWalletScript.getAbsolutePath());
                // The restore script is deleted in the finally block even when it fails, unlike
                // the RAC start script, whose path goes to rmList.
                try {
                    List<String> scriptParameters = new ArrayList<String>();
                    scriptParameters.add(vdbConfiguration.getMountConfiguration().getTarget());
                    scriptParameters.add(dstWalletPath);
                    executeScript(vdbConfiguration, restoreWalletScript.getName(), scriptParameters, vdbConfiguration.getVdbStatus().getLogs());
                } finally {
                    Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), restoreWalletScript.getAbsolutePath());
                }
                return new WalletConfiguration(dstWalletPath, walletSource);
            }
        }
        return null;
    }

    /**
     * Throws when the group command prints nothing. Otherwise it returns "oinstall" if it is
     * listed, in any case, or else the first whitespace-separated token.
     */
    public String getFirstGroupForUser(String osUser, VdbStatus vdbStatus) throws AgentException, IOException, InterruptedException {
        vdbStatus.addLogMessage(MessageFormat.format("Finding out the groups to which user ''{0}'' belongs.", osUser));
        String userGroupsOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildGetGroupForUserCommand(osUser), vdbStatus);
        if (StringUtils.isBlank(userGroupsOutput)) {
            throw new AgentException(MessageFormat.format("Failed to get groups to which ''{0}'' user belongs. No groups received.", osUser));
        } else {
            String[] groups = userGroupsOutput.split("\\s+");
            // prefer "oinstall" when the user belongs to it
            String group = Arrays.stream(groups).filter(g -> "oinstall".equalsIgnoreCase(g)).findFirst().orElse(groups[0]);
            vdbStatus.addLogMessage(MessageFormat.format("Found {0,number,#} group{1}, choose the first group from the list - {2}", groups.length, groups.length > 1 ? "s" : "", group));
            return group;
        }
    }

    private boolean isValidDbRecoveryFileDestSize(String line) {
        String[] lineSplit = line.split("=");
        // Accepts "key=value" only when there is exactly one '=', the trimmed value starts with a
        // digit, and its digits and dots are not all zeros. For example, "=10G" and "=0.5G" pass,
        // while "=0G", "=00" and "a=b=c" fail.
        return lineSplit.length == 2 && StringUtils.isNotBlank(lineSplit[1]) && lineSplit[1].trim().matches("\\d.*") && !lineSplit[1].replaceAll("[^\\d.]", "")
                .trim().matches("0+");
    }

    /**
     * dataDir is appended to the mount target with no separator added. The directory is handed to
     * the database OS user before the cluster is created in it.
     */
    public void createEmptyPostgresCluster(VdbConfiguration vdbConfiguration) throws Exception {
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        fileSystemService.createDirectory(localDataDir);
        changeOwnerForFileOrDirectory(vdbConfiguration.getPostgresVariables().toDatabaseVariables(), localDataDir);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Local cluster directory ''{0}'' created.", localDataDir));
        String command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildCreateClusterPostgres(vdbConfiguration));
        String createClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create Postgres Cluster completed successfully. Execution output:\n{0}", createClusterOutput));
        // the created cluster content is removed, only the prepared directory is kept
        String removeLocalPostgresClusterDirectoryCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*"));
        String removeClusterDirectoryOutput = CommandLineExecutor.executeCommandLine(removeLocalPostgresClusterDirectoryCommand, vdbConfiguration);
        // The removal command is expected to print nothing, so any output at all is reported as an
        // error.
        if (StringUtils.isNotEmpty(removeClusterDirectoryOutput)) {
            throw new AgentException(MessageFormat.format("Error on Local Postgres Cluster directory removing: ''{0}''. Command output: ''{1}'' ", removeLocalPostgresClusterDirectoryCommand, removeClusterDirectoryOutput));
        }
        vdbConfiguration.getVdbStatus().addLogMessage("Local Postgres Cluster directory cleared.");
    }

    /**
     * The order matters: the data directory is prepared, the cluster is started, hba_file and
     * archive_mode are set, the cluster is restarted, promoted on the first start, and finally the
     * user password is altered and the database list is recorded.
     */
    public void startPostgresDB(VdbConfiguration vdbConfiguration, boolean isFirstStart) throws Exception {
        String pgCtlLogAbsolutePath = MessageFormat.format("{0}/logs/pg_ctl_start.log", vdbConfiguration.getMountConfiguration().getTarget());
        renamePgDataDirIfNecessary(vdbConfiguration);
        fixSymlinksIfExists(vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage("Removing GI Cluster Process PID.");
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        // A leftover postmaster.pid in the data directory would make the server treat the cluster
        // as already running. Any output from the removal command counts as failure.
        String removePidFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*.pid"));
        String removeClusterPidOutput = CommandLineExecutor.executeCommandLine(removePidFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeClusterPidOutput)) {
            throw new AgentException(MessageFormat.format("Error on GI Cluster Process PID removing: ''{0}''. Command output: ''{1}'' ", removePidFilesCommand, removeClusterPidOutput));
        }
        // A standby.signal or recovery.signal file would start the server in recovery. Removing
        // them is done before the first start.
        String removeSignalFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/*.signal"));
        String removeClusterSignalOutput = CommandLineExecutor.executeCommandLine(removeSignalFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeClusterSignalOutput)) {
            throw new AgentException(MessageFormat.format("Error on GI Cluster Signal files removing: ''{0}''. Command output: ''{1}'' ", removeSignalFilesCommand, removeClusterSignalOutput));
        }
        String removeGiLogFilesCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildRemoveFileCommand(localDataDir + "/log/*"));
        String removeGiLogOutput = CommandLineExecutor.executeCommandLine(removeGiLogFilesCommand, vdbConfiguration);
        if (StringUtils.isNotEmpty(removeGiLogOutput)) {
            throw new AgentException(MessageFormat.format("Error on old GI log files removing: ''{0}''. Command output: ''{1}'' ", removeGiLogFilesCommand, removeGiLogOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Process PID, Signal files and old GI log files removed.");
        // postgresql.auto.conf holds ALTER SYSTEM settings, so deleting it drops any such
        // overrides before the first start. The hba_file and archive_mode settings below are then
        // written into a fresh file.
        String expectedAutoConfLocation = MessageFormat.format("{0}/{1}", localDataDir, "postgresql.auto.conf");
        if (Files.exists(Paths.get(expectedAutoConfLocation))) {
            Utils.removeFileSilently(vdbConfiguration.getVdbStatus(), expectedAutoConfLocation);
        }
        String archivesDataDir = MessageFormat.format("{0}/{1}", localDataDir, "archives");
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create archives directory ''{0}''", archivesDataDir));
        // The archives directory is created as the Postgres OS user so that the server owns it.
        fileSystemService.createDirectoryAsOsUser(archivesDataDir, vdbConfiguration.getPostgresVariables().getOsUser(), vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Archives directory ''{0}'' created.", archivesDataDir));
        vdbConfiguration.getVdbStatus().addLogMessage("Modifying 'postgresql.conf'");
        String expectedPostgresqlConfLocation = MessageFormat.format("{0}/{1}", localDataDir, "postgresql.conf");
        replacePostgresqlConfValues(expectedPostgresqlConfLocation, vdbConfiguration);
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("'postgresql.conf' modified, content after the changes:\n" + FileUtils.readFileToString(new File(expectedPostgresqlConfLocation), Charsets.UTF_8));
        vdbConfiguration.getVdbStatus().addLogMessage("Starting Postgres Cluster");
        String command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "start"));
        String startClusterOutput = CommandLineExecutor.executeCommandLine(command, true, vdbConfiguration);
        // Errors are read from the pg_ctl log file written to the mount's logs directory, not from
        // the command output. Any error line found aborts the start.
        String pgCtlLogFileContent = FileUtils.readFileToString(new File(pgCtlLogAbsolutePath), Charsets.UTF_8);
        List<String> pgCtlExecutionErrors = getPgCtlErrorLines(pgCtlLogFileContent);
        if (!pgCtlExecutionErrors.isEmpty()) {
            throw new AgentException(MessageFormat.format("Postgres start failed with errors:\n{0}.\nFull execution output:\n{1}", StringUtils.join(pgCtlExecutionErrors, ";\n"), pgCtlLogFileContent));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Start Postgres Cluster completed successfully. Execution output:\n{0}", startClusterOutput));
        String pgConfigOldLocation = null;
        Path expectedPgConfigPath = Paths.get(expectedPostgresqlConfLocation);
        if (!Files.exists(expectedPgConfigPath)) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres config file not found at mounted directory ''{0}''. Will create a copy of default config.", localDataDir));
            command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand("show config_file", vdbConfiguration));
            pgConfigOldLocation = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
            if (StringUtils.isBlank(pgConfigOldLocation)) {
                throw new AgentException("Failed to query Postgres config file location.");
            }
            pgConfigOldLocation = pgConfigOldLocation.replaceAll("\\r?\\n", "").trim();
        } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Postgres config file found at mounted directory ''{0}''. Will use it as a default config.", localDataDir));
        }
        File pPgHbaFile = copyResourceFile("pg_hba.conf", localDataDir, "pg_hba.conf");
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Postgres hba file with default config copied to directory ''{0}''.", localDataDir));
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Switch Postgres config from default to VDB copy located at {0} and {1}", expectedPgConfigPath, pPgHbaFile.getAbsolutePath()));
        // hba_file and archive_mode only take effect after a server restart, which is why the stop
        // and second start below follow these two statements.
        String alterHbaPathSql = MessageFormat.format("alter system set hba_file=\"{0}\"", pPgHbaFile.getAbsolutePath());
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand(alterHbaPathSql, vdbConfiguration));
        String alterPgHbaLocationOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        // psql must answer exactly "ALTER SYSTEM" after trimming. Any other output, including a
        // warning line, is treated as failure.
        if (!"ALTER SYSTEM".equals(alterPgHbaLocationOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter hba_file failed with error: {0}", alterPgHbaLocationOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("hba_file has been altered successfully");
        vdbConfiguration.getVdbStatus().addLogMessage("Enable Postgres archive_mode for the correct operation of the backup and snapshots.");
        String enableArchiveModeSql = "alter system set archive_mode=on;";
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand(enableArchiveModeSql, vdbConfiguration));
        String disableArchiveModeSqlOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        if (!"ALTER SYSTEM".equals(disableArchiveModeSqlOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter archive_mode failed with error: {0}", disableArchiveModeSqlOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Enable Postgres archive_mode has been done");
        // restart the cluster so the altered settings take effect
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "stop"));
        String stopClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Stop Postgres Cluster completed successfully. Execution output:\n{0}", stopClusterOutput));
        // pgConfigOldLocation is set only when postgresql.conf was missing from the data
        // directory. The default file is copied while the server is stopped, and the copy must
        // then exist at the expected path.
        if (StringUtils.isNotBlank(pgConfigOldLocation)) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Default Postgres config file found at ''{0}'' directory. Copy it to DataDir ''{1}''", pgConfigOldLocation, localDataDir));
            fileSystemService.copyFile(pgConfigOldLocation, localDataDir, vdbConfiguration.getPostgresVariables().getOsUser());
            if (!Files.exists(expectedPgConfigPath)) {
                throw new AgentException(MessageFormat.format("Failed to copy Postgres config file from ''{0}'' to ''{1}''", pgConfigOldLocation, localDataDir));
            }
        }
        command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildControlClusterPostgres(vdbConfiguration, pgCtlLogAbsolutePath, "start"));
        String secondStartClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(MessageFormat.format("Start Postgres Cluster completed successfully. Execution output:\n{0}", secondStartClusterOutput));
        // Promotion runs only on the first start and only when the server does not report itself
        // as primary. The PATH given to the promote command is fixed and includes the PostgreSQL
        // 14 binaries directory.
        if (isFirstStart && !isPrimaryPostgresDb(vdbConfiguration.getPostgresVariables(), vdbConfiguration.getVdbStatus())) {
            logger.debug("It's going to promote Postgres VDB from slave to read/write mode:");
            String pathValue = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/snap/bin:/usr/lib/postgresql/14/bin/";
            command = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPromoteClusterPostgres(vdbConfiguration, pathValue));
            String promoteClusterOutput = CommandLineExecutor.executeCommandLine(command, vdbConfiguration);
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Promote Postgres Cluster completed successfully. Execution output:\n{0}", promoteClusterOutput));
        }
        // Subscription removal runs only on the first start, after any promotion, so it runs
        // against the read/write server.
        if (isFirstStart) {
            removeSubscriptionsFromPgDb(vdbConfiguration);
        }
        alterPgDbUserPassword(vdbConfiguration);
        String postgresDatabases = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), GenericCommandBuilder.buildPostgresInlineSqlCommand("SELECT datname FROM pg_database WHERE datistemplate = false", vdbConfiguration)), vdbConfiguration);
        // The database names come back one per line and are stored comma separated. For example,
        // "postgres\n app\n" becomes "postgres, app".
        postgresDatabases = new BufferedReader(new StringReader(postgresDatabases)).lines().map(String::trim).collect(Collectors.joining(", "));
        vdbConfiguration.getVdbStatus().setDatabases(postgresDatabases);
        vdbConfiguration.getVdbStatus().markStepCompleted();
    }
}
