/*
 * Serves one authenticated JSON GET endpoint that asks the injected Oracle discovery service for
 * the Oracle instances found on the host and returns them as the response body. The resource keeps
 * no state besides that service reference, so every request runs a new discovery. Any exception
 * from the service becomes a 400 response holding an ErrorRepresentation, instead of reaching the
 * container's exception handling.
 */
package com.valnetra.dst_agent.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.valnetra.dst_agent.model.db.discovery.OracleDiscovery;
import com.valnetra.dst_agent.model.representation.ErrorRepresentation;
import com.valnetra.dst_agent.services.OracleDiscoveryService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/db/discovery")
@Api(tags = {"Db discovery"})
@SwaggerDefinition(
        tags = {
                @Tag(name = "Db discovery", description = "Discovery of installed db properties")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(APPLICATION_JSON)
public class DbDiscoveryResource {

    private static final Logger logger = LoggerFactory.getLogger(DbDiscoveryResource.class);

    // Set once by the injector through the constructor and shared by every request this resource
    // handles.
    private final OracleDiscoveryService oracleDiscoveryService;

    @Inject
    public DbDiscoveryResource(OracleDiscoveryService oracleDiscoveryService) {
        this.oracleDiscoveryService = oracleDiscoveryService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    // The @Auth principal makes Dropwizard's auth filter run before the body executes. The body
    // never reads the user or token parameters, and the header parameter is what Swagger documents
    // as required.
    @GET
    @Path("oracle")
    @ApiOperation(value = "Provides properties of installed oracle instances")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    @Consumes(APPLICATION_JSON)
    public Response discoverOracle(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
        logger.debug("Call API: GET /v1/db/discovery/oracle");
        try {
            // Because the result is a Set, entries that OracleDiscovery's equals/hashCode treat as
            // equal appear only once in the response.
            Set<OracleDiscovery> result = oracleDiscoveryService.discoverOracleDb();
            logger.debug("Oracle discovery: {}", result);
            return Response.ok(result).build();
        } catch (Exception e) {
            // Every Exception, checked or unchecked, is caught here, so the client gets a 400
            // whose message is the whole stack trace produced by ExceptionUtils, not just
            // e.getMessage().
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
    }

}
