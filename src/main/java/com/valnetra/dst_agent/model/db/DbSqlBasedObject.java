/*
 * Describes a trigger, function, view or stored procedure by name, type and SQL text. Sorting uses
 * the name alone, while equality and hashing use all three fields.
 */
package com.valnetra.dst_agent.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * SQL based object representation (trigger/function/view/stored procedure)
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbSqlBasedObject implements Comparable<DbSqlBasedObject> {

    public enum DbSqlBasedObjectType {

        TRIGGER,
        FUNCTION,
        VIEW,
        STORED_PROCEDURE
    }

    private String name;
    private DbSqlBasedObjectType type;
    private String sqlCode;

    @Override
    public int compareTo(DbSqlBasedObject other) {
        // DbSchema's TreeSet relies on this ordering, so two objects with the same name but a
        // different type or SQL count as one there, and only the first one added is kept.
        return this.name.compareTo(other.name);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, unlike compareTo, which needs a non-null name.
        return Objects.hash(name, type, sqlCode);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DbSqlBasedObject)) return false;
        DbSqlBasedObject that = (DbSqlBasedObject) o;
        return Objects.equals(name, that.name) &&
                type == that.type &&
                Objects.equals(sqlCode, that.sqlCode);
    }

    public DbSqlBasedObject() {
    }

    public DbSqlBasedObject(String name,
                            DbSqlBasedObjectType type,
                            String sqlCode) {
        this.name = name;
        this.type = type;
        this.sqlCode = sqlCode;
    }

    public String getName() {
        return name;
    }

    public DbSqlBasedObjectType getType() {
        return type;
    }

    public String getSqlCode() {
        return sqlCode;
    }
}
