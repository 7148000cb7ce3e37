/*
 * Names a volume and the schemas and tables to keep on it. Volume must be non-blank, and both
 * lists start empty rather than null.
 */
package com.valnetra.dst_agent.model;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreserveDbObjects {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String volume;

    @Valid
    private List<String> schemas = new ArrayList<>();

    @Valid
    private List<String> tables = new ArrayList<>();
}
