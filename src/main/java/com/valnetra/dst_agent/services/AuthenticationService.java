/*
 * Sets up JWT authentication for one configured user, and issues that user's tokens. The
 * constructor resolves the username, the token lifetime and the HMAC secret, then wraps a jose4j
 * consumer in a Dropwizard AuthDynamicFeature. createJwtToken signs with the same secret bytes
 * that the consumer verifies against. A token passes only if its signature verifies, it has a
 * subject, and that subject equals the configured username. An expiry claim is both issued and
 * required only when the lifetime is positive.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.GeneratorAppConfiguration;
import com.valnetra.dst_agent.model.representation.JwtUser;
import com.github.toastshaman.dropwizard.auth.jwt.JwtAuthFilter;

import io.dropwizard.auth.AuthDynamicFeature;
import io.dropwizard.auth.Authenticator;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.inject.Inject;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

public class AuthenticationService {

    private final String username;
    private final long expirationTimeInMinutes;
    /**
     * UTF-8 bytes of the configured secret; the same array keys both signing and verification.
     */
    private final byte[] jwtTokenSecret;
    private final AuthDynamicFeature authDynamicFeature;

    @Inject
    public AuthenticationService(GeneratorAppConfiguration configuration) {
        // The overrides are written into the shared configuration object, so they must run before
        // the fields below are read, and later readers of that configuration see the overridden
        // values.
        String envUser = System.getenv("ACC_AGENT_USER");
        if (null != envUser) {
            configuration.getAuthenticationConfiguration().setUsername(envUser);
        }
        String envPass = System.getenv("ACC_AGENT_PASSWORD");
        if (null!=envPass){
            configuration.getAuthenticationConfiguration().setPassword(envPass);
        }

        username = configuration.getAuthenticationConfiguration().getUsername();
        expirationTimeInMinutes = configuration.getAuthenticationConfiguration().getExpirationTimeInMinutes();
        jwtTokenSecret = configuration.getAuthenticationConfiguration().getJwtTokenSecret().getBytes(StandardCharsets.UTF_8);

        // Because of the 30-second skew, a token is still accepted for up to 30 seconds after its
        // exp time.
        JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder()
                .setAllowedClockSkewInSeconds(30) // allow some leeway in validating time based claims to account for clock skew
                .setRequireSubject() // the JWT must have a subject claim
                .setVerificationKey(new HmacKey(jwtTokenSecret)) // verify the signature with the secret key
                .setRelaxVerificationKeyValidation(); // relaxes key length requirement
        // With a lifetime of zero or less, no exp claim is demanded, which matches createJwtToken
        // issuing tokens without one.
        if (configuration.getAuthenticationConfiguration().getExpirationTimeInMinutes() > 0) {
            jwtConsumerBuilder.setRequireExpirationTime(); // the JWT must have an expiration time
        }
        JwtConsumer jwtConsumer = jwtConsumerBuilder.build(); // create the JwtConsumer instance

        // The filter takes the token after the Bearer prefix, validates it with the consumer above
        // and passes the resulting JwtContext to JwtAuthenticator; an empty result rejects the
        // request.
        authDynamicFeature = new AuthDynamicFeature(new JwtAuthFilter.Builder<JwtUser>()
                .setJwtConsumer(jwtConsumer)
                .setRealm("realm")
                .setPrefix("Bearer")
                .setAuthenticator(new JwtAuthenticator())
                .buildAuthFilter());
    }

    /**
     * Any subject can be signed, but only a subject equal to the configured username later
     * authenticates. Example: a lifetime of 60 sets exp to now plus 60 minutes, and with the skew
     * the token is refused from about 60.5 minutes on.
     */
    public String createJwtToken(String username) throws JoseException {
        JwtClaims claims = new JwtClaims();
        claims.setSubject(username); // the subject/principal is whom the token is about
        if (expirationTimeInMinutes > 0) {
            claims.setExpirationTimeMinutesInTheFuture(expirationTimeInMinutes); // time when the token will expire
        }

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256); // HMAC using SHA-256 and the given secret key
        jws.setKey(new HmacKey(jwtTokenSecret)); // set the secret key for the HMAC
        return jws.getCompactSerialization(); // get serialize JWS compact format
    }

    /**
     * Inner class so it can read the outer username; it runs only after the consumer has checked
     * the signature and the required claims.
     */
    private class JwtAuthenticator implements Authenticator<JwtContext, JwtUser> {

        @Override
        public Optional<JwtUser> authenticate(JwtContext context) {
            try {
                String subject = context.getJwtClaims().getSubject();
                if (username.equals(subject)) {
                    // Every authenticated caller gets the same principal with id 1.
                    return Optional.of(new JwtUser(BigDecimal.ONE, username));
                }
                return Optional.empty();
            } catch (MalformedClaimException e) {
                return Optional.empty();
            }
        }
    }

    public AuthDynamicFeature getAuthDynamicFeature() {
        return authDynamicFeature;
    }
}
