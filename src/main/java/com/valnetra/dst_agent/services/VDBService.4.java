package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.model.VdbConfiguration;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VDBService {
    private static final Logger logger = LoggerFactory.getLogger(VDBService.class);

    private final ProcessService processService;

    private final Map<String, VdbConfiguration> vdbOperations = new ConcurrentHashMap<>();

    private static class FileMetadataHolder {
        private final String vdbFileAbsolutePath;
        private final String tempFileAbsolutePath;
        private final File file;
        private final long fileIndex;

        public FileMetadataHolder(String vdbFileAbsolutePath,
                                  String tempFileAbsolutePath,
                                  File file,
                                  long fileIndex) {
            this.vdbFileAbsolutePath = vdbFileAbsolutePath;
            this.tempFileAbsolutePath = tempFileAbsolutePath;
            this.file = file;
            this.fileIndex = fileIndex;
        }
    }

    private void cleanUpFailedMssqlVdb(VdbConfiguration vdbConfiguration) {
        // If a VDB with the same mount is already tracked, that entry gets the log messages.
        // Otherwise the new configuration is registered under its id.
        VdbConfiguration previousConfiguration = getVdbByMountConfigurations(vdbConfiguration);
        if (previousConfiguration == null) {
            vdbOperations.put(vdbConfiguration.getVdbId(), vdbConfiguration);
        } else {
            vdbConfiguration = previousConfiguration;
        }
        // The doubled quotes print as literal single quotes in MessageFormat.
        vdbConfiguration.getVdbStatus()
                .addLogMessage(MessageFormat
                        .format("Mssql Vdb has been failed with id ''{0}'', hence going to stop", vdbConfiguration.getVdbId()));
        //Stop it
        try {
            final String driveLetter = stopMsSqlVdb(vdbConfiguration);
            vdbConfiguration.getVdbStatus()
                    .addLogMessage(MessageFormat.format("Mssql VDB with id ''{0}'' stopped.{1}",
                            vdbConfiguration.getVdbId(),
                            driveLetter != null
                                    ? MessageFormat.format("Drive ''{0}'' unmounted.", driveLetter)
                                    : ""));

        } catch (Exception e) {
            vdbConfiguration.getVdbStatus()
                    .addLogMessage(MessageFormat
                            .format("Stop of Mssql VDB with id ''{0}'' has been failed due to error {1}",
                                    vdbConfiguration.getVdbId(),
                                    e.getMessage()));
        }
    }

    private List<FileMetadataHolder> findAllFilesAndWrapWithHolders(String rootPath,
                                                                    String fileExt,
                                                                    VdbConfiguration vdbConfiguration,
                                                                    String fileAbsolutePathTemplate,
                                                                    String tempFileAbsolutePathTemplate) {
        //At first, detect first gen-these files, which has no index at the filename
        final List<File> fileWithoutIndexes = new ArrayList<>();
        // Only a base name ending in "_N", with N a number that fits an int, counts as indexed.
        // Any other name is kept aside and numbered after the indexed files.
        final List<FileMetadataHolder> fileMetadataHolderList = Arrays.stream(processService.findFiles(rootPath, fileExt, vdbConfiguration))
                .map(file -> {
                    long index;
                    try {
                        final String[] splitName = FilenameUtils.getBaseName(file.getName()).split("_");
                        // A name with no underscore is parsed whole, so a non-numeric name fails
                        // here and is treated as unindexed.
                        index = Integer.parseInt(splitName[splitName.length - 1]);
                    } catch (Exception e) {
                        logger.warn("Error during a parsing MDF/LDF filename index. Probably faced into an old version file.", e);
                        fileWithoutIndexes.add(file);
                        return null;
                    }
                    return buildFileMetadataHolder(file, index,
                            fileAbsolutePathTemplate, tempFileAbsolutePathTemplate);
                })
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(fmh -> fmh.fileIndex))
                .collect(Collectors.toList());

        // Unindexed files go after the sorted indexed ones, numbered on from the highest index.
        // For example, indexed 1 and 3 plus two unindexed files gives 4 and 5; with no indexed
        // files they start at 1.
        if (!fileWithoutIndexes.isEmpty()) {
            long maxIndex = fileMetadataHolderList.stream()
                    .mapToLong(fmh -> fmh.fileIndex)
                    .max()
                    .orElse(0L);

            for (File fileMetadataHoldersWithoutIndex : fileWithoutIndexes) {
                fileMetadataHolderList.add(buildFileMetadataHolder(fileMetadataHoldersWithoutIndex, ++maxIndex,
                        fileAbsolutePathTemplate,
                        tempFileAbsolutePathTemplate));
            }
        }
        return fileMetadataHolderList;
    }

    private static FileMetadataHolder buildFileMetadataHolder(File file,
                                                              long index,
                                                              String fileAbsolutePathTemplate,
                                                              String tempFileAbsolutePathTemplate) {
        // The index is passed as a string so MessageFormat does not apply locale grouping, which
        // would turn 1234 into "1,234" in the path.
        return new FileMetadataHolder(
                MessageFormat.format(fileAbsolutePathTemplate, index + ""),
                MessageFormat.format(tempFileAbsolutePathTemplate, index + ""),
                file, index
        );
    }
}
