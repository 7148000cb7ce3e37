/*
 * Keys for template lookup by script language; SQL is its only value.
 */
package com.valnetra.dst_agent.model.script.generation;

public enum Language {
    SQL
}
