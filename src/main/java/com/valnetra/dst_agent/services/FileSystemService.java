/*
 * Runs host shell commands that attach and detach network file systems, create directories and
 * copy files. Each command is built with GenericCommandBuilder and executed through
 * CommandLineExecutor. Methods that take a logs list append timestamped DEBUG entries to the
 * caller's list; the others call executeCommandLineWithMockedLogs, which takes no list. Both mount
 * overloads share one sequence: create the target directory, build and log the mount command, run
 * it, and treat any output as an error. unmountSilently combines unmount with
 * checkMountedFilesystems, so the target directory is removed only when the mount listing no
 * longer shows it. Most failures are rethrown as AgentException carrying only the cause's message.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemService {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemService.class);
    public static final String SCRIPTS_DIRECTORY = "/scripts";
    public static final String TEMP_DIRECTORY = FileUtils.getTempDirectoryPath();
    public static final int MOUNT_TIMEOUT = 600;
    final GeneratorAppConfiguration configuration;

    @Inject
    public FileSystemService(GeneratorAppConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * The target directory is created first; if that fails, the mount command is never built or
     * run.
     */
    public void mount(MountConfiguration mountConfiguration, boolean isClusterDB, List<String> logs) throws Exception {
        // mount network file system
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("Create target directory ''{0}''", mountConfiguration.getTarget()), "DEBUG"));
        try {
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildCreateDirectoryCommandAsString(mountConfiguration.getTarget()), logs);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }

        String mountCommand = GenericCommandBuilder.buildMountCommand(mountConfiguration, isClusterDB);
        // In MessageFormat, a doubled quote prints one quote, and the first argument supplies the
        // spaces around command. Example: with blank options and no cluster flag, the text reads
        // Use 'mount' command to attach network file system: followed by the command.
        String msg = MessageFormat.format("Use ''mount''{0}command to attach network file system{1}: {2}",
                StringUtils.isNotBlank(mountConfiguration.getMountOpt()) ? " with custom options " : " ",
                isClusterDB ? " for cluster database" : "",
                mountCommand);
        logs.add(Utils.currentTimestampBlock(msg, "DEBUG"));

        String mountCommandOutput = CommandLineExecutor.executeCommandLine(mountCommand, true, logs);

        // Success means empty output. Any text, even whitespace only, makes the mount count as
        // failed.
        if (StringUtils.isNotEmpty(mountCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on mount command: ''{0}''. Command output: ''{1}'' ", mountCommand, mountCommandOutput));
        }
    }

    /**
     * Follows the same sequence as the other overload, but takes the mount parts directly, adds a
     * read-only flag and passes null as the builder's last argument.
     */
    public void mount(String mountOpt, String mountSource, String mountTarget, boolean isClusterDB, boolean isReadOnly, List<String> logs) throws Exception {
        // mount network file system
        logs.add(Utils.currentTimestampBlock(MessageFormat.format("Create target directory ''{0}''", mountTarget), "DEBUG"));
        try {
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildCreateDirectoryCommandAsString(mountTarget), logs);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }

        String mountCommand = GenericCommandBuilder.buildMountCommand(mountOpt, mountSource, mountTarget, isClusterDB, isReadOnly, null);
        String msg = MessageFormat.format("Use ''mount''{0}command to attach network file system{1}: {2}",
                StringUtils.isNotBlank(mountOpt) ? " with custom options " : " ",
                isClusterDB ? " for cluster database" : "",
                mountCommand);
        logs.add(Utils.currentTimestampBlock(msg, "DEBUG"));

        String mountCommandOutput = CommandLineExecutor.executeCommandLine(mountCommand, true, logs);

        if (StringUtils.isNotEmpty(mountCommandOutput)) {
            throw new AgentException(MessageFormat.format("Error on mount command: ''{0}''. Command output: ''{1}'' ", mountCommand, mountCommandOutput));
        }
    }

    public String unmount(MountConfiguration mountConfiguration) throws Exception {
        return unmount(mountConfiguration.getTarget(), false);
    }

    /**
     * Uses executeCommand with no logs list, passes ignoreExitCode through unchanged and returns
     * the command's output.
     */
    public String unmount(String path, boolean ignoreExitCode) throws Exception {
        try {
            return CommandLineExecutor.executeCommand(GenericCommandBuilder.buildUnmountCommand(path), ignoreExitCode);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to unmount file system - {0}", e.getMessage()));
        }
    }

    /**
     * Never throws; any failure is only logged. The target is removed only when
     * checkMountedFilesystems finds no line for this mount, so the directory stays in place while
     * something is still mounted there.
     */
    public void unmountSilently(MountConfiguration mountConfiguration, VdbStatus status) {
        try {
            unmount(mountConfiguration);
            if (Objects.isNull(checkMountedFilesystems(mountConfiguration))) {
                Utils.removeFileSilently(status, mountConfiguration.getTarget());
            }
        } catch (Exception ex) {
            logger.error("Failed to unmount silently target directory with error: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Returns the raw listing of mounted file systems, which checkMountedFilesystems scans line by
     * line.
     */
    private String listsAllMountedFilesystems() throws Exception {
        try {
            // show mounted filesystems
            return CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildAllMountedFilesystems());

        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create target directory - {0}", e.getMessage()));
        }
    }

    /**
     * On AIX the raw source is matched; elsewhere the value from buildSource is used. A line
     * matches when it contains both source and target as substrings, not as separate fields. The
     * first such line is returned, or null when no line matches.
     */
    public String checkMountedFilesystems(MountConfiguration mountConfiguration) throws Exception {
        String source = SystemUtils.IS_OS_AIX ? mountConfiguration.getSource() : mountConfiguration.buildSource();
        String target = mountConfiguration.getTarget();

        String allMountedFilesystems = listsAllMountedFilesystems();
        // The split accepts both \n and \r\n line endings.
        String[] lines = allMountedFilesystems.split("\\r?\\n");
        for (String line : lines) {
            if (line.contains(source) && line.contains(target)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Existence is checked before writability so the two cases give different messages; canWrite
     * reflects the permissions of the agent process.
     */
    public void checkTargetDirectoryWritePermission(String targetDirectory) throws Exception {
        File mountDirectory = new File(targetDirectory);
        if (!mountDirectory.exists()) {
            throw new AgentException(MessageFormat.format("Directory ''{0}'' does not exists", targetDirectory));
        }

        if (!mountDirectory.canWrite()) {
            throw new AgentException(MessageFormat.format("Application is not allowed to write into the directory ''{0}''", targetDirectory));
        }
    }

    /**
     * Lists only the top level of the target and matches .flag in any letter case. File.listFiles
     * returns null if the target is not a directory or cannot be read.
     */
    public File[] getFlagFiles(VdbConfiguration vdbConfiguration) {
        return new File(vdbConfiguration.getMountConfiguration().getTarget()).listFiles((FileFilter) new WildcardFileFilter("*.flag", IOCase.INSENSITIVE));
    }

    /**
     * Creates directory.
     *
     * @param path directory path.
     * @throws AgentException if the directory could not be created
     */
    public void createDirectory(String path) throws AgentException {
        try {
            // using a mocked logs list for this create directory command
            CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildCreateDirectoryCommand(path));
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create directory - {0}", e.getMessage()));
        }
    }

    /**
     * The mkdir command is passed through buildBashExecuteAsUserWithEnv together with asUser; its
     * output goes to the caller's logs list.
     */
    public void createDirectoryAsOsUser(String path, String asUser, List<String> logs) throws AgentException {
        try {
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(asUser, GenericCommandBuilder.buildCreateDirectoryCommandAsString(path)), logs);
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to create directory - {0}", e.getMessage()));
        }
    }

    /**
     * A null or blank asUser runs the copy command directly; otherwise the command goes through
     * buildBashExecuteAsUserWithEnv with that user. No logs are kept in either case.
     */
    public void copyFile(String from, String to, String asUser) throws AgentException {
        try {
            if (StringUtils.isNotBlank(asUser)) {
                CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(asUser, GenericCommandBuilder.buildCopyFileCommand(from, to)));
            } else {
                CommandLineExecutor.executeCommandLineWithMockedLogs(GenericCommandBuilder.buildCopyFileCommand(from, to));
            }
        } catch (Exception e) {
            throw new AgentException(MessageFormat.format("Failed to copy - {0}", e.getMessage()));
        }
    }
}
