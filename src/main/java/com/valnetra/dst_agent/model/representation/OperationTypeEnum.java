/*
 * Names the two operation directions, IMPORT and EXPORT.
 */
package com.valnetra.dst_agent.model.representation;

public enum OperationTypeEnum {
    IMPORT, EXPORT
}
