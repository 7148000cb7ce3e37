/*
 * Models one table: its row count plus columns, indices and foreign keys, each held in a TreeSet.
 * Columns are ordered by position through a custom comparator, while indices and foreign keys are
 * sorted and deduplicated by name. Each getter returns a fresh copy, so callers can read the
 * table's sets but can't alter them. Equality checks the name, the row count, the column names in
 * position order, and the index and foreign key sets.
 */
package com.valnetra.dst_agent.model.db;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * DB table representation (includes attributes/indices/foreign keys representation)
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DbTable implements Comparable<DbTable> {

    /**
     * Equality and hashing look at the name only, so two columns that differ just in type or
     * position are equal; the table's TreeSet uses its own comparator rather than equals.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Column {
        private String name;
        private String type;
        private int position;

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DbTable.Column)) return false;
            DbTable.Column that = (DbTable.Column) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public String toString() {
            return String.format("Column{name='%s', type='%s', position=%d}",
                    name, type, position);
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }

        public Column() {}

        public Column(String name, String type, int position) {
            this.name = name;
            this.type = type;
            this.position = position;
        }
    }

    public enum IndexType {
        UNIQUE,
        NOT_UNIQUE
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Index implements Comparable<DbTable.Index> {
        private String name;
        private IndexType type;
        /**
         * Keeps column names in the order they were added and drops a repeated name; getColumns
         * returns a copy in that order.
         */
        private final Set<String> columns = new LinkedHashSet<>();

        public boolean addColumn(String column) {
            return columns.add(column);
        }

        public void addColumns(Collection<String> columnsList) {
            columns.addAll(columnsList);
        }

        public Set<String> getColumns() {
            return new LinkedHashSet<>(columns);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(name);
            // Calls type.hashCode() directly, so an Index must have a non-null type before it is
            // hashed, for example when DbTable.getIndices builds its HashSet.
            result = 31 * result + type.hashCode();
            for (String column : columns) result = 31 * result + column.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DbTable.Index)) return false;
            DbTable.Index that = (DbTable.Index) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(type, that.type) &&
                    Objects.equals(columns, that.columns);
        }

        @Override
        public int compareTo(DbTable.Index other) {
            // Orders by name only: in the table's TreeSet, a second index with an existing name is
            // rejected even if its type or columns differ, and a null name throws.
            return this.name.compareTo(other.name);
        }

        public String getName() {
            return name;
        }

        public IndexType getType() {
            return type;
        }

        public Index() {}

        public Index(String name, IndexType type) {
            this.name = name;
            this.type = type;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ForeignKey implements Comparable<ForeignKey> {
        private String name;
        private String referencedTableName;
        private Set<String> basedColumns;
        private Set<String> referenceColumns;

        /**
         * Copying needs a non-null set, so a ForeignKey made with the no-argument constructor and
         * never filled throws NullPointerException here.
         */
        public Set<String> getBasedColumns() {
            return new LinkedHashSet<>(basedColumns);
        }

        public Set<String> getReferenceColumns() {
            return new LinkedHashSet<>(referenceColumns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, referencedTableName, basedColumns, referenceColumns);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DbTable.ForeignKey)) return false;
            ForeignKey that = (ForeignKey) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(referencedTableName, that.referencedTableName) &&
                    Objects.equals(basedColumns, that.basedColumns) &&
                    Objects.equals(referenceColumns, that.referenceColumns);
        }

        @Override
        public int compareTo(ForeignKey other) {
            return this.name.compareTo(other.name);
        }

        public String getName() {
            return name;
        }

        public String getReferencedTableName() {
            return referencedTableName;
        }

        public ForeignKey() {}

        public ForeignKey(String name,
                          String referencedTableName,
                          Set<String> basedColumns,
                          Set<String> referenceColumns) {
                this.name = name;
                this.referencedTableName = referencedTableName;
                this.basedColumns = basedColumns;
                this.referenceColumns = referenceColumns;
        }
    }

    // Columns with the same name are treated as equal; otherwise ordered by position
    private final Set<Column> columns = new TreeSet<>(
            (c1, c2) -> c1.name.equals(c2.name) ? 0 : Integer.compare(c1.position, c2.position));
    private final Set<Index> indices = new TreeSet<>();
    private final Set<ForeignKey> foreignKeys = new TreeSet<>();
    private String name;
    private long rowCount;

    public void addColumn(Column column) {
        // A column is dropped whenever the comparator returns 0 against a column met during the
        // tree search, meaning the same name or a different name at the same position. For
        // example, adding id@1 and then code@1 keeps only id.
        columns.add(column);
    }

    public void addColumns(Collection<Column> columnList) {
        columns.addAll(columnList);
    }

    /**
     * The copy lists columns in ascending position, which is the TreeSet's iteration order.
     */
    public List<Column> getColumns() {
        return new ArrayList<>(columns);
    }

    public boolean addIndex(Index index) {
        // Null is ignored and reported as false instead of reaching the TreeSet, whose natural
        // ordering would throw on it.
        if (index != null) return indices.add(index);
        return false;
    }

    public void addIndices(Collection<Index> indicesList) {
        indices.addAll(indicesList);
    }

    public Set<Index> getIndices() {
        return new HashSet<>(indices);
    }

    public boolean addForeignKey(ForeignKey foreignKey) {
        return foreignKeys.add(foreignKey);
    }

    public void addForeignKeys(Collection<ForeignKey> foreignKeyList) {
        foreignKeys.addAll(foreignKeyList);
    }

    public Set<ForeignKey> getForeignKeys() {
        return new HashSet<>(foreignKeys);
    }

    @Override
    public int hashCode() {
        // Beyond the name and row count, only member names feed the hash, which stays consistent
        // with equals: equal tables have the same column names in the same order and equal index
        // and foreign key sets, and so the same names in the same sorted order.
        int result = Objects.hash(name);
        result = 31 * result + Long.hashCode(rowCount);
        for (Column column : columns) result = 31 * result + column.getName().hashCode();
        for (Index index : indices) result = 31 * result + index.getName().hashCode();
        for (ForeignKey foreignKey : foreignKeys) result = 31 * result + foreignKey.getName().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DbTable)) return false;
        DbTable other = (DbTable) o;
        // The row count is part of identity, so updating it through setRowCount changes both
        // equality and the hash of a table already held in a hash-based set.
        if (!Objects.equals(name, other.name) || !Objects.equals(rowCount, other.rowCount)) return false;
        // Columns are compared pairwise by name in position order, ignoring the type and position
        // values. For example, tables with id@1, name@2 and with name@1, id@2 are unequal, while
        // tables whose only column is id@1 and id@5 are equal.
        Iterator<Column> it1 = columns.iterator();
        Iterator<Column> it2 = other.columns.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            if (!Objects.equals(it1.next().getName(), it2.next().getName())) return false;
        }
        if (it1.hasNext() || it2.hasNext()) return false;
        if (!Objects.equals(indices, other.indices)) return false;
        return Objects.equals(foreignKeys, other.foreignKeys);
    }

    @Override
    public int compareTo(DbTable other) {
        // This name-only ordering decides duplicates in DbSchema's table set, so of two tables
        // with one name but different columns, only the first one added is kept.
        return this.name.compareTo(other.name);
    }

    public DbTable() {}

    public DbTable(String name, long rowCount) {
        this.name = name;
        this.rowCount = rowCount;
    }

    public String getName() {
        return name;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public long getRowCount() {
        return rowCount;
    }
}
