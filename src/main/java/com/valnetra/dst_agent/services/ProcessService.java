package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {
    private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);
    public static final String DATA_MARKER = "===file===";
    public static final String LOGFILE_KEY = "===logfile===";
    public static final String DATAFILE_KEY = "===datafile===";
    public static final String BCT_FILENAME_KEY = "===bct_filename_key===";
    public static final String BCT_STATUS_KEY = "===bct_status_key===";
    public static final String TEMPFILE_KEY = "===tempfile===";
    public static final String DB_UNIQUE_NAME_KEY = "===db_unique_name===";
    public static final String SERVICE_NAME_KEY ="===service_name===";
    private static final String FILE_SYSTEM_IO_OPTIONS = "===filesystemio_options===";
    public static final String PDB_KEY = "===pdb===";
    public static final String GRID_USERNAME = "grid";
    public static final String ORACLE_PROCESS_PREFIX = "ora_pmon_";

    public static final String BUILD_VERSION = "buildNumber";
    public static final String ORACLE_INVENTORY_GROUP = "oinstall";
    public static final String DEFAULT_DB_RECOVERY_FILE_DEST_SIZE = "10G";

    private static final String API_VERSION = "apiVersion";
    private static final String ARTIFACT_VERSION = "artifactVersion";

    private final Map<String, String> versionInfo;
    private final FileSystemService fileSystemService;
    private final int connectionPort;

    private static List<String> commonExcludedErrorCodes;
    private static List<String> customerExcludedErrorCodes;
    private static LocalDateTime lastCustomerExcludedErrorCodesRetrievedTime;

    private static final File CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE = new File("./dst-agent-excluded-error-codes.properties");

    private static final String DEFAULT_JOB_QUEUE_PROCESSES = "0";


    /**
     * Always returns a new mutable list, so callers can append their own codes without changing
     * the shared static lists. The customer codes are re-read on every call before merging. A null
     * or empty list is skipped, and common codes come before customer codes.
     */
    public static List<String> getCopyOfAllExcludedErrorCodes() {
        readCustomerExcludedErrorCodes(); // Read the error codes from properties file
        List<String> allExcludedErrorCodes = new ArrayList<>();
        if(Objects.nonNull(commonExcludedErrorCodes) && !commonExcludedErrorCodes.isEmpty())
            allExcludedErrorCodes.addAll(commonExcludedErrorCodes);
        if(Objects.nonNull(customerExcludedErrorCodes) && !customerExcludedErrorCodes.isEmpty())
            allExcludedErrorCodes.addAll(customerExcludedErrorCodes);

        return allExcludedErrorCodes;
    }

    public static List<String> getDefaultScriptParameters(VdbConfiguration vdbConfiguration) {
        // Double-brace initialisation creates an anonymous ArrayList subclass. The order is
        // positional for the scripts: source SID, destination SID, mount target, Oracle home. Do
        // not reorder.
        return new ArrayList<String>() {{
            add(vdbConfiguration.getOracleVariables().getOracleSrcSid());
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    /**
     * Same layout as the overload above, except the staging SID takes the first slot in place of
     * the source SID.
     */
    public static List<String> getDefaultScriptParameters(VdbConfiguration vdbConfiguration, String stagingDbSid) {
        return new ArrayList<String>() {{
            add(stagingDbSid);
            add(vdbConfiguration.getOracleVariables().getOracleDstSid());
            add(vdbConfiguration.getMountConfiguration().getTarget());
            add(vdbConfiguration.getOracleVariables().getOracleHome());
        }};
    }

    public static List<String> getDefaultBackupScriptParameters(DatabaseVariables databaseVariables) {
        return new ArrayList<String>() {{
            add(databaseVariables.getOracleSid());
            add(databaseVariables.getOracleHome());
        }};
    }

    public static List<String> getEndBackupExcludeCodes() {
        // The returned list is immutable, so callers must merge it into a copy, as the code below
        // does with getCopyOfAllExcludedErrorCodes().
        return Collections.singletonList("ORA-01142");
    }

    /**
     * Six positional arguments: the four defaults, then the DB unique name, then the script to
     * run. sqlplus_wrapper.sh reads them by position, so keep this order.
     */
    List<String> getSqlplusWrapperScriptParameters(VdbConfiguration vdbConfiguration, String scriptFilePath) {
        List<String> sqlplusWrapperScriptParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
        sqlplusWrapperScriptParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
        sqlplusWrapperScriptParameters.add(scriptFilePath);
        return sqlplusWrapperScriptParameters;
    }

    @Inject
    public ProcessService(GeneratorAppConfiguration configuration, FileSystemService fileSystemService) {
        connectionPort = Utils.getApplicationConnectionPort(configuration);
        this.fileSystemService = fileSystemService;

        String artifactVersion = null;
        String buildNumber = null;

        try {
            artifactVersion = Utils.getBuildProperty("artifact.version");
            buildNumber = Utils.getBuildProperty(BUILD_VERSION);
        } catch (IOException e) {
            logger.error("Error during building app version", e);
        }

        // ImmutableMap rejects null values, so missing build properties become "UNDEFINED" instead
        // of failing construction.
        if (artifactVersion == null)
            artifactVersion = "UNDEFINED";
        if (buildNumber == null)
            buildNumber = "UNDEFINED";

        versionInfo = ImmutableMap.of(
                ARTIFACT_VERSION, artifactVersion,
                BUILD_VERSION, buildNumber,
                API_VERSION, configuration.getAppConfiguration().getApiVersion());

        // A failure to create the customer file is only logged; construction continues and the
        // exclusion lists are still read.
        if(!CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.exists()) {
            try {
                CUSTOMER_EXCLUDED_ERROR_PROPERTIES_FILE.createNewFile();
            } catch (Exception ex) {
                logger.error("Failed to create customer excluded error codes properties file", ex);
            }
        }
        // The lists are static, so every instance refreshes the same shared state.
        readCommonExcludedErrorCodes();
        readCustomerExcludedErrorCodes();
    }

    public Map<String, String> getArtifactVersion() {
        return versionInfo;
    }

    public void renameColdLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
        // Collects temporary files and scripts. They are removed after success and also in the
        // catch block before rethrowing.
        List<String> rmList = new ArrayList<>();
        try {
            //copy sqlplus wrapper file
            String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
            File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            //get spfile
            String spFilePath = findOnlyOneFile(vdbConfiguration.getMountConfiguration().getTarget(), "spfile*.ora", vdbConfiguration).getAbsolutePath();
            vdbConfiguration.getVdbStatus().addLogMessage("Found spfile: " + spFilePath)
                    .addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

            //create Oracle init file
            String oracleInitFilePath = createOracleInitFileForLiveDB(vdbConfiguration, spFilePath);
            vdbConfiguration.getVdbStatus().addLogMessage("Create Oracle init file: " + oracleInitFilePath);
            // A cancelled startup returns without throwing. It is checked after each step so no
            // further DB changes are made.
            if (startupIsCancelled(vdbConfiguration)) return;

            //create Oracle temporary pfile
            String temporaryOraclePFilePath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
            String sqlScriptPath = createOracleTemporaryPFileForLiveDB(vdbConfiguration, temporaryOraclePFilePath, spFilePath);
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle temporary pfile: " + temporaryOraclePFilePath);
            rmList.add(temporaryOraclePFilePath);
            rmList.add(sqlScriptPath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute Oracle temporary pfile script
            executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
            // The pfile is logged before and after processing so the replaced values can be
            // compared in the VDB log.
            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(temporaryOraclePFilePath), Charsets.UTF_8));
            if (startupIsCancelled(vdbConfiguration)) return;

            // The processed pfile can point to directories that do not exist yet. They are created
            // as the Oracle OS user so the instance can write to them.
            List<String> directoriesToCreate = processPfileContentForLiveDB(vdbConfiguration, temporaryOraclePFilePath, dataDir);
            for (String dir : directoriesToCreate) {
                fileSystemService.createDirectoryAsOsUser(dir,vdbConfiguration.getOracleVariables().getOsUser(), vdbConfiguration.getVdbStatus().getLogs());
            }

            vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(temporaryOraclePFilePath), Charsets.UTF_8));
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Pfile values replaced in " + temporaryOraclePFilePath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute no mount script
            executeNoMountScriptForLiveDB(vdbConfiguration, rmList, spFilePath, temporaryOraclePFilePath);
            if (startupIsCancelled(vdbConfiguration)) return;

            //find Oracle datafiles
            Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found Oracle datafiles");
            if (startupIsCancelled(vdbConfiguration)) return;

            //execute alter database command
            List<String> restoreScript1LiveDBExcludeCodes = getCopyOfAllExcludedErrorCodes();
            restoreScript1LiveDBExcludeCodes.addAll(getEndBackupExcludeCodes());
            executeAlterDatabaseScriptForLiveDB(vdbConfiguration, oracleFiles, dataDir, restoreScript1LiveDBExcludeCodes, rmList);

            //execute nid, alter commands and orapwd
            fileSystemService.createDirectory(vdbScriptsDirectoryPath);
            File restoreScript1LiveDB = copyResourceFile("restore_script1_live.sh", vdbScriptsDirectoryPath, "restore_script1_live.sh");
            rmList.add(restoreScript1LiveDB.getAbsolutePath());
            changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1LiveDB.getAbsolutePath());

            vdbConfiguration.getVdbStatus().addLogMessage("Execute nid, sql alter commands and orapwd with exclude codes: " + String.join(", ", restoreScript1LiveDBExcludeCodes));

            // Ten positional arguments for restore_script1_live.sh. These are the four defaults,
            // then the nid target, DB unique name, new password, major release number, spfile
            // directory and DB user. The script depends on this order.
            List<String> restoreScript1LiveDbParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
            restoreScript1LiveDbParameters.add(getNidTargetParam(vdbConfiguration).getValue());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getNewDbPassword());
            restoreScript1LiveDbParameters.add(String.valueOf(getMajorDatabaseReleaseNumber(vdbConfiguration)));
            restoreScript1LiveDbParameters.add(new File(spFilePath).getParent());
            restoreScript1LiveDbParameters.add(vdbConfiguration.getOracleVariables().getDbUser());

            String restoreScript1LiveDBOutput = executeScript(vdbConfiguration, restoreScript1LiveDB.getName(), restoreScript1LiveDbParameters, vdbConfiguration.getVdbStatus().getLogs());
            // Any error line whose code is not in the exclude list fails the whole sequence. Both
            // the matched errors and the full output are kept in the message.
            List<String> restoreScript1LiveDBExecutionErrors = getAnyErrorLines(restoreScript1LiveDBOutput, restoreScript1LiveDBExcludeCodes);
            if (!restoreScript1LiveDBExecutionErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("restore_script1_live.sh failed with errors:\n{0}.\nFull execution output:\n{1}", StringUtils.join(restoreScript1LiveDBExecutionErrors, ";\n"), restoreScript1LiveDBOutput));
            }
            if (startupIsCancelled(vdbConfiguration)) return;
            vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" =========== Nid, sql alter commands and orapwd completed. Execution output:\n" + restoreScript1LiveDBOutput);
            vdbConfiguration.getVdbStatus().markStepCompleted();

            vdbConfiguration.getVdbStatus().addLogMessage("Rename cold live files and start DB executed successfully.");
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
        } catch (Exception e) {
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            // In MessageFormat, '' produces one literal quote. Only the cause's message is carried
            // over, not the exception itself.
            throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
        }
    }

    private void executeAlterDatabaseScriptForLiveDB(VdbConfiguration vdbConfiguration, Map<String, List<String>> oracleFiles, String dataDir, List<String> excludeCodes, List<String> rmList) throws AgentException, IOException, InterruptedException {
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        // This uses a separate random name from the pfile, so both files can sit in the temp
        // directory together.
        String alterDatabaseScriptPath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
        String alterDatabaseScriptContent = alterDatabaseCommandForLiveDB(vdbConfiguration, alterDatabaseScriptPath, oracleFiles, dataDir);
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute alter database script ''{0}'' using ''sqlplus_wrapper.sh'' (with exclude codes: {1})", alterDatabaseScriptPath, String.join(", ", excludeCodes)));
        // Registered before execution, so the script file is removed even when sqlplus reports
        // errors.
        rmList.add(alterDatabaseScriptPath);
        List<String> sqlplusWrapperScriptParameters = getSqlplusWrapperScriptParameters(vdbConfiguration, alterDatabaseScriptPath);
        String alterDatabaseScriptOutput = executeScript(vdbConfiguration, "sqlplus_wrapper.sh", sqlplusWrapperScriptParameters, vdbConfiguration.getVdbStatus().getLogs());
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Alter database script executed in {0}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
        List<String> alterDatabaseScriptErrors = getAnyErrorLines(alterDatabaseScriptOutput, excludeCodes);
        if (!alterDatabaseScriptErrors.isEmpty()) {
            // The script content is included so the failing ALTER statements can be seen next to
            // the Oracle errors.
            throw new AgentException(MessageFormat.format("Failed to execute alter database. Script content:\n{0}\nScript output:\n{1}\nOracle errors:\n {2}", alterDatabaseScriptContent, alterDatabaseScriptOutput, StringUtils.join(alterDatabaseScriptErrors, ";\n")));
        }
    }

}
