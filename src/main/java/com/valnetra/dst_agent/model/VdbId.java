/*
 * Carries one vdbId that validation requires to be non-null and not blank. The public constructor
 * stores the value as given, without trimming or checking it.
 */
package com.valnetra.dst_agent.model;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class VdbId {

    @NotNull(message = "should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).+", message = "should not be empty.")
    private String vdbId;

    public VdbId(String vdbId) {
        this.vdbId = vdbId;
    }

}
