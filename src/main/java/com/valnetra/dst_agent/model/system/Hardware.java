/*
 * Holds one snapshot of host details: OS version, CPU description and usage, and capacity and
 * usage of memory, disk and swap. Instances are built through a Lombok builder and read through
 * getters only.
 */
package com.valnetra.dst_agent.model.system;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@ToString
@Getter
public class Hardware {
    private String osVersion;
    private String cpuDescription;
    private Integer cpuUsage;
    private Long memoryCapacityBytes;
    private Long memoryUsedBytes;
    private Long diskCapacityBytes;
    private Long diskUsedBytes;
    private Long swapCapacityBytes;
    private Long swapUsedBytes;
}
