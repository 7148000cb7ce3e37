/*
 * Holds Oracle point-in-time recovery settings with chained setters and no validation constraints.
 */
package com.valnetra.dst_agent.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class OraclePitrParameters {
    private String archiveSource;
    private Integer retentionDays;
    private String vdbPitrTime;
}
