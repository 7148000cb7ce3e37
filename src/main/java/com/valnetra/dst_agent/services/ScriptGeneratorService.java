/*
 * Renders a script for an action and language by merging a classpath Velocity template with the
 * caller's data. The constructor builds one engine that loads templates from the classpath.
 * generateScript looks up the template path, exposes the data to the template as $data, and
 * returns the merged text.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.DataContext;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.text.MessageFormat;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
@Singleton
public class ScriptGeneratorService {
    private static final Logger logger = LoggerFactory.getLogger(ScriptGeneratorService.class);
    /**
     * Instance engine whose template paths resolve against the classpath, so paths from
     * getTemplatePath must be classpath resource names.
     */
    private final VelocityEngine velocityEngine;

    public ScriptGeneratorService() {
        logger.debug("{} created", this.getClass().getSimpleName());

        // Initialises Velocity's static singleton runtime; templates below are loaded only through
        // the separate instance engine.
        Velocity.init();
        this.velocityEngine = new VelocityEngine();
        this.velocityEngine.setProperty("resource.loader", "classpath");
        this.velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        this.velocityEngine.init();

        logger.debug("Velocity initialization has been completed");
    }

    public String generateScript(ActionTemplates actionTemplates, Language language, DataContext dataContext) {
        logger.debug("generateScript actionTemplates = {}, language = {}, dataContext = {}", actionTemplates.name(), language.name(), dataContext.getData());

        String templatePath = actionTemplates.getTemplatePath(language);
        // A null or empty path means the action has no template for this language, reported as a
        // JAX-RS not-found error before any rendering.
        if (StringUtils.isEmpty(templatePath)) {
            throw new NotFoundException(MessageFormat.format("Currently template {0} is not supported for language {1}", actionTemplates.name(), language.name()));
        }

        try {
            VelocityContext context = new VelocityContext();
            context.put("data", dataContext.getData());

            StringWriter writer = new StringWriter();
            this.velocityEngine.getTemplate(templatePath).merge(context, writer);

            String generatedScript = writer.toString();

            logger.debug("Generated script  for action {} and language {} is following:\n {}", actionTemplates.name(), language.name(), generatedScript);

            return generatedScript;
        } catch (Exception e) {
            logger.error("Could not generate script for action {} and language {} due to exception", actionTemplates.name(), language.name(), e);
            throw e;
        }
    }

}
