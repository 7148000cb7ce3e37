/*
 * Supplies four placeholders for a schema export: the objects file system, dump file name, schema
 * list and degree of parallelism. All values are strings placed into a new map unchanged.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ExportSchemasContextData implements DataContext {

    private final String objectsFs;
    private final String dmpFileName;
    private final String schemasList;
    /**
     * Kept as a string, so a degree of four must be passed as "4"; no range check is done.
     */
    private final String parallelProcesses;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("OBJECTS_FS", objectsFs);
        data.put("DMP_FILE_NAME", dmpFileName);
        data.put("SCHEMAS_LIST", schemasList);
        data.put("PARALLEL_PROCESSES", parallelProcesses);

        return data;
    }
}
