package com.valnetra.dst_agent.model.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named value that tunes a VDB operation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvancedParam {
    private String name;
    private String value;
}
