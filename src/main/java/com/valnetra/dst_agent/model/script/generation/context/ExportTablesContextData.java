/*
 * Provides the five placeholders for a table export: file system, dump file, owning schema, table
 * list and parallel process count. Each getData call builds a fresh HashMap from the builder-set
 * fields.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ExportTablesContextData implements DataContext {

    private final String objectsFs;
    private final String dmpFileName;
    private final String schema;
    private final String tablesList;
    private final String parallelProcesses;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("OBJECTS_FS", objectsFs);
        data.put("DMP_FILE_NAME", dmpFileName);
        // The schema value is published under SINGLE_SCHEMA, not SCHEMA, so templates must use
        // that key name.
        data.put("SINGLE_SCHEMA", schema);
        data.put("TABLES_LIST", tablesList);
        data.put("PARALLEL_PROCESSES", parallelProcesses);

        return data;
    }
}
