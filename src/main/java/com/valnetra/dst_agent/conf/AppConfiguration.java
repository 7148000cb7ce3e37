package com.valnetra.dst_agent.conf;

/**
 * The "app" section of the configuration.
 */
public class AppConfiguration {

    /** API version the agent reports to its callers */
    private String apiVersion;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
