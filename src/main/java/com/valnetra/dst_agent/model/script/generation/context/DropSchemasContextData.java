/*
 * Builds the placeholder map for a drop step with one key, SCHEMAS_LIST. Each call returns a new
 * HashMap, and a field left unset on the builder goes in as null.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import lombok.experimental.SuperBuilder;

import java.util.HashMap;
import java.util.Map;

@SuperBuilder
public class DropSchemasContextData implements DataContext{
    private final String schemasList;

    @Override
    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();

        data.put("SCHEMAS_LIST", schemasList);

        return data;
    }
}
