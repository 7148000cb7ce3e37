/*
 * End-to-end tests that start the agent through AgentTestSupport and call its HTTPS endpoints.
 * They cover token creation, rejection of missing or bad tokens, the version, OS and hardware
 * reports, log zipping and the API docs. All tests share one running server and one cached token.
 * They rely on the shipped configuration, such as the admin/admin credentials and API version v1.
 */
package com.valnetra.dst_agent;

import static com.valnetra.dst_agent.AgentTestSupport.get;
import static com.valnetra.dst_agent.AgentTestSupport.getBytes;
import static com.valnetra.dst_agent.AgentTestSupport.json;
import static com.valnetra.dst_agent.AgentTestSupport.login;
import static com.valnetra.dst_agent.AgentTestSupport.send;
import static com.valnetra.dst_agent.AgentTestSupport.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class AgentAppTest {

    @Test
    void logsInWithTheConfiguredCredentialsOnly() throws Exception {
        // 'ADMIN' is accepted with the right password, so the user name is matched regardless of
        // case.
        HttpResponse<String> ok = login("ADMIN", "admin");
        assertEquals(200, ok.statusCode());
        // A JWT has three dot-separated parts: header, payload and signature.
        assertTrue(json(ok).get("authToken").asText().split("\\.").length == 3);

        HttpResponse<String> refused = login("admin", "wrong");
        // A wrong password gives 403 with an error body. Its code repeats the status and its
        // message quotes the user name as sent.
        assertEquals(403, refused.statusCode());
        assertEquals(403, json(refused).get("code").asInt());
        assertTrue(json(refused).get("message").asText().contains("Login failed for a user 'admin'"));
    }

    @Test
    void refusesARequestWithoutAValidToken() throws Exception {
        // First no Authorization header, then a malformed bearer token; both must give 401, not
        // 403.
        assertEquals(401, send(HttpRequest.newBuilder(uri("/general/os")).GET()).statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(uri("/general/os")).header("Authorization", "Bearer x.y.z").GET()).statusCode());
    }

    @Test
    void reportsTheBuildVersion() throws Exception {
        JsonNode version = json(get("/general/version"));
        assertEquals("1.0.0", version.get("artifactVersion").asText());
        assertEquals("v1", version.get("apiVersion").asText());
        // The build number must be exactly twelve digits.
        assertTrue(version.get("buildNumber").asText().matches("\\d{12}"));
    }

    @Test
    void reportsTheHostOs() throws Exception {
        JsonNode os = json(get("/general/os"));
        // Server and test run in one JVM, so the reported values must equal the test's own system
        // properties.
        assertEquals(System.getProperty("os.name"), os.get("OS_NAME").asText());
        assertEquals(System.getProperty("os.arch"), os.get("OS_ARCH").asText());
    }

    @Test
    void reportsTheHostHardware() throws Exception {
        JsonNode hardware = json(get("/v1/system/hardware/info"));
        assertTrue(hardware.get("memoryCapacityBytes").asLong() > hardware.get("memoryUsedBytes").asLong());
        assertTrue(hardware.get("diskCapacityBytes").asLong() > 0);
        assertTrue(hardware.get("cpuDescription").asText().contains("cores"));
    }

    @Test
    void zipsTheLogsFromTheGivenDateOn() throws Exception {
        // One file is dated after the requested 2031-05-01 and one before it, so the date filter
        // is tested on both sides.
        Path recent = Paths.get("logs", "dst_agent-backend.2031-05-02_0.log");
        Path old = Paths.get("logs", "dst_agent-backend.2031-04-30_0.log");
        Files.createDirectories(recent.getParent());
        Files.writeString(recent, "recent lines");
        Files.writeString(old, "old lines");
        // The finally block removes both files even when an assertion fails.
        try {
            HttpResponse<byte[]> response = getBytes("/v1/files/zipLogs?date=2031-05-01");
            assertEquals(200, response.statusCode());
            Set<String> names = new HashSet<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    names.add(entry.getName());
                    // The recent file's content is checked as well as its name.
                    if (entry.getName().equals(recent.getFileName().toString())) {
                        assertEquals("recent lines", new String(zip.readAllBytes()));
                    }
                }
            }
            assertTrue(names.contains("dst_agent-backend.2031-05-02_0.log"));
            // The undated current log is expected in the archive as well.
            assertTrue(names.contains("dst_agent-backend.log"));
            assertTrue(!names.contains("dst_agent-backend.2031-04-30_0.log"));
            // A date without its day must be refused with 400.
            assertEquals(400, getBytes("/v1/files/zipLogs?date=2031-05").statusCode());
        } finally {
            Files.deleteIfExists(recent);
            Files.deleteIfExists(old);
        }
    }

    @Test
    void servesTheApiDocs() throws Exception {
        HttpResponse<String> page = send(HttpRequest.newBuilder(uri("/swagger")).GET());
        assertEquals(200, page.statusCode());
        // The page must load Swagger UI and point it at /swagger.json. The spec must list the VDB
        // start path.
        assertTrue(page.body().contains("SwaggerUIBundle") && page.body().contains("/swagger.json"));
        HttpResponse<String> spec = send(HttpRequest.newBuilder(uri("/swagger.json")).GET());
        assertTrue(json(spec).get("paths").has("/v1/vdb/start"));
    }
}
