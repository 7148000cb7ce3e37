/*
 * Fronts DatabaseService under the v1/db path. It covers version lookup, connection testing,
 * metadata, timestamp, begin/end backup, MSSQL instance listing, Oracle Direct NFS status and
 * toggling, and a ping. Every handler takes an @Auth Principal, so Dropwizard authenticates the
 * request before the body runs. Each handler delegates one service call and wraps the result in a
 * 200. Failures become a 400 with an ErrorRepresentation. Its message is the full stack trace,
 * except in the two backup handlers, which return the details the service recorded in a VdbStatus.
 * The injected service is the only state, so handlers do not depend on each other or on call
 * order.
 */
package com.valnetra.dst_agent.resources;

import com.valnetra.dst_agent.acc_dbutils.DataSourceRecord;
import com.valnetra.dst_agent.model.DatabaseConfiguration;
import com.valnetra.dst_agent.model.DbBackupRequest;
import com.valnetra.dst_agent.model.DbTimestampRequest;
import com.valnetra.dst_agent.model.DbTimestampResponse;
import com.valnetra.dst_agent.model.DbVersionRequest;
import com.valnetra.dst_agent.model.DbVersionResponse;
import com.valnetra.dst_agent.model.db.DbDefinition;
import com.valnetra.dst_agent.model.representation.ErrorRepresentation;
import com.valnetra.dst_agent.model.representation.OracleDnfsRequest;
import com.valnetra.dst_agent.model.representation.Status;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.services.DatabaseService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableMap;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.security.Principal;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/db")
@Api(tags = "Databases")
@SwaggerDefinition(tags = {
    @Tag( name = "Databases", description = "Operations about Databases" )
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
public class DatabaseResource{

  private static final Logger logger = LoggerFactory.getLogger(DatabaseResource.class);
  // Shared by all handlers; each request goes through exactly one call on it, or one plus a
  // validation call on the request object.
  private final DatabaseService databaseService;

  @Inject
  public DatabaseResource(DatabaseService databaseService){
    this.databaseService = databaseService;
  }

  // Wraps the service's version result in a DbVersionResponse. Any exception from the service,
  // including one caused by bad request data, is reported as 400, not 500.
  @ApiOperation(value = "Returns database version",
      notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST 
  @Path("version")
  public Response getDbVersion(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @Valid DbVersionRequest dbVersionRequest){
    try{
      return Response.ok(
          new DbVersionResponse(databaseService.getDbVersion(dbVersionRequest))).build();
    } catch (Exception e){
      // The whole stack trace of the caught exception is sent back as the error message, not just
      // its message text.
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Succeeds with an empty 200 only if both the SID/service validation and the service's
  // connection test finish without throwing.
  @ApiOperation(value = "Checks the connectivity with specific database",
      notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST 
  @Path("testDbConnection")
  public Response testConnection(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @Valid DatabaseConfiguration databaseConfiguration){
    try{
      // Runs before the service call, so a configuration that fails this check never reaches a
      // connection attempt.
      databaseConfiguration.validateSidAndService();
      databaseService.testConnection(databaseConfiguration);
    } catch (Exception e){
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
    // Reached only when neither call threw. No entity is attached; the status code alone signals
    // success.
    return Response.ok().build();
  }

  // @NotNull makes a missing body fail bean validation before this method runs. A present body is
  // passed whole to the service, and the returned DbDefinition list is serialized as-is as a JSON
  // array.
  @ApiOperation(value = "Provides database metadata",
      notes = "Returns a db metadata by provided connection info")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST 
  @Path("dbMetadata")
  public Response getDbMetadata(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @NotNull @Valid DataSourceRecord dataSourceRecord){
    try{
      List<DbDefinition> dbMetadata = databaseService.getDbMetadata(dataSourceRecord);
      return Response.ok().entity(dbMetadata).build();
    } catch (Exception e){
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Returns the database timestamp as a string inside DbTimestampResponse.
  @ApiOperation(value = "Retrieves database timestamp"
      , notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST
  @Path("dbTimestamp")
  public Response dbTimestamp(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @Valid DbTimestampRequest dbTimestampRequest){
    try{
      // toString is applied to the service result, so a null timestamp throws here and ends in the
      // 400 branch.
      return Response.ok().entity(new DbTimestampResponse(databaseService.getDbTimestamp(dbTimestampRequest).toString())).build();
    } catch (Exception e){
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // The service receives a fresh VdbStatus to write into while it works. On failure the 400
  // message is that status's details, not a stack trace, so its content depends on what the
  // service recorded before throwing.
  @ApiOperation(value = "Runs \"alter database begin backup\" (as sysdba) "
      , notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST 
  @Path("beginBackup")
  public Response beginBackup(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @Valid DbBackupRequest dbBackupRequest){
    // Created before the try so both the catch and the success path can read it. This handler
    // itself never changes the status from IN_PROGRESS; creation is the time the request was
    // handled.
    VdbStatus status = new VdbStatus()
        .setStatus(Status.IN_PROGRESS)
        .setCreation(new Date());
    try{
      databaseService.beginBackup(dbBackupRequest, status);
    } catch (Exception e){
      // Unlike the other handlers, the message here comes from status.getDetails(), which holds
      // whatever the service set before the exception.
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.getDetails())).build();
    }
    // The body is the value returned by status.updateDetails(dbBackupRequest), built only after
    // the service call returned normally.
    return Response.ok(status.updateDetails(dbBackupRequest)).build();
  }

  // Mirrors beginBackup step for step, calling the service's endBackup with its own fresh
  // VdbStatus.
  @ApiOperation(value = "Runs \"alter database end backup\" (as sysdba)"
      , notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST 
  @Path("endBackup")
  public Response endBackup(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @Valid DbBackupRequest dbBackupRequest){
    // A new status per request, so a begin and an end call never share a status object.
    VdbStatus status = new VdbStatus()
        .setStatus(Status.IN_PROGRESS)
        .setCreation(new Date());
    try{
      databaseService.endBackup(dbBackupRequest, status);
    } catch (Exception e){
      // As in beginBackup, the error text is the status details recorded by the service, not the
      // stack trace.
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), status.getDetails())).build();
    }
    return Response.ok(status.updateDetails(dbBackupRequest)).build();
  }

  // The one GET endpoint. It takes no body and only lists instances, serializing the service
  // result directly.
  @ApiOperation(value = "Returns list of Mssql database instances",
      notes = "Returns a list of all Mssql database instances")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @GET
  @Path("mssql/instances")
  public Response getAllMsSqlInstances(@Auth @ApiParam(hidden = true) Principal user,
                                       @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                       @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token) {
    try {
      // The service result is returned untouched as the entity, so its JSON shape is whatever that
      // type serializes to.
      return Response.ok().entity(databaseService.getMsSqlInstances()).build();
    } catch (Exception e) {
      return Response.status(Response.Status.BAD_REQUEST)
          .entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Wraps the service result in a one-key map, giving a body of the form {"status": <result>}.
  @ApiOperation(value = "Checks the current status of Direct NFS at dbHomeDir under osUser",
      notes = "Returns status field with value ENABLED or DISABLED")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST
  @Path("oracle/dnfs/status")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response checkOracleDnfsStatus(@Auth @ApiParam(hidden = true) Principal user,
                                        @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                              @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                              @NotNull @Valid OracleDnfsRequest request) {
    try {
      // Guava's ImmutableMap.of rejects null values, so a null result from the service throws here
      // and is reported as 400.
      return Response.ok().entity(ImmutableMap.of("status", databaseService.getOracleDnfsStatus(request))).build();
    } catch (Exception e) {
      return Response.status(Response.Status.BAD_REQUEST).entity(
          new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Enable and disable share the service's configureOracleDnfs method; the boolean picks the
  // direction, true here. The same one-key "status" map wraps the result.
  @ApiOperation(value = "This action will enable Direct NFS in Oracle Home",
      notes = "Make sure to shutdown all running Oracle database instances before proceeding")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST
  @Path("oracle/dnfs/enable")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response enableOracleDnfs(@Auth @ApiParam(hidden = true) Principal user,
                                    @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                    @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                    @NotNull @Valid OracleDnfsRequest request) {
    try {
      // The returned value is whatever configureOracleDnfs reports after the change, wrapped under
      // "status".
      return Response.ok().entity(ImmutableMap.of("status", databaseService.configureOracleDnfs(request, true))).build();
    } catch (Exception e) {
      return Response.status(Response.Status.BAD_REQUEST).entity(
          new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Same flow as enableOracleDnfs but passes false, so the two endpoints differ only in that flag.
  @ApiOperation(value = "This action will disable Direct NFS in Oracle Home",
      notes = "Make sure to shutdown all running Oracle database instances before proceeding")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST
  @Path("oracle/dnfs/disable")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response disableOracleDnfs(@Auth @ApiParam(hidden = true) Principal user,
                                   @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
                                   @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
                                   @NotNull @Valid OracleDnfsRequest request) {
    try {
      // A null result would be rejected by ImmutableMap.of and end in the 400 branch, as in the
      // other DNFS handlers.
      return Response.ok().entity(ImmutableMap.of("status", databaseService.configureOracleDnfs(request, false))).build();
    } catch (Exception e) {
      return Response.status(Response.Status.BAD_REQUEST).entity(
          new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }

  // Unlike testDbConnection, this handler uses validatePingParameters rather than
  // validateSidAndService, and it returns the service's liveness result as the body instead of an
  // empty 200.
  @ApiOperation(value = "Checks the database connectivity for Postgres, Oracle, MsSQL vendors"
      , notes = "")
  @ApiResponses(value = {
      @ApiResponse(code = 200, message = "Operation success"),
      @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
      @ApiResponse(code = 401, message = "Request could not be authenticated")
  })
  @POST
  @Path("pingDb")
  public Response pingDb(@Auth @ApiParam(hidden = true) Principal user,
      @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
      @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")
          String token,
      @NotNull @Valid DatabaseConfiguration databaseConfiguration){
    try{
      // Must precede isDbAlive so that a configuration missing the ping parameters fails with 400
      // before any connection is tried.
      databaseConfiguration.validatePingParameters();
      // The value from isDbAlive is handed straight to Response.ok as the entity.
      return Response.ok(databaseService.isDbAlive(databaseConfiguration)).build();
    } catch (Exception e){
      return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorRepresentation(Response.Status.BAD_REQUEST.getStatusCode(), ExceptionUtils.getStackTrace(e))).build();
    }
  }
}
