/*
 * Static helpers used across the package: defaulting a null value, joining an enum's constants
 * into one comma-separated string, a stateful stream filter that keeps the first element per key,
 * and closing resources so that close failures are logged instead of thrown.
 */
package com.valnetra.dst_agent.acc_dbutils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils(){}

    /**
     * Returns defaultValue whenever value is null, even if defaultValue is null too.
     */
    public static <T> T getOrElse(T value, T defaultValue) {
        return (value == null) ? defaultValue : value;
    }

    /**
     * Appends each constant's toString in declaration order, each followed by a comma. The final
     * substring then drops the trailing comma, so an enum with A and B builds "A,B," and returns
     * "A,B".
     */
    public static String convertEnumValuesToCommaSeparatedString(Class enumClass) {
        if (!enumClass.isEnum()) {
            throw new IllegalArgumentException("The class " + enumClass + " is not enum");
        }

        String result = "";

        Object[] list = enumClass.getEnumConstants();

        for (Object currValue : list) {
            result += (currValue.toString() + ",");
        }

        result = result.substring(0, result.length() - 1);

        return result;
    }

    /**
     * The returned predicate remembers every key it has passed, so only the first element for each
     * key gets through. The concurrent set lets several threads add keys at once. Each call starts
     * a new, empty memory.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Closes each non-null resource in argument order. An exception from one is logged with its
     * stack trace and the remaining resources are still closed, so callers never see a close
     * failure.
     */
    public static void close(AutoCloseable... resource) {
        if (null != resource) {
            for (AutoCloseable closeable : resource) {
                if (null != closeable) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        logger.error(ExceptionUtils.getStackTrace(e));
                    }
                }
            }
        }
    }
}
