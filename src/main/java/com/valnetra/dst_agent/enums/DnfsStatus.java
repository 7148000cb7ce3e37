/*
 * Two-state flag telling whether dNFS is enabled or disabled.
 */
package com.valnetra.dst_agent.enums;

public enum DnfsStatus {
    ENABLED,
    DISABLED
}
