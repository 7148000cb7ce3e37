/*
 * Builds the placeholders for a table import from the objects file system, dump file name and
 * parallelism. No table list or schema key is included, and values pass into a new HashMap
 * unchanged.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ImportTablesContextData implements DataContext {

    private final String objectsFs;
    private final String dmpFileName;
    private final String parallelProcesses;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("OBJECTS_FS", objectsFs);
        data.put("DMP_FILE_NAME", dmpFileName);
        data.put("PARALLEL_PROCESSES", parallelProcesses);

        return data;
    }
}
