package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.OperationTypeEnum;
import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.CompileInvalidObjectsContextData;
import com.valnetra.dst_agent.model.script.generation.context.DataContext;
import com.valnetra.dst_agent.model.script.generation.context.DropSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportTablesContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportTablesContextData;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class VDBService {

    private final FileSystemService fileSystemService;
    private final ProcessService processService;
    private final ScriptGeneratorService scriptGeneratorService;

    public void exportPreservedOracleDbObjects(VdbConfiguration vdbConfiguration,
                                               OperationTypeEnum operationType) throws AgentException {
        if (vdbConfiguration.getPreserveDbObjects() == null) {
            return;
        }
        if (operationType == OperationTypeEnum.IMPORT) {
            vdbConfiguration.getVdbStatus().setStageName("(3 of 5) Importing DB objects");
        } else {
            vdbConfiguration.getVdbStatus().setStageName("(1 of 2) Exporting DB objects");
        }

        List<String> rmList = new ArrayList<>();
        boolean isMountSuccessful = false;
        String objectScriptsDirectoryPath = vdbConfiguration.getPreserveDbObjects().getVolume();
        try {
            vdbConfiguration.getVdbStatus().addLogMessage("Preserve DB objects is enabled. Mounting DB objects location: "
                    + vdbConfiguration.getPreserveDbObjects().getVolume());
            String mountSource = MountConfiguration.buildMountSourcePath(vdbConfiguration.getPreserveDbObjects().getVolume(),
                    vdbConfiguration.getMountConfiguration().getIp());
            String mountTarget = vdbConfiguration.getPreserveDbObjects().getVolume();
            fileSystemService.mount(null, mountSource, mountTarget, false,
                    false, vdbConfiguration.getVdbStatus().getLogs());
            vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(
                    MessageFormat.format("Preserve DB objects share ''{0}'' successfully mounted. Local path: ''{1}''.",
                            mountSource,
                            mountTarget)));

            isMountSuccessful = true;

            File sqlPlusWrapperScript = processService.copyResourceFile("sqlplus_wrapper.sh", objectScriptsDirectoryPath, "sqlplus_wrapper.sh");
            processService.changeOwnerForFileOrDirectory(vdbConfiguration.getOracleVariables().toDatabaseVariables(), sqlPlusWrapperScript.getAbsolutePath());
            rmList.add(sqlPlusWrapperScript.getAbsolutePath());

            if (operationType == OperationTypeEnum.IMPORT) {
                if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
                    //Drop schemas

                    DataContext dropScriptDataContext = DropSchemasContextData.builder()
                            .schemasList("'" + vdbConfiguration.getPreserveDbObjects().getSchemas().stream()
                                    .map(schema -> StringUtils.defaultString(schema).replace("'", "''"))
                                    .collect(Collectors.joining("','")) + "'")
                            .build();
                    String dropScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_DROP_SCHEMAS,
                            Language.SQL, dropScriptDataContext);
                    File dropScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_drop_schemas.sql");
                    FileUtils.writeStringToFile(dropScriptFile,
                            dropScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(dropScriptFile.getAbsolutePath());

                    String dropScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, dropScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects drop script executed successfully.\nFull execution output:\n{0}", dropScriptOutput)
                    );

                    //Import schemas
                    DataContext importScriptDataContext = ImportSchemasContextData.builder()
                            .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                            .dmpFileName("oracle_schemas")
                            .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                            .build();

                    String importScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_IMPORT_SCHEMAS,
                            Language.SQL, importScriptDataContext);
                    File importScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_import_schemas.sql");
                    FileUtils.writeStringToFile(importScriptFile,
                            importScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(importScriptFile.getAbsolutePath());

                    String importScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, importScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );
                    String normalizedImportScriptOutput = StringUtils.normalizeSpace(importScriptOutput).toLowerCase();
                    boolean isJobsSuccessful = StringUtils.contains(normalizedImportScriptOutput, "final job state = completed");

                    if (!isJobsSuccessful) {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects import script failed.\nFull execution output:\n{0}", importScriptOutput),
                                "WARNING"
                        );
                        return;
                    }

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects import script executed successfully.\nFull execution output:\n{0}", importScriptOutput)
                    );

                    //Compile invalid objects
                    DataContext compileScriptDataContext = CompileInvalidObjectsContextData.builder()
                            .schemasList(StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ", "))
                            .build();
                    String compileScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_COMPILE_INVALID_OBJECTS,
                            Language.SQL, compileScriptDataContext);
                    File compileScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_compile_invalid_objects.sql");
                    FileUtils.writeStringToFile(compileScriptFile,
                            compileScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(compileScriptFile.getAbsolutePath());

                    String compileScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, compileScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );

                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Preserve DB objects compile script executed successfully.\nFull execution output:\n{0}", compileScriptOutput)
                    );
                }
                if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
                    //Import tables
                    Map<String, List<String>> schemaTables = vdbConfiguration.getPreserveDbObjects().getTables().stream()
                            .filter(StringUtils::isNotBlank)
                            .map(String::trim)
                            .filter(s -> s.contains("."))
                            .map(s -> s.split("\\.", 2))
                            .collect(Collectors.groupingBy(
                                    arr -> arr[0],
                                    Collectors.collectingAndThen(
                                            Collectors.mapping(arr -> arr[1], Collectors.toSet()),
                                            set -> set.stream().sorted().collect(Collectors.toList())
                                    )
                            ));

                    for (String schema : schemaTables.keySet()) {
                        DataContext importTablesDataContext = ImportTablesContextData.builder()
                                .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                                .dmpFileName(MessageFormat.format("oracle_{0}_tables", schema))
                                .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                                .build();
                        String importTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_IMPORT_TABLES, Language.SQL,
                                importTablesDataContext);
                        File importTablesScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_import_tables.sql");
                        FileUtils.writeStringToFile(importTablesScriptFile,
                                importTablesScriptContent,
                                StandardCharsets.UTF_8);
                        rmList.add(importTablesScriptFile.getAbsolutePath());

                        String importTablesScriptOutput = processService.executeScript(
                                vdbConfiguration.getOracleVariables(),
                                vdbConfiguration.getPreserveDbObjects().getVolume(),
                                "sqlplus_wrapper.sh",
                                processService.getSqlplusWrapperScriptParameters(vdbConfiguration, importTablesScriptFile.getAbsolutePath()),
                                vdbConfiguration.getVdbStatus().getLogs()
                        );
                        String tablesImportLogFileName = MessageFormat.format("{0}/oracle_{1}_tables_imp.log",
                                vdbConfiguration.getPreserveDbObjects().getVolume(), schema);
                        File tablesImportLogFile = new File(tablesImportLogFileName);
                        if (tablesImportLogFile.exists()) {
                            String tablesExportLogContent = FileUtils.readFileToString(tablesImportLogFile, Charsets.UTF_8);
                            List<String> tablesExportErrorLines = processService.getAnyErrorLines(tablesExportLogContent, null);
                            if (!tablesExportErrorLines.isEmpty()) {
                                vdbConfiguration.getVdbStatus().addLogMessage(
                                        MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' failed.\nLog file ''{1}'' content:\n{2}",
                                                schema,
                                                tablesImportLogFileName,
                                                tablesExportLogContent),
                                        "WARNING"
                                );
                                continue;
                            }

                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                                            schema,
                                            tablesImportLogFileName,
                                            tablesExportLogContent)
                            );
                            continue;
                        }

                        String normalizedImportTablesScriptOutput = StringUtils.normalizeSpace(importTablesScriptOutput).toLowerCase();
                        boolean isJobsSuccessful = StringUtils.contains(normalizedImportTablesScriptOutput, "final job state = completed");
                        if (!isJobsSuccessful) {
                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' failed.\nFull execution output:\n{1}",
                                            schema,
                                            importTablesScriptOutput),
                                    "WARNING"
                            );
                            continue;
                        }

                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects import tables for schema ''{0}'' executed successfully.\nFull execution output:\n{1}",
                                        schema,
                                        importTablesScriptOutput)
                        );
                    }
                }
            } else if (operationType == OperationTypeEnum.EXPORT) {
                if (!vdbConfiguration.getPreserveDbObjects().getSchemas().isEmpty()) {
                    //Export schemas
                    DataContext exportSchemasDataContext = ExportSchemasContextData.builder()
                            .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                            .dmpFileName("oracle_schemas")
                            .schemasList(StringUtils.join(vdbConfiguration.getPreserveDbObjects().getSchemas(), ","))
                            .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                            .build();
                    String exportSchemasScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_EXPORT_SCHEMAS, Language.SQL,
                            exportSchemasDataContext);
                    File exportSchemasScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_export_schemas.sql");
                    FileUtils.writeStringToFile(exportSchemasScriptFile,
                            exportSchemasScriptContent,
                            StandardCharsets.UTF_8);
                    rmList.add(exportSchemasScriptFile.getAbsolutePath());

                    String exportSchemasScriptOutput = processService.executeScript(
                            vdbConfiguration.getOracleVariables(),
                            vdbConfiguration.getPreserveDbObjects().getVolume(),
                            "sqlplus_wrapper.sh",
                            processService.getSqlplusWrapperScriptParameters(vdbConfiguration, exportSchemasScriptFile.getAbsolutePath()),
                            vdbConfiguration.getVdbStatus().getLogs()
                    );
                    String normalizedExportSchemasScriptOutput = StringUtils.normalizeSpace(exportSchemasScriptOutput).toLowerCase();
                    boolean isJobsSuccessful = StringUtils.contains(normalizedExportSchemasScriptOutput, "final job state = completed");

                    if (!isJobsSuccessful) {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export script failed.\nFull execution output:\n{0}",
                                        exportSchemasScriptOutput),
                                "WARNING"
                        );
                    } else {
                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export script executed successfully.\nFull execution output:\n{0}",
                                        exportSchemasScriptOutput)
                        );
                    }
                }

                if (!vdbConfiguration.getPreserveDbObjects().getTables().isEmpty()) {
                    //Export tables
                    Map<String, List<String>> schemaTables = vdbConfiguration.getPreserveDbObjects().getTables().stream()
                            .filter(StringUtils::isNotBlank)
                            .map(String::trim)
                            .filter(s -> s.contains("."))
                            .map(s -> s.split("\\.", 2))
                            .collect(Collectors.groupingBy(
                                    arr -> arr[0],
                                    Collectors.collectingAndThen(
                                            Collectors.mapping(arr -> arr[1], Collectors.toSet()),
                                            set -> set.stream().sorted().collect(Collectors.toList())
                                    )
                            ));

                    for (String schema : schemaTables.keySet()) {
                        String schemaFileMask = MessageFormat.format("oracle_{0}_tables", schema);
                        List<String> tables = schemaTables.get(schema);
                        DataContext exportTablesDataContext = ExportTablesContextData.builder()
                                .objectsFs(vdbConfiguration.getPreserveDbObjects().getVolume())
                                .dmpFileName(schemaFileMask)
                                .schema(schema)
                                .tablesList(StringUtils.join(tables, ","))
                                .parallelProcesses(String.valueOf(vdbConfiguration.getOracleVariables().getParallelProcesses()))
                                .build();

                        String exportTablesScriptContent = scriptGeneratorService.generateScript(ActionTemplates.ORACLE_EXPORT_TABLES, Language.SQL,
                                exportTablesDataContext);
                        File exportTablesScriptFile = new File(vdbConfiguration.getPreserveDbObjects().getVolume() + "/oracle_export_tables.sql");
                        FileUtils.writeStringToFile(exportTablesScriptFile,
                                exportTablesScriptContent,
                                StandardCharsets.UTF_8);
                        rmList.add(exportTablesScriptFile.getAbsolutePath());

                        String exportTablesScriptOutput = processService.executeScript(
                                vdbConfiguration.getOracleVariables(),
                                vdbConfiguration.getPreserveDbObjects().getVolume(),
                                "sqlplus_wrapper.sh",
                                processService.getSqlplusWrapperScriptParameters(vdbConfiguration, exportTablesScriptFile.getAbsolutePath()),
                                vdbConfiguration.getVdbStatus().getLogs()
                        );

                        String tablesExportLogFileName = MessageFormat.format("{0}/oracle_{1}_tables.log",
                                vdbConfiguration.getPreserveDbObjects().getVolume(), schema);
                        File tablesExportLogFile = new File(tablesExportLogFileName);
                        if (tablesExportLogFile.exists()) {
                            String tablesExportLogContent = FileUtils.readFileToString(tablesExportLogFile, Charsets.UTF_8);
                            List<String> tablesExportErrorLines = processService.getAnyErrorLines(tablesExportLogContent, null);
                            if (!tablesExportErrorLines.isEmpty()) {
                                vdbConfiguration.getVdbStatus().addLogMessage(
                                        MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' failed.\nLog file ''{1}'' content:\n{2}",
                                                schema,
                                                tablesExportLogFileName,
                                                tablesExportLogContent),
                                        "WARNING"
                                );
                                continue;
                            }

                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' executed successfully.\nLog file ''{1}'' content:\n{2}",
                                            schema,
                                            tablesExportLogFileName,
                                            tablesExportLogContent)
                            );
                            continue;
                        }

                        List<String> tablesExportErrorLines = processService.getAnyErrorLines(exportTablesScriptOutput, null);

                        if (!tablesExportErrorLines.isEmpty()) {
                            vdbConfiguration.getVdbStatus().addLogMessage(
                                    MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' failed.\nFull execution output:\n{1}",
                                            schema,
                                            exportTablesScriptOutput),
                                    "WARNING"
                            );
                            continue;
                        }

                        vdbConfiguration.getVdbStatus().addLogMessage(
                                MessageFormat.format("Preserve DB objects export tables for schema ''{0}'' executed successfully.\nFull execution output:\n{1}",
                                        schema,
                                        exportTablesScriptOutput)
                        );
                    }
                }
            }

        } catch (Exception e) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format("Failed to execute export of preserved DB objects: {0}", e.getMessage()),
                    "WARNING"
            );
        } finally {
            Utils.removeFilesIfAllowed(vdbConfiguration, rmList);
            if (isMountSuccessful) {
                vdbConfiguration.getVdbStatus().addLogMessage("Unmounting preserve DB objects share: " + vdbConfiguration.getPreserveDbObjects().getVolume());
                try {
                    fileSystemService.unmount(vdbConfiguration.getPreserveDbObjects().getVolume(), false);
                    vdbConfiguration.getVdbStatus().getLogs().add(Utils.currentTimestampBlock(
                            MessageFormat.format("Preserve DB objects share ''{0}'' successfully unmounted.",
                                    vdbConfiguration.getPreserveDbObjects().getVolume())));
                } catch (Exception e) {
                    vdbConfiguration.getVdbStatus().addLogMessage(
                            MessageFormat.format("Failed to unmount preserved DB objects share ''{0}'': {1}",
                                    vdbConfiguration.getPreserveDbObjects().getVolume(), e.getMessage()),
                            "WARNING"
                    );
                }
            }
        }
    }
}
