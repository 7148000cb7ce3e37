/*
 * Starts the agent as a Dropwizard application. `main` normalises the command-line arguments, and
 * `initialize` uses the config path among them to pick where the YAML is loaded from. Then `run`
 * reloads logback, stores the parsed configuration and the shared Jackson mapper in static fields,
 * and builds a Guice injector. Jersey auth, exception mappers and REST resources are all taken
 * from that injector, and startup ends by calling `installSqlServerModuleIfNeeded`. The static
 * getters return null until `run` has stored those values.
 */
package com.valnetra.dst_agent;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.valnetra.dst_agent.di.GeneratorApplicationModule;
import com.valnetra.dst_agent.exceptions.AccExceptionMapper;
import com.valnetra.dst_agent.exceptions.JerseyViolationExceptionMapper;
import com.valnetra.dst_agent.resources.AuthenticationResource;
import com.valnetra.dst_agent.resources.DatabaseResource;
import com.valnetra.dst_agent.resources.DbDiscoveryResource;
import com.valnetra.dst_agent.resources.FileResource;
import com.valnetra.dst_agent.resources.SystemResource;
import com.valnetra.dst_agent.resources.VdbResource;
import com.valnetra.dst_agent.resources.VersionResource;
import com.valnetra.dst_agent.services.AuthenticationService;
import com.valnetra.dst_agent.services.VDBService;
import com.valnetra.dst_agent.utils.CertificateExtractor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.Application;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.configuration.ConfigurationSourceProvider;
import io.dropwizard.configuration.EnvironmentVariableSubstitutor;
import io.dropwizard.configuration.FileConfigurationSourceProvider;
import io.dropwizard.configuration.ResourceConfigurationSourceProvider;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.forms.MultiPartBundle;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.federecio.dropwizard.swagger.SwaggerBundle;
import io.federecio.dropwizard.swagger.SwaggerBundleConfiguration;
import io.federecio.dropwizard.swagger.SwaggerViewConfiguration;

import java.security.Principal;

import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class
 */
public final class AgentApp extends Application<GeneratorAppConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(AgentApp.class);
    /**
     * The Dropwizard "server" command plus the config path; `initialize` treats index 1 equal to
     * this path as a request for the classpath copy.
     */
    private static final String[] defaultArgs = {"server", "conf/application.yml"};

    /**
     * Static so that code without injector access can reach them through `getConfiguration` and
     * `getObjectMapper`.
     */
    private static GeneratorAppConfiguration appConfiguration;
    private static ObjectMapper objectMapper;
    /**
     * Must hold at least two elements, because `initialize` reads index 1.
     */
    private final String[] customArgs;

    // default constructor with empty arguments list
    public AgentApp() {
        customArgs = defaultArgs;
    }

    // constructor with arguments list supplied
    public AgentApp(String[] args) {
        customArgs = args;
    }

    /**
     * Boot up application
     */
    public static void main(String[] args) {
        try {
            final String[] calculatedArgs;
            // For example, no args gives ["server", "conf/application.yml"], ["my.yml"] gives
            // ["server", "my.yml"], and two or more args pass through unchanged.
            if (args.length == 0) {
                calculatedArgs = defaultArgs;
            } else if (args.length == 1) {
                calculatedArgs = new String[]{defaultArgs[0], args[0]};
            } else {
                calculatedArgs = args;
            }
            // The same array goes to the constructor and to `run`, so `initialize` chooses a
            // source for the same path Dropwizard parses.
            new AgentApp(calculatedArgs).run(calculatedArgs);
        } catch (Exception e) {
            logger.error("Error during DST Agent initialization", e);
            // Stopping the logback context flushes pending log output before the JVM exits with
            // status 1.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            System.exit(1);
        }
    }

    /**
     * Shutdown application
     */
    public static void shutdown(String[] args) {
        // Exits with status 0 whatever `args` holds.
        logger.info("Shutting down...");
        System.exit(0);
    }


    @Override
    public String getName() {
        return "DST Agent";
    }

    /**
     * Initialize the bootstrap. The configuration is read from the classpath when the default path is used,
     * otherwise from the file system, with environment variable substitution. Swagger and multipart bundles are added.
     */
    @Override
    public void initialize(Bootstrap<GeneratorAppConfiguration> bootstrap) {
        // Installs a custom factory for building `GeneratorAppConfiguration` from the YAML source.
        bootstrap.setConfigurationFactoryFactory(new IgnoreExtraConfigsConfigurationFactoryFactory<>());
        // The default path is read from the classpath and any other path from the file system, so
        // "my.yml" resolves against the working directory.
        final ConfigurationSourceProvider configurationSourceProvider =
                customArgs[1].equals(defaultArgs[1]) ? new ResourceConfigurationSourceProvider() : new FileConfigurationSourceProvider();
        bootstrap.setConfigurationSourceProvider(
                new SubstitutingSourceProvider(configurationSourceProvider,
                        new EnvironmentVariableSubstitutor(false)));
        bootstrap.addBundle(new SwaggerBundle<GeneratorAppConfiguration>() {
            @Override
            protected SwaggerBundleConfiguration getSwaggerBundleConfiguration(GeneratorAppConfiguration configuration) {
                SwaggerViewConfiguration customSwaggerViewConfiguration = new SwaggerViewConfiguration();
                // Each time the bundle asks, the view template is set on the parsed swagger
                // configuration before that configuration is returned.
                customSwaggerViewConfiguration.setTemplateUrl("acc_index.ftl");
                configuration.swaggerBundleConfiguration.setSwaggerViewConfiguration(customSwaggerViewConfiguration);
                return configuration.swaggerBundleConfiguration;
            }
        });
        bootstrap.addBundle(new MultiPartBundle());
    }

    /**
     * Use Guice to wire up dependencies. We also configure the objectMapper for date serialization.
     *
     * @param configuration Application configuration - from config yaml file
     * @param environment   {@link Environment}
     */
    @Override
    public void run(final GeneratorAppConfiguration configuration, final Environment environment) {
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting and then auto-configuring makes logback load its own configuration files,
        // replacing whatever the context held before.
        context.reset();
        final ContextInitializer initializer = new ContextInitializer(context);
        try {
            initializer.autoConfig();
        } catch (JoranException e) {
            // A logback configuration error is only printed, and startup continues.
            e.printStackTrace();
        }

        // Runs before the configuration is stored or the injector is built.
        CertificateExtractor.extractCertificateToFile();

        logger.info("Starting...");
        appConfiguration = configuration;
        // Configures the environment's own mapper instance, so the module below and Jersey receive
        // it already set up.
        configureObjectMapper(environment.getObjectMapper());

        final GeneratorApplicationModule applicationModule = new GeneratorApplicationModule(
                configuration, environment.getObjectMapper());
        final Injector injector = Guice.createInjector(applicationModule);

        // The auth filter comes from the injector-managed `AuthenticationService`, so it shares
        // that service's dependencies.
        environment.jersey().register(injector.getInstance(AuthenticationService.class).getAuthDynamicFeature());
        environment.jersey().register(new AuthValueFactoryProvider.Binder(Principal.class));
        // Enforces `@RolesAllowed` on resource methods against the principal the auth feature
        // supplies.
        environment.jersey().register(RolesAllowedDynamicFeature.class);
        environment.jersey().register(AccExceptionMapper.class);
        environment.jersey().register(JerseyViolationExceptionMapper.class);

        // Resources are built by Guice so that their constructor dependencies are injected.
        environment.jersey().register(injector.getInstance(AuthenticationResource.class));
        environment.jersey().register(injector.getInstance(VersionResource.class));
        environment.jersey().register(injector.getInstance(DatabaseResource.class));
        environment.jersey().register(injector.getInstance(VdbResource.class));
        environment.jersey().register(injector.getInstance(FileResource.class));
        environment.jersey().register(injector.getInstance(DbDiscoveryResource.class));
        environment.jersey().register(injector.getInstance(SystemResource.class));

        final VDBService vdbService = injector.getInstance(VDBService.class);
        try {
            // Any failure here stops logging and exits with status 1 before the server starts.
            vdbService.installSqlServerModuleIfNeeded();
        } catch (Exception e) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.stop();
            System.exit(1);
        }

        // The listener fires once Jetty has started, after every registration above.
        environment.lifecycle().addServerLifecycleListener(server -> {
            logger.info("DST Agent started!");
        });
    }

    /**
     * Dropwizard's bootstrap logging is skipped; logback is configured in {@link #run}.
     */
    @Override
    protected void bootstrapLogging() {
        // do nothing
    }

    public void configureObjectMapper(ObjectMapper objectMapper) {
        // Lets Jackson read and write fields of any visibility, registers modules discovered on
        // the classpath, and writes dates as text instead of numeric timestamps.
        AgentApp.objectMapper = objectMapper
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    /**
     * Returns null until `run` has stored the configuration.
     */
    public static GeneratorAppConfiguration getConfiguration() {
        return appConfiguration;
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
