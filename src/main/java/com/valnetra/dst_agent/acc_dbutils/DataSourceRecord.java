/*
 * Describes one configured data source as a Jackson-mapped bean: its type and tag, connection
 * parameters, detected version, computed size, last error, refresh time and schema-to-table map.
 * Lombok generates getters, setters that return the record for chaining, and equality that
 * includes the StorageRecord fields. Unknown JSON properties are ignored, and the wallet directory
 * and source file never appear in JSON.
 */
package com.valnetra.dst_agent.acc_dbutils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class DataSourceRecord extends StorageRecord {

    /**
     * These negative sentinels for dataSourceSize keep two cases apart: -2 means no size
     * calculation has run yet, and -1 means a calculation ran and failed.
     */
    public static final long SIZE_CALCULATION_WAS_NOT_TRIED = -2;
    public static final long SIZE_CALCULATION_WAS_FAILED = -1;

    @JsonProperty("dbType")
    private DataSourceType dataSourceType;

    @JsonProperty("dbTag")
    private String dataSourceTag;

    private DatabaseConnectionParameters dbParameters;
    private String version;
    /**
     * Starts at the not-tried sentinel, so a new record can be told apart from one whose size
     * calculation failed.
     */
    private long dataSourceSize = SIZE_CALCULATION_WAS_NOT_TRIED;
    private String errorMessage;
    private Date lastRefreshDate;
    @JsonIgnore
    private File walletDir;
    private boolean temporary = false;

    private Map<String, List<String>> schemasWithTableNames;

    @JsonIgnore
    private File sourceFile;

    public DataSourceRecord() {}

    public DataSourceRecord(String id, String name, DataSourceType dataSourceType, DatabaseConnectionParameters dbParameters) {
        this.id = id;
        this.name = name;
        this.dataSourceType = dataSourceType;
        this.dbParameters = dbParameters;
    }

    public DataSourceRecord(String id, String name, DataSourceType dataSourceType) {
        this.id = id;
        this.name = name;
        this.dataSourceType = dataSourceType;
    }

    /**
     * The copy takes the same references as the original, so dbParameters, walletDir and
     * lastRefreshDate are shared. It leaves schemasWithTableNames and sourceFile unset.
     */
    public DataSourceRecord(DataSourceRecord other) {
        this.id = other.id;
        this.name = other.name;
        this.dataSourceType = other.dataSourceType;
        this.dataSourceTag = other.dataSourceTag;
        this.dbParameters = other.dbParameters;
        this.version = other.version;
        this.dataSourceSize = other.dataSourceSize;
        this.errorMessage = other.errorMessage;
        this.lastRefreshDate = other.lastRefreshDate;
        this.walletDir = other.walletDir;
        this.temporary = other.temporary;
    }

    /**
     * Prints only this class's own fields, apart from errorMessage, schemasWithTableNames and
     * sourceFile. The inherited id and name are not included.
     */
    @Override
    public String toString() {
        return "DataSourceRecord{" +
                "dataSourceType=" + dataSourceType +
                ", dataSourceTag=" + dataSourceTag +
                ", dbParameters=" + dbParameters +
                ", version='" + version + '\'' +
                ", dataSourceSize=" + dataSourceSize +
                ", lastRefreshDate='" + lastRefreshDate + '\'' +
                ", walletDir=" + walletDir +
                ", temporary=" + temporary +
                '}';
    }
}
