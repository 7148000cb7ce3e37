package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.OperationTypeEnum;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.StorageTypeEnum;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.Utils;
import java.nio.file.Path;
import java.text.MessageFormat;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final ProcessService processService;
    private final FileSystemService fileSystemService;

    /**
     * Runs the MSSQL VDB start steps in order. Exceptions never leave this method: every outcome
     * is recorded in the VdbStatus.
     */
    private void startMsSqlWorkflow(VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        try {
            // Initialize status
            vdbStatus.setTotalSteps(7);
            MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();

            // Prepare paths
            Path scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();
            String instanceName = Constants.getFullInstanceName(vdbConfiguration);

            vdbStatus.setPercent(1);

            // Prepare source drive
            String rootPath;
            // Any storage type other than ISCSI, including null, uses the local folder.
            if (StorageTypeEnum.ISCSI.name().equals(mountConfiguration.getStorageType()) && StringUtils.isNotBlank(mountConfiguration.getStorageType())) {
                String mountDrive = mountISCSI(mountConfiguration, vdbConfiguration.getVdbStatus(), scriptsDirectoryPath, instanceName);
                // The returned drive gets ":\" appended, so rootPath is the root of that drive.
                rootPath = mountDrive + ":\\";
                vdbStatus.addLogMessage("ISCSI drive mounting completed");
            } else {
                // Use local folder path directly
                rootPath = mountConfiguration.buildSource() + "\\";
            }
            // Checked before any script runs. A failure goes to the catch block and stops the
            // workflow.
            fileSystemService.checkTargetDirectoryWritePermission(rootPath);
            // In MessageFormat a doubled quote prints one literal quote.
            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Target directory ''{0}'' has all required permissions.", rootPath));
            // Stage labels are "(1 of N)", "(2 of N)", "(N-1 of N)" and "(N of N)". With 4 they
            // read 1, 2, 3, 4. With 5 they read 1, 2, 4, 5.
            int runningStages = vdbConfiguration.getPreserveDbObjects() == null ? 4 : 5;


            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(1 of {0,number,#}) Running OS pre script", runningStages));
            // Run pre-OS script if present
            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, rootPath, false);

            // Start the MsSql database
            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("(2 of {0,number,#}) VDB starting", runningStages));
            startMsSqlVdb(vdbConfiguration, rootPath, scriptsDirectoryPath);
            exportPreservedMssqlDbObjects(vdbConfiguration, OperationTypeEnum.IMPORT);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running SQL post script", runningStages - 1, runningStages));
            // Run SQL post script if present
            processService.executeSqlPostScriptMsSql(vdbConfiguration, rootPath);

            vdbConfiguration.getVdbStatus().setStageName(MessageFormat.format("({0,number,#} of {1,number,#}) Running OS post script", runningStages, runningStages));
            // Run post-OS script if present
            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, rootPath, true);

            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("MSSQL database ''{0}'' started successfully.", vdbConfiguration.getMsSqlVariables().getDatabaseName()));
        } catch (Exception e) {
            logger.error("Error during MsSql database start occurred", e);
            // Cleanup is skipped when unmounting is disabled.
            if (!Utils.umountDisabled(vdbConfiguration))
                cleanUpFailedMssqlVdb(vdbConfiguration);
            vdbStatus.setStatus(Status.ERROR).addLogMessage("Error during MsSql database start occurred:" + e.getMessage(), "ERROR");
        } finally {
            // Force stop wins over both ERROR and UP. Only a status still IN_PROGRESS becomes UP,
            // so an ERROR set in the catch is kept. Details are refreshed on every path.
            if (vdbStatus.isForceStop())
                vdbStatus.setStatus(Status.STOPPED);
            else if (vdbStatus.getStatus() == Status.IN_PROGRESS)
                vdbStatus.setStatus(Status.UP);
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

}
