/*
 * Builds the five placeholders for an MSSQL table export from the instance, port, database, table
 * list and dump file name. Each value is copied into a new HashMap as given, with null for any
 * field left unset on the builder.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class ExportMssqlTablesContextData implements DataContext {
    private final String instanceName;
    private final String port;
    private final String database;
    private final String tablesList;
    private final String dmpFileName;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("INSTANCE_NAME", instanceName);
        data.put("PORT", port);
        data.put("DATABASE", database);
        // TABLES_LIST takes the place of the SCHEMAS_LIST key used in the schema export; the other
        // four keys are the same.
        data.put("TABLES_LIST", tablesList);
        data.put("DMP_FILE_NAME", dmpFileName);

        return data;
    }
}
