/*
 * Serves an octet-stream GET endpoint that parses a date from the query string and passes it to
 * the file service. The InputStream of zipped logs that the service returns becomes the response
 * body, and the JAX-RS runtime streams it to the client. This resource reports failures by
 * throwing BadRequestException with the exception's message, not by building an
 * ErrorRepresentation entity like the JSON resources do.
 */
package com.valnetra.dst_agent.resources;

import com.valnetra.dst_agent.services.FileService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("v1/files")
@Api(tags = "File")
@SwaggerDefinition(tags = {
        @Tag(name = "File", description = "File download operations")
})
@Produces(MediaType.APPLICATION_OCTET_STREAM)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileResource {

    private static final Logger logger = LoggerFactory.getLogger(FileResource.class);

    // Injected through the constructor and used for every download request.
    private final FileService fileService;

    @Inject
    public FileResource(FileService fileService) {
        this.fileService = fileService;
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    @GET
    @Path("/zipLogs")
    @ApiOperation(value = "Returns zip file with logs")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Operation success", response = InputStream.class),
            @ApiResponse(code = 400, message = "Unable to process request sent by client due to error"),
            @ApiResponse(code = 403, message = "Request could not be authenticated")
    })
    public InputStream zipLogs(
            @ApiParam(value = "Authorization header with the Bearer authentication scheme.", required = true)
            @HeaderParam("Authorization") @DefaultValue("Bearer XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX") String token,
            @QueryParam("date") String dateString) {

        try {
            // MM and dd are fixed two-digit fields, so the date must be a four-digit year, a
            // two-digit month and a two-digit day joined by hyphens. A month written as 3 instead
            // of 03 fails to parse.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // If the date query parameter is missing, dateString is null and parse throws
            // NullPointerException. A malformed value throws DateTimeParseException. The catch
            // below handles both cases.
            LocalDate fromDate = LocalDate.parse(dateString, formatter);

            // Exceptions thrown while the service builds the zip go to the same catch, so they
            // also become a 400.
            return fileService.zipLogs(fromDate);
        } catch (Exception e) {
            // The full stack trace is logged on the server, while the client only receives
            // e.getMessage() through BadRequestException, which JAX-RS turns into a 400 response.
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new BadRequestException(e.getMessage());
        }
    }

}
