/*
 * Static helpers for the agent: formatting durations, dates and tagged log lines, masking secrets
 * before they reach logs, validating required fields, reading build properties and the server
 * port, and preparing or deleting temporary script files. The methods keep no state of their own
 * between calls. File removal runs as a chain: removeFilesIfAllowed asks umountDisabled whether
 * the debug advanced parameter forbids deletion, then hands the list to removeFilesSilently, which
 * runs a command line and reports the outcome through the VdbStatus log.
 */
package com.valnetra.dst_agent.utils;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.enums.Constants;
import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.SensitiveDataHolder;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.AdvancedParam;
import com.valnetra.dst_agent.model.representation.DebugParameters;
import com.valnetra.dst_agent.model.representation.SpecialParameters;
import com.valnetra.dst_agent.model.representation.VdbStatus;

import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.jetty.HttpsConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.server.SimpleServerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.eclipse.jetty.util.StringUtil;

public class Utils {

    /**
     * Loads the classpath resource build.properties on each call and returns the named key, or
     * null when the key is absent.
     */
    public static String getBuildProperty(String propertyName) throws IOException {
        InputStream is = Utils.class.getResourceAsStream("/build.properties");
        Properties p = new Properties();
        p.load(is);
        return p.getProperty(propertyName);
    }

    /**
     * Adds the nanosecond part as a fraction of a second and prints up to three decimals with no
     * trailing zeros, so 1 s plus 500,000,000 ns gives "1.5" and exactly 2 s gives "2".
     */
    public static String prettyDuration(Duration duration){
        double seconds = duration.getSeconds();
        double nano = duration.getNano();
        DecimalFormat df = new DecimalFormat("#.###");
        double fullNumber = seconds + (nano / 1_000_000_000);
        return df.format(fullNumber);
    }

    public static String prettyDuration(Instant started, Instant finished){
        return prettyDuration(Duration.between(started, finished));
    }

    /**
     * Turns the checked interruption from Thread.sleep into an unchecked exception so callers need
     * no try block.
     */
    public static void sleepRuntimeException(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Utility function to remove a slash suffix from a directory name, if one exists.
     * @param data a directory name.
     * @return directory name with a trailing slash removed.
     */
    public static String removeTrailingSlash(String data) {
        // The pattern removes every trailing slash, not just one: "/data//" becomes "/data" and
        // "/" becomes "".
        return data == null? null : data.replaceFirst("/*$", "");
    }

    /***
     * NOTE: current implementation could repeat id
     * The function creates id which used as postfix
     * @param length - number of characters in result, pass 0 if you need len calculatet automatically
     * @return unique id
     */
    public static synchronized String generateRandomId(int length) {
        // Only the high 64 bits of a random UUID are used; their absolute value in decimal has at
        // most 19 digits, and a length of 0 or one at least that long keeps every digit.
        UUID uuid = UUID.randomUUID();
        BigInteger mostSigBits = BigInteger.valueOf(uuid.getMostSignificantBits());
        String result = mostSigBits.abs().toString();
        if(0 < length && length < result.length()) {
            result = result.substring(0, length);
        }
        return result;
    }

    /**
     * A null date gives an empty string; a new SimpleDateFormat is built per call, so concurrent
     * callers share no formatter.
     */
    public static String convertDateToString(Date date, String format){
        String result;
        if(date == null) {
            result = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            result = sdf.format(date);
        }
        return result;
    }

    public static String convertDateToString(Date date){
        return convertDateToString(date, Constants.DATE_FORMAT);
    }

    public static String currentTimestampBlock(String message){
        // Always tags the line as INFO, giving "[<date>] [INFO] <message>" with the date in
        // Constants.DATE_FORMAT.
        return MessageFormat.format("[{0}] [INFO] {1}", convertDateToString(new Date()), message);
    }

    public static String currentTimestampBlock(String message, String level){
        return currentTimestampBlock(message, level, null);
    }

    /**
     * A blank level falls back to INFO and any other level is upper-cased; a blank tag adds
     * nothing, otherwise "[tag] " sits before the message, e.g. "[<date>] [WARN] [db] started".
     */
    public static String currentTimestampBlock(String message, String level, String tag){
        return MessageFormat.format("[{0}] [{1}] {2}{3}",
                convertDateToString(new Date()),
                StringUtils.isBlank(level) ? "INFO" : level.toUpperCase(),
                StringUtils.isBlank(tag) ? "" : "[" + tag + "] ",
                message);
    }


    /**
     * Rounds to the nearest whole percent: 2 completed of 3 gives 66.67, which becomes 67.
     */
    public static int calculatePercentage(double completed, double total) {
        return (int) Math.round((completed * 100) / total);
    }

    /**
     * Leading and trailing zero units are suppressed, so 90 seconds reads "1 minute 30 seconds";
     * when the start is later than the finish the absolute span is formatted and prefixed with
     * "-".
     */
    public static String timeDurationInWords(Timestamp startTimestamp, Timestamp finishTimestamp) {
        Instant startInstant = startTimestamp.toInstant();
        Instant finishInstant = finishTimestamp.toInstant();
        if(!startInstant.isAfter(finishInstant)) {
            return DurationFormatUtils.formatDurationWords(
                    Duration.between(startInstant, finishInstant).toMillis(),
                    true, true);
        } else {
            return "-" + DurationFormatUtils.formatDurationWords(
                    Math.abs(Duration.between(startInstant, finishInstant).toMillis()),
                    true, true);
        }
    }

    /**
     * The text before and after the single asterisk is removed from the file name with replaceAll,
     * so both pieces act as regular expressions: "spfile*.ora" on "spfileORCL.ora" removes
     * "spfile", then ".ora", leaving "ORCL".
     */
    public static String extractSidFromFileName(String fileName, String wildcardFilter) throws AgentException{
        if(!wildcardFilter.contains("*"))
            throw new AgentException("Wildcard should contain only one asterisk '*'. Example: spfile*.ora");
        // The limit -1 keeps a trailing empty part, so "spfile*" gives "spfile" and "".
        String[] partsToRemove = wildcardFilter.split("\\*", -1);
        // More than two parts means the wildcard had more than one asterisk.
        if(partsToRemove.length > 2)
            throw new AgentException("Wildcard should contain only one asterisk '*'. Example: spfile*.ora");
        String startWith = partsToRemove[0];
        String endWith = partsToRemove[1];
        return fileName.replaceAll(startWith,"").replaceAll(endWith, "");
    }

    public static  int getApplicationConnectionPort(GeneratorAppConfiguration configuration) {
        // A DefaultServerFactory may list several application connectors; any other server factory
        // is cast to SimpleServerFactory, which has exactly one.
        final Stream<ConnectorFactory> connectors = configuration.getServerFactory() instanceof DefaultServerFactory ? ((DefaultServerFactory) configuration.getServerFactory()).getApplicationConnectors().stream() :
                Stream.of(((SimpleServerFactory) configuration.getServerFactory()).getConnector());
        // Takes the port of the first connector whose class is the plain HTTP or the HTTPS
        // connector factory; when none matches, IllegalStateException is thrown.
        return connectors.map(connector -> {
                    if (connector.getClass().isAssignableFrom(HttpConnectorFactory.class)) {
                        return ((HttpConnectorFactory) connector).getPort();
                    } else if (connector.getClass().isAssignableFrom(HttpsConnectorFactory.class)){
                        return ((HttpsConnectorFactory) connector).getPort();
                    }
                    return null;
                }).filter(Objects::nonNull)
                .findFirst().orElseThrow(IllegalStateException::new);
    }

    public static boolean isDirectoryExistAndNotEmpty(String directoryPath){
        if(directoryPath == null)
            return false;
        File directory = new File(directoryPath);
        // list() returns null for a path that is not a readable directory, which is checked before
        // the length.
        String[] list = directory.list();
        return directory.isDirectory() && list != null && list.length > 0;
    }

    public static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
        // quote, reopen, so "it's" becomes 'it'\''s'; a null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    static public String maskPassword(String password) {
        // Keeps only the first character and the length, so "secret" becomes "s(len=6)"; null or
        // empty gives the literal "null".
        return (null == password || password.isEmpty()) ? "null" : (password.charAt(0) + "(len=" + password.length()+ ")");
    }

    static public String replaceSensitiveData(String data, SensitiveDataHolder sensitiveDataHolder) {
        // Blank text or a missing holder returns the input unchanged; otherwise each sensitive
        // value is replaced by its masked form.
        if (StringUtils.isBlank(data) || null == sensitiveDataHolder) return data;
        for (String s : sensitiveDataHolder.getSensitiveData()) {
            // Blank entries are skipped, and each value and its mask are quoted so they are taken literally.
            if (!StringUtils.isBlank(s)) data = data.replaceAll(Pattern.quote(s), Matcher.quoteReplacement(maskPassword(s)));
        }
        return data;
    }

    public static void removeFilesSilently(VdbStatus status, List<String> rmList) {
        try {
            // An empty list returns before any command is built or run, and logs nothing.
            if (rmList.isEmpty()) {
                return;
            }
            CommandLineExecutor.executeCommandLine(GenericCommandBuilder.buildRemoveFilesOrDirectoriesCommand(rmList), status);
            status.addLogMessage("Removed " + rmList.size() + " temporary files.");
        } catch (Exception e) {
            status.addLogMessage("Remove Files command error: " + e.getMessage(), "WARNING");
        }
    }

    public static void removeFileSilently(VdbStatus status, String fileAbsolutePath) {
        // Wraps the single path in a one-element list so the shared removal logic and its logging
        // apply.
        final List<String> rmList = new ArrayList<String>() {{
            add(fileAbsolutePath);
        }};
        removeFilesSilently(status, rmList);
    }

    public static boolean umountDisabled(VdbConfiguration vdbConfiguration) {
        // Looks for the first advanced parameter named like acc_debug, ignoring case; a missing
        // parameter or null value means removal is allowed.
        AdvancedParam debugParam = vdbConfiguration.getAdvancedParams().stream()
                .filter(ap -> SpecialParameters.acc_debug.name().equalsIgnoreCase(ap.getName()))
                .findFirst().orElse(null);
        if (null == debugParam || null == debugParam.getValue()) {
            return false;
        }
        // The value is a semicolon list whose trimmed entries must equal no_umount exactly, case
        // included: "trace; no_umount" matches, "NO_UMOUNT" does not.
        return Arrays.stream(debugParam.getValue().split(";"))
                .map(String::trim)
                .anyMatch(s -> DebugParameters.no_umount.name().equals(s));
    }

    public static void removeFilesIfAllowed(VdbConfiguration vdbConfiguration, List<String> rmList) {
        // When the debug option is set, the files stay in place and only a warning is logged.
        if (umountDisabled(vdbConfiguration)) {
            vdbConfiguration.getVdbStatus().addLogMessage(
                    MessageFormat.format(
                            "Script deletion is blocked by debug option ''{0}'' in ''debug'' advanced parameter",
                            DebugParameters.no_umount.name()),
                    "WARNING");
        } else {
            removeFilesSilently(vdbConfiguration.getVdbStatus(), rmList);
        }
    }

    public static AdvancedParam getPostSqlScriptPathParameter(VdbConfiguration vdbConfiguration) {
        // Matches the parameter name ignoring case and returns null when there is none.
        return vdbConfiguration.getAdvancedParams().stream()
                .filter(param -> SpecialParameters.PostSqlScriptPath.name().equalsIgnoreCase(param.getName()))
                .findAny()
                .orElse(null);
    }

    /**
     * Blank or null text fails first; the bounds are inclusive and a null bound is not checked, so
     * with bounds 3 and 5 a length of 3 or 5 passes and 6 fails.
     */
    public static void checkRequiredField(String fieldName, String val, Integer sizeFrom, Integer sizeTo) throws AgentException {
        if(StringUtil.isBlank(val)){
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }else if(sizeFrom != null && val.length() < sizeFrom){
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol", fieldName, sizeFrom));
        }else if(sizeTo != null && val.length() > sizeTo){
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol", fieldName, sizeTo));
        }
    }

    /**
     * Unlike the text variant, the bounds apply to the number itself rather than to a length.
     */
    public static void checkRequiredField(String fieldName, Integer val, Integer sizeFrom, Integer sizeTo) throws AgentException {
        if(null == val){
            throw new AgentException(MessageFormat.format("Field ''{0}'' is required", fieldName));
        }else if(sizeFrom != null && val < sizeFrom){
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be greater than {1,number,#} symbol", fieldName, sizeFrom));
        }else if(sizeTo != null && val > sizeTo){
            throw new AgentException(MessageFormat.format("Field ''{0}'' content size should be less than {1,number,#} symbol", fieldName, sizeTo));
        }
    }

    public static void checkRequiredField(String fieldName, String val) throws AgentException {
        checkRequiredField(fieldName, val, null, null);
    }

    public static Path initializeScriptsDirectoryPath() throws IOException {
        // A millisecond timestamp keeps the folder name distinct across calls made at different
        // moments.
        Path scriptsDirectoryPath = Paths.get(FileUtils.getTempDirectoryPath() + "\\acc_scripts" + System.currentTimeMillis());
        // Files.createDirectory fails if the path already exists, so any leftover folder with the
        // same name is deleted first.
        if(scriptsDirectoryPath.toAbsolutePath().toFile().exists())
            FileUtils.deleteDirectory(scriptsDirectoryPath.toAbsolutePath().toFile());
        Files.createDirectory(scriptsDirectoryPath);
        return scriptsDirectoryPath;
    }

    public static String getVersion(String versionString, int depth) {
        if (versionString == null) {
            throw new AgentException("PSU version string is null");
        }
        String[] components = versionString.split("\\.");
        if (components.length >= depth) {
            StringBuilder result = new StringBuilder(components[0]);
            for (int i = 1; i < depth; i++) {
                result.append('.').append(components[i]);
            }
            return result.toString();
        } else return versionString;
    }

    /**
     * Utility function to mask password at logs
     * @param password a password value.
     * @return the first character of the password followed by its length, or a fixed string if null or empty.
     */
    public static String displayPassword(String password) {
        String result;
        if (null == password) {
            result = "***null***";
        } else if (password.length() == 0) {
            result = "0";
        } else {
            // "secret" yields "s6"; unlike maskPassword, there is no separator around the length.
            result = password.substring(0, 1) + password.length();
        }
        return result;
    }

}
