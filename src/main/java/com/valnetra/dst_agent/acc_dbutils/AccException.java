package com.valnetra.dst_agent.acc_dbutils;

/**
 * Checked failure of a data source operation.
 */
public class AccException extends Exception {

    public AccException(String message) {
        super(message);
    }

    public AccException(String message, Throwable cause) {
        super(message, cause);
    }
}
