package com.valnetra.dst_agent.model;

/**
 * MS SQL Azure source settings; the agent reads none of them.
 */
public class MssqlAzureParameters {
}
