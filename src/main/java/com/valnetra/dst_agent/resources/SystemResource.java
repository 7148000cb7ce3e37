/*
 * Serves one authenticated JSON GET endpoint that returns the host's hardware description from the
 * injected system service. Each call queries the service again; the resource stores only the
 * service reference. Failures become a 400 response whose ErrorRepresentation holds only the
 * exception message, not a stack trace.
 */
package com.valnetra.dst_agent.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.valnetra.dst_agent.model.representation.ErrorRepresentation;
import com.valnetra.dst_agent.model.system.Hardware;
import com.valnetra.dst_agent.services.SystemService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/system")
@Api(tags = {"System"})
@SwaggerDefinition(
        tags = {
                @Tag(name = "System", description = "Operations about current system including OS, Hardware, etc.")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(APPLICATION_JSON)
public class SystemResource {

    private static final Logger logger = LoggerFactory.getLogger(SystemResource.class);

    private final SystemService systemService;

    // Constructor injection here goes through javax.inject, and unlike the discovery and file
    // resources, the constructor logs nothing.
    @Inject
    public SystemResource(SystemService systemService) {
        this.systemService = systemService;
    }

    // The @Auth principal requires authentication before the body runs. The user and token
    // parameters are not read; the token exists so that Swagger documents the Authorization
    // header.
    @GET
    @Path("hardware/info")
    @ApiOperation(value = "Provides information about hardware")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Consumes(APPLICATION_JSON)
    public Response getHardwareInfo(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        // The call itself is logged at info, while the returned hardware object is logged only at
        // debug level.
        logger.info("Call API: GET /v1/system/hardware/info");
        try {
            Hardware info = systemService.takeHardwareInfo();
            logger.debug("Hardware info: {}", info);
            return Response.ok(info).build();
        } catch (Exception e) {
            // getMessage() can be null, for example for a NullPointerException created without
            // text. In that case the ErrorRepresentation receives null as its message.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), e.getMessage())).build();
        }
    }

}
