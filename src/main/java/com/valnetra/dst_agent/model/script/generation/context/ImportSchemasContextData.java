/*
 * Supplies the three placeholders for a schema import: objects file system, dump file name and
 * parallel process count. It carries no schema list, so the selection comes from the dump file
 * alone.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ImportSchemasContextData implements DataContext {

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
