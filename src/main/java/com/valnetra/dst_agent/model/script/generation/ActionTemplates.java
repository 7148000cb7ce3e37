/*
 * Maps each script-generation action to the template resource path for each output language; every
 * constant registers only an SQL path. Callers pass a Language to getTemplatePath and get the path
 * back, or null when the action has no template for that language.
 */
package com.valnetra.dst_agent.model.script.generation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import static com.valnetra.dst_agent.model.script.generation.Language.SQL;

public enum ActionTemplates {

    ORACLE_EXPORT_SCHEMAS(ImmutableMap.of(SQL, "oracle/preserve_db_objects/export_schemas.vm")),
    ORACLE_DROP_SCHEMAS(ImmutableMap.of(SQL, "oracle/preserve_db_objects/drop_schemas.vm")),
    ORACLE_IMPORT_SCHEMAS(ImmutableMap.of(SQL, "oracle/preserve_db_objects/import_schemas.vm")),
    ORACLE_COMPILE_INVALID_OBJECTS(ImmutableMap.of(SQL, "oracle/preserve_db_objects/compile_invalid_objects.vm")),
    ORACLE_EXPORT_TABLES(ImmutableMap.of(SQL, "oracle/preserve_db_objects/export_tables.vm")),
    ORACLE_IMPORT_TABLES(ImmutableMap.of(SQL, "oracle/preserve_db_objects/import_tables.vm")),
    MSSQL_EXPORT_SCHEMAS(ImmutableMap.of(SQL, "mssql/preserve_db_objects/export_schemas.vm")),
    MSSQL_EXPORT_TABLES(ImmutableMap.of(SQL, "mssql/preserve_db_objects/export_tables.vm"));

    private final Map<Language, String> templates;

    /**
     * ImmutableMap keeps each constant's language-to-path table fixed once the enum is loaded.
     */
    ActionTemplates(ImmutableMap<Language, String> templates) {
        this.templates = templates;
    }

    /**
     * getOrDefault with a null default acts like get: an unregistered language returns null rather
     * than throwing, so callers must check the result.
     */
    public String getTemplatePath(Language language) {
        return templates.getOrDefault(language, null);
    }
}
