/*
 * Fixes a wallet path and its source when constructed, with no setters. The constructor accepts
 * nulls; only a bean validator enforces @NotNull.
 */
package com.valnetra.dst_agent.model;

import javax.validation.constraints.NotNull;

public class WalletConfiguration {

    @NotNull
    private final String path;

    @NotNull
    private final WalletSource source;

    public WalletConfiguration(String path, WalletSource source) {
        this.path = path;
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public WalletSource getSource() {
        return source;
    }

    /**
     * The two source kinds a wallet configuration can name.
     */
    public enum WalletSource {
        WALLET_ROOT,
        SQLNET
    }
}
