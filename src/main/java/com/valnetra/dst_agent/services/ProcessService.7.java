package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

public class ProcessService {


	public String removeSrcLockFile(
			VdbConfiguration vdbConfiguration) throws AgentException, IOException, InterruptedException {
		String searchPath = MessageFormat.format("{0}/dbs", vdbConfiguration.getOracleVariables().getOracleHome());
		String oldLock = "lk" + vdbConfiguration.getOracleVariables().getOracleSrcSid().toUpperCase();
		File[] files = (new File(searchPath)).listFiles((FileFilter) new WildcardFileFilter(oldLock, IOCase.INSENSITIVE));


		if (files == null || files.length == 0) {
			vdbConfiguration.getVdbStatus().addLogMessage("Lock file not found at " + searchPath);
			return null;
		}

		if (files.length > 1) {
			throw new AgentException(
					MessageFormat.format("Failed because found more than one lock file ''{0}/{1}'' ", searchPath, oldLock));
		}

		File lockFile = files[0];

		List<String> rmList = new ArrayList<>();

		rmList.add(lockFile.getAbsolutePath());

		String removeFileCommand = GenericCommandBuilder.buildRemoveFileCommand(rmList);

		CommandLineExecutor.executeCommandLine(removeFileCommand, vdbConfiguration);

		return lockFile.getAbsolutePath();
	}


	private String createOracleInitFile(
			VdbConfiguration vdbConfiguration, String vdbTargetPath, String dataDir,
			String oldSpfileName) throws AgentException, IOException, InterruptedException {
		String initFilePath = MessageFormat.format("{0}/dbs/init{1}.ora", new Object[]{vdbConfiguration
				.getOracleVariables().getOracleHome(), vdbConfiguration.getOracleVariables().getOracleDstSid()});
		String content = MessageFormat.format("spfile={0}/{1}/{2}", vdbTargetPath, dataDir, oldSpfileName);

		createFileAsUser(vdbConfiguration, initFilePath, content);

		return initFilePath;
	}


	private String createOracleInitFileForLiveDB(
			VdbConfiguration vdbConfiguration, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String initFilePath = MessageFormat.format("{0}/dbs/init{1}.ora", new Object[]{vdbConfiguration
				.getOracleVariables().getOracleHome(), vdbConfiguration.getOracleVariables().getOracleDstSid()});
		String content = MessageFormat.format("spfile={0}", spFilePath);

		createFileAsUser(vdbConfiguration, initFilePath, content);

		return initFilePath;
	}


	public void createFileAsUser(
			VdbConfiguration vdbConfiguration, String filePath, String content)
			throws AgentException, IOException, InterruptedException {
		String createFileOutputAsOracleOutput = createFileByCommandLine(vdbConfiguration, filePath, content);

		if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
			throw new AgentException(
					MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", new Object[]{filePath,
							createFileOutputAsOracleOutput}));
		}
	}


	private String startupNoMountCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spfileName, String dataDir)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"startup nomount pfile=''\\''''{0}''\\'''';\ncreate spfile=''\\''''{1}/{3}/{2}''\\'''' from pfile=''\\''''{0}''\\'''';\nstartup nomount force;\nalter system set \\\"_omf\\\" = disabled scope=spfile;\nshutdown immediate;",
				new Object[]{
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						spfileName, dataDir});


		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}

	private String startupNoMountCommandForLiveDB(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"startup nomount pfile=''\\''''{0}''\\'''';\ncreate spfile=''\\''''{1}''\\'''' from pfile=''\\''''{0}''\\'''';\nstartup nomount force;\nalter system set \\\"_omf\\\" = disabled scope=spfile;\nshutdown immediate;",
				new Object[]{
						oraclePFilePath, spFilePath});

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String updateWalletRootCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String walletRootPath, boolean doStartupAndShutdown)
			throws IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"{0}alter system set wallet_root=''\\''''{1}''\\'''' scope=spfile;\nalter system set tde_configuration=''\\''''KEYSTORE_CONFIGURATION=FILE''\\'''' scope=both;{2}",
				new Object[]{
						doStartupAndShutdown ? "startup mount;\n" : "", walletRootPath,
						doStartupAndShutdown ? "\n shutdown immediate;" : ""});

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String createSpfileFromPfileCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String oraclePFilePath, String spfileName, String dataDir)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"create spfile=''\\''''{1}/{3}/{2}''\\'''' from pfile=''\\''''{0}''\\'''';\n",
				new Object[]{
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						spfileName, dataDir});

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String alterDatabaseCommandForLiveDB(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		return createFileWithAlterCommands(vdbConfiguration, scriptFilePath, oracleFiles, dataDir, true);
	}


	private String alterDatabaseCommandRman(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		return createFileWithAlterCommands(vdbConfiguration, scriptFilePath, oracleFiles, dataDir, false);
	}


	private String createFileWithAlterCommands(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, Map<String, List<String>> oracleFiles, String dataDir, boolean isLiveDb)
			throws AgentException, IOException, InterruptedException {
		boolean isRacToRac = vdbConfiguration.getMountConfiguration().isRacToRac();
		StringBuilder scriptFileContent = new StringBuilder();


		if (!isRacToRac) {
			scriptFileContent.append("startup mount;\n");
		}

		for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
			for (String oldPath : oracleFilesEntry.getValue()) {
				if (StringUtils.isNotBlank(oldPath)) {
					String newPath = ((!isLiveDb) && (!oldPath.startsWith("/main_pool/")) &&
							(!oldPath.startsWith("/secondary_pool/"))) ? changePathForMultipleFilesInValue(oldPath, dataDir,
							vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "") :
							replaceFoldersFromLeftSideOfPath(oldPath, vdbConfiguration
									.getMountConfiguration().getTarget(), 2);

					if ((oracleFilesEntry.getKey().equals("===datafile===")) &&

							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameFrom())) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameTo()))) {
						newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
					}


					if (!oldPath.equalsIgnoreCase(newPath)) {


						scriptFileContent.append(MessageFormat.format(
								"ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n",
								new Object[]{oldPath, newPath}));
					}
				}
			}
		}


		if (!isRacToRac) {
			scriptFileContent.append("alter database end backup;\n");
		}

		scriptFileContent.append("alter database flashback off;\n");
		scriptFileContent.append("alter database open;\n");

		if ((!isRacToRac) && (!isLiveDb)) {


			scriptFileContent.append(
					MessageFormat.format("alter system set service_names=''\\''''{0}''\\'''';\n",
							new Object[]{vdbConfiguration.getOracleVariables().getOracleDstSid()}));

			scriptFileContent.append(
					MessageFormat.format("alter system set \\\"_omf\\\" = {0} scope=spfile;\n",
							new Object[]{"enabled"}));
		}

		scriptFileContent.append("shutdown immediate;\n");

		if (!isRacToRac) {
			boolean isSrcAndDstSidsAreDifferent = !vdbConfiguration.getOracleVariables().getOracleSrcSid()
					.equalsIgnoreCase(vdbConfiguration.getOracleVariables().getOracleDstSid());
			scriptFileContent.append(
					MessageFormat.format("startup{0};\n",
							new Object[]{((isLiveDb) && (isSrcAndDstSidsAreDifferent)) ? " mount" : ""}));
		}


		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
	}


	private String createFileWithAlterDatafilesOnlyCommands(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			Map<String, List<String>> oracleFiles, String dataDir)
			throws AgentException, IOException, InterruptedException {
		StringBuilder scriptFileContent = new StringBuilder();

		for (Map.Entry<String, List<String>> oracleFilesEntry : oracleFiles.entrySet()) {
			for (String oldPath : oracleFilesEntry.getValue()) {
				if (StringUtils.isNotBlank(oldPath)) {
					String newPath = changePathForMultipleFilesInValue(oldPath, dataDir,
							vdbConfiguration.getMountConfiguration().getTarget()).replaceAll("'", "");


					if ((oracleFilesEntry.getKey().equals("===datafile===")) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameFrom())) &&
							(StringUtils.isNotBlank(vdbConfiguration.getOracleVariables()
									.getDatafileRenameTo()))) {
						newPath = renameFileAndChangeDatafileName(vdbConfiguration, newPath);
					}

					if (!oldPath.equalsIgnoreCase(newPath)) {

						scriptFileContent.append(MessageFormat.format(
								"ALTER DATABASE RENAME FILE ''\\''''{0}''\\''''  TO ''\\''''{1}''\\'''';\n",
								new Object[]{oldPath, newPath}));
					}
				}
			}
		}

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent.toString());
	}

	private String renameFileAndChangeDatafileName(
			VdbConfiguration vdbConfiguration, String newPath)
			throws AgentException, IOException {
		int lastSlashIndex = newPath.lastIndexOf("/");

		if (lastSlashIndex != -1) {
			Path fileToRename = Paths.get(newPath, new String[0]);

			if (!Files.exists(fileToRename)) {
				throw new AgentException(MessageFormat.format("Target datafile does not exist at expected path: {0}",
						new Object[]{fileToRename.toAbsolutePath()}));
			}

			String fileName = newPath.substring(lastSlashIndex + 1);
			fileName = fileName.replaceAll(vdbConfiguration.getOracleVariables().getDatafileRenameFrom(),
					vdbConfiguration.getOracleVariables().getDatafileRenameTo());
			String filePath = newPath.substring(0, lastSlashIndex + 1);
			newPath = filePath + fileName;
			Path renamedFile = Files.move(fileToRename, Paths.get(newPath, new String[0]), StandardCopyOption.REPLACE_EXISTING);

			if (!Files.exists(renamedFile)) {
				throw new AgentException(
						MessageFormat.format("Cannot rename target datafile from ''{0}'' to ''{1}''", new Object[]{fileToRename
								.toAbsolutePath(), renamedFile.toAbsolutePath()}));
			}
		}

		return newPath;
	}


	private String selectFilesCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			boolean shutdownImmediate, String pfilePath) throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"set lin 1234\nset linesize 1234\nset define off;\nstartup mount{5};\nSELECT CONCAT(''\\''''{0}''\\'''', member) AS name FROM v\\$logfile where TYPE=''\\''''ONLINE''\\'''' \nUNION all \nSELECT CONCAT(''\\''''{1}''\\'''', name) FROM v\\$datafile \nUNION all \nSELECT CONCAT(''\\''''{2}''\\'''', name) FROM v\\$tempfile; \nSELECT CONCAT(''\\''''{3}''\\'''', db_unique_name) from v\\$database;\nselect CONCAT(''\\''''{6}''\\'''', STATUS) from v\\$block_change_tracking;\nselect CONCAT(''\\''''{7}''\\'''', FILENAME) from v\\$block_change_tracking;\nhost sleep 20; \n{4}",
				new Object[]{
						"===logfile===", "===datafile===", "===tempfile===", "===db_unique_name===",
						shutdownImmediate ? "shutdown immediate;" : "",
						((StringUtils.isNotBlank(pfilePath)) ? MessageFormat.format(" pfile=''\\''''{0}''\\''''\n",

								new Object[]{pfilePath}) : ""),
						"===bct_status_key===", "===bct_filename_key==="});

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String selectDatafilesOnlyCommand(
			VdbConfiguration vdbConfiguration, String scriptFilePath)
			throws AgentException, IOException, InterruptedException {
		String scriptFileContent = MessageFormat.format(
				"set lin 1234\nset linesize 1234\nset define off;\nSELECT CONCAT(''\\''''{0}''\\'''', name) FROM v\\$datafile;\n",
				new Object[]{"===datafile==="});

		return createFileByShell(vdbConfiguration, scriptFilePath, scriptFileContent);
	}


	private String createFileByShell(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileOutputAsOracleOutput = createFileByCommandLine(vdbConfiguration, scriptFilePath, scriptFileContent);

		if (StringUtils.isNotEmpty(createFileOutputAsOracleOutput)) {
			throw new AgentException(
					MessageFormat.format("Failed to create file ''{0}'' . Shell error: ''{1}''", new Object[]{scriptFilePath, createFileOutputAsOracleOutput}));
		}


		return scriptFileContent;
	}


	private String createFileByCommandLine(
			VdbConfiguration vdbConfiguration,
			String scriptFilePath, String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileCommand = GenericCommandBuilder.buildCreateEmptyFileCommand(scriptFilePath);
		String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(vdbConfiguration
				.getOracleVariables().getOsUser(), createFileCommand);

		String commandOutput = CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser, vdbConfiguration);


		// The content is written directly to the file, so the shell escaping is undone first
		scriptFileContent = scriptFileContent.replace("'\\''", "'");
		scriptFileContent = scriptFileContent.replace("\\\"", "\"");


		scriptFileContent = scriptFileContent.replace("\\$", "$");


		scriptFileContent = scriptFileContent.replace("'\\''", "'");
		scriptFileContent = scriptFileContent.replace("\\\"", "\"");

		vdbConfiguration.getVdbStatus().addLogMessage("Writing to file " + scriptFilePath + " the contents of :\n" + scriptFileContent);


		Files.write(Paths.get(scriptFilePath, new String[0]), scriptFileContent.getBytes());
		vdbConfiguration.getVdbStatus().addLogMessage("Finished writing to file " + scriptFilePath);

		return commandOutput;
	}


	public String createSmallFileFileByCommandLine(
			VdbConfiguration vdbConfiguration, String scriptFilePath,
			String scriptFileContent) throws AgentException, IOException, InterruptedException {
		String createFileCommand = GenericCommandBuilder.buildCreateFileCommand(scriptFilePath, scriptFileContent);
		String osUser = vdbConfiguration.getMountConfiguration().isOracle()
				? vdbConfiguration.getOracleVariables().getOsUser()
				: vdbConfiguration.getPostgresVariables().getOsUser();
		String createFileCommandAsOracleUser = GenericCommandBuilder.buildBashExecuteAsUser(osUser, createFileCommand);
		return CommandLineExecutor.executeCommandLine(createFileCommandAsOracleUser, vdbConfiguration);
	}


	private String createOracleTemporaryPFile(
			VdbConfiguration vdbConfiguration, String oldSidFileName, String dataDir, String oraclePFilePath)
			throws AgentException, IOException, InterruptedException {
		String sqlScriptPath = MessageFormat.format("{0}/{1}.acc", new Object[]{FileSystemService.TEMP_DIRECTORY,
				Utils.generateRandomId(8)});
		String pFileContent = MessageFormat.format(
				"create pfile=''\\''''{0}''\\'''' from spfile=''\\''''{1}/{3}/{2}''\\'''';", new Object[]{
						oraclePFilePath, vdbConfiguration.getMountConfiguration().getTarget(),
						oldSidFileName, dataDir});

		createFileAsUser(vdbConfiguration, sqlScriptPath, pFileContent);

		return sqlScriptPath;
	}


	private String createOracleTemporaryPFileForLiveDB(
			VdbConfiguration vdbConfiguration, String temporaryOraclePFilePath, String spFilePath)
			throws AgentException, IOException, InterruptedException {
		String sqlScriptPath = MessageFormat.format("{0}/{1}.acc", new Object[]{FileSystemService.TEMP_DIRECTORY,
				Utils.generateRandomId(8)});
		String pFileContent = MessageFormat.format(
				"create pfile=''\\''''{0}''\\'''' from spfile=''\\''''{1}''\\'''';", new Object[]{
						temporaryOraclePFilePath, spFilePath});

		createFileAsUser(vdbConfiguration, sqlScriptPath, pFileContent);

		return sqlScriptPath;
	}


	public void startupLiveDB(VdbConfiguration vdbConfiguration) throws AgentException {
		try {
			String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(),
					GenericCommandBuilder.START_DB_COMMAND, true);
			String output = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
			List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodes());

			if (!errors.isEmpty())
				throw new AgentException(MessageFormat.format(
						"Failed to start Oracle DB from live files. Errors: ''{0}''; Full output: ''{1}'';", new Object[]{
								StringUtils.join(errors, "; "), output}));
		} catch (AgentException e) {
			throw new AgentException(MessageFormat.format(
					"Failed to execute start Oracle DB command from live files. Message ''{0}''", new Object[]{e.getMessage()}));
		}
	}


	public void shutdownOracleDB(VdbConfiguration vdbConfiguration) throws AgentException {
		try {
			String sqlPlusCommand = GenericCommandBuilder.buildSqlPlusCommand(vdbConfiguration.getOracleVariables(),
					GenericCommandBuilder.SHUTDOWN_DB_COMMAND, true);
			String output = CommandLineExecutor.executeCommandLine(sqlPlusCommand, vdbConfiguration);
			List<String> errors = excludeErrorCodes(getOracleErrorLines(output), getCopyOfAllExcludedErrorCodes());

			if (!errors.isEmpty())
				throw new AgentException(MessageFormat.format(
						"Failed to stop destination DB. Errors: ''{0}''", new Object[]{StringUtils.join(errors, "; ")}));
		} catch (AgentException e) {
			throw new AgentException(MessageFormat.format(
					"Failed to execute stop destination DB command. Message ''{0}''", new Object[]{e.getMessage()}));
		}
	}
}
