/*
 * Implementers list their sensitive values. @JsonIgnore keeps that list out of JSON, and
 * safeExtract turns a null holder into an empty list.
 */
package com.valnetra.dst_agent.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public interface SensitiveDataHolder {
    @JsonIgnore
    List<String> getSensitiveData();

    static List<String> safeExtract(SensitiveDataHolder sensitiveDataHolder) {
        return sensitiveDataHolder != null ? sensitiveDataHolder.getSensitiveData() : Collections.emptyList();
    }
}
