/*
 * Exposes one POST endpoint, createToken. It checks a submitted login against a single
 * username/password pair read from configuration. On a match it returns a LoginResponse wrapping a
 * JWT from AuthenticationService. A mismatch yields 403 with an ErrorRepresentation naming the
 * submitted username. Any exception thrown on the way is logged and turned into a 500 carrying the
 * exception message.
 */
package com.valnetra.dst_agent.resources;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.model.representation.ErrorRepresentation;
import com.valnetra.dst_agent.model.representation.LoginRequest;
import com.valnetra.dst_agent.model.representation.LoginResponse;
import com.valnetra.dst_agent.services.AuthenticationService;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.text.MessageFormat;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@JsonIgnoreProperties(ignoreUnknown = true)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Api(tags = "Authentication")
@SwaggerDefinition(tags = {
    @Tag( name = "Authentication", description = "Authentication operations" )
})
public class AuthenticationResource{
  private static final Logger logger = LoggerFactory.getLogger(AuthenticationResource.class);
  private final AuthenticationService authenticationService;
  // Read once in the constructor, so later changes to the configuration object are not seen by
  // this instance.
  private final String username;
  private final String password;

  @Inject
  public AuthenticationResource(AuthenticationService authenticationService, GeneratorAppConfiguration configuration){
    this.authenticationService = authenticationService;
    this.username = configuration.getAuthenticationConfiguration().getUsername();
    this.password = configuration.getAuthenticationConfiguration().getPassword();
  }

  @POST
  @ApiOperation(value = "Creates JWT token if passed credentials are valid",
      notes = "username/password shouldn't be empty")
  @Path("createToken")
  public Response createToken(@Valid LoginRequest loginRequest) {
    try {
      // The username matches case-insensitively and the password must match exactly. If either
      // request field is null, the call throws and the catch below returns 500 rather than 403.
      if (loginRequest.getUsername().equalsIgnoreCase(username) &&
          loginRequest.getPassword().equals(password)) {
        // The token is issued for the configured username, not the submitted spelling, so a login
        // as "ADMIN" against a configured "admin" yields a token for "admin".
        return Response.ok(new LoginResponse(authenticationService.createJwtToken(username))).build();
      } else {
        // MessageFormat turns the doubled single quotes into literal quotes, so a failed login as
        // bob gives: Login failed for a user 'bob'.
        final String loginFailedMessage = MessageFormat.format("Login failed for a user ''{0}''", loginRequest.getUsername());
        return Response.status(Response.Status.FORBIDDEN).entity(new ErrorRepresentation(Response.Status.FORBIDDEN.getStatusCode(), loginFailedMessage)).build();
      }
    } catch (Exception e){
      logger.error("Error during login", e);
      // The client sees the raw exception message appended to a fixed prefix, and the full trace
      // goes only to the log.
      return Response.serverError().entity(new ErrorRepresentation(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error during login. " + e.getMessage())).build();
    }
  }

}
