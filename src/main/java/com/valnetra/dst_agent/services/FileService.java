/*
 * Collects the agent's log files from a logs folder and packs a date-filtered selection into a zip
 * archive. getLogFilenamesList walks that folder and returns bare file names.
 * getAllLogFileNamesAfterDate keeps the names dated on or after a given day, plus the current log
 * file. zipLogs writes the matches into output.zip and returns a stream over it. A file that
 * cannot be added is logged and skipped; a failure of the archive itself becomes an
 * AgentException.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.exceptions.AgentException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileService {

    private static final Logger logger = LoggerFactory.getLogger(FileService.class);

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String logsDirPath = MessageFormat.format(".{0}logs", File.separator);

    private static final String LAST_LOG_FILENAME = "dst_agent-backend.log";

    public InputStream zipLogs(LocalDate fromDate) throws IOException {
        logger.debug("zipLogs {} ", fromDate);
        // The same name is used on every call, so each call overwrites the previous archive.
        String zipFilePath = "output.zip";
        try (FileOutputStream fos = new FileOutputStream(zipFilePath); ZipOutputStream zos = new ZipOutputStream(fos)) {
            getAllLogFileNamesAfterDate(fromDate).forEach(filePath -> {
                try {
                    // Names are bare file names, so each one is looked up directly inside the logs
                    // folder.
                    addFileToZip(logsDirPath + File.separator + filePath, zos);

                } catch (IOException warnException) {
                    logger.warn("Couldn't add file to zip archive", warnException);
                }
            });
        } catch (IOException e) {
            throw new AgentException("Couldn't add files to zip archive", e);
        }

        // Opened only after try-with-resources has closed the ZipOutputStream, so the stream reads
        // a finished archive; the caller must close it.
        return Files.newInputStream(new File(zipFilePath).toPath());
    }

    /**
     * Each file becomes one entry named after its base name and is copied in 1 KB chunks until
     * read returns -1.
     */
    private void addFileToZip(String filePath, ZipOutputStream zos) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        zos.putNextEntry(new ZipEntry(file.getName()));

        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }

        zos.closeEntry();
        fis.close();
    }

    /**
     * The date is the text between the first '.' and the last '_' of the name, parsed as
     * yyyy-MM-dd. The check is inclusive, so a file dated exactly on date is kept. A missing '_',
     * an unparsable date or any other error excludes the file, while dst_agent-backend.log is
     * always kept.
     */
    public List<String> getAllLogFileNamesAfterDate(LocalDate date) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return getLogFilenamesList().stream()
                .filter(name -> {
                    if (LAST_LOG_FILENAME.equals(name)) {
                        return true;
                    }
                    LocalDate fileDate;
                    try {
                        String dateString = name.substring(name.indexOf('.') + 1, name.lastIndexOf('_'));
                        fileDate = LocalDate.parse(dateString, formatter);
                    } catch (Exception e) {
                        return false;
                    }
                    return !fileDate.isBefore(date);
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list when the logs folder is missing. The walk is recursive but records
     * only file names, so a file in a subfolder appears without its subfolder.
     */
    public List<String> getLogFilenamesList() throws AgentException {
        if (logger.isDebugEnabled()) {
            logger.debug("getLogFilenamesList");
        }

        final List<String> fileList = new ArrayList<>();
        final Path path = Paths.get(logsDirPath);
        if (!Files.exists(path)) {
            return fileList;
        }
        try {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (Files.isDirectory(file)) {
                        return FileVisitResult.CONTINUE;
                    }
                    fileList.add(file.getFileName().toString());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ex) {
            // A failure during the walk is reported with only the cause's message.
            throw new AgentException(MessageFormat.format("Error while getting list of archives: {0}", ex.getMessage()));
        }

        return fileList;
    }
}
