/*
 * Holds a database name and its schemas, kept sorted by schema name in a TreeSet; getDbSchemas
 * hands out the live set, so changes made through it alter this definition.
 */
package com.valnetra.dst_agent.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * A representation of the defined DB according to its DDL definition
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbDefinition {

    private String dbName;
    private Set<DbSchema> dbSchemas = new TreeSet<>();

    public boolean addSchema(DbSchema schema) {
        return dbSchemas.add(schema);
    }

    /**
     * Replaces rather than appends: the current schemas are cleared before the new ones are added.
     */
    public void addSchemas(Collection<DbSchema> schemas) {
        dbSchemas.clear();
        dbSchemas.addAll(schemas);
    }

    public String getDbName() {
        return dbName;
    }

    public Set<DbSchema> getDbSchemas() {
        return dbSchemas;
    }

    public DbDefinition() {}

    public DbDefinition(String dbName, Set<DbSchema> dbSchemas) {
        this.dbName = dbName;
        this.dbSchemas = dbSchemas;
    }
}
