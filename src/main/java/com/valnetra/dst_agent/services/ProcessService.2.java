package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.WalletConfiguration;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessService {

	private static final Logger logger = LoggerFactory.getLogger(ProcessService.class);

	/**
	 * Runs the startup steps strictly in order, each using files or values made by the one before.
	 * Between steps a cancellation check returns quietly without throwing, and no exception
	 * reaches the caller from that path.
	 */
	public void renameRmanLiveDatabaseFilesAndStartDB(VdbConfiguration vdbConfiguration, String dataDir) throws AgentException, IOException, InterruptedException {
		List<String> rmList = new ArrayList<>();		
		String vdbTargetPath = vdbConfiguration.getMountConfiguration().getTarget();
		String newSpfilePathInData = vdbTargetPath + "/" + dataDir;
		try {
			File spFile = findOnlyOneFileRecursively(vdbTargetPath, "spfile.*\\.ora", vdbConfiguration);
			String srcSpfileName = spFile.getName();
			vdbConfiguration.getVdbStatus()
					.addLogMessage("Found spfile: " + srcSpfileName)
					.addLogMessage("Found Oracle Src sid: " + vdbConfiguration.getOracleVariables().getOracleSrcSid());

			// Create sqlplus_wrapper shell script
			String vdbScriptsDirectoryPath = vdbConfiguration.getMountConfiguration().getTarget() + "/scripts";
			File sqlPlusWrapperScript = copyResourceFile("sqlplus_wrapper.sh", vdbScriptsDirectoryPath, "sqlplus_wrapper.sh");
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
			// Add sqlplus_wrapper.sh to delete list
			rmList.add(sqlPlusWrapperScript.getAbsolutePath());

			// Copy rename_script_1 shell script
			File renameScript1 = copyResourceFile("rename_script_1.sh", vdbScriptsDirectoryPath, "rename_script_1.sh");
			rmList.add(renameScript1.getAbsolutePath());
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), renameScript1.getAbsolutePath());
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Execute rename script: " + renameScript1.getAbsolutePath());

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			String renameScriptOutput = executeScript(vdbConfiguration, renameScript1.getName(), getDefaultScriptParameters(vdbConfiguration), vdbConfiguration.getVdbStatus().getLogs());
			vdbConfiguration.getVdbStatus().addLogMessage("Rename script execution output:\n" + renameScriptOutput);
			vdbConfiguration.getVdbStatus().markStepCompleted();

			// Looked up in the data directory after the rename script has run; this name, not the
			// first spfile name, feeds all later steps.
			String spfileName = findOnlyOneFile(newSpfilePathInData, "spfile*.ora", vdbConfiguration).getName();

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			// Create Oracle init file
			String oracleInitFilePath = createOracleInitFile(vdbConfiguration, vdbTargetPath, dataDir, spfileName);
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle init file: " + oracleInitFilePath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			// Random 8-character id gives each run its own pfile, e.g.
			// TEMP_DIRECTORY/ab12cd34.acc.
			String oraclePFilePath = MessageFormat.format("{0}/{1}.acc", FileSystemService.TEMP_DIRECTORY, Utils.generateRandomId(8));
			String sqlScriptPath = createOracleTemporaryPFile(vdbConfiguration, spfileName, dataDir, oraclePFilePath);
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Create Oracle temporary pfile: " + oraclePFilePath);
			// Registered for removal so the pfile and its SQL script are deleted on both success
			// and failure.
			rmList.add(oraclePFilePath);
			rmList.add(sqlScriptPath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			executeOracleTemporaryPFileScript(vdbConfiguration, sqlScriptPath);
			vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content before the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
			replacePfileValues(oraclePFilePath, vdbConfiguration, dataDir, vdbConfiguration.getOracleVariables().isClusterDatabase(), vdbConfiguration.getMountConfiguration().isRacToRac(), false);
			vdbConfiguration.getVdbStatus().addLogMessage("Oracle temporary pfile content after the changes:\n" + FileUtils.readFileToString(new File(oraclePFilePath), Charsets.UTF_8));
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Pfile values replaced in " + oraclePFilePath);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			executeNoMountScript(vdbConfiguration, rmList, spfileName, oraclePFilePath, dataDir);
			vdbConfiguration.getVdbStatus().markStepCompleted();

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			Map<String, List<String>> oracleFiles = executeValuesSelect(vdbConfiguration, rmList, true, null);
			// Throws if the select output has no datafile section; the catch below turns that into
			// the generic failure.
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage("Found "+oracleFiles.get("===datafile===").size()+" Oracle datafiles");

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			WalletConfiguration walletConfiguration = restoreWallet(vdbConfiguration);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
            // The wallet root path is updated only for wallets sourced from WALLET_ROOT; other
            // wallets and a null result skip it.
            if (walletConfiguration != null && walletConfiguration.getSource() == WalletConfiguration.WalletSource.WALLET_ROOT) {
                executeUpdateWalletRootPath(vdbConfiguration, walletConfiguration.getPath(), true);
            }

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			// restore_script1_rman_restart.sh
			List<String> excludedErrorCodes = getCopyOfAllExcludedErrorCodes();
			// Two independent lists: the end-backup codes go only into this one, so the restart
			// script below is checked against the base exclusions alone.
			List<String> endBackupExcludeCodes = getCopyOfAllExcludedErrorCodes();
			endBackupExcludeCodes.addAll(getEndBackupExcludeCodes());
			executeAlterDatabaseAndServiceNameScript(vdbConfiguration, oracleFiles, dataDir, rmList, endBackupExcludeCodes);

			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			File restoreScript1RmanRestart = copyResourceFile("restore_script1_rman_restart.sh", vdbScriptsDirectoryPath, "restore_script1_rman_restart.sh");
			rmList.add(restoreScript1RmanRestart.getAbsolutePath());
			changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), restoreScript1RmanRestart.getAbsolutePath());

			vdbConfiguration.getVdbStatus().addLogMessage("Execute nid with exclude codes: " + String.join(", ", excludedErrorCodes));

			// Parameter order matters: default parameters, nid target, DB unique name, then the
			// directory of the spfile found before the rename.
			List<String> restoreScript1RmanRestartParameters = new ArrayList<>(getDefaultScriptParameters(vdbConfiguration));
			restoreScript1RmanRestartParameters.add(getNidTargetParam(vdbConfiguration).getValue());
			restoreScript1RmanRestartParameters.add(vdbConfiguration.getOracleVariables().getDbUniqueName());
			restoreScript1RmanRestartParameters.add(spFile.getParent());
			String restoreScript1RmanRestartOutput = executeScript(vdbConfiguration, restoreScript1RmanRestart.getName(), restoreScript1RmanRestartParameters, vdbConfiguration.getVdbStatus().getLogs());
			// Error lines whose codes are in the excluded list are ignored; any other error line
			// aborts the whole sequence.
			List<String> restoreScript1RmanRestartExecutionErrors = getAnyErrorLines(restoreScript1RmanRestartOutput, excludedErrorCodes);
			if (!restoreScript1RmanRestartExecutionErrors.isEmpty()) {
				throw new AgentException(MessageFormat.format("restore_script1_rman_restart.sh failed with errors:\n{0}\nScript file execution output:\n{1}",
						StringUtils.join(restoreScript1RmanRestartExecutionErrors, ";\n"), restoreScript1RmanRestartOutput));
			}
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			vdbConfiguration.getVdbStatus().markStepCompleted().addLogMessage(" restore_script1_rman_restart.sh script file completed");

			// reset password
			executeChpwdScript(vdbConfiguration, false);
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}

			String serviceNameScriptOutput = executeServiceNameScript(vdbConfiguration);
			if (startupIsCancelled(vdbConfiguration)) {
				return;
			}
			String serviceName = extractServiceNameFromOutput(serviceNameScriptOutput, vdbConfiguration);
			vdbConfiguration.getVdbStatus().setServiceName(serviceName);
			vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(" ===========  ''service_name'' is set to ''{0}''", serviceName));
			vdbConfiguration.getVdbStatus().markStepCompleted();

			vdbConfiguration.getVdbStatus().addLogMessage("Rename rman live files and start DB executed successfully.");

			// Cleanup runs before wallet verification, so a verification error still reaches the
			// catch and cleanup runs again there.
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);

			// Only checked when a wallet was restored.
			if (walletConfiguration != null) {
				verifyEncryptionWalletStatus(vdbConfiguration);
			}
		} catch (Exception e) {
			// Every failure, including an AgentException raised by a step, is rewrapped here with
			// only its message; temp files are removed first.
			Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
			throw new AgentException(MessageFormat.format("Failed to execute start Oracle DB sequence. Cause message: ''{0}''", e.getMessage()));
		}
	}

	/**
	 * Oracle errors from the status query throw; a wallet that is not open only logs a warning and
	 * dumps the wallet parameters.
	 */
	private void verifyEncryptionWalletStatus(VdbConfiguration vdbConfiguration) {
		logger.debug("verifyEncryptionWalletStatus");
		String walletStatusSqlPlus = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(), GenericCommandBuilder.selectWalletStatusCommand(), true);
		String walletRootSqlPlusOutput = CommandLineExecutor.executeCommandLine(walletStatusSqlPlus, vdbConfiguration);
		List<String> sqlErrors = getOracleErrorLines(walletRootSqlPlusOutput);
		if (!sqlErrors.isEmpty()) {
			throw new AgentException(MessageFormat.format("Failed to retrieve wallet status. Oracle run command ({0}). Oracle errors: {1}", walletStatusSqlPlus, StringUtils.join(sqlErrors, "; ")));
		}
		List<String> values = getWalletStatusLines(walletRootSqlPlusOutput);
		// Exactly one status line equal to OPEN, ignoring case, counts as open; zero or several
		// lines count as not open.
		if (values.size() == 1 && values.get(0).equalsIgnoreCase("OPEN")) {
			logger.debug("Wallet status is OPEN");
		} else {
			String errorMsg = "ORA-28365: wallet is not open, please check wallet configuration";
			// The finally makes the parameter dump run even if logging the warning throws.
			try {
				logger.error(errorMsg);
				vdbConfiguration.getVdbStatus().addLogMessage(errorMsg, "WARNING");
			} finally {
				showWalletConfiguration(vdbConfiguration);
			}
		}
	}

	public List<String> getWalletStatusLines(String output) {
		return getLines(output, ".*===wallet_status===.*", "===wallet_status===");
	}

	/**
	 * Diagnostic only: query errors are logged, never thrown, so it cannot mask the warning above.
	 */
	private void showWalletConfiguration(VdbConfiguration vdbConfiguration) {
		logger.debug("showWalletConfiguration");
		List<String> params = Arrays.asList("wallet_root", "tde_configuration");
		String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(), GenericCommandBuilder.showParameterCommand(params), true);
		String sqlPlusCommandOutput = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
		List<String> sqlErrors = getOracleErrorLines(sqlPlusCommandOutput);
		if (!sqlErrors.isEmpty()) {
			logger.error(MessageFormat.format("Failed to show parameters. Oracle run command ({0}). Oracle errors: {1}", sqlPlusCommand, StringUtils.join(sqlErrors, "; ")));
		} else {
			logger.debug(sqlPlusCommandOutput);
		}
	}

}
