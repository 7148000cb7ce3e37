/*
 * Turns the builder-set instance, port, database, schema list and dump file name into the five
 * placeholders for an MSSQL schema export. Values pass through unchanged, and any field not set on
 * the builder becomes a null value.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ExportMssqlSchemasContextData implements DataContext {
    private final String instanceName;
    private final String port;
    private final String database;
    private final String schemasList;
    private final String dmpFileName;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("INSTANCE_NAME", instanceName);
        // The port is a string and is inserted exactly as given; nothing here checks that it is
        // numeric.
        data.put("PORT", port);
        data.put("DATABASE", database);
        data.put("SCHEMAS_LIST", schemasList);
        data.put("DMP_FILE_NAME", dmpFileName);

        return data;
    }
}
