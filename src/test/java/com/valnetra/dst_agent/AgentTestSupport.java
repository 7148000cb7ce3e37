/*
 * Test helper that keeps one server, one HTTPS client and one bearer token in static fields, all
 * set up lazily. uri calls start, so building any request through it starts the server first. get,
 * getBytes and post fetch the token once through login and reuse it for every later call. send
 * adds a five-minute timeout; login, get, post and awaitVdb go through it, and getBytes does not.
 */
package com.valnetra.dst_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.DropwizardTestSupport;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the agent once per test run, as its main does (classpath config, HTTPS connector on the
 * shipped keystore), on a free port, and calls it over HTTPS trusting that keystore.
 */
public final class AgentTestSupport {

    /**
     * Null until the first start. start is synchronized, so concurrent callers create only one
     * server.
     */
    private static DropwizardTestSupport<GeneratorAppConfiguration> support;
    /**
     * Set only in start. send and getBytes reach it after uri has called start.
     */
    private static HttpClient client;
    /**
     * Null until token() first logs in; kept for the rest of the run.
     */
    private static String token;

    private AgentTestSupport() {
    }

    public static synchronized DropwizardTestSupport<GeneratorAppConfiguration> start() throws Exception {
        if (support == null) {
            // The application port is picked ahead of time and the admin port is left to the OS
            // via 0. The keystore path is overridden to target/keystore.jks.
            support = new DropwizardTestSupport<>(AgentApp.class, "conf/application.yml",
                    ConfigOverride.config("server.applicationConnectors[0].port", String.valueOf(freePort())),
                    ConfigOverride.config("server.applicationConnectors[0].keyStorePath", "target/keystore.jks"),
                    ConfigOverride.config("server.adminConnectors[0].port", "0"),
                    // a MySQL VDB start that never reports ready fails after 30 s instead of 300 s
                    ConfigOverride.config("mysqlStartTotalSecBeforeFail", "30"));
            // The app is started before the client is built, so the server is listening before any
            // request is sent.
            support.before();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = AgentTestSupport.class.getResourceAsStream("/keystore.jks")) {
                keyStore.load(in, "dstagent".toCharArray());
            }
            // Trusts only the certificates in the classpath keystore. The null key managers mean
            // the client presents no certificate.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            client = HttpClient.newBuilder().sslContext(sslContext).connectTimeout(Duration.ofSeconds(10)).build();
            // The server is stopped at JVM exit, with no teardown per test.
            Runtime.getRuntime().addShutdownHook(new Thread(support::after));
        }
        return support;
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port. The socket closes on return, releasing the port
        // for the agent to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static URI uri(String path) throws Exception {
        start();
        return URI.create("https://127.0.0.1:" + support.getLocalPort() + path);
    }

    /**
     * request must come from a builder made with uri, which has already run start. Otherwise
     * client is still null.
     */
    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.timeout(Duration.ofMinutes(5)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> login(String username, String password) throws Exception {
        return send(HttpRequest.newBuilder(uri("/createToken")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")));
    }

    /**
     * A token for the configured user, taken once.
     */
    public static synchronized String token() throws Exception {
        if (token == null) {
            // The body must hold authToken; a failed login makes this line throw, and no token is
            // cached.
            String body = login("admin", "admin").body();
            token = AgentApp.getObjectMapper().readTree(body).get("authToken").asText();
        }
        return token;
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer " + token()).GET());
    }

    public static HttpResponse<byte[]> getBytes(String path) throws Exception {
        // Sends the same bearer header as get, but reads the body as bytes and has no request
        // timeout.
        return client.send(HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer " + token()).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return AgentApp.getObjectMapper().readTree(response.body());
    }

    /**
     * Polls a VDB's status until it leaves IN_PROGRESS (three minutes at most) and returns it.
     */
    public static JsonNode awaitVdb(String vdbId) throws Exception {
        JsonNode status = null;
        // The first poll runs at once, and each later poll waits one second. At most 180 polls
        // gives about 179 seconds. The last status is returned even if it is still IN_PROGRESS.
        for (int i = 0; i < 180 && (status == null || "IN_PROGRESS".equals(status.get("status").asText())); i++) {
            if (status != null) {
                Thread.sleep(1000);
            }
            HttpResponse<String> response = get("/v1/vdb/status/" + vdbId);
            // A non-200 status fails the test, with the response body as the message.
            assertEquals(200, response.statusCode(), response.body());
            status = json(response);
        }
        return status;
    }

    public static HttpResponse<String> post(String path, String json) throws Exception {
        // Sends the body as JSON with the cached bearer token.
        return send(HttpRequest.newBuilder(uri(path)).header("Authorization", "Bearer " + token())
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }
}
