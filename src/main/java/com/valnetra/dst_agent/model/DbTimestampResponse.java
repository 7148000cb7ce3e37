/*
 * Immutable carrier for a timestamp string returned to callers.
 */
package com.valnetra.dst_agent.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class DbTimestampResponse {
    private String timestamp;
}
