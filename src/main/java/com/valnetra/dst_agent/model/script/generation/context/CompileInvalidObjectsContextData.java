/*
 * Supplies the single SCHEMAS_LIST placeholder for a compile step. Each getData call builds a new
 * HashMap, and a field left unset on the builder is stored as null.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class CompileInvalidObjectsContextData implements DataContext{
    private final String schemasList;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("SCHEMAS_LIST", schemasList);

        return data;
    }
}
