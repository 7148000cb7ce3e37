/*
 * Guice module that wires the agent's object graph. The configuration and ObjectMapper handed to
 * the constructor are bound as ready-made instances, and each service class is bound to itself in
 * singleton scope. As a result, every class injected from one injector shares the same mapper,
 * configuration and service objects.
 */
package com.valnetra.dst_agent.di;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.services.AuthenticationService;
import com.valnetra.dst_agent.services.DatabaseService;
import com.valnetra.dst_agent.services.FileService;
import com.valnetra.dst_agent.services.FileSystemService;
import com.valnetra.dst_agent.services.OracleDiscoveryService;
import com.valnetra.dst_agent.services.ProcessService;
import com.valnetra.dst_agent.services.ScriptGeneratorService;
import com.valnetra.dst_agent.services.SystemService;
import com.valnetra.dst_agent.services.VDBService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * Main injection module
 */
public class GeneratorApplicationModule extends AbstractModule {

    private final GeneratorAppConfiguration configuration;
    private final ObjectMapper mapper;

    public GeneratorApplicationModule(GeneratorAppConfiguration configuration, ObjectMapper mapper) {
        this.configuration = configuration;
        this.mapper = mapper;
    }

    @Override
    protected void configure() {
        // toInstance binds the exact objects passed to the constructor, so Guice never creates or
        // replaces them.
        bind(ObjectMapper.class).toInstance(mapper);
        bind(GeneratorAppConfiguration.class).toInstance(configuration);
        // Untargeted bindings: Guice builds each service through its injectable constructor on
        // first use and then reuses that single instance for the life of the injector.
        bind(AuthenticationService.class).in(Scopes.SINGLETON);
        bind(ProcessService.class).in(Scopes.SINGLETON);
        bind(DatabaseService.class).in(Scopes.SINGLETON);
        bind(FileSystemService.class).in(Scopes.SINGLETON);
        bind(VDBService.class).in(Scopes.SINGLETON);
        bind(FileService.class).in(Scopes.SINGLETON);
        bind(OracleDiscoveryService.class).in(Scopes.SINGLETON);
        bind(SystemService.class).in(Scopes.SINGLETON);
        bind(ScriptGeneratorService.class).in(Scopes.SINGLETON);
    }
}
