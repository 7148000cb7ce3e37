/*
 * Exposes the VDB lifecycle over JSON as start, status, stop, force-stop, mount and unmount, and
 * each operation delegates to the injected VDB service. Start validates and normalises the
 * submitted configuration, hands it to the service and answers with only the VDB id; progress is
 * then read from the status endpoint. Status, stop and force-stop share one pattern: a null status
 * from the service is reported as ABSENT, and the status goes through updateDetails before it is
 * serialised. Mount and unmount create an IN_PROGRESS status first and let the service change it,
 * so both the success and failure responses can report its details.
 */
package com.valnetra.dst_agent.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.valnetra.dst_agent.model.MountRequest;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.VdbId;
import com.valnetra.dst_agent.model.representation.ErrorRepresentation;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.services.VDBService;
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
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/vdb")
@Api(tags = {"vdb"})
@SwaggerDefinition(
        tags = {
                @Tag(name = "vdb", description = "Operations about VDB")
        }
)
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(APPLICATION_JSON)
public class VdbResource {

    private static final Logger logger = LoggerFactory.getLogger(VdbResource.class);

    // Injected once and shared by all six handlers. This resource keeps no other per-VDB state, so
    // each request sees only what the service holds.
    private final VDBService vdbService;

    @Inject
    public VdbResource(VDBService vdbService) {
        this.vdbService = vdbService;
    }

    // @Valid makes the framework run bean validation on the body before this method is called, so
    // constraint violations are answered without reaching the try block. An absent body is not
    // rejected, because the parameter has no @NotNull.
    @POST
    @Path("start")
    @ApiOperation(value = "Creates the new VDB (mount disk, start db, run pre-deploy scripts) and start it eventually")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response startVdbCreation(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @Valid VdbConfiguration vdbConfiguration) {
        try {
            // normaliseData runs before the service call so the service receives the normalised
            // form. If no body was sent, vdbConfiguration is null, and the resulting
            // NullPointerException becomes a 400 like any other failure.
            vdbConfiguration.normaliseData();
            vdbService.startVdbCreation(vdbConfiguration);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
        // This line is reached only when both calls succeed. getVdbId is read after normaliseData,
        // so the id reflects any change that method made.
        return Response.ok(new VdbId(vdbConfiguration.getVdbId())).build();
    }

    @GET
    @Path("status/{vdbID}")
    @ApiOperation(value = "Returns the status of specific VDB")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response getVdbStatus(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @ApiParam(value = "Represents the volume ID of running VDB", required = true) @PathParam("vdbID") @DefaultValue("string") String vdbId) {
        VdbStatus vdbStatus;
        try {
            vdbStatus = vdbService.getVDBStatus(vdbId);
            // A null result is not treated as an error. The client gets a 200 whose status is
            // ABSENT.
            if (null == vdbStatus)
                vdbStatus = new VdbStatus().setStatus(Status.ABSENT);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
        // A status lookup has no request configuration to merge, so updateDetails receives null.
        // Whatever updateDetails returns is what gets serialised.
        return Response.ok(vdbStatus.updateDetails(null)).build();
    }

    // @NotNull together with @Valid rejects a missing or invalid body during validation, so
    // vdbConfiguration is never null inside this method. Unlike start, the configuration is passed
    // to the service as received, without normaliseData.
    @POST
    @Path("stop")
    @ApiOperation(value = "Stops the specific VDB (stop database, un-mount disk)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response stopDbCreation(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull(message = "should not be empty.") @Valid VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus;

        try {

            vdbStatus = vdbService.stopVdb(vdbConfiguration);
            // The same rule as the status endpoint applies: a null result from the service is
            // reported as ABSENT with a 200.
            if (null == vdbStatus)
                vdbStatus = new VdbStatus().setStatus(Status.ABSENT);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
        // Here the request configuration is passed to updateDetails, so the response describes the
        // VDB that was asked to stop, whereas the status endpoint passes null.
        return Response.ok(vdbStatus.updateDetails(vdbConfiguration)).build();
    }

    // Follows the same contract as stop: a validated non-null body, ABSENT when the service
    // returns null, and details taken from the request configuration. Only the service method
    // called is different.
    @POST
    @Path("forceStop")
    @ApiOperation(value = "Force Stop the specific VDB (stop database or kill process then unmount disk)")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response forceStop(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @NotNull(message = "should not be empty.") @Valid VdbConfiguration vdbConfiguration) {
        VdbStatus vdbStatus;

        try {
            vdbStatus = vdbService.forceStopVDB(vdbConfiguration);
            if (null == vdbStatus)
                vdbStatus = new VdbStatus().setStatus(Status.ABSENT);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
        }
        return Response.ok(vdbStatus.updateDetails(vdbConfiguration)).build();
    }


    // The service reports progress by changing the status object it is given, not through a return
    // value.
    @POST
    @Path("mount")
    @ApiOperation(value = "Mounts the shared VDB’s folder")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response mountGIFolder(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @Valid MountRequest mountRequest) {
        // The status is created before the try so the catch block can still read any details the
        // service recorded before it threw.
        VdbStatus status = new VdbStatus().setStatus(Status.IN_PROGRESS);
        try {
            vdbService.mountNFSFolder(mountRequest, status);
        } catch (Exception e) {
            // The error message here is the status details after merging the request, not a stack
            // trace as in start, status, stop and force-stop.
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    status.updateDetails(mountRequest).getDetails())).build();
        }

        // On success the client receives the whole status object, with the request merged in,
        // rather than only its details.
        return Response.ok(status.updateDetails(mountRequest)).build();
    }

    // Uses the same IN_PROGRESS status pattern as mount, but the service receives only the mount
    // configuration. Both the success and error responses still merge the full request into the
    // status.
    @POST
    @Path("unmount")
    @ApiOperation(value = "Unmounts the shared VDB’s folder")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success"),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 401, message = "Request could not be authenticated")
    })
    public Response unmountNFSFolder(
            @Auth @ApiParam(hidden = true) Principal user,
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true) @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @Valid MountRequest mountRequest) {
        VdbStatus status = new VdbStatus().setStatus(Status.IN_PROGRESS);
        try {
            vdbService.unmountVolumeFolder(mountRequest.getMountConfiguration(), status);
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(),
                    status.updateDetails(mountRequest).getDetails())).build();
        }
        return Response.ok(status.updateDetails(mountRequest)).build();
    }
}
