package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.rds.RdsInfo;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    private static List<String> commonExcludedErrorCodes;
    private static List<String> customerExcludedErrorCodes;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;
    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE = new File("./dst-agent-excluded-error-codes.properties");

    private static void readCommonExcludedErrorCodes() {
        try (InputStream inputStream = ProcessService.class.getClassLoader().getResourceAsStream("exluded_error_codes.properties")) {
            Properties properties = new Properties();
            properties.load(inputStream);
            commonExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Failed to load common excluded error codes properties file", e);
            if (Objects.isNull(commonExcludedErrorCodes)) {
                commonExcludedErrorCodes = Collections.emptyList();
            }
        }
    }

    private static void readCustomerExcludedErrorCodes() {
        LocalDateTime now = LocalDateTime.now();
        if (Objects.isNull(lastCustomerExcludedErrorCodesRetrievedTime) || lastCustomerExcludedErrorCodesRetrievedTime.plusSeconds(10).isBefore(now)) {
            Properties properties = new Properties();
            try (Reader reader = new BufferedReader(new FileReader(CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE))) {
                properties.load(reader);
                lastCustomerExcludedErrorCodesRetrievedTime = now;
                customerExcludedErrorCodes = properties.keySet().stream().map(Object::toString).collect(Collectors.toList());
            } catch (Exception e) {
                logger.error("Failed to load customer excluded error codes properties file", e);
                if (Objects.isNull(customerExcludedErrorCodes)) {
                    // mutable, the default codes are added below
                    customerExcludedErrorCodes = new ArrayList<>();
                }
            }
            customerExcludedErrorCodes.add("RMAN-06908");
            customerExcludedErrorCodes.add("RMAN-06909");
        }
    }

    private String replacePdbSeed(String param) {
        if (param.equals("PDB$SEED")) {
            return "PDB_SEED";
        }
        return param;
    }

    public boolean isRdsSource(VdbConfiguration vdbConfiguration) {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        return rdsInfoFile.exists();
    }

    public RdsInfo getRdsInfo(VdbConfiguration vdbConfiguration) throws IOException {
        String rdsInfoFilepath = MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "rds_info.json");
        File rdsInfoFile = new File(rdsInfoFilepath);
        if (!rdsInfoFile.exists()) {
            return null;
        }
        String rdsInfoFileContent = FileUtils.readFileToString(rdsInfoFile, Charsets.UTF_8);
        return (new ObjectMapper()).readValue(rdsInfoFileContent, RdsInfo.class);
    }

    public List<String> getFileSystemIoOptionsValues(String scriptOutput) {
        return getLines(scriptOutput, ".*===filesystemio_options===.*", "===filesystemio_options===");
    }

    public void updateOranfstabValues(String oranfstabAbsolutePath, boolean isStart, VdbConfiguration vdbConfiguration) throws AgentException {
        if (StringUtils.isBlank(vdbConfiguration.getMountConfiguration().getOwnHost())) {
            throw new AgentException("MountConfiguration.ownIp should not be empty.");
        }
        boolean isValnetraSection = false;
        List<String> lines = new ArrayList<>();
        List<String> accSectionLines = new ArrayList<>();
        File oranfstabFile = new File(oranfstabAbsolutePath);
        //read whole oranfstab
        try (FileReader fileReader = new FileReader(oranfstabFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                line = line.trim();
                if(line.startsWith("server:") && line.contains("Valnetra_App")){
                    isValnetraSection = true;

                    //just adding line to another list because we will work with it in another way
                    accSectionLines.add(line);
                    line=""; //remove it from main lines list

                }
                if(line.startsWith("server:") && !line.contains("Valnetra_App")){
                    isValnetraSection = false;
                }
                if(isValnetraSection & StringUtils.isNotBlank(line)){
                    accSectionLines.add(line);
                    line=""; //remove it from main lines list
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }

            }

            if (!accSectionLines.isEmpty()) {

                boolean changesApplied = false;
                for (int i = 0; i < accSectionLines.size(); i++) {
                    // I am processing only the export section of the accSectionLines list it is not our responsability, just keep the host/mount properties values
                    String ourLine = accSectionLines.get(i);
                    if(StringUtils.isNotBlank(ourLine)) {
                        if (ourLine.startsWith("export:")) {

                            String exportPath = substringExportPath(ourLine);

                            //update exhisting export if needed
                            if (isStart & vdbConfiguration.getMountConfiguration().getTarget().equals(exportPath)) {
                                accSectionLines.set(i, MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));
                                changesApplied = true;
                                break;
                            } else if (!isStart & vdbConfiguration.getMountConfiguration().getTarget().equals(exportPath)) {
                                accSectionLines.set(i, "");
                                changesApplied = true;
                                break;
                            }
                        }
                    }
                }

                if(!changesApplied & isStart) {
                    accSectionLines.add(MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));
                }

            }else {//starting from scratch with ourlines list

                accSectionLines.add(MessageFormat.format("server: {0}", "Valnetra_App"));
                accSectionLines.add(MessageFormat.format("local: {0}", vdbConfiguration.getMountConfiguration().getOwnHost()));
                accSectionLines.add(MessageFormat.format("path: {0}", vdbConfiguration.getMountConfiguration().getIp()));
                accSectionLines.add(MessageFormat.format("{0} {1} {2} {3}", "export:", vdbConfiguration.getMountConfiguration().getTarget(), "mount:", vdbConfiguration.getMountConfiguration().getSource()));

            }

            accSectionLines.removeIf(o_O -> o_O.trim().isEmpty());
            
            if(!lines.isEmpty()) {
                lines.add("\r\n");
            }
            lines.addAll(accSectionLines);//Add at the end of the list
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read oranfstab content from ''{0}''. Errors: ''{1}''", oranfstabAbsolutePath, ex.getMessage()));
        }

        //write oranfstab lines
        try (FileWriter fileWriter = new FileWriter(oranfstabFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write oranfstab content to ''{0}''. Errors: ''{1}''", oranfstabAbsolutePath, ex.getMessage()));
        }

    }

    public static String substringExportPath(@NonNull String line) {
        // Find the standard keywords
        int EXPORT_START_INDEX = line.indexOf("export:");

        if (EXPORT_START_INDEX == -1) {
            throw new IllegalArgumentException("Export section is missing from the input string.");
        }

        // Start from the end of the keyword
        int exportPathStart = EXPORT_START_INDEX + "export:".length();

        // Find the index of the mount keyword
        int exportPathEnd = line.indexOf("mount:", exportPathStart);

        // If 'mount:' is found, exportPathEnd is its index; otherwise, it is the end of the string
        if (exportPathEnd == -1) {
            exportPathEnd = line.length();
        }

        // Extract the export path using substring, and trim to remove any leading/trailing whitespace
        String exportPath = line.substring(exportPathStart, exportPathEnd).trim();

        // Throw an exception if the extracted substring is empty, meaning there's no path available
        if (exportPath.isEmpty()) {
            throw new IllegalArgumentException("Export path is empty.");
        }

        return exportPath;
    }

    public void changeFileMod(File destinationFile) throws AgentException, IOException, InterruptedException {
        String changeOwnerCommand = GenericCommandBuilder.buildResetDirectoryPermissionsCommand(destinationFile.getAbsolutePath(), "777");
        String outputChangeOwnerCommand = CommandLineExecutor.executeCommandLineWithMockedLogs(changeOwnerCommand);
        if (StringUtils.isNotEmpty(outputChangeOwnerCommand)) {
            throw new AgentException(MessageFormat.format("Error on change file owner. Command: ''{0}''. Command output: ''{1}'' ", changeOwnerCommand, outputChangeOwnerCommand));
        }
    }

    public String executeScriptWithoutSid(String dbHomeDir, String osUser, String scriptAbsolutePath, List<String> params, List<String> logs) throws AgentException, IOException, InterruptedException {
        StringBuilder scriptCommandBuilder = new StringBuilder(scriptAbsolutePath);
        if (params != null) {
            scriptCommandBuilder.append(" ").append(StringUtils.join(params, " "));
        }
        String executeAsUserCommand = GenericCommandBuilder.buildOracleBashExecuteAsUserWithoutParams(dbHomeDir, osUser, scriptCommandBuilder.toString());
        return CommandLineExecutor.executeCommandLine(executeAsUserCommand, true, logs);
    }

    List<String> processMyCnfContentForMySql(VdbConfiguration vdbConfiguration, String myCnfAbsolutePath) throws AgentException {
        boolean isXtraBackup = vdbConfiguration.getMysqlXtraBackupParameters() != null;
        int dbPort = isXtraBackup ? vdbConfiguration.getMysqlXtraBackupParameters().getPort() : vdbConfiguration.getMysqlRdsParameters().getPort();
        List<String> directoriesToCreate = new ArrayList<>();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("datadir", MessageFormat.format("datadir = {0}/mysql_full_backup", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("socket", MessageFormat.format("socket = /tmp/acc-mysql-{0}.sock", vdbConfiguration.getVdbId()));
        replaceMap.put("pid-file", MessageFormat.format("pid-file = /tmp/acc-mysqld-{0}.pid", vdbConfiguration.getVdbId()));
        replaceMap.put("log-error", MessageFormat.format("log-error = {0}/log/error-clone.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("log_bin", MessageFormat.format("log_bin = {0}/log/mysql-clone-bin", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("port", MessageFormat.format("port = {0,number,#}", dbPort));
        replaceMap.put("general_log_file", MessageFormat.format("general_log_file = {0}/log/mysql-general.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("slow_query_log_file", MessageFormat.format("slow_query_log_file = {0}/log/mysql-slow.log", vdbConfiguration.getMountConfiguration().getTarget()));
        replaceMap.put("bind-address", MessageFormat.format("bind-address = {0}", "0.0.0.0"));
        replaceMap.put("mysqlx", "mysqlx = OFF");

        //Remove these parameters
        List<String> removeKeysList = new ArrayList<>();
        removeKeysList.add("log_error");
        removeKeysList.add("mysqlx-bind-address");

        addMysqlOptionalParameters(vdbConfiguration, replaceMap, removeKeysList);

        List<String> lines = new ArrayList<>();
        File myCnfFile = new File(myCnfAbsolutePath);
        //read original content from my.cnf file
        try (FileReader fileReader = new FileReader(myCnfFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = removeCommentFromTail(bufferedReader.readLine())) != null) {
                String[] split = line.split("=");
                if (split.length >= 2) {
                    String key = split[0].trim();
                    //Remove FULL line
                    if (removeKeysList.contains(key)) {
                        line = "";
                    } else if (replaceMap.containsKey(key)) {
                        //Replace current line in file with 'calculated' line
                        line = replaceMap.remove(key);
                    }
                }

                if (StringUtils.isNotBlank(line)) {
                    lines.add(line);
                }
            }

            lines.addAll(replaceMap.values());
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read my.cnf content: ''{0}''. Errors: ''{1}''", myCnfAbsolutePath, ex.getMessage()));
        }

        //write my.cnf file
        try (FileWriter fileWriter = new FileWriter(myCnfFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

            return directoriesToCreate;
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write my.cnf content: ''{0}''. Errors: ''{1}''", myCnfAbsolutePath, ex.getMessage()));
        }
    }

    void processLogIndexContentForMySql(VdbConfiguration vdbConfiguration, String logIndexPath) throws AgentException {
        List<String> lines = new ArrayList<>();
        File logIndexFile = new File(logIndexPath);
        //read original content from right log index path file
        try (FileReader fileReader = new FileReader(logIndexFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (StringUtils.isNotBlank(line) && line.contains("/")) {
                    String fileName = line.substring(line.lastIndexOf("/") + 1);
                    lines.add(MessageFormat.format("{0}/log/{1}", vdbConfiguration.getMountConfiguration().getTarget(), fileName));
                }
            }
        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to read mysql-clone-bin.index content: ''{0}''. Errors: ''{1}''", logIndexPath, ex.getMessage()));
        }

        //write log index file
        try (FileWriter fileWriter = new FileWriter(logIndexFile);
             BufferedWriter out = new BufferedWriter(fileWriter)) {

            for (String s : lines) {
                out.write(s);
                out.newLine();
            }

            out.flush();

        } catch (Exception ex) {
            throw new AgentException(MessageFormat.format("Failed to write mysql-clone-bin.index content: ''{0}''. Errors: ''{1}''", logIndexPath, ex.getMessage()));
        }

    }

}
