/*
 * Static file helpers that search a directory tree, unpack ZIP archives into fresh temp
 * directories, write bytes to temp files, list symbolic links and rewrite path prefixes. Both ZIP
 * extractors pass every entry through resolveEntryDestination before writing, so no file lands
 * outside the new directory. The helpers share no state; each call works only on its arguments and
 * the file system.
 */
package com.valnetra.dst_agent.acc_dbutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds only static methods; the private constructor stops instances.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static void deleteQuietly(File fileToDelete) {
        org.apache.commons.io.FileUtils.deleteQuietly(fileToDelete);
    }

    /**
     * Walks the whole tree under dir and returns the first regular file, in Files.walk order,
     * whose file name passes StringUtils.containsIgnoreCase against fileNameToFind; directories
     * never match, and an empty Optional means nothing matched.
     */
    public static Optional<Path> findFileInDir(Path dir, String fileNameToFind) throws IOException {
        // The walk stream holds open directory handles, so try-with-resources closes it even when
        // findFirst stops early.
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths
                .filter(path -> Files.isRegularFile(path))
                .filter(f -> StringUtils.containsIgnoreCase(f.getFileName().toString(), fileNameToFind))
                .findFirst();
        }
    }

    public static File extractArchiveToTempDir(File archive) throws IOException {
        // The temp directory prefix is the archive's file name plus "_", so data.zip gives a
        // directory such as data.zip_ followed by random characters.
        File dir = Files.createTempDirectory(FilenameUtils.getName(archive.getAbsolutePath() + "_")).toFile();
        dir.deleteOnExit();
        String dirName = dir.getAbsolutePath();

        try (ZipFile zipFile = new ZipFile(archive)) {
            for (Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements(); ) {
                ZipArchiveEntry entry = entries.nextElement();
                // Checked before anything is written, so a bad entry aborts the extraction with an
                // IOException.
                File entryDestination = resolveEntryDestination(dirName, entry);
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parents are created here because an archive can list a file without a
                    // separate entry for its directory.
                    entryDestination.getParentFile().mkdirs();
                    try (
                        InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = new FileOutputStream(entryDestination)
                    ) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Resolves an entry name against the target directory and rejects it unless its canonical path
     * stays under the directory's canonical path. Example: with dirName /tmp/a_1, the entry "../x"
     * resolves to /tmp/x, fails startsWith and throws.
     */
    private static File resolveEntryDestination(String dirName, ZipArchiveEntry entry) throws IOException {
        File destination = new File(dirName, entry.getName());
        Path base = new File(dirName).getCanonicalFile().toPath();
        if (!destination.getCanonicalFile().toPath().startsWith(base)) {
            throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
        }
        return destination;
    }

    /**
     * Returns null both for null or empty data and for any failure to create or write the file, so
     * callers must check for null. Example: prefix "dump" and ext "bin" give a name like dump plus
     * random digits plus ".bin".
     */
    public static File writeDataToTempFile(byte[] data, String prefix, String ext) {
        if (ArrayUtils.isEmpty(data)) {
            return null;
        }
        try {
            File file = Files.createTempFile(prefix, "." + ext).toFile();
            file.deleteOnExit();
            org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works like extractArchiveToTempDir, but builds the prefix from archive.getName() and writes
     * through Files.newOutputStream.
     */
    public static File extractArchiveAndReturnDirectory(File archive) throws IOException {
        File dir = Files.createTempDirectory(archive.getName() + "_").toFile();
        dir.deleteOnExit();
        String dirName = dir.getAbsolutePath();

        try (ZipFile zipFile = new ZipFile(archive)) {
            for (Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements(); ) {
                ZipArchiveEntry entry = entries.nextElement();
                File entryDestination = resolveEntryDestination(dirName, entry);
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    entryDestination.getParentFile().mkdirs();
                    try (
                        InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = Files.newOutputStream(entryDestination.toPath())
                    ) {
                        IOUtils.copy(in, out);
                    }
                }
            }
        }
        return dir;
    }

    /**
     * Maps each symbolic link directly inside path, by file name, to its target as stored in the
     * link, ordered newest first by the link's own modification time.
     */
    public static Map<String, String> listSymlinks(Path path) throws IOException {
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(path)) {
            return StreamSupport.stream(paths.spliterator(), false)
                .filter(Files::isSymbolicLink)
                .sorted(Comparator.comparingLong((Path p) -> {
                    try {
                        return Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                            .lastModifiedTime().toMillis();
                    } catch (IOException ex) {
                        // A link whose attributes can't be read sorts as oldest, and after
                        // reversed() it comes last.
                        return Long.MIN_VALUE;
                    }
                }).reversed())
                .collect(Collectors.toMap(p -> p.getFileName().toString(), p -> {
                    try {
                        return Files.readSymbolicLink(p).toString();
                    } catch (IOException ex) {
                        // A link that can't be read ends the call with this unchecked exception
                        // rather than the declared IOException.
                        throw new UncheckedIOException(ex);
                    }
                }, (first, second) -> first, LinkedHashMap::new));
        }
    }

    /**
     * @param originalPath e.g., /opt/mssql/data/sname/kdb_2017.mdf
     * @param newBasePath  e.g., opt/database
     * @return /opt/database/data/sname/kdb_2017.mdf
     */
    public static String replaceFirstTwoDirs(String originalPath, String newBasePath) {
        if (org.apache.commons.lang3.StringUtils.isBlank(originalPath)) {
            throw new IllegalArgumentException("originalPath is blank");
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(newBasePath)) {
            throw new IllegalArgumentException("newBasePath is blank");
        }

        // Normalizing first removes "." and "x/.." parts before the names are counted.
        Path originalPathNorm = Paths.get(originalPath).normalize();
        if (originalPathNorm.getNameCount() < 2) {
            throw new IllegalArgumentException("Path must contain at least two directories");
        }

        Path newBasePathNorm = Paths.get(newBasePath).normalize();
        if (newBasePathNorm.getNameCount() != 2) {
            throw new IllegalArgumentException("newBasePath must contain exactly two directories");
        }

        // Drops the first two names and keeps the rest; for /srv/pg/base/t.dat this is base/t.dat.
        Path subpathFromThirdDir = originalPathNorm.subpath(2, originalPathNorm.getNameCount());
        // A relative base is anchored at the root, so "srv/db" and "/srv/db" give the same result.
        return newBasePathNorm.isAbsolute() ?
            newBasePathNorm.resolve(subpathFromThirdDir).toString() :
            Paths.get("/").resolve(newBasePathNorm).resolve(subpathFromThirdDir).toString();
    }
}
