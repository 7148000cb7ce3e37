/*
 * Builds command strings for a host agent: NFS mount and unmount, running commands as a database
 * OS user through su or sudo, file and permission operations, process lookups, Oracle srvctl and
 * sqlplus calls, PostgreSQL psql and pg_ctl calls, MySQL and SQL Server calls, and bare SQL text.
 * The class only formats text with MessageFormat and executes nothing, so its output goes to
 * whatever runs processes. Most builders branch on the host OS: AIX gets su-based or AIX-specific
 * forms, other Unix hosts get sudo or GNU-style forms, and anything else gets an AgentException
 * naming os.name. The SQL-text helpers are meant to be placed inside a wrapper such as
 * buildSqlPlusCommand, and their quoting is shaped for that nesting. There is no shared state
 * besides the public constants.
 */
package com.valnetra.dst_agent.utils;

import com.valnetra.dst_agent.enums.VdbType;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.DatabaseVariables;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.PostgresVariables;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.MountConfiguration;
import com.valnetra.dst_agent.services.FileSystemService;
import com.valnetra.dst_agent.services.ProcessService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class GenericCommandBuilder {

    public static String START_DB_COMMAND = "STARTUP";

    public static String SHUTDOWN_DB_COMMAND = "SHUTDOWN IMMEDIATE";

    /**
     * Marker that selectWalletStatusCommand puts in front of each STATUS value it selects.
     */
    public final static String WALLET_STATUS_KEY = "===wallet_status===";

    /**
     * The CTE limits rownum to ascii('Z') - ascii('A') + 1 = 26, so it returns 26 rows, with nr
     * running from 1 to 26 and letter running from A to Z.
     */
    public static String DUMMY_SCRIPT_CONTENT = "with blist (nr, letter) as (select rownum rn, chr(rownum + ascii('A') - 1) from all_objects where ascii('Z') - ascii('A') + 1 >= rownum) select * from blist;";

    /**
     * Passes isReadOnly as false, so the result uses rw unless the configuration supplies its own
     * mount options, which take priority over every other branch.
     */
    public static String buildMountCommand(MountConfiguration mountConfiguration, boolean isClusterDb) throws AgentException {
        return buildMountCommand(
                mountConfiguration.getMountOpt(),
                mountConfiguration.buildSource(),
                mountConfiguration.getTarget(),
                isClusterDb,
                false,
                mountConfiguration.getVdbType()
        );
    }

    /**
     * Branches are checked in a fixed order: explicit options, then cluster, then AIX, then MySQL,
     * then the default NFS line. Because the cluster check comes before the AIX check, a cluster
     * database on AIX still gets the "-t nfs" form. Each {n,number,#} placeholder prints numbers
     * without grouping, so 32768 is written as 32768 rather than 32,768.
     */
    public static String buildMountCommand(String mountOpt, String mountSource, String mountTarget, boolean isClusterDB, boolean isReadOnly, VdbType vdbType) throws AgentException {

        if (SystemUtils.IS_OS_UNIX) {
            // Custom options are placed before source and target, giving "mount <opts> <src> <tgt>
            // " with a trailing space. Example: opts "-o ro", source "h:/x", target "/m" gives
            // "mount -o ro h:/x /m ".
            if (StringUtils.isNotBlank(mountOpt)) {
                return MessageFormat.format("mount {2} {0} {1} ", mountSource, mountTarget, mountOpt);
            }

            // The cluster form sets actimeo=0 and fixed 32768-byte read and write sizes. The ro or
            // rw value from isReadOnly opens the -o list.
            if (isClusterDB) {
                return MessageFormat.format("mount -t nfs -o {6},bg,hard,nointr,rsize={2,number,#},wsize={3,number,#},timeo={4,number,#},actimeo={5,number,#} {0} {1}",
                        mountSource, mountTarget,
                        32768,
                        32768,
                        FileSystemService.MOUNT_TIMEOUT,
                        0,
                        isReadOnly ? "ro" : "rw");
            }

            if (SystemUtils.IS_OS_AIX) {
                // MySQL on AIX always gets rw,sync and ignores isReadOnly.
                if (vdbType == VdbType.MYSQL) {
                    return MessageFormat.format("mount -t nfs -o hard,intr,rw,sync,bg {0} {1}", mountSource, mountTarget);
                }
                // AIX mount selects the filesystem type with -V rather than -t, and this line
                // forces NFSv3 over TCP with 262144-byte transfer sizes.
                return MessageFormat.format("mount -V nfs -o {3},bg,hard,vers=3,proto=tcp,timeo={2,number,#},rsize=262144,wsize=262144 {0} {1} ",
                        mountSource, mountTarget, FileSystemService.MOUNT_TIMEOUT, isReadOnly ? "ro" : "rw");
            }
            // On non-AIX Unix hosts, MySQL also gets a fixed rw,sync option list that ignores
            // isReadOnly.
            if (vdbType == VdbType.MYSQL) {
                return MessageFormat.format("mount -t nfs -o hard,intr,rw,sync,bg {0} {1}", mountSource, mountTarget);
            }
            // Default non-AIX form: NFSv3 over TCP with nolock. Only the timeout and ro or rw
            // vary.
            return MessageFormat.format("mount -t nfs -o {3},bg,hard,nointr,rsize=32768,wsize=32768,tcp,vers=3,timeo={2,number,#},nolock {0} {1}",
                    mountSource, mountTarget, FileSystemService.MOUNT_TIMEOUT, isReadOnly ? "ro" : "rw");
        }

        // The method throws without declaring AgentException in every signature where this pattern
        // appears, which the language allows only if AgentException is unchecked.
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Returns separate argument words instead of one string, so no shell parsing is involved.
     * Non-AIX hosts add -lf, which gives a lazy, forced unmount; AIX umount gets no flags.
     */
    public static List<String> buildUnmountCommand(String path) {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return Arrays.asList("umount", path);
            } else {
                return Arrays.asList("umount", "-lf", path);
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * Returns a command that lists mounted filesystems; non-AIX hosts add -l to mount.
     */
    public static String buildAllMountedFilesystems() throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return "mount";
            }
            return "mount -l";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The doubled quotes in the pattern become single quotes, so the version call runs inside a
     * single-quoted shell argument. AIX uses a login shell through "su -" with an exported
     * ORACLE_HOME. Other hosts pass ORACLE_HOME as a sudo assignment and keep the environment with
     * -E.
     */
    public static String buildOraHomeVersionCommand(DbVersionRequest dbVersionRequest) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {1} -c ''export ORACLE_HOME={0};{0}/bin/sqlplus -v''",
                        dbVersionRequest.getDbHome(), dbVersionRequest.getOsUser());
            }
            return MessageFormat.format("sudo ORACLE_HOME={0} -Eu {1} bash -c  ''{0}/bin/sqlplus -v''",
                    dbVersionRequest.getDbHome(), dbVersionRequest.getOsUser());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Unlike the Oracle variant, this command sets no extra variables. It runs psql -V from the
     * home's bin directory as the OS user.
     */
    public static String buildPgHomeVersionCommand(DbVersionRequest dbVersionRequest) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("sudo -Eu {0} bash -c ''{1}/bin/psql -V''",
                    dbVersionRequest.getOsUser(), dbVersionRequest.getDbHome());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Same form as buildPgHomeVersionCommand, but it runs mysql -V.
     */
    public static String buildMysqlHomeVersionCommand(DbVersionRequest dbVersionRequest) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("sudo -Eu {0} bash -c ''{1}/bin/mysql -V''",
                    dbVersionRequest.getOsUser(), dbVersionRequest.getDbHome());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * isDstSid picks which SID becomes ORACLE_SID. The statement text is wrapped in double quotes
     * and piped to "sqlplus / as sysdba" inside a single-quoted shell argument. Text built with
     * '\'' sequences, as selectDbUniqueNameCommand and selectWalletStatusCommand produce, fits
     * this nesting. PATH and LD_LIBRARY_PATH are set so the home's own bin and lib come first.
     */
    public static String buildSqlPlusCommand(OracleVariables oracleVariables, String sqlPlusCommand, boolean isDstSid) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {

            if (SystemUtils.IS_OS_AIX) {
                // {2} is appended right after the home path. Example: home /u01/h and unique name
                // DB1 give "ORACLE_HOME=/u01/h ORACLE_UNQNAME=DB1", which export treats as two
                // names; a blank unique name adds nothing.
                return MessageFormat.format("su - {3} -c ''export ORACLE_SID={0};export ORACLE_HOME={1}{2};export PATH={1}/bin:$PATH;export LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;echo \"{4}\" | {1}/bin/sqlplus / as sysdba''",
                        isDstSid ? oracleVariables.getOracleDstSid() : oracleVariables.getOracleSrcSid(),
                        oracleVariables.getOracleHome(),
                        StringUtils.isBlank(oracleVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                oracleVariables.getDbUniqueName(),
                        oracleVariables.getOsUser(),
                        sqlPlusCommand);
            } else {
                // On sudo, the same appended text becomes a second variable assignment before -Eu,
                // so ORACLE_UNQNAME reaches the target environment.
                return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}/bin:$PATH LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''echo \"{4}\" | {1}/bin/sqlplus / as sysdba''",
                        isDstSid ? oracleVariables.getOracleDstSid() : oracleVariables.getOracleSrcSid(),
                        oracleVariables.getOracleHome(),
                        StringUtils.isBlank(oracleVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                oracleVariables.getDbUniqueName(),
                        oracleVariables.getOsUser(),
                        sqlPlusCommand);

            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Same environment setup as buildSqlPlusCommand, but the caller passes the SID directly and
     * the command runs without sqlplus.
     */
    public static String buildBashExecuteAsUserWithParams(OracleVariables oracleVariables, String command, String oracleSid) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {3} -c ''export ORACLE_SID={0};export ORACLE_HOME={1}{2};export PATH={1}/bin:$PATH;export LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;{4}''",
                        oracleSid,
                        oracleVariables.getOracleHome(),
                        StringUtils.isBlank(oracleVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                oracleVariables.getDbUniqueName(),
                        oracleVariables.getOsUser(),
                        command);
            } else {
                return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2} PATH={1}/bin:$PATH LD_LIBRARY_PATH={1}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {3} bash -c  ''{4}''",
                        oracleSid,
                        oracleVariables.getOracleHome(),
                        StringUtils.isBlank(oracleVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                oracleVariables.getDbUniqueName(),
                        oracleVariables.getOsUser(),
                        command);
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * Delegates with no additional variable, and the three-argument form drops a blank one.
     */
    public static String buildBashExecuteAsUserWithParams(DatabaseVariables databaseVariables, String command) throws AgentException {
        return buildBashExecuteAsUserWithParams(databaseVariables, command, null);
    }

    /**
     * Sets only ORACLE_SID, ORACLE_HOME and the optional ORACLE_UNQNAME and extra variable, with
     * no PATH or LD_LIBRARY_PATH. Non-AIX hosts use sudo -i, which starts a login shell, instead
     * of -E. Example: additionalVariable "X=1" adds " X=1" after the unique-name part; null or
     * blank adds nothing.
     */
    public static String buildBashExecuteAsUserWithParams(DatabaseVariables databaseVariables, String command, String additionalVariable) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {4} -c ''export ORACLE_SID={0};export ORACLE_HOME={1}{2}{3};{5}''",
                        databaseVariables.getOracleSid(),
                        databaseVariables.getOracleHome(),
                        StringUtils.isBlank(databaseVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                databaseVariables.getDbUniqueName(),
                        StringUtils.isBlank(additionalVariable) ? "" : " " + additionalVariable,
                        databaseVariables.getOsUser(),
                        command);
            } else {
                return MessageFormat.format("sudo ORACLE_SID={0} ORACLE_HOME={1}{2}{3} -i -u {4} bash -c  ''{5}''",
                        databaseVariables.getOracleSid(),
                        databaseVariables.getOracleHome(),
                        StringUtils.isBlank(databaseVariables.getDbUniqueName()) ? "" : " ORACLE_UNQNAME=" +
                                databaseVariables.getDbUniqueName(),
                        StringUtils.isBlank(additionalVariable) ? "" : " " + additionalVariable,
                        databaseVariables.getOsUser(),
                        command);
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The command is single-quoted as one shell argument; sudo keeps the caller's environment with
     * -E.
     */
    public static String buildBashExecuteAsUser(String osUser, String bashCommand) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {0} -c ''{1}''", osUser, bashCommand);
            } else {
                return MessageFormat.format("sudo -Eu {0} bash -c  ''{1}''", osUser, bashCommand);
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The command is not quoted here. After su -c, the shell sees only the first word as the -c
     * script, so a command with spaces must arrive already quoted. sudo -i instead passes the
     * remaining words to the user's login shell.
     */
    public static String buildBashExecuteAsUserWithEnv(String osUser, String bashCommand) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("su - {0} -c {1}", osUser, bashCommand);
            } else {
                return MessageFormat.format("sudo -i -u {0} {1}", osUser, bashCommand);
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Output is identical to buildResetDirectoryPermissionsCommand: a recursive chmod with the
     * mode given as-is.
     */
    public static String buildGrantExecutionPermissionsCommand(String fileOrDirectory, String option) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("chmod -R {0} {1}", option, fileOrDirectory);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * AIX drops ":group" when group is blank. Other Unix hosts always write "owner:group", so the
     * caller must supply the group there.
     */
    public static String buildChangeOwnerCommand(String owner, String group, String fileOrDirectoryPath) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return MessageFormat.format("chown -R {0}{1} {2}",
                        owner,
                        StringUtils.isBlank(group) ? "" : ":" + group,
                        fileOrDirectoryPath);
            } else {
                return MessageFormat.format("chown -R {0}:{1} {2}", owner, group, fileOrDirectoryPath);
            }

        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * The escaped semicolon survives the shell and ends find's -exec. Each directory under the
     * path, the path itself included, gets mode 750.
     */
    public static String buildFindDirectoriesAndChangePermissionsCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return "find " + path + " -type d -exec chmod 750 {} \\;";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Each regular file under the path gets mode 640; directories are left alone.
     */
    public static String buildFindFilesAndChangePermissionsCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return "find " + path + " -type f -exec chmod 640 {} \\;";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The content goes inside double quotes and the redirect replaces any existing file.
     */
    public static String buildCreateFileCommand(String path, String content) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("echo \"{0}\" > {1}", content, path);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildCreateEmptyFileCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("touch {0}", path);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The list is joined with single spaces. An empty list gives "rm -f " with no operand.
     */
    public static String buildRemoveFileCommand(List<String> rmList) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("rm -f {0}", StringUtils.join(rmList, " "));
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Same joining as the list form of buildRemoveFileCommand, but recursive.
     */
    public static String buildRemoveFilesOrDirectoriesCommand(List<String> rmList) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("rm -rf {0}", StringUtils.join(rmList, " "));
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Despite sharing its name with the list overload that uses rm -f, this single-path form
     * removes recursively with rm -rf.
     */
    public static String buildRemoveFileCommand(String path) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return "rm -rf " + path;
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * Output is the same as buildCreateDirectoryCommandAsString; -p creates parents and succeeds
     * if the directory already exists.
     */
    public static String buildCreateDirectoryCommand(String path) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "mkdir -p " + path;
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildCreateDirectoryCommandAsString(String path) {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("mkdir -p {0}", path);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Finds Oracle instances by their pmon process; "grep -v grep" drops the grep line itself. On
     * non-AIX hosts, "args:80" widens the args column to 80 characters, while AIX uses plain args.
     */
    public static String buildGetOracleProcessesCommand() throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            if (SystemUtils.IS_OS_AIX) {
                return "ps -eo args,pid | grep pmon | grep -v grep";
            } else {
                return "ps -A -o args:80,pid | grep pmon | grep -v grep";
            }
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Selects process lines that mention postgres anywhere in their arguments.
     */
    public static String buildGetPostgresProcessesCommand() throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "ps -A -o args:80,pid | grep postgres | grep -v grep";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Keeps mysqld lines whose text contains mountPath and drops lines that mention nohup.
     */
    public static String buildGetMysqlProcessesCommand(String mountPath) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "ps -ef | grep mysqld | grep " + mountPath + " | grep -v nohup";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * -t makes lsof print only process IDs, one per line, for files open under the directory.
     */
    public static String buildListsOfdProcessesFromOpenFilesCommand(String directory) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "lsof -t " + directory;
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Example: port 5432 gives "lsof -i tcp:5432 -t". The # format prevents grouping such as
     * 5,432.
     */
    public static String buildProcessesIdByTcpPortCommand(int port) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("lsof -i tcp:{0,number,#} -t", port);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Example: signal "-9" and pid "123" give "kill -9 123"; a blank signal gives "kill 123".
     */
    public static String buildKillProcessCommand(String pid, String signal) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "kill " + (StringUtils.isNotBlank(signal) ? signal + " " : "") + pid;
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The backslash keeps the first shell that reads this string from expanding $ORACLE_HOME, so a
     * nested shell expands it instead.
     */
    public static String buildEchoGridOracleHome() throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return "echo \\$ORACLE_HOME";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The home passes through Utils.removeTrailingSlash before /bin/olsnodes is appended.
     */
    public static String buildGetClusterNodeListCommand(String gridOracleHome) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return Utils.removeTrailingSlash(gridOracleHome) + "/bin/olsnodes";
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * The destination SID fills both -d and the spfile name. Example: SID V1 and mount target
     * /mnt/v1 give "-p /mnt/v1/DB/spfileV1.ora".
     */
    public static String buildSrvctlAddDatabaseCommand(VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("srvctl add database -d {0} -o {1} -p {2}/DB/spfile{0}.ora",
                    vdbConfiguration.getOracleVariables().getOracleDstSid(),
                    vdbConfiguration.getOracleVariables().getOracleHome(),
                    vdbConfiguration.getMountConfiguration().getTarget());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * -f and -y force removal without a confirmation prompt.
     */
    public static String buildSrvctlRemoveDatabaseCommand(VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format(
                    "srvctl remove database -db {0} -f -y",
                    vdbConfiguration.getOracleVariables().getOracleDstSid());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Registers one instance of the destination database on the named node.
     */
    public static String buildSrvctlAddInstanceCommand(VdbConfiguration vdbConfiguration, String racInstance, String racNodeName) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("srvctl add instance -d {0} -i {1} -n {2}",
                    vdbConfiguration.getOracleVariables().getOracleDstSid(), racInstance, racNodeName);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    public static String buildSrvctlConfigDatabaseCommand(VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format(
                    "srvctl config database -d {0}", vdbConfiguration.getOracleVariables().getOracleDstSid());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildSrvctlStopDatabaseCommand(VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format(
                    "srvctl stop database -db {0}", vdbConfiguration.getOracleVariables().getOracleDstSid());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * MessageFormat turns each pair of quotes into one, so the SELECT becomes CONCAT('\''KEY'\'',
     * db_unique_name), where KEY is ProcessService.DB_UNIQUE_NAME_KEY. Inside a single-quoted
     * shell argument, '\'' closes the quote, adds a literal quote and reopens it. "set define off"
     * stops sqlplus from treating ampersands as substitution markers, and v\$database keeps the
     * dollar sign from shell expansion.
     */
    public static String selectDbUniqueNameCommand() {
        return MessageFormat.format("set lin 1234\n" +
                "set linesize 1234\n" +
                "set define off;\n" +
                "SELECT CONCAT(''\\''''{0}''\\'''', db_unique_name) from v\\$database;\n", ProcessService.DB_UNIQUE_NAME_KEY);
    }

    /**
     * Prints the names of every group the user belongs to, separated by spaces.
     */
    public static String buildGetGroupForUserCommand(String osUser) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("id -Gn {0}", osUser);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The data directory is the mount target and dataDir joined with no separator. Example:
     * "/mnt/v" + "/data" gives "/mnt/v/data". One side must carry the slash.
     */
    public static String buildCreateClusterPostgres(VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("{0}/bin/initdb -D {1}",
                    vdbConfiguration.getPostgresVariables().getDbHomeDir(),
                    vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir()
            );
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * action is appended last and passed to pg_ctl as-is. The server log goes to logAbsolutePath
     * through -l.
     */
    public static String buildControlClusterPostgres(VdbConfiguration vdbConfiguration, String logAbsolutePath, String action) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("{0}/bin/pg_ctl -D {1} -l {2} {3}",
                    vdbConfiguration.getPostgresVariables().getDbHomeDir(),
                    vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir(),
                    logAbsolutePath, action
            );
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * pathValue replaces PATH for this one command only, as a leading shell assignment.
     */
    public static String buildPromoteClusterPostgres(VdbConfiguration vdbConfiguration, String pathValue) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("PATH={0} {1}/bin/pg_ctl promote -D {2}",
                    pathValue,
                    vdbConfiguration.getPostgresVariables().getDbHomeDir(),
                    vdbConfiguration.getMountConfiguration().getTarget() + vdbConfiguration.getPostgresVariables().getDataDir()
            );
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildCopyFileCommand(String from, String to) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("cp {0} {1}", from, to);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Delegates to the PostgresVariables overload using the configuration's Postgres settings.
     */
    public static String buildPostgresInlineSqlCommand(String sqlText, VdbConfiguration vdbConfiguration) throws Exception {
        return buildPostgresInlineSqlCommand(sqlText, vdbConfiguration.getPostgresVariables());
    }

    /**
     * -t prints tuples only, without headers or row counts. The SQL goes in single quotes, so it
     * has to be free of unescaped single quotes to stay one argument.
     */
    public static String buildPostgresInlineSqlCommand(String sqlText, PostgresVariables postgresVariables) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -t -c ''{2}''",
                    postgresVariables.getDbHomeDir(), postgresVariables.getPort(), sqlText);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The file path is single-quoted, so paths with spaces stay one argument.
     */
    public static String buildPostgresExecuteSqlFileCommand(String sqlFileAbsolutePath, VdbConfiguration vdbConfiguration) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -f ''{2}''",
                    vdbConfiguration.getPostgresVariables().getDbHomeDir(),
                    vdbConfiguration.getPostgresVariables().getPort(),
                    sqlFileAbsolutePath);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * This is the only builder that requires Windows, and every other builder rejects Windows. The
     * query is written between doubled double quotes as -Query ""sql"".
     */
    public static String buildMsSqlInlineSqlCommand(String sqlText, String instanceName) throws Exception {
        if (SystemUtils.IS_OS_WINDOWS) {
            return MessageFormat.format("Invoke-Sqlcmd -TrustServerCertificate -ServerInstance \"{0}\" -Query \"\"{1}\"\"",
                    instanceName,
                    sqlText);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * mysqlBinariesPath is joined straight to "bin/mysql", so it must end with a slash. Example:
     * "/opt/m/" gives "/opt/m/bin/mysql". The user is fixed as vdbagent. The SQL file is fed
     * through stdin redirection, and TCP is forced with the given host and port.
     */
    public static String buildMysqlExecuteSqlFileCommand(String sqlFileAbsolutePath, String mysqlBinariesPath, String vdbPassword, int port, String host) throws Exception {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("{0}bin/mysql --host={5} --user={1} --password={2} --port={4,number,#} --protocol=TCP < {3}",
                    mysqlBinariesPath,
                    "vdbagent",
                    vdbPassword,
                    sqlFileAbsolutePath,
                    port,
                    host);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }


    /**
     * Returns a plain mv from the first path to the second.
     */
    public static String buildMoveCommand(String absolutePathFrom, String absolutePathTo) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("mv {0} {1}", absolutePathFrom, absolutePathTo);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * mv runs only when the source is an existing regular file. Otherwise the test fails, && skips
     * the move, and the command ends with a nonzero status.
     */
    public static String buildSafeRenameCommand(String absolutePathFrom, String absolutePathTo) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("[ -f {0} ] && mv {0} {1}", absolutePathFrom, absolutePathTo);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * The <<< here-string is a bash feature, so this line must run under bash. MessageFormat
     * reduces :''password'' to :'password', and the user name is placed unquoted in the SQL.
     */
    public static String alterPgDbUserPasswordCommand(PostgresVariables postgresVariables) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {

            // The password goes to psql as a variable, which :'password' quotes as an SQL literal.
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -v password={3} <<< \"alter user {2} with password :''password'';\"",
                    postgresVariables.getDbHomeDir(),
                    postgresVariables.getPort(),
                    postgresVariables.getDbUser(),
                    Utils.shellQuote(postgresVariables.getNewDbPassword()));
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Example: major version "15" or "16" selects pg_backup_start, while "14" or a blank value
     * keeps pg_start_backup. A non-numeric, non-blank value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static String beginPgDbBackupCommand(PostgresVariables postgresVariables) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            String mayorDbVersion = postgresVariables.getMayorDbVersion();
            // The doubled quotes go into the pattern, so MessageFormat later reduces them to
            // pg_start_backup(' ').
            String procedureStart = "pg_start_backup('' '');";
            if (StringUtils.isNotBlank(mayorDbVersion)) {
                int version = Integer.parseInt(mayorDbVersion);
                if (version == 15 || version == 16) {
                    procedureStart = "pg_backup_start('' '');";
                }
            }
            // The checkpoint runs before the backup-start call within the same -c string.
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -c \"checkpoint; SELECT " + procedureStart + "\"",
                    postgresVariables.getDbHomeDir(),
                    postgresVariables.getPort());
        }

        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Chooses the function by the same version rule as beginPgDbBackupCommand; only 15 and 16
     * switch to pg_backup_stop.
     */
    public static String endPgDbBackupCommand(PostgresVariables postgresVariables) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            String mayorDbVersion = postgresVariables.getMayorDbVersion();
            String procedureStop = "pg_stop_backup();";
            if (StringUtils.isNotBlank(mayorDbVersion)) {
                int version = Integer.parseInt(mayorDbVersion);
                if (version == 15 || version == 16) {
                    procedureStop = "pg_backup_stop();";
                }
            }
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -c \"SELECT " + procedureStop + "\"",
                    postgresVariables.getDbHomeDir(),
                    postgresVariables.getPort());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Quote runs shrink by half in MessageFormat: '' becomes ', '''' becomes '' and ''''''''
     * becomes ''''. The DO body is therefore one single-quoted PL/pgSQL string with SQL-escaped
     * quotes inside. For each subscription, the connection is pointed at a placeholder, then the
     * subscription is disabled and its slot detached before DROP. PostgreSQL allows slot_name =
     * NONE only on a disabled subscription, and with no slot DROP does not contact the publisher.
     * The exception handler covers the whole loop, so the first error ends it and is reported as a
     * notice instead of failing psql.
     */
    public static String removeSubscriptionsFromPgDbCommand(PostgresVariables postgresVariables, String dbName) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            //CAVEAT! DON'T TOUCH INDENTION OF EOF!
            return MessageFormat.format("{0}/bin/psql -p {1,number,#} -d {2} -w <<EOF\n" +
                            "DO\n" +
                            "'' DECLARE comm_rec RECORD;\n" +
                            "BEGIN\n" +
                            "    FOR comm_rec IN\n" +
                            "select subname from pg_catalog.pg_stat_subscription\n" +
                            "LOOP\n" +
                            "        EXECUTE ''''ALTER SUBSCRIPTION ''''||comm_rec.subname||'''' CONNECTION ''''''''dbname=DUMMY host=DUMMY user=dummy password=dummy''''''''  '''';\n" +
                            "        EXECUTE ''''ALTER SUBSCRIPTION ''''||comm_rec.subname||'''' DISABLE'''';\n" +
                            "        EXECUTE ''''ALTER SUBSCRIPTION ''''||comm_rec.subname||'''' SET (slot_name = NONE)'''';\n" +
                            "        EXECUTE ''''DROP SUBSCRIPTION ''''||comm_rec.subname;\n" +
                            "    END LOOP;\n" +
                            "exception when others then \n" +
                            "     raise notice E''''Got error:\n" +
                            "     SQLSTATE: %\n" +
                            "     SQLERRM: %'''', SQLSTATE, SQLERRM;\n" +
                            "END;\n" +
                            "'' language plpgsql;\n" +
                            "EOF",
                    postgresVariables.getDbHomeDir(), postgresVariables.getPort(), dbName);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * -t prints bare names and -w never prompts for a password. template0 and template1 are left
     * out, so the list has only the other databases.
     */
    public static String getPgDatabaseNamesInClusterCommand(PostgresVariables postgresVariables) {
        if (SystemUtils.IS_OS_UNIX) {
            //CAVEAT! DON'T TOUCH INDENTION OF EOF!
            return MessageFormat.format("{0}/bin/psql --echo-hidden -p {1,number,#} -w -t <<EOF\n" +
                            "select datname from pg_database where datname not in (''template1'',''template0'');\n" +
                            "EOF",
                    postgresVariables.getDbHomeDir(), postgresVariables.getPort());
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Uses the same '\'' quote layout as selectDbUniqueNameCommand to put WALLET_STATUS_KEY in
     * front of each STATUS value.
     */
    public static String selectWalletStatusCommand(){
        return MessageFormat.format("SELECT CONCAT(''\\''''{0}''\\'''', STATUS) from v\\$encryption_wallet; ", WALLET_STATUS_KEY);
    }

    /**
     * Example: ["a", "b"] gives "show parameter a; \nshow parameter b; ". An empty list gives an
     * empty string.
     */
    public static String showParameterCommand(List<String> parameters){
        return StringUtils.join(
                parameters
                        .stream()
                        .map(p -> MessageFormat.format("show parameter {0}; ", p))
                        .collect(Collectors.toList()),
                "\n");
    }

    /**
     * If the odm directory exists, ls lists the libnfsodm libraries with errors silenced. If the
     * directory is missing or ls matches nothing, the || branch echoes "No such file or
     * directory", so both missing cases give the same text.
     */
    public static String buildCheckOracleDnfsStatusCommand(String dbHomePath) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("[ -d {0}/rdbms/lib/odm ] && ls -ld {0}/rdbms/lib/odm/libnfsodm*.so 2>/dev/null || echo \"No such file or directory\"", dbHomePath);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * Success or failure shows in ls's exit status and in its error output when the path is
     * missing.
     */
    public static String buildCheckDbHomeExistCommand(String dbHomePath) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("ls {0}", dbHomePath);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    public static String buildResetDirectoryPermissionsCommand(String directory, String permissions) throws AgentException {
        if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("chmod -R {0} {1}", permissions, directory);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }

    /**
     * This is the only builder that tests for AIX before Unix. The result matches the others,
     * since AIX also counts as Unix. No SID is set, only the home, PATH and LD_LIBRARY_PATH.
     */
    public static String buildOracleBashExecuteAsUserWithoutParams(String dbHomeDir, String osUser, String command) throws AgentException {
        if (SystemUtils.IS_OS_AIX) {
            return MessageFormat.format("su - {1} -c ''export ORACLE_HOME={0};export PATH={0}/bin:$PATH;export LD_LIBRARY_PATH={0}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH;{2}''", dbHomeDir, osUser, command);
        } else if (SystemUtils.IS_OS_UNIX) {
            return MessageFormat.format("sudo ORACLE_HOME={0} PATH={0}/bin:$PATH LD_LIBRARY_PATH={0}/lib:/usr/lib:/usr/lib64:$LD_LIBRARY_PATH -Eu {1} bash -c  ''{2}''", dbHomeDir, osUser, command);
        }
        throw new AgentException(MessageFormat.format("''{0}'' OS is not supported!", System.getProperty("os.name")));
    }
}
