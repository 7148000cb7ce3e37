/*
 * Lombok-generated data holder with chainable setters, where equality and hashing ignore the OS
 * user, so only the home directory decides.
 */
package com.valnetra.dst_agent.model.db.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@ToString
public class OracleDiscovery {

    private String homeDirectory;
    @EqualsAndHashCode.Exclude
    private String osUser;
}
