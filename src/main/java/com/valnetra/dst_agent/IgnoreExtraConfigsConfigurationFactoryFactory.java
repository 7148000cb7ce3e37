/*
 * Builds the Dropwizard configuration factories with Jackson's unknown-property check turned off.
 */
package com.valnetra.dst_agent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.configuration.DefaultConfigurationFactoryFactory;

/**
 * Configuration factory whose mapper ignores keys that no configuration class declares.
 */
public class IgnoreExtraConfigsConfigurationFactoryFactory<T> extends DefaultConfigurationFactoryFactory<T> {

    @Override
    protected ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        // The default mapper setup runs first and is kept. Only FAIL_ON_UNKNOWN_PROPERTIES is
        // disabled on top of it.
        return super.configureObjectMapper(objectMapper).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
}
