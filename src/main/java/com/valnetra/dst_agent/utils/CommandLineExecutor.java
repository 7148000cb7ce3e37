package com.valnetra.dst_agent.utils;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every shell overload ends in executeCommandLine(command, ignoreExitCode, logs).
 */
public class CommandLineExecutor {

    private final static Logger logger = LoggerFactory.getLogger(CommandLineExecutor.class);

    /**
     * Runs the command, collecting command/response into a throwaway list.
     *
     * @param command command to run on the machine cmd line
     * @return string with response
     * @throws AgentException - agent error is wrapper for all application exceptions
     */
    public static String executeCommandLineWithMockedLogs(String command) throws AgentException {
        // Logs go to a list nobody keeps, so the caller gets only the output.
        return executeCommandLine(command, false, new LinkedList<>());
    }

    public static String executeCommandLine(String command, VdbConfiguration vdbConfiguration) throws AgentException {
        // A null configuration or status means nothing is logged.
        return executeCommandLine(command, vdbConfiguration != null
                ? vdbConfiguration.getVdbStatus()
                : null);
    }

    /**
     * VdbStatus - to save command/response to its logs
     *
     * @param command command to run on the machine cmd line
     * @param status  status whose logs receive command and answer
     * @return string with response
     * @throws AgentException - agent error is wrapper for all application exceptions
     */
    public static String executeCommandLine(String command, VdbStatus status) throws AgentException {
        return executeCommandLine(command, status != null
                ? status.getLogs()
                : null);
    }

    /**
     * @param command command to run on the machine cmd line
     * @param logs    list to save command and answer
     * @return string with response
     * @throws AgentException - agent error is wrapper for all application exceptions
     */
    public static String executeCommandLine(String command, List<String> logs) throws AgentException {
        return executeCommandLine(command, false, logs);
    }

    /**
     * VdbConfiguration - to save command/response to the logs of its vdbStatus
     *
     * @param command          command to run on the machine cmd line
     * @param ignoreExitCode   if exit code is not 0 it will be ignored
     * @param vdbConfiguration configuration whose vdbStatus logs receive command and answer
     * @return string with response
     * @throws AgentException - agent error is wrapper for all application exceptions
     */
    public static String executeCommandLine(String command, boolean ignoreExitCode, VdbConfiguration vdbConfiguration) throws AgentException {
        // Unlike the other overloads, there is no null check here: the configuration and its
        // status must be present.
        return executeCommandLine(command, ignoreExitCode, vdbConfiguration.getVdbStatus().getLogs());
    }

    /**
     * @param command        command to run on the machine cmd line
     * @param ignoreExitCode if exit code is not 0 it will be ignored
     * @param logs           list to save command and answer
     * @return string with response
     * @throws AgentException - agent error is wrapper for all application exceptions
     */
    public static String executeCommandLine(String command, boolean ignoreExitCode, List<String> logs) throws AgentException {
        if (logs != null) {
            // The command is logged before running, so it is recorded even if it fails. The output
            // is logged only on success.
            logs.add(Utils.currentTimestampBlock("Execute the command: " + command));
        }
        StringBuilder output = new StringBuilder();
        ProcessBuilder builder = new ProcessBuilder();
        // Stderr is merged into stdout so the single read loop drains both. The returned text
        // interleaves error lines.
        builder.redirectErrorStream(true);
        // The whole string is one shell argument, so pipes, redirects and quoting are interpreted
        // by bash or PowerShell.
        if (SystemUtils.IS_OS_UNIX) {
            // Linux/Unix
            builder.command("/bin/bash", "-c", command);
        } else if (SystemUtils.IS_OS_WINDOWS) {
            // Windows
            builder.command("powershell.exe", "-Command", command);
        } else {
            throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
        }
        String result = "";
        try {
            // Any failure, including a non-zero exit, becomes an AgentException whose message
            // holds the command and the captured output.
            result = executeCommand(builder, output, ignoreExitCode);
        } catch (Exception e) {
            throw new AgentException(command + " error in run command in agent side: " + e.getMessage());
        }
        if (logs != null) {
            logs.add(Utils.currentTimestampBlock("Command output: " + result));
        }
        return result;
    }

    private static String executeCommand(ProcessBuilder builder, StringBuilder output, boolean ignoreExitCode) throws IOException, InterruptedException {
        Process process = builder.start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String lineFeed = "";
        // Output is read to the end before waitFor. Lines are joined with "\n" and have no
        // trailing newline, for example "a\nb".
        while ((line = stdInput.readLine()) != null) {
            output.append(lineFeed).append(line);
            lineFeed = "\n";
        }
        int exitCode = process.waitFor();
        // The exception message is the full captured output.
        if (exitCode != 0 && !ignoreExitCode) {
            throw new RuntimeException(output.toString());
        }
        return output.toString();
    }

    /**
     * The arguments go straight to the process with no shell, no OS check, no logging and no
     * wrapping of exceptions.
     */
    public static String executeCommand(List<String> command, boolean ignoreExitCode) throws Exception {
        StringBuilder output = new StringBuilder();
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        return executeCommand(builder, output, ignoreExitCode);
    }

}
