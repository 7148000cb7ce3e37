package com.valnetra.dst_agent.model;

/**
 * MS SQL RDS source settings; the agent reads none of them.
 */
public class MssqlRdsParameters {
}
