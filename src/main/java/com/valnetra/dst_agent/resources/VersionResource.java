/*
 * Serves two JSON GET endpoints under general. One returns the agent's artifact version map from
 * the injected process service; the other returns the OS name, version and architecture as the
 * running JVM reports them. The version endpoint takes no @Auth principal, while the OS endpoint
 * requires one.
 */
package com.valnetra.dst_agent.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.valnetra.dst_agent.services.ProcessService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableMap;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("general")
@Produces(APPLICATION_JSON)
@Api(tags = {"Version"})
@SwaggerDefinition(
        tags = {
                @Tag(name = "Version", description = "Returns version information.")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionResource {

    private static final Logger logger = LoggerFactory.getLogger(VersionResource.class);

    private final ProcessService processService;

    @Inject
    public VersionResource(ProcessService processService) {
        this.processService = processService;
    }

    @GET
    @Path("version")
    @ApiOperation(value = "Returns the current version of agent")
    public Map<String, String> getServiceVersion() {
        // The map is returned as the service provides it, and Jackson writes its entries as fields
        // of a JSON object.
        return processService.getArtifactVersion();
    }

    @GET
    @Path("os")
    @ApiOperation(value = "Returns the current version of Operation System")
    public Map<String, String> getOSVersion(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        // SystemUtils reads the os.name, os.version and os.arch properties of the running JVM.
        // ImmutableMap keeps insertion order, so the JSON keys appear in this order.
        // ImmutableMap.of throws on a null value, so a property that SystemUtils could not read
        // would make this call throw.
        return ImmutableMap.of(
                "OS_NAME", SystemUtils.OS_NAME,
                "OS_VERSION", SystemUtils.OS_VERSION,
                "OS_ARCH", SystemUtils.OS_ARCH
        );
    }

}
