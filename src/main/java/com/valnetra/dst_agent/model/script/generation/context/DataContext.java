/*
 * Contract for template inputs: getData maps placeholder names to their string values.
 */
package com.valnetra.dst_agent.model.script.generation.context;

import java.util.Map;

public interface DataContext {
    Map<String, String> getData();
}
