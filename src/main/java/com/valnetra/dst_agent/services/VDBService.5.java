package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.exceptions.BrokenConnectionException;
import com.valnetra.dst_agent.model.MssqlDbStructureInfo;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final ProcessService processService;

    private static class FileMetadataHolder {
        private final String vdbFileAbsolutePath;
        private final String tempFileAbsolutePath;
        private final File file;
        private final long fileIndex;

        public FileMetadataHolder(String vdbFileAbsolutePath, String tempFileAbsolutePath, File file, long fileIndex) {
            this.vdbFileAbsolutePath = vdbFileAbsolutePath;
            this.tempFileAbsolutePath = tempFileAbsolutePath;
            this.file = file;
            this.fileIndex = fileIndex;
        }
    }

    private void startMsSqlVdb(VdbConfiguration vdbConfiguration, String rootPath, Path scriptsDirectoryPath) throws AgentException {
        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        String databaseName = vdbConfiguration.getMsSqlVariables().getDatabaseName();
        String instanceName = Constants.getFullInstanceName(vdbConfiguration);

        try {

            precheckFilestream(vdbConfiguration, rootPath);

            //Get MSSQL port
            String mssqlPortQuery = "SELECT TOP (1) port FROM sys.dm_tcp_listener_states WHERE is_ipv4 = 1 AND type = 0 AND ip_address <> ''127.0.0.1'' AND state = 0";
            String mssqlPortQueryCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders", instanceName, mssqlPortQuery);
            String msSqlPortCommandOutput = CommandLineExecutor.executeCommandLine(mssqlPortQueryCommand, vdbConfiguration);
            String msSqlPort = msSqlPortCommandOutput.trim();
            if (StringUtils.isBlank(msSqlPort)) {
                throw new BrokenConnectionException("Port query execution returned no results. No data was fetched from the query. Please check DB connection");
            }

            String vdbMdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Data_{2}.mdf", rootPath, databaseName, "{0}");
            String vdbLdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Log_{2}.ldf", rootPath, databaseName, "{0}");
            String vdbFileStreamAbsolutePathTemplate = MessageFormat.format("{0}{1}_AccelarioFileStream_{2}", rootPath, databaseName, "{0}");
            String tempMdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Data_Temp_{2}.mdf", rootPath, databaseName, "{0}");
            String tempLdfFileAbsolutePathTemplate = MessageFormat.format("{0}{1}_Log_Temp_{2}.ldf", rootPath, databaseName, "{0}");
            String tempFileStreamAbsolutePathTemplate = MessageFormat.format("{0}{1}_ValnetraFileStream_Temp_{2}", rootPath, databaseName, "{0}");


            // Search for filestream directories
            List<FileMetadataHolder> filestreamFiles = getFilestreamDirectories(rootPath, vdbConfiguration,
                    tempFileStreamAbsolutePathTemplate, vdbFileStreamAbsolutePathTemplate);

            // Search for all *.mdf files and move them to their temporary names
            List<FileMetadataHolder> mdfFiles = findAllFilesAndWrapWithHolders(rootPath, "*.mdf", vdbConfiguration,
                    vdbMdfFileAbsolutePathTemplate, tempMdfFileAbsolutePathTemplate);

            for (FileMetadataHolder holder : mdfFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();
                vdbStatus.addLogMessage("Found mdf: " + originalFileAbsolutePath);
                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveFile(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbStatus.addLogMessage(MessageFormat.format("MDF file renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }

            //Same like *.mdf, but for *.ldf
            List<FileMetadataHolder> ldfFiles = findAllFilesAndWrapWithHolders(rootPath, "*.ldf", vdbConfiguration,
                    vdbLdfFileAbsolutePathTemplate, tempLdfFileAbsolutePathTemplate);

            for (FileMetadataHolder holder : ldfFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();
                vdbStatus.addLogMessage("Found ldf: " + originalFileAbsolutePath);
                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveFile(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbStatus.addLogMessage(MessageFormat.format("LDF file renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }

            vdbStatus.markStepCompleted();

            List<FileMetadataHolder> allMdfFiles = new ArrayList<>(mdfFiles);
            List<Long> missingIndexes = findMissingFilesIndexes(mdfFiles);
            if (!missingIndexes.isEmpty()) {
                for (Long missingIndex : missingIndexes) {
                    allMdfFiles.add(buildFileMetadataHolder(null, missingIndex, vdbMdfFileAbsolutePathTemplate, tempMdfFileAbsolutePathTemplate));
                }
                allMdfFiles = allMdfFiles.stream().sorted(Comparator.comparingLong(fmh -> fmh.fileIndex)).collect(Collectors.toList());
            }

            Path dbStructureFile = Paths.get(rootPath, "DbStructure.json");
            if (!Files.exists(dbStructureFile)) {
                String mdfAdditionalFilesReferences = missingIndexes.stream().map(h -> MessageFormat.format("DBCC SHRINKFILE([{0}_Data_{1}], EMPTYFILE); ALTER DATABASE [{0}] REMOVE FILE [{0}_Data_{1}]; ", databaseName, h)).collect(Collectors.joining(" \r\n"));
                String mdfFilesReferences = allMdfFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_Data_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                String filestreamReferences = "";
                if (!filestreamFiles.isEmpty()) {
                    filestreamReferences = MessageFormat.format(",FILEGROUP [{0}_Filestream] CONTAINS FILESTREAM\r\n", databaseName) + filestreamFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_FilestreamData_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                }
                String ldfFilesReferences = ldfFiles.stream().map(h -> MessageFormat.format("(NAME = [{0}_Log_{1}], \r\nFILENAME = ''{2}'' )", databaseName, h.fileIndex + "", h.vdbFileAbsolutePath)).collect(Collectors.joining(", \r\n"));
                String emptyDatabasesScriptContent = MessageFormat.format("CREATE DATABASE [{0}] \r\nON \r\n{1} \r\n{2} \r\nLOG ON \r\n{3}; \r\nGO\r\nUSE {0};\r\n{4}ALTER DATABASE [{0}] SET OFFLINE WITH ROLLBACK  IMMEDIATE",
                        databaseName, mdfFilesReferences, filestreamReferences, ldfFilesReferences, mdfAdditionalFilesReferences);
                Path createEmptyDatabaseScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script1.sql");
                Files.write(createEmptyDatabaseScriptPath, emptyDatabasesScriptContent.getBytes());
                String createEmptyDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createEmptyDatabaseScriptPath.toAbsolutePath(), instanceName);
                String createEmptyDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(createEmptyDatabaseScriptRunCommand, vdbConfiguration);
                List<String> createEmptyDatabaseErrors = processService.getAnyErrorLines(createEmptyDatabaseScriptOutput, null);
                if (!createEmptyDatabaseErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format("Error on creating empty database, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createEmptyDatabaseScriptRunCommand, createEmptyDatabaseScriptOutput, StringUtils.join(createEmptyDatabaseErrors, "\n")));
                }
                vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Empty database ''{0}'' created successfully. Script output:\n{1}", databaseName, createEmptyDatabaseScriptOutput));
            } else {
                String dbStructureFileContent = FileUtils.readFileToString(dbStructureFile.toFile(), Charsets.UTF_8);
                vdbStatus.addLogMessage(MessageFormat.format("Going to serialize DbStructure file content {0} list of objects", dbStructureFileContent));
                List<MssqlDbStructureInfo> mssqlDbStructureInfo = new ObjectMapper().readValue(dbStructureFileContent, new TypeReference<List<MssqlDbStructureInfo>>() {
                });

                if (mssqlDbStructureInfo.isEmpty()) {
                    throw new AgentException(MessageFormat.format("DB structure file ''{0}'' is empty or content is malformed. File content: {1}", dbStructureFile.toAbsolutePath(), dbStructureFileContent == null ? "null" : dbStructureFileContent));
                }

                FileMetadataHolder firstMdfFileHolder = allMdfFiles.get(0);
                String mdfFilesReferences = MessageFormat.format("(NAME = [{0}_Data_{1}], \r\nFILENAME = ''{2}'' )", databaseName, firstMdfFileHolder.fileIndex + "", firstMdfFileHolder.vdbFileAbsolutePath);
                FileMetadataHolder firstLdfFileHolder = ldfFiles.get(0);
                String ldfFilesReferences = MessageFormat.format("(NAME = [{0}_Log_{1}], \r\nFILENAME = ''{2}'' )", databaseName, firstLdfFileHolder.fileIndex + "", firstLdfFileHolder.vdbFileAbsolutePath);
                String emptyDatabasesScriptContent = MessageFormat.format("CREATE DATABASE [{0}] \r\nON PRIMARY \r\n{1} \r\nLOG ON \r\n{2}; \r\nGO", databaseName, mdfFilesReferences, ldfFilesReferences);
                vdbStatus.addLogMessage(MessageFormat.format("Executing empty database query:\n{0}", emptyDatabasesScriptContent));
                Path createEmptyDatabaseScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script1.sql");
                Files.write(createEmptyDatabaseScriptPath, emptyDatabasesScriptContent.getBytes());
                String createEmptyDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createEmptyDatabaseScriptPath.toAbsolutePath(), instanceName);
                String createEmptyDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(createEmptyDatabaseScriptRunCommand, vdbConfiguration);
                List<String> createEmptyDatabaseErrors = processService.getAnyErrorLines(createEmptyDatabaseScriptOutput, null);
                if (!createEmptyDatabaseErrors.isEmpty()) {
                    throw new AgentException(MessageFormat.format("Error on creating empty database, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createEmptyDatabaseScriptRunCommand, createEmptyDatabaseScriptOutput, StringUtils.join(createEmptyDatabaseErrors, "\n")));
                }
                vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Empty database ''{0}'' created successfully. Script output:\n{1}", databaseName, createEmptyDatabaseScriptOutput));

                List<Long> missingGroupIndexes = findMissingGroupIndexes(mssqlDbStructureInfo);
                List<MssqlDbStructureInfo> mssqlDbStructureInfoWithMissing = new ArrayList<>(mssqlDbStructureInfo);
                for (Long missingGroupIndex : missingGroupIndexes) {
                    mssqlDbStructureInfoWithMissing.add(new MssqlDbStructureInfo("ForDrop_" + missingGroupIndex, missingGroupIndex, "ForDrop_" + missingGroupIndex, missingGroupIndex,
                            "ForDrop_" + missingGroupIndex, "ForDrop_" + missingGroupIndex, "ForDrop_" + missingGroupIndex));
                }

                List<MssqlDbStructureInfo> sortedDistinctFileGroupsWithMissing = mssqlDbStructureInfoWithMissing
                        .stream()
                        .filter(h -> h.getFileGroupID() > 1)
                        .collect(Collectors.groupingBy(
                                MssqlDbStructureInfo::getFileGroupID,
                                Collectors.collectingAndThen(
                                        Collectors.toList(),
                                        list -> list.get(0) // Pick the first occurrence
                                )
                        ))
                        .values()
                        .stream()
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileGroupID))
                        .collect(Collectors.toList());

                if (!sortedDistinctFileGroupsWithMissing.isEmpty()) {
                    String createFileGroupsSql = sortedDistinctFileGroupsWithMissing.stream().map(fgh -> {
                        if (fgh.getFileDescription().equals("FILESTREAM")) {
                            return MessageFormat.format("ALTER DATABASE [{0}] ADD FILEGROUP [{1}] CONTAINS FILESTREAM;", databaseName, fgh.getFileGroupName());
                        } else {
                            return MessageFormat.format("ALTER DATABASE [{0}] ADD FILEGROUP [{1}];", databaseName, fgh.getFileGroupName());
                        }
                    }).collect(Collectors.joining("\n"));
                    vdbStatus.addLogMessage(MessageFormat.format("Executing create file groups query:\n{0}", createFileGroupsSql));
                    Path createFileGroupsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script2.sql");
                    Files.write(createFileGroupsScriptPath, createFileGroupsSql.getBytes());
                    String createFileGroupsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", createFileGroupsScriptPath.toAbsolutePath(), instanceName);
                    String createFileGroupsScriptOutput = CommandLineExecutor.executeCommandLine(createFileGroupsScriptRunCommand, vdbConfiguration);
                    List<String> createFileGroupsErrors = processService.getAnyErrorLines(createFileGroupsScriptOutput, null);
                    if (!createFileGroupsErrors.isEmpty()) {
                        throw new AgentException(MessageFormat.format("Error on creating file groups, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", createFileGroupsScriptRunCommand, createFileGroupsScriptOutput, StringUtils.join(createFileGroupsErrors, "\n")));
                    }

                    String dropMissingGroupsSql = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> fgh.getFileGroupName().startsWith("ForDrop_"))
                            .map(fgh -> MessageFormat.format("ALTER DATABASE [{0}] REMOVE FILEGROUP [{1}];", databaseName, fgh.getFileGroupName())).collect(Collectors.joining("\n"));
                    if (StringUtils.isNotBlank(dropMissingGroupsSql)) {
                        vdbStatus.addLogMessage(MessageFormat.format("Executing drop missing groups query:\n{0}", dropMissingGroupsSql));
                        Path dropMissingGroupsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script3.sql");
                        Files.write(dropMissingGroupsScriptPath, dropMissingGroupsSql.getBytes());
                        String dropMissingGroupsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", dropMissingGroupsScriptPath.toAbsolutePath(), instanceName);
                        String dropMissingGroupsScriptOutput = CommandLineExecutor.executeCommandLine(dropMissingGroupsScriptRunCommand, vdbConfiguration);
                        List<String> dropMissingGroupsErrors = processService.getAnyErrorLines(dropMissingGroupsScriptOutput, null);
                        if (!dropMissingGroupsErrors.isEmpty()) {
                            throw new AgentException(MessageFormat.format("Error on dropping missing groups, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", dropMissingGroupsScriptRunCommand, dropMissingGroupsScriptOutput, StringUtils.join(dropMissingGroupsErrors, "\n")));
                        }
                    } else {
                        vdbStatus.addLogMessage("No missing groups found to drop.");
                    }
                } else {
                    vdbStatus.addLogMessage("No missing file groups to handle");
                }

                List<MssqlDbStructureInfo> nonFilestreamRecords = mssqlDbStructureInfo
                        .stream()
                        .filter(h -> h.getFileID() >= 3)
                        .filter(h -> !h.getFileDescription().equals("FILESTREAM"))
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID))
                        .collect(Collectors.toList());
                List<Long> missingFileIndexes = findMissingFileIndexes(nonFilestreamRecords, 3);
                List<MssqlDbStructureInfo> allRecordsWithMissing = new ArrayList<>(nonFilestreamRecords);
                if (!missingFileIndexes.isEmpty()) {
                    List<String> allGroupForRawElements = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> !fgh.getFileGroupName().startsWith("ForDrop_"))
                            .filter(h -> !h.getFileDescription().equals("FILESTREAM"))
                            .map(MssqlDbStructureInfo::getFileGroupName)
                            .collect(Collectors.toList());
                    String groupForMissingRawElements = allGroupForRawElements.get(allGroupForRawElements.size() - 1);
                    for (Long missingFileIndex : missingFileIndexes) {
                        String fileLogicalName = MessageFormat.format("{0}_Data_{1}", databaseName, missingFileIndex + "");
                        String filePhysicalName = MessageFormat.format(vdbMdfFileAbsolutePathTemplate, missingFileIndex + "");
                        allRecordsWithMissing.add(new MssqlDbStructureInfo(groupForMissingRawElements, missingFileIndex, "ForDrop_" + missingFileIndex, missingFileIndex, fileLogicalName, filePhysicalName, "ROWS"));
                    }
                } else {
                    vdbStatus.addLogMessage("No missing files indexes to handle");
                }

                List<MssqlDbStructureInfo> filestreamRecords = mssqlDbStructureInfo
                        .stream()
                        .filter(h -> h.getFileID() >= 65537)
                        .filter(h -> h.getFileDescription().equals("FILESTREAM"))
                        .sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID))
                        .collect(Collectors.toList());
                allRecordsWithMissing.addAll(filestreamRecords);
                List<Long> missingFilestreamIndexes = findMissingFileIndexes(filestreamRecords, 65537);
                if (!missingFilestreamIndexes.isEmpty()) {
                    List<String> allGroupForFilestreamElements = sortedDistinctFileGroupsWithMissing
                            .stream()
                            .filter(fgh -> !fgh.getFileGroupName().startsWith("ForDrop_"))
                            .filter(h -> h.getFileDescription().equals("FILESTREAM"))
                            .map(MssqlDbStructureInfo::getFileGroupName)
                            .collect(Collectors.toList());
                    String groupForMissingFilestreamElements = allGroupForFilestreamElements.get(allGroupForFilestreamElements.size() - 1);
                    for (Long missingFilestreamIndex : missingFilestreamIndexes) {
                        String fileLogicalName = MessageFormat.format("{0}_ValnetraFileStream_{1}", databaseName, missingFilestreamIndex + "");
                        String filePhysicalName = MessageFormat.format(vdbFileStreamAbsolutePathTemplate, missingFilestreamIndex + "");
                        allRecordsWithMissing.add(new MssqlDbStructureInfo(groupForMissingFilestreamElements, missingFilestreamIndex, "ForDrop_" + missingFilestreamIndex, missingFilestreamIndex, fileLogicalName, filePhysicalName, "FILESTREAM"));
                    }
                } else {
                    vdbStatus.addLogMessage("No missing filestream indexes to handle");
                }

                List<MssqlDbStructureInfo> sortedAllRecordsWithMissing = allRecordsWithMissing.stream().sorted(Comparator.comparingLong(MssqlDbStructureInfo::getFileID)).collect(Collectors.toList());

                if (!sortedAllRecordsWithMissing.isEmpty()) {
                    String sortedAllRecordsWithMissingSql = sortedAllRecordsWithMissing.stream().map(h -> {
                        String filegroup = (StringUtils.isNotBlank(h.getFileGroupName())) ? h.getFileGroupName() : "PRIMARY";
                        if (h.getFileDescription().equals("FILESTREAM")) {
                            return MessageFormat.format("ALTER DATABASE [{0}]\nADD FILE\n(\n\tNAME = [{0}_ValnetraFileStream_{1}],\n\tFILENAME = ''{2}''\n)\n TO FILEGROUP [{3}];\n", databaseName, h.getFileID() + "", MessageFormat.format(vdbFileStreamAbsolutePathTemplate, h.getFileID() + ""), filegroup);
                        } else {
                            return MessageFormat.format("ALTER DATABASE [{0}]\nADD FILE\n(\n\tNAME = [{0}_Data_{1}],\n\tFILENAME = ''{2}''\n)\nTO FILEGROUP [{3}];\n", databaseName, h.getFileID() + "", MessageFormat.format(vdbMdfFileAbsolutePathTemplate, h.getFileID() + ""), filegroup);
                        }
                    }).collect(Collectors.joining("\n"));
                    vdbStatus.addLogMessage(MessageFormat.format("Executing create file records query:\n{0}", sortedAllRecordsWithMissingSql));
                    Path sortedAllRecordsWithMissingScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script4.sql");
                    Files.write(sortedAllRecordsWithMissingScriptPath, sortedAllRecordsWithMissingSql.getBytes());
                    String sortedAllRecordsWithMissingScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", sortedAllRecordsWithMissingScriptPath.toAbsolutePath(), instanceName);
                    String sortedAllRecordsWithMissingScriptOutput = CommandLineExecutor.executeCommandLine(sortedAllRecordsWithMissingScriptRunCommand, vdbConfiguration);
                    List<String> sortedAllRecordsWithMissingErrors = processService.getAnyErrorLines(sortedAllRecordsWithMissingScriptOutput, null);
                    if (!sortedAllRecordsWithMissingErrors.isEmpty()) {
                        throw new AgentException(MessageFormat.format("Error on creating all file records with missing elements, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", sortedAllRecordsWithMissingScriptRunCommand, sortedAllRecordsWithMissingScriptOutput, StringUtils.join(sortedAllRecordsWithMissingErrors, "\n")));
                    }

                    String dropMissingRecordsSql = sortedAllRecordsWithMissing.stream().filter(fgh -> fgh.getFileGroupDescription().startsWith("ForDrop_")).map(h -> MessageFormat.format("use [{1}]\nDBCC SHRINKFILE({0}, EMPTYFILE)\nALTER DATABASE [{1}] REMOVE FILE [{0}];\n", h.getFileLogicalName(), databaseName)).collect(Collectors.joining("\n"));
                    if (StringUtils.isNotBlank(dropMissingRecordsSql)) {
                        vdbStatus.addLogMessage(MessageFormat.format("Executing dropping missing file records query:\n{0}", dropMissingRecordsSql));
                        Path dropMissingRecordsScriptPath = Paths.get(scriptsDirectoryPath.toAbsolutePath() + "\\script5.sql");
                        Files.write(dropMissingRecordsScriptPath, dropMissingRecordsSql.getBytes());
                        String dropMissingRecordsScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{0}\" -ServerInstance \"{1}\" -QueryTimeout 0", dropMissingRecordsScriptPath.toAbsolutePath(), instanceName);
                        String dropMissingRecordsScriptOutput = CommandLineExecutor.executeCommandLine(dropMissingRecordsScriptRunCommand, vdbConfiguration);
                        List<String> dropMissingRecordsErrors = processService.getAnyErrorLines(dropMissingRecordsScriptOutput, null);
                        if (!dropMissingRecordsErrors.isEmpty()) {
                            throw new AgentException(MessageFormat.format("Error on dropping missing file records, command:\n{0}.\n Command output:\n{1}\r\nError:\r\n{2}'' ", dropMissingRecordsScriptRunCommand, dropMissingRecordsScriptOutput, StringUtils.join(dropMissingRecordsErrors, "\n")));
                        }
                    } else {
                        vdbStatus.addLogMessage("No missing file records to drop");
                    }


                } else {
                    vdbStatus.addLogMessage("No missing files records to handle");
                }

                String shutdownDatabaseSql = MessageFormat.format("ALTER DATABASE [{0}] SET OFFLINE WITH ROLLBACK  IMMEDIATE", databaseName);
                String shutdownDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' -QueryTimeout 0", instanceName, escapePowerShellSingleQuoted(shutdownDatabaseSql));
                String shutdownDatabaseOutput = CommandLineExecutor.executeCommandLine(shutdownDatabaseCommand, vdbConfiguration);
                if (StringUtils.isNotEmpty(shutdownDatabaseOutput)) {
                    throw new AgentException(MessageFormat.format("Error on shutdown database.\nCommand:\n{0}\nCommand output:\n{1}", shutdownDatabaseCommand, shutdownDatabaseOutput));
                }
            }

            // Rename the files
            renameFiles(mdfFiles, vdbStatus);
            renameDirectories(filestreamFiles, vdbStatus);
            renameFiles(ldfFiles, vdbStatus);

            vdbStatus.markStepCompleted().addLogMessage("Database files replaced successfully.");

            String startModifiedDatabaseScriptRunCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''ALTER DATABASE [{1}] SET ONLINE'' -QueryTimeout 0", instanceName, escapePowerShellSingleQuoted(databaseName));
            String startModifiedDatabaseScriptOutput = CommandLineExecutor.executeCommandLine(startModifiedDatabaseScriptRunCommand, vdbConfiguration);
            if (StringUtils.isNotEmpty(startModifiedDatabaseScriptOutput)) {
                throw new AgentException(MessageFormat.format("Error on starting modified database, command: ''{0}''. Command output: ''{1}'' ", startModifiedDatabaseScriptRunCommand, startModifiedDatabaseScriptOutput));
            }

            /*
                Create login: copy the login script and run it with vars:
                        DBNAME --> database_name
                        DBUSER --> db_user
                        DBPASSWORD --> db_user_password
             */
            File mssqlCreateLoginScript = processService.copyResourceFile("mssql/mssql_create_login.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_create_login.sql");
            String createLoginSqlScriptRunCommand = MessageFormat.format("$VariablesArray = ''DBNAME=[{0}]'', ''DBUSER={1}'', ''DBPASSWORD={2}''; Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{3}\" -Variable $VariablesArray -ServerInstance \"{4}\" -QueryTimeout 0", escapePowerShellSingleQuoted(databaseName), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getNewDbPassword()), mssqlCreateLoginScript.getAbsolutePath(), instanceName);
            // Same command with the password masked, for the status log
            String createLoginSqlScriptLogCommand = MessageFormat.format("$VariablesArray = ''DBNAME=[{0}]'', ''DBUSER={1}'', ''DBPASSWORD={2}''; Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{3}\" -Variable $VariablesArray -ServerInstance \"{4}\" -QueryTimeout 0", escapePowerShellSingleQuoted(databaseName), escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()), "******", mssqlCreateLoginScript.getAbsolutePath(), instanceName);
            String createLoginOutput = CommandLineExecutor.executeCommandLine(createLoginSqlScriptRunCommand, vdbConfiguration);
            vdbStatus.addLogMessage(MessageFormat.format("Create DB login command: {0}\n\rScript output: {1} ", createLoginSqlScriptLogCommand, createLoginOutput));
            if (StringUtils.isNotEmpty(createLoginOutput)) {
                throw new AgentException(MessageFormat.format("Error on create DB login, command output: ''{0}'' ", createLoginOutput));
            }

            vdbStatus.markStepCompleted().addLogMessage(MessageFormat.format("Database ''{0}'' is up and running.", databaseName));

            vdbConfiguration.getVdbStatus().setMsSqlPort(Integer.parseInt(msSqlPort));

        } catch (BrokenConnectionException e) {
            logger.error("Failed to start MSSQL VDB with error", e);
            vdbConfiguration.getVdbStatus().setStatus(Status.ERROR).addLogMessage("It looks like that the TCP is disabled for this instance. Please enable it in SQL Server Configuration Manager.", "ERROR");
            throw e;
        } catch (Exception e) {
            logger.error("Failed to start MSSQL VDB with error", e);
            throw new AgentException(MessageFormat.format("Failed to start MSSQL VDB with error: {0}", e));
        } finally {
            try {
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e.getMessage(), e);
            }
        }
    }

    // PowerShell treats all single quote variants as string delimiters; doubling one yields the literal character
    private static String escapePowerShellSingleQuoted(String value) {
        return value == null ? null : value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }

}
