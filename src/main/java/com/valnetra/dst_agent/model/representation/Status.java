/*
 * Lifecycle states that a VdbStatus carries, with ABSENT declared first.
 */
package com.valnetra.dst_agent.model.representation;

public enum Status {
    ABSENT,
    IN_PROGRESS,
    UP,
    STOPPED,
    ERROR
}
