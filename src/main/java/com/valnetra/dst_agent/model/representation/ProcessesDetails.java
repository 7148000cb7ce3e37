/*
 * Holds a process name, set by the constructor and read by a Lombok getter; the no-argument
 * constructor is private.
 */
package com.valnetra.dst_agent.model.representation;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ProcessesDetails {
    private String name;

    public ProcessesDetails(String name) {
        this.name = name;
    }
}
