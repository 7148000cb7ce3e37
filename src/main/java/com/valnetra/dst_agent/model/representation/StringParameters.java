/*
 * One parameter name, local_listener, kept with its exact lower-case spelling.
 */
package com.valnetra.dst_agent.model.representation;

public enum StringParameters {
    local_listener,
}
