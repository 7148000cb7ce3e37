package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.PostgresVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valnetra.dst_agent.acc_dbutils.FileUtils.listSymlinks;
import static com.valnetra.dst_agent.acc_dbutils.FileUtils.replaceFirstTwoDirs;
import static com.valnetra.dst_agent.utils.CommandLineExecutor.executeCommandLine;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.alterPgDbUserPasswordCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildBashExecuteAsUserWithEnv;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildChangeOwnerCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildMoveCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.buildPostgresInlineSqlCommand;
import static com.valnetra.dst_agent.utils.GenericCommandBuilder.removeSubscriptionsFromPgDbCommand;
import static java.util.Arrays.stream;
import static java.util.Collections.emptyList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

    /**
     * Recreates the tablespace symlinks found in PGDATA/pg_tblspc so that they point into the VDB mount target.
     *
     * @param vdbConfiguration VdbConfiguration
     * @throws IOException if the symlinks cannot be listed
     */
    private static void fixSymlinksIfExists(VdbConfiguration vdbConfiguration) throws IOException {
        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        Path pgTblspc = Paths.get(localDataDir + "/pg_tblspc");
        Map<String, String> tablespaceSymlinks = listSymlinks(pgTblspc);
        if (!tablespaceSymlinks.isEmpty()) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("{0,number,#} symlinks found in the Postgres Data directory folder ''{1}''", tablespaceSymlinks.size(), pgTblspc.toAbsolutePath()));
            for (Map.Entry<String, String> symlinkEntry : tablespaceSymlinks.entrySet()) {
                String symlinkName = symlinkEntry.getKey();
                String symlinkTarget = symlinkEntry.getValue();
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Removing the symlink {0}.", symlinkName));
                String removeSymlinkCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(),  MessageFormat.format("rm {0}/{1}", pgTblspc.toAbsolutePath(), symlinkName));
                CommandLineExecutor.executeCommandLine(removeSymlinkCommand,vdbConfiguration);

                String symlinkTargetFixed = replaceFirstTwoDirs(symlinkTarget, vdbConfiguration.getMountConfiguration().getTarget());
                String symlinkNameAbsolutePath = MessageFormat.format("{0}/{1}", pgTblspc.toAbsolutePath(), symlinkName);
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Create symlink with same name ''{0}'', but map it to VDB path ''{1}''.", symlinkName, symlinkNameAbsolutePath));
                String createSymlinkCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), MessageFormat.format("ln -s {0} {1}", symlinkTargetFixed, symlinkNameAbsolutePath));
                CommandLineExecutor.executeCommandLine(createSymlinkCommand,vdbConfiguration);

                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Give ownership on the symlink ''{0}'' to ''{1}''.", symlinkName, vdbConfiguration.getPostgresVariables().getOsUser()));
                CommandLineExecutor.executeCommandLine(buildChangeOwnerCommand(vdbConfiguration.getPostgresVariables().getOsUser(), vdbConfiguration.getPostgresVariables().getOsUser(), symlinkNameAbsolutePath), vdbConfiguration.getVdbStatus());
            }
        } else vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("No symlinks found in the Postgres Data directory folder ''{0}''", pgTblspc.toAbsolutePath()));
    }

    /**
     * Method removes subscription from DB cluster
     *
     * @param vdbConfiguration affected VDB configuration with postgresVariables
     * @throws IOException if cannot start command line
     * @throws InterruptedException if command line execution interrupted
     */
    private static void removeSubscriptionsFromPgDb(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException {
        try {
            vdbConfiguration.getVdbStatus().addLogMessage("Postgres subscriptions remove has been started");
            PostgresVariables variables = vdbConfiguration.getPostgresVariables();

            List<String> dbNames = getPgDatabaseNamesInCluster(vdbConfiguration);
            for (String dbName : dbNames) {
                dbName = dbName.trim();
                if (isNotBlank(dbName)) {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Try to get rid of subscriptions for database ''{0}'' ", dbName));
                    String command = removeSubscriptionsFromPgDbCommand(variables, dbName);
                    String commandOutput = executeCommandLine(buildBashExecuteAsUserWithEnv(variables.getOsUser(), command), vdbConfiguration);
                    if (commandOutput.toLowerCase().contains("error:") || commandOutput.toLowerCase().contains("error ")) {
                        throw new AgentException(MessageFormat.format("Error during removing subscriptions in Postgres: ''{0}''. Command output: ''{1}'' ", command, commandOutput));
                    } else vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Successfully removed subscriptions for database ''{0}'' ", dbName));
                }
            }

            String successLogMessage = "All postgres subscriptions have been successfully removed";
            logger.info(successLogMessage);
            vdbConfiguration.getVdbStatus().addLogMessage(successLogMessage);
        } catch (Exception e) {
            logger.error("Could not remove subscriptions due to error", e);
            throw e;
        }
    }

    /**
     * Method returns list of all DBs in cluster
     *
     * @return list containing DB names (except new line char)
     */
    private static List<String> getPgDatabaseNamesInCluster(VdbConfiguration vdbConfiguration) throws IOException, InterruptedException {
        PostgresVariables variables = vdbConfiguration.getPostgresVariables();
        String command = GenericCommandBuilder.getPgDatabaseNamesInClusterCommand(variables);
        String commandOutput = executeCommandLine(buildBashExecuteAsUserWithEnv(variables.getOsUser(), command), vdbConfiguration);
        if (isNotBlank(commandOutput)) {
            return Arrays.asList(commandOutput.split("\\r?\\n"));
        } else return emptyList();
    }

    /**
     * Method returns whether PostgreSQL database is primary or stand-by replica
     * @param vdbStatus VdbStatus
     * @param postgresVariables PostgresVariables
     */
    static boolean isPrimaryPostgresDb(PostgresVariables postgresVariables, VdbStatus vdbStatus) throws Exception {
        String output = executeCommandLine(
                buildBashExecuteAsUserWithEnv(
                        postgresVariables.getOsUser(),
                        buildPostgresInlineSqlCommand(
                                "select pg_is_in_recovery();",
                                postgresVariables)), vdbStatus)
                .trim().replaceAll("\n", "").toLowerCase();

        switch (output) {
            case "t":
                return false;
            case "f":
                return true;
            default:
                throw new AgentException(MessageFormat.format(
                        "Could not define whether Postgres database primary or slave by retrieved output is ''{0}''. Expected either 't' or 'f' ", output));
        }
    }

    /**
     * Add ListenAddresses configuration
     *
     * @param vdbConfiguration VdbConfiguration
     */
    private static void alterRemoteConnection(VdbConfiguration vdbConfiguration) throws Exception {
        vdbConfiguration.getVdbStatus().addLogMessage("Configure Postgres to allow remote connection");
        String alterListenAddressesSql = "ALTER SYSTEM SET listen_addresses TO \"*\";";
        String command = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), buildPostgresInlineSqlCommand(alterListenAddressesSql, vdbConfiguration));
        String alterListenAddressesOutput = executeCommandLine(command, vdbConfiguration);
        if (!"ALTER SYSTEM".equals(alterListenAddressesOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter listen_addresses failed with error: {0}", alterListenAddressesOutput));
        }
    }

    /**
     * Replace the line that starts with "host" to allow all <br>
     * "host    all             all             ::1/128                 trust"
     * <p>
     *
     * @param pgHbaConfLocation - pg_hba.conf file
     * @throws AgentException if the file cannot be read or written
     */
    private void replacePgHbaConfValues(String pgHbaConfLocation) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        removeKeysList.add("host");
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("host",
                "host    all             all             0.0.0.0/0                 md5");

        List<String> lines = new ArrayList<>();
        File file = new File(pgHbaConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file);
             BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = reader.readLine()) != null) {
                String[] split = line.split(" ");
                if (split.length > 1) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }

                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to read \"pg_hba.conf\" content: ''{0}''. Errors: ''{1}''", pgHbaConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to write \"pg_hba.conf\" content: ''{0}''. Errors: ''{1}''", pgHbaConfLocation, ex.getMessage()));
        }
    }

    /**
     * Replace PG AUTO CONF file with:  <br>
     * hba_file = 'MountConfiguration.target/DATA_DIR_NAME/pg_hba.conf' <br>
     *
     * @param autoConfLocation - postgresql auto conf file
     * @param vdbConfiguration  - vdbConfiguration
     * @throws AgentException if the file cannot be read or written
     */
    private void replaceAutoConfPGValues(String autoConfLocation, VdbConfiguration vdbConfiguration) throws AgentException {
        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();


        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        replaceMap.put("hba_file", MessageFormat.format("hba_file = ''{0}''", Paths.get(MessageFormat.format("{0}/{1}", localDataDir, "pg_hba.conf"))));

        List<String> lines = new ArrayList<>();
        File file = new File(autoConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = removeCommentFromTail(reader.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read PG Auto Conf content: ''{0}''. Errors: ''{1}''", autoConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file); BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write PG Auto Conf content: ''{0}''. Errors: ''{1}''", autoConfLocation, ex.getMessage()));
        }
    }

    /**
     * Replace PG Conf file with:  <br>
     * Listen addresses = '*' <br>
     * port = Postgres port <br>
     * archive command =''test ! -f <local data dir>/archives/%f && cp %p <local data dir>/archives/%f''<br>
     * restore_command =''cp <local data dir>/archives/%f "%p"''<br>
     * hba_file = 'MountConfiguration.target/DATA_DIR_NAME/pg_hba.conf' <br>
     * archive_mode, logging_collector, log_directory, log_filename <br>
     * <p>
     *
     * @param postgresqlConfLocation - postgresql conf file
     * @param vdbConfiguration - vdbConfiguration
     * @throws AgentException if the file cannot be read or written
     */
    private void replacePostgresqlConfValues(String postgresqlConfLocation, VdbConfiguration vdbConfiguration) throws AgentException {

        String localDataDir = vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir();
        String archivesDataDir = MessageFormat.format("{0}/{1}", localDataDir, "archives");

        List<String> removeKeysList = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("listen_addresses", "listen_addresses = '*'");
        replaceMap.put("port", MessageFormat.format("port = {0,number,#}", vdbConfiguration.getPostgresVariables().getPort()));
        replaceMap.put("archive_command", MessageFormat.format("archive_command =''test ! -f {0}/%f && cp %p {0}/%f''", archivesDataDir));
        replaceMap.put("restore_command", MessageFormat.format("restore_command =''cp {0}/%f \"%p\"''", archivesDataDir));
        replaceMap.put("hba_file", MessageFormat.format("hba_file = ''{0}''", Paths.get(MessageFormat.format("{0}/{1}", localDataDir, "pg_hba.conf"))));
        replaceMap.put("archive_mode", "archive_mode = 'on'");
        replaceMap.put("logging_collector", "logging_collector = on");
        replaceMap.put("log_directory", "log_directory = 'log'");
        replaceMap.put("log_filename", "log_filename = 'postgresql.log'");

        List<String> lines = new ArrayList<>();
        File file = new File(postgresqlConfLocation);
        String line;
        try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
            while ((line = removeCommentFromTail(reader.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();

                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            // Add all the new values from replace map that weren't added
            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to read ''{0}'' content. Errors: ''{1}''", postgresqlConfLocation, ex.getMessage()));
        }

        try (FileWriter fileWriter = new FileWriter(file);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            for (String s : lines) {
                writer.write(s);
                writer.newLine();
            }

            writer.flush();
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format(
                    "Failed to write ''{0}'' content. Errors: ''{1}''", postgresqlConfLocation, ex.getMessage()));
        }
    }

    /**
     * Completion of DB VDB deployments requires renaming of the unpacked PGDATA directory to the cluster name<br>
     * <p>
     * Expected Postgres directory structure: <br>
     * - /deployment/path <br>
     * - 14 (based on database version) <br>
     * - clusterName <br>
     * - DB data files <br>
     * <p>
     *
     * @param vdbConfiguration VdbConfiguration with mounted /deployment/path
     * @throws AgentException when PostgresVariables are wrong or renaming failed
     */
    private static void renamePgDataDirIfNecessary(VdbConfiguration vdbConfiguration) throws AgentException {
        String mayorVersion = vdbConfiguration.getPostgresVariables().getDbVersion().split("\\.")[0].split(",")[0];
        String versionDir = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), mayorVersion);
        File[] versionDirContent = new File(versionDir).listFiles(File::isDirectory);
        if (versionDirContent == null || versionDirContent.length != 1) {
            throw new AgentException(MessageFormat.format(
                    "Postgres directories structure is malformed, expected one data directory in ''{0}'' but found {1}",
                    versionDir, versionDirContent == null || versionDirContent.length == 0 ? "none" : StringUtils.join(versionDirContent, ", ")));
        } else {
            String originalDataDirName = (String) stream(versionDirContent).map(File::getName).findFirst().get();
            if (!vdbConfiguration.getPostgresVariables().getClusterName().equalsIgnoreCase(originalDataDirName)) {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                        "PG cluster data directory name ''{0}'' is different from expected ''{1}''. Rename it to ''{1}''",
                        originalDataDirName, vdbConfiguration.getPostgresVariables().getClusterName()));

                String renameFrom = versionDirContent[0].getAbsolutePath();
                String renameTo = MessageFormat.format("{0}/{1}", versionDir, vdbConfiguration.getPostgresVariables().getClusterName());
                String renameDataDirCommand = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), buildMoveCommand(renameFrom, renameTo));
                String renameDataDirCommandOutput = executeCommandLine(renameDataDirCommand, vdbConfiguration);
                if (isNotEmpty(renameDataDirCommandOutput)) {
                    throw new AgentException(MessageFormat.format(
                            "Error on PG DataDir renaming from ''{0}'' to ''{1}''. Command text: ''{2}''. Command output: ''{3}''",
                            renameFrom, renameTo, renameDataDirCommand, renameDataDirCommandOutput));
                } else {
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                            "PG DataDir renamed successfully from ''{0}'' to ''{1}''", renameFrom, renameTo));
                }
            }
        }
    }

    /**
     * Method that calls postgresql command to alter user password
     */
    private static void alterPgDbUserPassword(VdbConfiguration vdbConfiguration) throws AgentException {
        String alterDbUserPasswordCommand = buildBashExecuteAsUserWithEnv(vdbConfiguration.getPostgresVariables().getOsUser(), alterPgDbUserPasswordCommand(vdbConfiguration.getPostgresVariables()));
        String alterDbUserPasswordCommandOutput = executeCommandLine(alterDbUserPasswordCommand, vdbConfiguration);
        if (!"ALTER ROLE".equals(alterDbUserPasswordCommandOutput.trim())) {
            throw new AgentException(MessageFormat.format("Alter DbUser password failed with error: {0}", alterDbUserPasswordCommandOutput));
        }
        vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("PG DbUser password successfully altered.");
    }
}
