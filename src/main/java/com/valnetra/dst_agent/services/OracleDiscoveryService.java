/*
 * Finds Oracle database homes on a Unix host, and the OS user that owns each one. It uses two
 * sources: running instances, found through their pmon processes and the ORACLE_HOME in each
 * process environment, and oratab files at fixed paths. Each step runs a shell pipeline and passes
 * its output to ProcessService.getPowerShellErrorLines; any lines returned abort the whole
 * discovery with an AgentException. Values placed into commands are wrapped by shellQuote. Results
 * from both sources are merged into one HashSet, so whether duplicates collapse depends on
 * OracleDiscovery's equals and hashCode.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.db.discovery.OracleDiscovery;
import com.valnetra.dst_agent.utils.CommandLineExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleDiscoveryService {
    private static final Logger logger = LoggerFactory.getLogger(OracleDiscoveryService.class);

    /**
     * Prints the PID column of every process line that mentions pmon, excluding the grep itself,
     * one PID per line.
     */
    private static final String ORA_PMON_PROCESS_IDS_COMMAND = "ps -ef | grep pmon | grep -v grep | awk '{print $2}'";
    /**
     * /proc/<pid>/environ holds NUL-separated variables; strings turns them into lines so that
     * egrep can keep the ORACLE_HOME ones.
     */
    private static final String ORACLE_HOME_COMMAND = "strings /proc/%s/environ | egrep 'ORACLE_HOME'";
    /**
     * The d flag makes ls describe the directory itself, and the third column of that line is its
     * owner.
     */
    private static final String ORACLE_OWNER_COMMAND = "ls -ltrd %s |  awk '{print $3}'";
    /**
     * Checked in this order; every file that exists is read, not just the first.
     */
    private static final String[] ORATAB_FILE_PATHS = new String[]{"/etc/oratab", "/var/opt/oracle/oratab", "/usr/local/etc/oratab", "/opt/oracle/oratab", "/usr/oracle/oratab"};


    private final ProcessService processService;

    @Inject
    public OracleDiscoveryService(ProcessService processService) {
        this.processService = processService;
        logger.debug("{} created", getClass().getSimpleName());
    }

    public Set<OracleDiscovery> discoverOracleDb() throws IOException, InterruptedException {
        logger.debug("discoverOracleDb");
        Set<OracleDiscovery> allInstances = findLaunchedInstances();
        allInstances.addAll(findInstalledInstances());
        logger.debug("Found all oracle instances {}", allInstances);

        return allInstances;
    }

    private Set<OracleDiscovery> findInstalledInstances() {
        logger.debug("findInstalledInstances");

        Set<OracleDiscovery> installedInstances = new HashSet<>();

        List<File> oratabFiles = findOratabFiles();
        for (File oratabFile : oratabFiles) {
            installedInstances.addAll(findInstalledInstance(oratabFile));
        }

        logger.debug("Found installed oracle instances {}", installedInstances);
        return installedInstances;
    }

    /**
     * Each non-comment line is split on ':', as in SID:HOME:FLAG, and field 1 is the home; lines
     * with fewer than three fields are ignored. Example: ORCL:/u01/app/db:N gives the home
     * /u01/app/db, whose owner is then looked up. The map is keyed by home, so several SIDs
     * sharing one home give one result, keeping the last owner read.
     */
    private List<OracleDiscovery> findInstalledInstance(File oratabFile) {
        try {

            BufferedReader reader = new BufferedReader(new FileReader(oratabFile));

            Map<String, String> oraHomesOraUsers = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }

                String[] parts = line.split(":");
                if (parts.length >= 3) {
                    String oracleHome = parts[1];
                    String osUser = getOracleHomeOwner(oracleHome);

                    // An owner that is blank or has more than one word, such as an error message
                    // from ls, causes the line to be skipped.
                    if (!isOsUserValid(osUser)) {
                        logger.warn("OsUser {} is not valid", osUser);
                        continue;
                    }

                    if (StringUtils.isNotBlank(oracleHome)) {
                        oraHomesOraUsers.put(oracleHome, osUser);
                    } else {
                        logger.warn("Oracle home is blank for oratabFile {}", oratabFile);
                    }
                }
            }

            reader.close();

            return oraHomesOraUsers.entrySet().stream()
		    .map(entry -> new OracleDiscovery(entry.getKey(), entry.getValue()))
		    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, including one from the owner lookup, is rethrown, so one failing oratab
            // file stops the whole discovery.
            logger.error("Could not find installed instance for oratab file {} due to error", oratabFile, e);
            throw new AgentException(e);
        }
    }

    private List<File> findOratabFiles() {
        logger.debug("findOratabFiles paths = {}", Arrays.stream(ORATAB_FILE_PATHS).toArray());

        List<File> oratabFiles = Arrays.stream(ORATAB_FILE_PATHS)
                .map(File::new)
                .filter(File::exists)
                .collect(Collectors.toList());

        logger.debug("Found {} oratab files", oratabFiles.size());

        return oratabFiles;
    }

    private Set<OracleDiscovery> findLaunchedInstances() throws IOException, InterruptedException {
        logger.debug("findLaunchedInstances");

        Set<OracleDiscovery> launchedInstances = new HashSet<>();

        String[] pmonProcessIds = getPmonProcessIds();
        for (String pmonProcessId : pmonProcessIds) {
            // When no pmon process runs, the output is empty and split returns one empty string,
            // which is skipped here with a warning.
            if (StringUtils.isNotBlank(pmonProcessId)) {
                String oracleHome = getOracleHome(pmonProcessId);

                // If egrep printed several ORACLE_HOME lines, the text after the first '=' spans
                // lines and fails the one-word check, so that PID is skipped.
                if (!isOracleHomeValid(oracleHome)) {
                    logger.warn("Invalid Oracle Home {}", oracleHome);
                    continue;
                }

                String oracleOwner = getOracleHomeOwner(oracleHome);
                launchedInstances.add(new OracleDiscovery(oracleHome, oracleOwner));
            } else {
                logger.warn("Detected empty pmon process id");
            }
        }

        logger.debug("Found launched instances {}", launchedInstances);
        return launchedInstances;
    }

    private String[] getPmonProcessIds() throws IOException, InterruptedException {
        String pmonsOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(ORA_PMON_PROCESS_IDS_COMMAND);

        if (!processService.getPowerShellErrorLines(pmonsOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get pmon process ids drive list:\r\n{0}", pmonsOutput));
        }

        String[] pmonProcessIds = pmonsOutput.split("\\r?\\n");
        logger.debug("Pmon processIds {}", Arrays.stream(pmonProcessIds).toArray());
        return pmonProcessIds;
    }

    /**
     * Keeps everything after the first '='. With no '=', indexOf gives -1 and the whole output is
     * kept, so empty output yields a blank home, which isOracleHomeValid rejects.
     */
    private String getOracleHome(String pmonProcessId) throws IOException, InterruptedException {
        String oracleHomeOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(String.format(ORACLE_HOME_COMMAND, shellQuote(pmonProcessId)));

        if (!processService.getPowerShellErrorLines(oracleHomeOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home:\r\n{0}", oracleHomeOutput));
        }

        // Output looks like:
        // ORACLE_HOME=/opt/oracle/product/12.2.0.2/db
        String oracleHome = oracleHomeOutput.substring(oracleHomeOutput.indexOf("=") + 1);
        logger.debug("For PmonProcessId {} got oracle home {}", pmonProcessId, oracleHome);
        return oracleHome.trim();
    }

    private String getOracleHomeOwner(String oracleHome) throws IOException, InterruptedException {
        String ownerOutput = CommandLineExecutor.executeCommandLineWithMockedLogs(String.format(ORACLE_OWNER_COMMAND, shellQuote(oracleHome)));

        if (!processService.getPowerShellErrorLines(ownerOutput).isEmpty()) {
            throw new AgentException(MessageFormat.format("Error on get oracle home owner:\r\n{0}", ownerOutput));
        }

        // Output looks like:
        // oracle
        logger.debug("For oracleHome {} got oracle home owner {}", oracleHome, ownerOutput);
        // Trimming removes the trailing newline of the command output.
        return ownerOutput.trim();
    }

    private boolean isOracleHomeValid(String oracleHome) {
        return StringUtils.isNotBlank(oracleHome) && containsOneWord(oracleHome);
    }

    private boolean isOsUserValid(String osUser) {
        return StringUtils.isNotBlank(osUser) && containsOneWord(osUser);
    }

    /**
     * Example: oracle gives one token and passes, while a message such as no such file gives
     * several and fails. The string is trimmed first, so surrounding spaces do not count.
     */
    private boolean containsOneWord(String s) {
        return s.trim().split("\\s+").length == 1;
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen), so the shell reads the value as one literal word. Example: a'b becomes
     * 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
