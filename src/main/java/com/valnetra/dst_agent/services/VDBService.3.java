package com.valnetra.dst_agent.services;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.MysqlRdsParameters;
import com.valnetra.dst_agent.model.MysqlXtraBackupParameters;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.DebugParameters;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.utils.CommandLineExecutor;
import com.valnetra.dst_agent.utils.GenericCommandBuilder;
import com.valnetra.dst_agent.utils.Utils;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {

    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final int mysqlStartTotalSecBeforeFail;

    private final FileSystemService fileSystemService;
    private final ProcessService processService;

    private void startMySqlWorkflow(VdbConfiguration vdbConfiguration) {

        VdbStatus vdbStatus = vdbConfiguration.getVdbStatus();
        MountConfiguration mountConfiguration = vdbConfiguration.getMountConfiguration();
        MysqlXtraBackupParameters mysqlXtraBackupParameters = vdbConfiguration.getMysqlXtraBackupParameters();
        MysqlRdsParameters mysqlRdsParameters = vdbConfiguration.getMysqlRdsParameters();

        // Exactly one of the two parameter sets must be present. Both present or both missing is
        // rejected before anything is mounted.
        if ((mysqlXtraBackupParameters == null && mysqlRdsParameters == null) || (mysqlXtraBackupParameters != null && mysqlRdsParameters != null)){
            throw new AgentException("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters.");
        }
        boolean isXtraBackup = mysqlXtraBackupParameters != null;

        String osUser = isXtraBackup ? mysqlXtraBackupParameters.getOsUser() : mysqlRdsParameters.getOsUser();
        String mysqlBinariesPath = isXtraBackup ? mysqlXtraBackupParameters.getMysqlBinariesPath() : mysqlRdsParameters.getMysqlBinariesPath();
        String dbUser = isXtraBackup ? mysqlXtraBackupParameters.getDbUser() : mysqlRdsParameters.getDbUser();
        String giPassword = isXtraBackup ? mysqlXtraBackupParameters.getGiPassword() : mysqlRdsParameters.getDbPassword();
        int dbPort = isXtraBackup ? mysqlXtraBackupParameters.getPort() : mysqlRdsParameters.getPort();
        String vdbPassword = isXtraBackup ? mysqlXtraBackupParameters.getVdbPassword() : mysqlRdsParameters.getVdbPassword();
        String host = isXtraBackup ? mysqlXtraBackupParameters.getHost(): mysqlRdsParameters.getHost();

        //Mount Zfs
        try {
            // The directory check comes before the mount so a target already used by another VDB
            // is refused before it is touched.
            if (!isDirectoryAvailable(mountConfiguration)) {
                throw new AgentException(MessageFormat.format("Directory {0} is occupied by another vdb.", mountConfiguration.getTarget()));
            }
            mountZfsNetworkDiskOrReuse(vdbConfiguration);
            grantAccessToMainPoolDir();
            grantAccessToMysqlFiles(vdbConfiguration);

            vdbStatus.setPercent(1).addLogMessage(vdbConfiguration.getMountConfiguration().buildSource() + " Zfs network disk mount completed.");
        } catch (Exception e) {
            String message = MessageFormat.format("Prepare stage error: {0}", e.getMessage());
            vdbStatus.setStatus(Status.ERROR) .addLogMessage(message, "ERROR");
            logger.error("error during startVdbCreation {}", message, e);
            // A prepare-stage failure ends the method here with ERROR. The finally below still
            // records the details, but the start stage and its cleanup never run.
            return;
        } finally {
            vdbStatus.updateDetails(vdbConfiguration);
        }

        // Declared outside the try so the catch block can kill a mysqld started before the
        // failure. Zero means no process is known.
        long mysqldInstancePid = 0;
        try {

            processService.executeOsScriptIfParameterExist(SpecialParameters.PreOsScriptPath, "pre-script", vdbConfiguration, null, false);
            vdbStatus.setPercent(16);

            String fullBackupAbsolutePath = MessageFormat.format("{0}/mysql_full_backup",mountConfiguration.getTarget());

// rename mysql logs
            // Build error log for start MYSQL
            String mysqlErrorLogAbsolutePath = MessageFormat.format("{0}/log/error-clone.log", vdbConfiguration.getMountConfiguration().getTarget());
            fileSystemService.createDirectory(MessageFormat.format("{0}/log", vdbConfiguration.getMountConfiguration().getTarget()));
            // Moves the previous error-clone.log aside under a timestamped name. This way the
            // startup poll reads only this run's log and no old success or error markers. The log
            // directory is created first so the rename has a target.
            String renameOldLogCommand = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, GenericCommandBuilder.buildSafeRenameCommand(mysqlErrorLogAbsolutePath, MessageFormat.format("{0}/log/error-clone-{1}.log", vdbConfiguration.getMountConfiguration().getTarget(), Utils.convertDateToString(new Date(), "yyyy-MM-dd_HH-mm-ss"))));
            CommandLineExecutor.executeCommandLine(renameOldLogCommand, true, vdbConfiguration);

            String myCnfVdbAbsolutePath = MessageFormat.format("{0}/db_param/my.cnf", mountConfiguration.getTarget());
            if(isXtraBackup) {
                String myCnfOriginalAbsolutePath = MessageFormat.format("{0}/db_param/my.cnf.original", mountConfiguration.getTarget());
                // For XtraBackup, my.cnf is rebuilt from my.cnf.original on each start. The
                // replacements applied later then always start from the original content rather
                // than from a previously edited file.
                fileSystemService.copyFile(myCnfOriginalAbsolutePath, myCnfVdbAbsolutePath, null);
            }
            // Cancellation is checked between stages. Returning leaves the final status to the
            // finally block at the end of the method.
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Processing binary log.index file ---------------------------------------
            String logIndexPath = MessageFormat.format("{0}/log/mysql-clone-bin.index", vdbConfiguration.getMountConfiguration().getTarget());
            // The binary log index is optional. When present, it is logged before and after the
            // rewrite so the change can be traced.
            if (Files.exists(Paths.get(logIndexPath))){
                vdbStatus.addLogMessage("MYSQL log index content before the changes (" + logIndexPath + "):\n" + FileUtils.readFileToString(new File(logIndexPath), Charsets.UTF_8));

                // perform the replacement
                processService.processLogIndexContentForMySql(vdbConfiguration, logIndexPath);

                // log
                vdbStatus.addLogMessage("MYSQL log index content after the changes (" + logIndexPath+ "):\n" + FileUtils.readFileToString(new File(logIndexPath), Charsets.UTF_8));
            } else {
                vdbStatus.addLogMessage( "MYSQL log index file not found(" + logIndexPath + "), continue execution");
            }
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }
            // ---------------------------------------------- Processing binary log.index

            // Processing my.cnf file -------------------------------------------------
            // 1. log
            vdbStatus.addLogMessage("MYSQL config content before the changes (" + myCnfVdbAbsolutePath + "):\n" + FileUtils.readFileToString(new File(myCnfVdbAbsolutePath), Charsets.UTF_8));
            // 2. perform the replacement
            processService.processMyCnfContentForMySql(vdbConfiguration, myCnfVdbAbsolutePath);
            // 3. log
            vdbStatus.addLogMessage("MYSQL config content after the changes (" + myCnfVdbAbsolutePath + "):\n" + FileUtils.readFileToString(new File(myCnfVdbAbsolutePath), Charsets.UTF_8));

            // ------------------------------------------ Processing my.cnf file

            findFilesAndChangePermissions(vdbConfiguration, myCnfVdbAbsolutePath);
            processService.changeFileOrDirectoryPermissions(vdbConfiguration, myCnfVdbAbsolutePath);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }
            if(isXtraBackup) {
                // XTRA BACKUP MODE Prepare the backup (make it consistent)
                String prepareFullBackupCommand = MessageFormat.format("{0} --prepare --target-dir={1}", shellQuote(mysqlXtraBackupParameters.getPxbBinariesPath()), shellQuote(fullBackupAbsolutePath));
                String prepareFullBackupCommandAsOsUser = GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, prepareFullBackupCommand);
                String prepareFullBackupCommandOutput = CommandLineExecutor.executeCommandLine(prepareFullBackupCommandAsOsUser, vdbStatus);
                List<String> prepareFullBackupErrorLines = processService.getAnyErrorLines(prepareFullBackupCommandOutput, null);
                if (!prepareFullBackupErrorLines.isEmpty()) {
                    String msg = MessageFormat.format("XtraBackup prepare the backup (make it consistent) execution errors: {0}", StringUtils.join(prepareFullBackupErrorLines, "; "));
                    logger.error(msg);
                    throw new AgentException(msg);
                }
                vdbStatus.setPercent(32).addLogMessage("Switch the MYSQL files out of apply-log-only mode completed successfully. XtraBackup output:\n" + prepareFullBackupCommandOutput);
                if (processService.startupIsCancelled(vdbConfiguration)) {
                    return;
                }
            }


            // Start MySQL server
            String startDbWithPreparedConfigPrepareCommand = MessageFormat.format("nohup mysqld --defaults-file={0} > /dev/null 2>&1 &", shellQuote(myCnfVdbAbsolutePath));
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, startDbWithPreparedConfigPrepareCommand), vdbStatus);

            Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
            int retryDelaySec = 2;
            // The number of 2-second polls is the total wait divided by the delay, using integer
            // division. For example, 120 / 2 gives 60 polls. The do-while always polls at least
            // once, even when the total is under 2.
            int currentAttempt = mysqlStartTotalSecBeforeFail / retryDelaySec;
            String mysqlLogFileContent = "";
            List<String> mysqlLogSuccessLines = new ArrayList<>();
            do {
                // Sleeps before the first read, giving mysqld time to create its log. The 2
                // seconds matches retryDelaySec.
                TimeUnit.SECONDS.sleep(2);
                try {
                    // A log that does not exist yet is not an error; the loop simply polls again.
                    mysqlLogFileContent = FileUtils.readFileToString(new File(mysqlErrorLogAbsolutePath), Charsets.UTF_8);
                } catch (IOException e) {
                    vdbStatus.addLogMessage(MessageFormat.format("No log file has been created yet, expected location: {0}", mysqlErrorLogAbsolutePath));
                }

                // A PID of 0 means no mysqld process was found. Checking on every poll fails at
                // once when mysqld dies, instead of waiting out the whole timeout. The PID stored
                // here is what the error handler kills.
                mysqldInstancePid = processService.getMysqlInstancePid(vdbConfiguration);
                if (mysqldInstancePid == 0) {
                    throw new AgentException(MessageFormat.format("MYSQL start failed after {2} with no mysqld process running. MYSQL start log file location: {0}\nMYSQL start log file full content:\n{1}\n", mysqlErrorLogAbsolutePath, StringUtils.isNotBlank(mysqlLogFileContent) ? mysqlLogFileContent : "NO CONTENT", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
                }

                if (StringUtils.isNotBlank(mysqlLogFileContent)){
                    mysqlLogSuccessLines = processService.getMysqlSuccessLines(mysqlLogFileContent);
                    if(mysqlLogSuccessLines.isEmpty()) {
                        vdbStatus.addLogMessage("Success or errors markers have not yet been found.");
                    }
                }
                // The counter drops on every poll whether or not the log was read.
                currentAttempt--;
                if (processService.startupIsCancelled(vdbConfiguration)) {
                    return;
                }
            } while (vdbStatus.getStatus() == Status.IN_PROGRESS && mysqlLogSuccessLines.isEmpty() && currentAttempt > 0);

            // The post-loop checks run in this order: attempts exhausted, then status no longer
            // IN_PROGRESS, then no success line.
            if (currentAttempt <= 0) {
                throw new AgentException(MessageFormat.format("No changes in MYSQL log file after {0}\nMYSQL log file content:\n{1}\n ", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), mysqlLogFileContent));
            }

            // Another actor may change the status while the loop waits, and any status other than
            // IN_PROGRESS aborts the start here.
            if (vdbConfiguration.getVdbStatus().getStatus() != Status.IN_PROGRESS) {
                throw new AgentException(MessageFormat.format("Expect IN_PROGRESS status for start VDB ID {0} process but actual status is {1}", vdbConfiguration.getVdbId(), vdbStatus.getStatus().name()));
            }

            if (mysqlLogSuccessLines.isEmpty()) {
                throw new AgentException(MessageFormat.format("MYSQL start failed after {2} with no successful message from mysqld. MYSQL start log file location: {0}\nMYSQL start log file full content:\n{1}\n", mysqlErrorLogAbsolutePath, StringUtils.isNotBlank(mysqlLogFileContent) ? mysqlLogFileContent : "NO CONTENT", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis()))));
            }

            vdbStatus.addLogMessage(MessageFormat.format("Background process of start MYSQL reported success in {0}. Full log content:\n{1}", Utils.timeDurationInWords(startTimestamp, new Timestamp(System.currentTimeMillis())), mysqlLogFileContent));
            vdbStatus.setPercent(48);


            // Proof check that MySQL started and we can connect locally
            String connectToLocalInstanceCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote("select version();"), dbPort, shellQuote(host));
            // Runs select version() over TCP with the source credentials. This proves the new
            // instance accepts connections before users are changed.
            String connectToLocalInstanceCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, connectToLocalInstanceCommand), vdbStatus);
            List<String> connectToLocalInstanceErrorLines = processService.getAnyErrorLines(connectToLocalInstanceCommandOutput, null);
            if (!connectToLocalInstanceErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Connect locally to the MYSQL instance execution errors: {0}", StringUtils.join(connectToLocalInstanceErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            vdbStatus.setPercent(64).addLogMessage("Connect locally to the MYSQL instance completed successfully. MYSQL output:\n" + connectToLocalInstanceCommandOutput);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Create the VDB user for connecting to the VDB
            String createVdbUserSql = MessageFormat.format("CREATE USER IF NOT EXISTS ''{0}''@''%'' IDENTIFIED BY ''{1}''; ALTER USER ''{0}''@''%'' IDENTIFIED BY ''{1}''; GRANT ALL PRIVILEGES ON *.* TO ''{0}''@''%''; FLUSH PRIVILEGES;", "vdbagent", sqlStringContent(vdbPassword));
            String createVdbUserSqlBashCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote(createVdbUserSql), dbPort, shellQuote(host));
            String createVdbUserBashCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, createVdbUserSqlBashCommand), vdbStatus);
            List<String> createVdbUserBashErrorLines = processService.getAnyErrorLines(createVdbUserBashCommandOutput, null);
            if (!createVdbUserBashErrorLines.isEmpty()) {
                String msg = MessageFormat.format("Create vdbagent user with VDB password execution errors: {0}", StringUtils.join(createVdbUserBashErrorLines, "; "));
                logger.error(msg);
                throw new AgentException(msg);
            }

            vdbStatus.setPercent(80).addLogMessage("Create 'vdbagent' user with VDB password completed successfully. MYSQL output:\n" + createVdbUserBashCommandOutput);



            // Locking root is best effort. Any failure is logged at TRACE and does not stop the
            // VDB start.
            try {
                // Lock the root user
                String lockRootUserSql = MessageFormat.format("ALTER USER ''{0}''@''localhost'' ACCOUNT LOCK; FLUSH PRIVILEGES;", "root");
                String lockRootUserBashCommand = MessageFormat.format("{0} --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP -N -s -e {3}", shellQuote(mysqlBinariesPath + "bin/mysql"), shellQuote(dbUser), shellQuote(giPassword), shellQuote(lockRootUserSql), dbPort, shellQuote(host));
                String lockRootUserBashCommandOutput = CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildBashExecuteAsUserWithEnv(osUser, lockRootUserBashCommand), vdbStatus);
                List<String> lockRootUserBashErrorLines = processService.getAnyErrorLines(lockRootUserBashCommandOutput, null);
                if (!lockRootUserBashErrorLines.isEmpty()) {
                    String msg = MessageFormat.format("Failed to lock the 'root' user. Error:\n{0}", StringUtils.join(lockRootUserBashErrorLines, "\n"));
                    logger.debug(msg);
                    throw new AgentException(msg);
                }
                vdbStatus.addLogMessage("Lock the 'root' user completed successfully.", "TRACE");
            }catch (Exception e) {
                vdbStatus.addLogMessage("Failed to lock the 'root' user. Error:" + "\n" + e.getMessage(), "TRACE");
            }
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            // Execute SQL script if exists
            processService.executeSqlPostScriptMysql(vdbConfiguration);
            if (processService.startupIsCancelled(vdbConfiguration)) {
                return;
            }

            processService.executeOsScriptIfParameterExist(SpecialParameters.PostOsScriptPath, "post-script", vdbConfiguration, null, true);

            vdbStatus.setPercent(96);

        }
        catch (Exception e) {
            // Cleanup order on failure: kill a known mysqld with -9, then unmount, then delete
            // local MySQL files.
            vdbStatus.setStatus(Status.ERROR) .addLogMessage("Error during MYSQL database start occurred:" + e.getMessage(), "ERROR");
            if (mysqldInstancePid > 0) {
                try {
                    vdbStatus.addLogMessage(MessageFormat.format("MYSQL background process PID {0,number,#} remained running. Trying to kill it.", mysqldInstancePid), "WARNING");
                    String killProcessCommandOutput = processService.killProcess(String.valueOf(mysqldInstancePid), vdbConfiguration, "-9");
                    List<String> killProcessCommandErrorLines = processService.getAnyErrorLines(killProcessCommandOutput, null);
                    if (!killProcessCommandErrorLines.isEmpty()) {
                        vdbStatus.addLogMessage(MessageFormat.format("An attempt to stop the MYSQL background process PID {0,number,#} failed: {1}", mysqldInstancePid, killProcessCommandOutput), "WARNING");
                    } else {
                        vdbStatus.addLogMessage(MessageFormat.format("MYSQL background process PID {0,number,#} was stopped successfully.", mysqldInstancePid));
                    }
                } catch (Exception ex) {
                    vdbStatus.addLogMessage(MessageFormat.format("An attempt to stop the MYSQL background process PID {0,number,#} failed: {1}", mysqldInstancePid, ex.getMessage()), "WARNING");
                }
            }
            // With the no_umount debug option the disk stays mounted and the local files stay in
            // place. The finally block still runs.
            if (Utils.umountDisabled(vdbConfiguration)) {
                vdbStatus.addLogMessage(MessageFormat.format("Disk unmount is blocked by debug option ''{0}'' in ''debug'' advanced parameter", DebugParameters.no_umount.name()), "WARNING");
                return;
            }
            fileSystemService.unmountSilently(vdbConfiguration.getMountConfiguration(), vdbStatus);
            deleteLocalMysqlFiles(vdbConfiguration);
        } finally {
            // A forced stop always ends as STOPPED. Otherwise only IN_PROGRESS is promoted to UP,
            // so ERROR set above is kept. Cancellation returns inside the try also pass through
            // here.
            if (vdbStatus.isForceStop()) {
                vdbStatus.setStatus(Status.STOPPED);
            } else {
                if (vdbStatus.getStatus() == Status.IN_PROGRESS) {
                    vdbStatus.setStatus(Status.UP);
                }
            }
            vdbStatus.updateDetails(vdbConfiguration);
        }
    }

    /**
     * Wraps the value in single quotes so the shell passes it as one literal word. Each embedded
     * quote becomes '\'' (close the quote, add an escaped quote, reopen), so it's becomes
     * 'it'\''s'. A null value is quoted as the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Prepares text to go inside a single-quoted SQL literal. Backslashes are doubled before
     * quotes are doubled, so O'Br\ becomes O''Br\\. A null value becomes the text null.
     */
    private static String sqlStringContent(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
