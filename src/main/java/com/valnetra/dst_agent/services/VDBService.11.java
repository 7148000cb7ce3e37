package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.exceptions.BrokenConnectionException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.OperationTypeEnum;
import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.DataContext;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlTablesContextData;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
  private static final Logger logger = LoggerFactory.getLogger(VDBService.class);
  private final FileSystemService fileSystemService;
  private final ProcessService processService;
  private final ScriptGeneratorService scriptGeneratorService;

  /**
   * Exports preserved SQL server database objects (tables or schemas) to the configured volume,
   * or imports them from it, depending on the operation type.
   * Failures are logged as warnings in the VDB status instead of being thrown.
   *
   * @param vdbConfiguration contains the deployment configuration for the operation.
   * @param operationType the type of operation to be performed (IMPORT or EXPORT).
   */
  public void exportPreservedMssqlDbObjects(VdbConfiguration vdbConfiguration, OperationTypeEnum operationType) throws AgentException {
    if (vdbConfiguration.getPreserveDbObjects() == null) {
      return;
    }

    if (operationType == OperationTypeEnum.IMPORT) {
      vdbConfiguration.getVdbStatus().setStageName("(3 of 5) Importing DB objects");
    } else {
      vdbConfiguration.getVdbStatus().setStageName("(1 of 2) Exporting DB objects");
    }

    List<File> rmList = new ArrayList<>();
    String objectScriptsDirectoryPath = vdbConfiguration.getPreserveDbObjects().getVolume();
    try {
      vdbConfiguration.getVdbStatus().addLogMessage("Preserve DB objects is enabled. DB objects location: " + vdbConfiguration.getPreserveDbObjects().getVolume());
      String rootPath = MountConfiguration.buildMountSourcePath(objectScriptsDirectoryPath, vdbConfiguration.getMountConfiguration().getIp()) + "\\";
      String instanceName = Constants.getFullInstanceName(vdbConfiguration);

      if (operationType == OperationTypeEnum.IMPORT) {
        if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
          try {
            String importSchemaSqlPath = rootPath + "mssql_schemas.sql";
            String importSchemaCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile {0} -ServerInstance {1} -Database {2} -QueryTimeout 0",
                    toPowerShellLiteral(importSchemaSqlPath), toPowerShellLiteral(instanceName),
                    toPowerShellLiteral(vdbConfiguration.getMsSqlVariables().getDatabaseName()));
            String importSchemaScriptOutput = CommandLineExecutor.executeCommandLine(importSchemaCommand, true, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                    "Preserve DB objects import schemas ''{0}'' for database ''{1}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                    StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importSchemaScriptOutput));
          } catch (Exception e) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Preserve DB objects import schemas ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' error:\n{2}",
                            StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), e.getMessage()), "WARNING");
          }
        }

        if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
          try {
            String importTablesSqlPath = rootPath + "mssql_tables.sql";
            String importTablesCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile {0} -ServerInstance {1} -Database {2} -QueryTimeout 0",
                    toPowerShellLiteral(importTablesSqlPath), toPowerShellLiteral(instanceName),
                    toPowerShellLiteral(vdbConfiguration.getMsSqlVariables().getDatabaseName()));
            String importTablesScriptOutput = CommandLineExecutor.executeCommandLine(importTablesCommand, vdbConfiguration);
            List<String> importTablesErrorLines = processService.getAnyErrorLines(importTablesScriptOutput, null);
            if (!importTablesErrorLines.isEmpty()) {
              vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                      "Preserve DB objects import tables ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' content:\n{2}",
                      StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importTablesScriptOutput), "WARNING");
            } else {
              vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format(
                      "Preserve DB objects import tables ''{0}'' for database ''{1}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                      StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), importTablesScriptOutput));
            }
          } catch (Exception e) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Preserve DB objects import tables ''{0}'' for database ''{1}'' failed.\nLog file ''{1}'' error:\n{2}",
                            StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), ", "), vdbConfiguration.getMsSqlVariables().getDatabaseName(), e.getMessage()), "WARNING");
          }
        }
      } else if (operationType == OperationTypeEnum.EXPORT) {
        fileSystemService.checkTargetDirectoryWritePermission(rootPath);

        Path scriptsDirectoryPath =  Utils.initializeScriptsDirectoryPath();
        String mssqlPortQuery = "SELECT TOP (1) port FROM sys.dm_tcp_listener_states WHERE is_ipv4 = 1 AND type = 0 AND ip_address <> ''127.0.0.1'' AND state = 0";
        String mssqlPortQueryCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance {0} -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders",
                toPowerShellLiteral(instanceName), mssqlPortQuery);
        String msSqlPortCommandOutput = CommandLineExecutor.executeCommandLine(mssqlPortQueryCommand, vdbConfiguration);
        String msSqlPort = msSqlPortCommandOutput.trim();

        if (StringUtils.isBlank(msSqlPort) || !StringUtils.isNumeric(msSqlPort)) {
          throw new BrokenConnectionException("Port query execution returned no results. No data was fetched from the query. Please check DB connection");
        }

        if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
          String schemaSqlFilePath = rootPath + "mssql_schemas.sql";
          DataContext exportSchemasDataContext = ExportMssqlSchemasContextData.builder().instanceName(vdbConfiguration.getMsSqlVariables().getInstanceName()).port(msSqlPort)
                  .database(vdbConfiguration.getMsSqlVariables().getDatabaseName()).schemasList("\"" + StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), "\", \"") + "\"")
                  .dmpFileName("\"" + schemaSqlFilePath + "\"")
                  .build();

          // Write the export_schemas script
          String exportSchemasScriptContent = scriptGeneratorService.generateScript(ActionTemplates.MSSQL_EXPORT_SCHEMAS, Language.SQL, exportSchemasDataContext);
          File exportSchemasScriptFile = new File(scriptsDirectoryPath + "/export_schemas.ps1");
          FileUtils.writeStringToFile(exportSchemasScriptFile, exportSchemasScriptContent, StandardCharsets.UTF_8);
          rmList.add(exportSchemasScriptFile);

          // Execute the script
          String exportSchemasScriptOutput = CommandLineExecutor.executeCommandLine(exportSchemasScriptFile.getAbsolutePath(), vdbConfiguration.getVdbStatus());
          String normalizedExportSchemasScriptOutput = StringUtils.normalizeSpace(exportSchemasScriptOutput).toLowerCase();
          boolean isJobsSuccessful = StringUtils.contains(normalizedExportSchemasScriptOutput, "final job state = completed");
          if (!isJobsSuccessful) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script failed.\nFull execution output:\n{0}", exportSchemasScriptOutput), "WARNING");
          } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script executed successfully.\nFull execution output:\n{0}", exportSchemasScriptOutput));
          }
          vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export script generated SQL script ''{0}''.\nSQL script content:\n{1}",
                  schemaSqlFilePath, FileUtils.readFileToString(new File(schemaSqlFilePath), Charsets.UTF_8)));
        }

        if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
          String tablesSqlFilePath = rootPath + "mssql_tables.sql";
          DataContext exportTablesDataContext = ExportMssqlTablesContextData.builder().instanceName(vdbConfiguration.getMsSqlVariables().getInstanceName()).port(msSqlPort)
                  .database(vdbConfiguration.getMsSqlVariables().getDatabaseName()).dmpFileName("\"" + tablesSqlFilePath + "\"")
                  .tablesList("\"" + StringUtils.join(vdbConfiguration.getPreserveDbObjects().getTables(), "\", \"") + "\"").build();

          // Write the export_tables script
          String exportTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.MSSQL_EXPORT_TABLES, Language.SQL, exportTablesDataContext);
          File exportTablesScriptFile = new File(scriptsDirectoryPath + "/export_tables.ps1");
          FileUtils.writeStringToFile(exportTablesScriptFile, exportTablesScriptContent, StandardCharsets.UTF_8);
          rmList.add(exportTablesScriptFile);

          // Execute the script
          String exportTablesScriptOutput = CommandLineExecutor.executeCommandLine(exportTablesScriptFile.getAbsolutePath(), vdbConfiguration.getVdbStatus());
          String normalizedExportTablesScriptOutput = StringUtils.normalizeSpace(exportTablesScriptOutput).toLowerCase();
          boolean isJobsSuccessful = StringUtils.contains(normalizedExportTablesScriptOutput, "final job state = completed");
          if (!isJobsSuccessful) {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export tables failed.\nFull execution output:\n{0}", exportTablesScriptOutput), "WARNING");
          } else {
            vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Preserve DB objects export tables executed successfully.\nFull execution output:\n{0}", exportTablesScriptOutput));
          }
        }
      }
    } catch (Exception e) {
      vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Failed to execute export of preserved DB objects: {0}", e.getMessage()), "WARNING");
    } finally {
      if (!rmList.isEmpty()) {
        rmList.forEach(FileUtils::deleteQuietly);
      }
    }
  }

  /**
   * Renders a value as a single-quoted PowerShell string literal, doubling any embedded single quotes.
   */
  private static String toPowerShellLiteral(String value) {
    return "'" + String.valueOf(value).replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
  }

  /**
   * Installs or updates the SqlServer module on Windows if it is needed.
   * This method checks whether the operating system is Windows and then proceeds to
   * run a PowerShell script that installs or updates the SqlServer module. The script
   * is copied from the resources folder to the current working directory, executed, and then
   * deleted after execution.
   *
   * @throws RuntimeException if the operation fails
   */
  public void installSqlServerModuleIfNeeded() {
    if (SystemUtils.IS_OS_WINDOWS) {
      logger.info("The Windows operating system was detected. Checking if the SqlServer module needs to be updated...");

      File installSqlServerModuleScript = null;

      try {
        String rootDir = new File(".").getCanonicalPath();
        installSqlServerModuleScript = processService.copyResourceFile("mssql/install_SqlServer_module.ps1", rootDir, "install_SqlServer_module.ps1");
        List<String> logs = new ArrayList<>();
        String installSqlServerModuleScriptOutput = CommandLineExecutor.executeCommandLine(installSqlServerModuleScript.getAbsolutePath(), logs);
        logger.info("The SqlServer module check script execution was successful. Output: {}", installSqlServerModuleScriptOutput);
      } catch (Exception e) {
        logger.error("The SqlServer module check script execution failed. Error: {}", e.getMessage(), e);
        throw new RuntimeException(e);
      } finally {
        if (installSqlServerModuleScript != null) {
          org.apache.commons.io.FileUtils.deleteQuietly(installSqlServerModuleScript);
        }
      }
    } else {
      logger.info("Since the operating system is not Windows, updating the SQL module is not necessary.");
    }
  }
}
