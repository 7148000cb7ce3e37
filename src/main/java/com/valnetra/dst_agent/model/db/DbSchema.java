/*
 * Groups a schema's tables and SQL-based objects, each held in a TreeSet ordered by the element's
 * name, so adding a second element with an existing name is rejected. Getters return HashSet
 * copies, so callers can't change the schema through them, and the copies lose the sorted order.
 * Equality and hashing cover the name and both sets.
 */
package com.valnetra.dst_agent.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * DB schema representation
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbSchema implements Comparable<DbSchema> {

    private String name;
    private Set<DbTable> tables = new TreeSet<>();
    private Set<DbSqlBasedObject> sqlBasedObjects = new TreeSet<>();

    public boolean addTable(DbTable table) {
        return tables.add(table);
    }

    public void addTables(Collection<DbTable> tablesList) {
        tables.addAll(tablesList);
    }

    public Set<DbTable> getTables() {
        return new HashSet<>(tables);
    }

    public boolean addSqlBasedObject(DbSqlBasedObject sqlBasedObject) {
        return sqlBasedObjects.add(sqlBasedObject);
    }

    public void addSqlBasedObjects(Collection<DbSqlBasedObject> sqlBasedObjectsList) {
        sqlBasedObjects.addAll(sqlBasedObjectsList);
    }

    public Set<DbSqlBasedObject> getSqlBasedObjects() {
        return new HashSet<>(sqlBasedObjects);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(name);
        // Folding elements in iteration order keeps the hash in line with equals for these
        // name-sorted sets, because equal schemas list equal elements in the same order.
        for (DbTable table : tables) result = 31 * result + table.hashCode();
        for (DbSqlBasedObject dbSqlBasedObject : sqlBasedObjects) result = 31 * result + dbSqlBasedObject.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbSchema)) return false;
        DbSchema dbSchema = (DbSchema) o;
        return Objects.equals(name, dbSchema.name) &&
                Objects.equals(tables, dbSchema.tables) &&
                Objects.equals(sqlBasedObjects, dbSchema.sqlBasedObjects);
    }

    @Override
    public int compareTo(DbSchema other) {
        // Orders by name only, and a null name on either side throws NullPointerException; this
        // ordering decides which schemas count as duplicates in DbDefinition's set.
        return this.name.compareTo(other.name);
    }

    public String getName() {
        return name;
    }

    public DbSchema() {
    }

    public DbSchema(String name,
                    Set<DbTable> tables,
                    Set<DbSqlBasedObject> sqlBasedObjects) {
        this.name = name;
        this.tables = tables;
        this.sqlBasedObjects = sqlBasedObjects;
    }

}
