package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.MssqlDbStructureInfo;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.StorageTypeEnum;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final ProcessService processService;
    
    private final DatabaseService databaseService;

    /**
     * This holds an entry's current file, its temp path, its final VDB path and its numeric index,
     * which is used for gap detection.
     */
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

    /**
     * PowerShell also treats the curly single quotes as single-quote delimiters, so all four are
     * doubled. Example: O'Brien becomes O''Brien. Null is returned unchanged.
     */
    private static String escapePowerShellSingleQuoted(String value) {
        return value == null ? null : value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * In PowerShell double-quoted strings, $ expands variables, backtick is the escape character,
     * and curly double quotes end the string. Prefixing each with a backtick makes it literal.
     * Example: a$b becomes a`$b.
     */
    private static String escapePowerShellDoubleQuoted(String value) {
        return value == null ? null : value.replaceAll("([`\"$\u201C\u201D\u201E])", "`$1");
    }

    /**
     * FILESTREAM directories are detected by name pattern, case-insensitively. When any exist,
     * iSCSI storage and access level 2 are required.
     */
    private static void precheckFilestream(VdbConfiguration vdbConfiguration, final String rootPath) {
        final String instanceName = escapePowerShellDoubleQuoted(Constants.getFullInstanceName(vdbConfiguration));
        File[] filestreamDirectories = new File(rootPath).listFiles((FileFilter) new WildcardFileFilter("*_ValnetraFileStream_*", IOCase.INSENSITIVE));

        // listFiles returns null when rootPath is not a readable directory, and that case is
        // treated as no FILESTREAM.
        if (filestreamDirectories != null && filestreamDirectories.length > 0) {
            if (!StorageTypeEnum.ISCSI.name().equals(vdbConfiguration.getMountConfiguration().getStorageType())) {
                throw new AgentException("The FILESTREAM files are present in the database and require to use ISCSI device");
            }

            // The doubled quotes are not MessageFormat quoting, because the query is passed as an
            // argument and inserted verbatim. Inside the PowerShell single-quoted '{1}' literal,
            // each '' becomes one quote, so SQL Server receives 'filestream access level'.
            String filestreamAccessLevelQuery = "SELECT value_in_use FROM sys.configurations WHERE lower(name) = ''filestream access level''";
            String filestreamAccessLevelCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''{1}'' | Format-Table -AutoSize -Wrap -HideTableHeaders", instanceName, filestreamAccessLevelQuery);
            String filestreamAccessLevelCommandOutput = CommandLineExecutor.executeCommandLine(filestreamAccessLevelCommand, vdbConfiguration);
            String filestreamAccessLevel = filestreamAccessLevelCommandOutput.trim();

            // Only a numeric level other than 2 fails. Blank or non-numeric output lets the check
            // pass.
            if (StringUtils.isNotBlank(filestreamAccessLevel) && StringUtils.isNumeric(filestreamAccessLevel) && !"2".equals(filestreamAccessLevel)) {
                throw new AgentException("FILESTREAM option is not enabled with required setting - 2 = Full access (T-SQL + Win streaming APIs)");
            }
        }
    }

    private List<FileMetadataHolder> getFilestreamDirectories(String rootPath, VdbConfiguration vdbConfiguration, String tempFileStreamAbsolutePathTemplate, String vdbFileStreamAbsolutePathTemplate) throws IOException {
        List<FileMetadataHolder> filestreamFiles;

        try {
            filestreamFiles = findAllFilesAndWrapWithHolders(rootPath, "*_ValnetraFileStream_*", vdbConfiguration, vdbFileStreamAbsolutePathTemplate, tempFileStreamAbsolutePathTemplate);

            for (FileMetadataHolder holder : filestreamFiles) {
                String originalFileAbsolutePath = holder.file.getAbsolutePath();

                vdbConfiguration.getVdbStatus().addLogMessage("Found FILESTREAM: " + originalFileAbsolutePath);

                // A directory already at its temp path is not moved again.
                if (!originalFileAbsolutePath.equals(holder.tempFileAbsolutePath)) {
                    FileUtils.moveDirectory(FileUtils.getFile(originalFileAbsolutePath), FileUtils.getFile(holder.tempFileAbsolutePath));
                    vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("FILESTREAM directory renamed from ''{0}'' to ''{1}'' ", originalFileAbsolutePath, holder.tempFileAbsolutePath));
                }
            }
        } catch (AgentException e) {
            // An AgentException whose message has all three phrases means there are no FILESTREAM
            // directories and yields an empty list. Any other AgentException is rethrown.
            if (e.getMessage().contains("Failed because no") && e.getMessage().contains("files were found in") && e.getMessage().contains("directory")) {
                filestreamFiles = Collections.emptyList();
            } else {
                throw e;
            }
        }
        return filestreamFiles;
    }

    /**
     * Each file goes from its temp path to its final path. The method tries FileUtils.moveFile,
     * then Files.move, then cmd move, waiting 5 s between attempts. A third failure throws and
     * leaves later files in the list untouched, while earlier ones stay renamed.
     */
    private void renameFiles(List<FileMetadataHolder> files, VdbStatus vdbStatus) throws InterruptedException, IOException {
        for (FileMetadataHolder file : files) {
            Path vdbFilePath = Paths.get(file.vdbFileAbsolutePath);
            // The existing target is deleted first because both FileUtils.moveFile and Files.move
            // without REPLACE_EXISTING fail when the destination exists.
            Files.deleteIfExists(vdbFilePath);

            try {
                FileUtils.moveFile(FileUtils.getFile(file.tempFileAbsolutePath), FileUtils.getFile(file.vdbFileAbsolutePath));
                vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using FileUtils.moveFile({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
            } catch (Exception e) {
                String message = MessageFormat.format("The action FileUtils.moveFile({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e));
                vdbStatus.addLogMessage(message, "ERROR");
                logger.warn(message);
                // Each fallback waits 5 s first, so a file can take about 10 s before the last
                // attempt.
                Thread.sleep(5000L);

                try {
                    Files.move(Paths.get(file.tempFileAbsolutePath), vdbFilePath);
                    vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using Files.move({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                } catch (Exception e1) {
                    String message1 = MessageFormat.format("The action Files.move({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e1));
                    vdbStatus.addLogMessage(message1, "ERROR");
                    logger.warn(message1);
                    Thread.sleep(5000L);

                    try {
                        CommandLineExecutor.executeCommandLine(MessageFormat.format("cmd /c move {0} {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath), vdbStatus);
                        vdbStatus.addLogMessage(MessageFormat.format("File successfully renamed using Windows ''move'' command ({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    } catch (Exception e2) {
                        String message2 = MessageFormat.format("The Windows ''move'' command ({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e2));
                        vdbStatus.addLogMessage(message2, "ERROR");
                        logger.warn(message2);
                        throw new AgentException(MessageFormat.format("Could not rename file from {0} to {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    }
                }
            }
        }
    }

    /**
     * This is the directory counterpart of renameFiles, with the same three fallbacks and 5 s
     * waits.
     */
    private void renameDirectories(List<FileMetadataHolder> files, VdbStatus vdbStatus) throws InterruptedException, IOException {
        for (FileMetadataHolder file : files) {
            Path vdbFilePath = Paths.get(file.vdbFileAbsolutePath);
            // The old target directory tree is removed first, since moveDirectory fails on an
            // existing destination.
            FileUtils.deleteDirectory(vdbFilePath.toFile());

            try {
                FileUtils.moveDirectory(FileUtils.getFile(file.tempFileAbsolutePath), FileUtils.getFile(file.vdbFileAbsolutePath));
                vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using FileUtils.moveDirectory({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
            } catch (Exception e) {
                String message = MessageFormat.format("The action FileUtils.moveDirectory({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e));
                vdbStatus.addLogMessage(message, "ERROR");
                logger.warn(message);
                Thread.sleep(5000L);

                try {
                    Files.move(Paths.get(file.tempFileAbsolutePath), vdbFilePath);
                    vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using Files.move({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                } catch (Exception e1) {
                    String message1 = MessageFormat.format("The action Files.move({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e1));
                    vdbStatus.addLogMessage(message1, "ERROR");
                    logger.warn(message1);
                    Thread.sleep(5000L);
                    try {
                        CommandLineExecutor.executeCommandLine(MessageFormat.format("cmd /c move {0} {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath), vdbStatus);
                        vdbStatus.addLogMessage(MessageFormat.format("Directory successfully renamed using Windows ''move'' command ({0} -> {1})", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    } catch (Exception e2) {
                        String message2 = MessageFormat.format("The Windows ''move'' command ({0} -> {1}) failed with error {2}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath, ExceptionUtils.getStackTrace(e2));
                        vdbStatus.addLogMessage(message2, "ERROR");
                        logger.warn(message2);
                        throw new AgentException(MessageFormat.format("Could not rename file from {0} to {1}", file.tempFileAbsolutePath, file.vdbFileAbsolutePath));
                    }
                }
            }
        }
    }

    /**
     * Gaps are counted from index 3 up to the highest index present. Example: {3, 5, 7} gives [4,
     * 6]. Indexes below 3 never count as missing. If the highest index is below 3, the range is
     * empty.
     */
    private List<Long> findMissingFilesIndexes(List<FileMetadataHolder> files) {
        if (files.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = files.stream()
                .map(file -> file.fileIndex)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(3L);

        return LongStream.rangeClosed(3L, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Gaps are counted in filegroup IDs from 1 to the highest ID. Example: {1, 4} gives [2, 3].
     */
    private List<Long> findMissingGroupIndexes(List<MssqlDbStructureInfo> dbInfoFiles) {
        if (dbInfoFiles.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = dbInfoFiles.stream()
                .map(MssqlDbStructureInfo::getFileGroupID)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(1L);

        return LongStream.rangeClosed(1L, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * Gaps are counted in file IDs from startIndex to the highest ID. Example: with startIndex 1
     * and {1, 2, 5}, the result is [3, 4]. If the highest ID is below startIndex, the range is
     * empty.
     */
    private List<Long> findMissingFileIndexes(List<MssqlDbStructureInfo> dbInfoRecords, long startIndex) {
        if (dbInfoRecords.isEmpty()) return Collections.emptyList();

        Set<Long> existingIndexes = dbInfoRecords.stream()
                .map(MssqlDbStructureInfo::getFileID)
                .collect(Collectors.toSet());

        long maxIndex = existingIndexes.stream().mapToLong(i -> i).max().orElse(startIndex);

        return LongStream.rangeClosed(startIndex, maxIndex)
                .filter(i -> !existingIndexes.contains(i))
                .boxed()
                .collect(Collectors.toList());
    }

    /**
     * The steps run in order: drop the login, take the database offline, drop it, then unmount
     * iSCSI storage. Any step failing stops the rest. The method returns the iSCSI drive letter,
     * or null for other storage types.
     */
    private String stopMsSqlVdb(VdbConfiguration vdbConfiguration) throws AgentException {
        String databaseName = vdbConfiguration.getMsSqlVariables().getDatabaseName();
        Path scriptsDirectoryPath = null;

        final String instanceName = escapePowerShellDoubleQuoted(Constants.getFullInstanceName(vdbConfiguration));
        final String databaseNameLiteral = escapePowerShellSingleQuoted(databaseName);
        // Doubling ']' keeps the name valid inside T-SQL [brackets]. Doubling quotes afterwards
        // keeps it valid inside the PowerShell single-quoted -Query literal. Example: a]b'c
        // becomes a]]b''c.
        final String databaseIdentifier = escapePowerShellSingleQuoted(StringUtils.replace(databaseName, "]", "]]"));

        try {
            scriptsDirectoryPath = Utils.initializeScriptsDirectoryPath();

            File mssqlDropLoginScript = processService.copyResourceFile("mssql/mssql_drop_login.sql", scriptsDirectoryPath.toAbsolutePath().toString(), "mssql_drop_login.sql");
            String dropLoginSqlScriptRunCommand = MessageFormat.format("$VariablesArray = ''DBNAME={0}'', ''DBUSER={1}''; " +
                            "Invoke-Sqlcmd -TrustServerCertificate -InputFile \"{2}\" -Variable $VariablesArray " +
                            "-ServerInstance \"{3}\" -QueryTimeout 0 -Verbose | Out-Null",
                    databaseNameLiteral, escapePowerShellSingleQuoted(vdbConfiguration.getMsSqlVariables().getDbUser()),  escapePowerShellDoubleQuoted(mssqlDropLoginScript.getAbsolutePath()), instanceName);
            String dropLoginOutput = CommandLineExecutor.executeCommandLine(dropLoginSqlScriptRunCommand, vdbConfiguration);

            List<String> dropLoginOutputErrors = processService.getPowerShellErrorLines(dropLoginOutput);

            // Error lines in the login-drop output abort before the database is taken offline.
            if (!dropLoginOutputErrors.isEmpty()) {
                throw new AgentException(MessageFormat.format("Error on drop DB login, command output: ''{0}'' ", dropLoginOutput));
            } else {
                vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Drop DB login command: {0}\n\rScript output: {1} ", dropLoginSqlScriptRunCommand, dropLoginOutput));
            }

            // ROLLBACK IMMEDIATE disconnects open sessions so the DROP below is not blocked.
            // Dropping an offline database leaves its data files on disk.
            String offlineDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''ALTER DATABASE [{1}] SET OFFLINE WITH ROLLBACK IMMEDIATE'' -QueryTimeout 0", instanceName, databaseIdentifier);
            String offlineDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(offlineDatabaseCommand, vdbConfiguration);
            // A successful ALTER prints nothing, so any output at all is treated as failure.
            if (StringUtils.isNotEmpty(offlineDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on put database offline, command: ''{0}''. Command output: ''{1}'' ", offlineDatabaseCommand, offlineDatabaseCommandOutput));
            }

            String dropDatabaseCommand = MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query ''DROP DATABASE [{1}]''" , instanceName, databaseIdentifier);
            String dropDatabaseCommandOutput = CommandLineExecutor.executeCommandLine(dropDatabaseCommand, vdbConfiguration);
            if (StringUtils.isNotEmpty(dropDatabaseCommandOutput)) {
                throw new AgentException(MessageFormat.format("Error on drop database, command: ''{0}''. Command output: ''{1}'' ", dropDatabaseCommand, dropDatabaseCommandOutput));
            }

            String driveLetter = null;
            if (StorageTypeEnum.ISCSI.name().equals(vdbConfiguration.getMountConfiguration().getStorageType()) &&
                    StringUtils.isNotBlank(vdbConfiguration.getMountConfiguration().getStorageType())) {

                // The drive letter is resolved while the volume is still mounted. It is passed to
                // the unmount and returned to the caller.
                driveLetter = getDriveLetterByIqn(vdbConfiguration.getMountConfiguration().getIqn(), vdbConfiguration.getVdbStatus(), scriptsDirectoryPath);

                unmountISCSI(driveLetter, vdbConfiguration.getMountConfiguration().getIqn(), vdbConfiguration.getVdbStatus(), scriptsDirectoryPath);
            }

            return driveLetter;
        } catch (Exception e) {
            // Every failure, including the AgentExceptions thrown above, is rewrapped with only
            // its message.
            throw new AgentException(MessageFormat.format("Failed to stop MSSQL VDB with error: {0}", e.getMessage()));
        } finally {
            // The copied SQL scripts are removed on success and failure alike. A cleanup error is
            // only logged.
            try {
                if (null != scriptsDirectoryPath && scriptsDirectoryPath.toAbsolutePath().toFile().exists()) {
                    FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
                }
            } catch (IOException e1) {
                logger.error("Cannot remove directory ''{}'', error: {}", scriptsDirectoryPath.toAbsolutePath().toFile(), e1.getMessage(), e1);
            }
        }
    }

    private void startPostgresDB(VdbConfiguration vdbConfiguration, File flagFile) throws Exception {
        // A null flag file means the first start. After it, the flag file is created under the
        // mount target so later runs are treated as restarts.
        boolean isFirstStart = null == flagFile;
        
        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("Execute PostgreSQL {0}start DB cluster", isFirstStart ? StringUtils.EMPTY : "re"));

        processService.startPostgresDB(vdbConfiguration, isFirstStart);

        if (isFirstStart) {
            processService.createSmallFileFileByCommandLine(vdbConfiguration, MessageFormat.format("{0}/{1}", vdbConfiguration.getMountConfiguration().getTarget(), "pg_replication_started.flag"), vdbConfiguration.getMountConfiguration().getTarget());
        }
    }

    private void identifyOracleVersion(VdbConfiguration vdbConfiguration) throws AgentException {
        DbVersionRequest versionRequest = new DbVersionRequest(VdbType.ORACLE,
                                                               vdbConfiguration.getOracleVariables().getOracleHome(),
                                                               vdbConfiguration.getOracleVariables().getOsUser(),
                                                               null);
        String oracleVersion = databaseService.getDbVersion(versionRequest);

        vdbConfiguration.getVdbStatus().addLogMessage(MessageFormat.format("The Oracle version was identified as ''{0}''", oracleVersion));
        vdbConfiguration.getOracleVariables().setOracleVersion(oracleVersion);
    }

    /**
     * Validation failures are logged as ERROR and BROADCAST but not rethrown. Only an IOException
     * from reading the script reaches the caller.
     */
    private void verifyPostSqlScriptIfDefined(VdbConfiguration vdbConfiguration) throws IOException {
        AdvancedParam postSqlScriptPathParameter = Utils.getPostSqlScriptPathParameter(vdbConfiguration);
        if (postSqlScriptPathParameter != null) {
            try {
                String postSqlScriptPath = postSqlScriptPathParameter.getValue().trim();
                if (!Files.exists(Paths.get(postSqlScriptPath))){
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file does not exist", postSqlScriptPath));
                }
                List<String> postSqlScriptLines = FileUtils.readLines(new File(postSqlScriptPath), Charsets.UTF_8);
                if (postSqlScriptLines.isEmpty()) {
                    throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should not be empty", postSqlScriptPath));
                }

                switch (vdbConfiguration.getMountConfiguration().getVdbType()) {
                    case ORACLE:
                        // The loop walks back over trailing blank lines. Example: ["BEGIN ...
                        // END;", "/", "", ""] stops at pointer 3 and finds "/". If every line is
                        // blank, it stops at the first line and the check fails. The list is known
                        // to be non-empty here.
                        int backwardPointer = 1;
                        String lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer);

                        // skip trailing blank lines to find the last meaningful line
                        while ((StringUtils.isBlank(lastLine) && (postSqlScriptLines.size() > backwardPointer))) {
                            backwardPointer += 1;
                            lastLine = postSqlScriptLines.get(postSqlScriptLines.size() - backwardPointer);
                        }
                        // For Oracle, the last non-blank line must end with '/'. Other database
                        // types get no extra check.
                        if (!lastLine.trim().endsWith("/")) {
                            throw new AgentException(MessageFormat.format("''{0}'' PostSql script file should end with ''/''", postSqlScriptPath));
                        }
                        break;
                }
            } catch (AgentException e) {
                vdbConfiguration.getVdbStatus().addLogMessage(e.getMessage(), "ERROR", "BROADCAST");
            }
        }
    }
}
