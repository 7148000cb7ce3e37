/*
 * Immutable carrier for a database version string.
 */
package com.valnetra.dst_agent.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class DbVersionResponse {
    private String dbVersion;
}
