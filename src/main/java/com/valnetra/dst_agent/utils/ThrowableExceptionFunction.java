/*
 * Single-argument function whose apply may throw any checked exception.
 */
package com.valnetra.dst_agent.utils;

@FunctionalInterface
public interface ThrowableExceptionFunction<I, O> {
    O apply(I input) throws Exception;
}
