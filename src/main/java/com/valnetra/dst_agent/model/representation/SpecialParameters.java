/*
 * Six special parameter names, each spelled exactly as its constant, including the lower-case
 * ones.
 */
package com.valnetra.dst_agent.model.representation;

public enum SpecialParameters {
    PostSqlScriptPath,
    PreOsScriptPath,
    PostOsScriptPath,
    MainPoolVdbCustomId,
    acc_nid_target,
    acc_debug,
}
