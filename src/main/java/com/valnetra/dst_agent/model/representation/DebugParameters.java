/*
 * Lists debug options; its one constant is no_umount, in lowercase.
 */
package com.valnetra.dst_agent.model.representation;

public enum DebugParameters {
    no_umount
}
