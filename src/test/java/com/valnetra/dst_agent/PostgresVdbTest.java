/*
 * Drives the agent's HTTP endpoints through an ordered life of PostgreSQL VDBs and checks each
 * step twice: once through the JSON status, and once directly through psql on port 55432, the
 * mount table and the files on disk. The setup script builds the source before all tests and
 * cleans up after them. The tests share state and must run in @Order: test 1 inserts the row that
 * test 3 counts, test 4 reads the pid of the server started in test 3, and test 7 expects pg1 to
 * be gone after test 4's force stop.
 */
package com.valnetra.dst_agent;

import static com.valnetra.dst_agent.AgentTestSupport.awaitVdb;
import static com.valnetra.dst_agent.AgentTestSupport.get;
import static com.valnetra.dst_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A PostgreSQL VDB through its life as the controller drives it, on a base backup of a source
 * cluster (port 55431) shared through the NFS stand-in; the VDBs run on ports 55432 and up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PostgresVdbTest {

    private static final String SCRIPT = "bash " + Paths.get("src/test/resources/postgres_vdb_source.sh").toAbsolutePath();
    /**
     * Mount-only configuration with no vdbId; tests 5 and 6 use it for the mount and unmount
     * endpoints.
     */
    private static final String GI_FOLDER = "{\"mountConfiguration\":{\"ip\":\"127.0.0.1\",\"source\":\"/tmp/pgvdb/gi\","
            + "\"target\":\"/tmp/pgvdb/gimnt\",\"vdbType\":\"ORACLE\"},\"osUser\":\"postgres\"}";

    @BeforeAll
    static void makeSource() throws Exception {
        // Clean runs first so leftovers from an earlier run are removed, and `&&` builds the
        // source only when clean exits successfully.
        sh(SCRIPT + " clean && " + SCRIPT + " source");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        sh(SCRIPT + " clean");
    }

    /**
     * Builds a start or stop request body that mounts the shared directory on /tmp/pgvdb/<target>.
     * For example, vdb("pg1","vdb1","first",55432) targets /tmp/pgvdb/vdb1. The port is formatted
     * with %d, so it is a JSON number, while the password is inserted without JSON escaping.
     */
    private static String vdb(String id, String target, String password, int port) {
        return String.format("{\"vdbId\":\"%s\",\"mountConfiguration\":{\"ip\":\"127.0.0.1\",\"source\":\"/tmp/pgvdb/share\","
                + "\"target\":\"/tmp/pgvdb/%s\",\"vdbType\":\"POSTGRES\"},\"postgresVariables\":{\"clusterName\":\"vdb\","
                + "\"osUser\":\"postgres\",\"dbHomeDir\":\"/usr/lib/postgresql/15\",\"dbUser\":\"appuser\","
                + "\"newDbPassword\":\"%s\",\"dbVersion\":\"15.8\",\"port\":%d}}", id, target, password, port);
    }

    /**
     * Merges stderr into stdout so client errors such as "Connection refused" show up in the
     * returned text. It reads all output before waitFor so a full pipe cannot block the child, and
     * it ignores the exit code, so callers assert on the text.
     */
    private static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return output;
    }

    private static String psql(String password, String sql) throws Exception {
        // Each single quote in the password becomes '\'' (close quote, escaped quote, reopen), so
        // "it's second" reaches the shell as 'it'\''s second'. -tAc prints bare tuples, so a count
        // comes back as "5". The connection always targets port 55432 and database app.
        return sh("PGPASSWORD='" + password.replace("'", "'\\''") + "' /usr/lib/postgresql/15/bin/psql -h 127.0.0.1 -p 55432 -U appuser -d app -tAc \"" + sql + "\"");
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // Every endpoint here answers 200, even when the reported status is an error; the body is
        // shown if it does not.
        assertEquals(200, response.statusCode(), response.body());
        return AgentTestSupport.json(response);
    }

    private static void assertStatus(String expected, String detail, JsonNode status) {
        String details = status.get("details").asText();
        assertEquals(expected, status.get("status").asText(), details);
        // Only a substring of the details is required, because they can also hold extra command
        // output.
        assertTrue(details.contains(detail), details);
    }

    private static void assertUnmounted(String target) throws Exception {
        // Matching " on <target> " with spaces on both sides keeps a longer path that shares the
        // prefix from matching. The target directory itself must also have been removed.
        assertFalse(sh("mount -l").contains(" on " + target + " "));
        assertFalse(Files.exists(Paths.get(target)));
    }

    @Test
    @Order(1)
    void startsAVdbThatServesTheSourceRows() throws Exception {
        assertEquals("pg1", json(post("/v1/vdb/start", vdb("pg1", "vdb1", "first", 55432))).get("vdbId").asText());
        JsonNode status = awaitVdb("pg1");
        assertEquals("UP", status.get("status").asText(), status.get("details").asText());
        assertEquals("postgres, app", status.get("databases").asText());
        assertEquals("5", psql("first", "select count(*) from items"));
        // The old password being refused shows that newDbPassword replaced the source's
        // credentials.
        assertTrue(psql("old", "select 1").contains("password authentication failed"));
        // This sixth row is what test 3 counts, to prove the data survives a stop and restart.
        psql("first", "insert into items values (6, 'item6')");
    }

    @Test
    @Order(2)
    void stopsTheVdbAndRemovesItsTarget() throws Exception {
        json(post("/v1/vdb/stop", vdb("pg1", "vdb1", "first", 55432)));
        assertEquals("STOPPED", awaitVdb("pg1").get("status").asText());
        assertTrue(psql("first", "select 1").contains("Connection refused"));
        assertUnmounted("/tmp/pgvdb/vdb1");
    }

    @Test
    @Order(3)
    void startsAgainFromTheDataOfTheFirstRun() throws Exception {
        // The apostrophe in the password exercises the quoting in psql. The "restart" detail shows
        // that the existing cluster was reused rather than prepared again.
        json(post("/v1/vdb/start", vdb("pg1", "vdb1", "it's second", 55432)));
        assertStatus("UP", "Execute PostgreSQL restart DB cluster", awaitVdb("pg1"));
        assertEquals("6", psql("it's second", "select count(*) from items"));
    }

    @Test
    @Order(4)
    void forceStopKillsTheServerAndUnmounts() throws Exception {
        // The pid, which is the first line of postmaster.pid, is read before the force stop
        // because unmounting removes the file.
        String pid = Files.readAllLines(Paths.get("/tmp/pgvdb/vdb1/15/vdb/postmaster.pid")).get(0);
        json(post("/v1/vdb/forceStop", vdb("pg1", "vdb1", "second", 55432)));
        assertStatus("STOPPED", "Postgres process " + pid + " for DB in '/tmp/pgvdb/vdb1/15/vdb' was killed", awaitVdb("pg1"));
        assertTrue(psql("it's second", "select 1").contains("Connection refused"));
        assertUnmounted("/tmp/pgvdb/vdb1");
    }

    @Test
    @Order(5)
    void mountsAnOracleGiFolderOnce() throws Exception {
        assertEquals("UP", json(post("/v1/vdb/mount", GI_FOLDER)).get("status").asText());
        assertEquals("gi", Files.readString(Paths.get("/tmp/pgvdb/gimnt/gi.txt")).trim());
        assertEquals("postgres", Files.getOwner(Paths.get("/tmp/pgvdb/gimnt")).getName());

        // A second identical mount is refused in the response itself, without waiting for any
        // status.
        assertStatus("ERROR", "At least one similar configuration already mounted", json(post("/v1/vdb/mount", GI_FOLDER)));
    }

    @Test
    @Order(6)
    void unmountsTheGiFolder() throws Exception {
        assertEquals("STOPPED", json(post("/v1/vdb/unmount", GI_FOLDER)).get("status").asText());
        assertUnmounted("/tmp/pgvdb/gimnt");

        // Unmounting something already unmounted reports STOPPED with a note, not ERROR.
        assertStatus("STOPPED", "is not mounted! Nothing to unmount", json(post("/v1/vdb/unmount", GI_FOLDER)));
    }

    @Test
    @Order(7)
    void reportsAbsentWhenThereIsNoVdb() throws Exception {
        assertEquals("ABSENT", json(get("/v1/vdb/status/no-such-vdb")).get("status").asText());
        // forceStop on an unknown VDB answers ABSENT at once, while stop is checked afterwards
        // through awaitVdb.
        assertEquals("ABSENT", json(post("/v1/vdb/forceStop", vdb("pg1", "vdb1", "second", 55432))).get("status").asText());
        json(post("/v1/vdb/stop", vdb("pg1", "vdb1", "second", 55432)));
        assertEquals("ABSENT", awaitVdb("pg1").get("status").asText());
    }

    @Test
    @Order(8)
    void failsToStartOnANonEmptyTarget() throws Exception {
        Path leftover = Paths.get("/tmp/pgvdb/vdb2/15/vdb/leftover");
        Files.createDirectories(leftover.getParent());
        Files.createFile(leftover);
        // A blank password is rejected by validation with 400 before any mount happens.
        HttpResponse<String> refused = post("/v1/vdb/start", vdb("pg2", "vdb2", " ", 55433));
        assertEquals(400, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("newDbPassword: should not be empty."), refused.body());
        // The valid request is accepted, but the leftover file makes the data directory non-empty,
        // so the prepare stage fails and the share must not stay mounted.
        json(post("/v1/vdb/start", vdb("pg2", "vdb2", "first", 55433)));
        assertStatus("ERROR", "Prepare stage error", awaitVdb("pg2"));
        assertTrue(awaitVdb("pg2").get("details").asText().contains("directory \"/tmp/pgvdb/vdb2/15/vdb\" exists but is not empty"));
        assertFalse(sh("mount -l").contains(" on /tmp/pgvdb/vdb2 "));
    }

    @Test
    @Order(9)
    void failsAndUnmountsWhenTheDataDoNotFitTheServer() throws Exception {
        // The old share holds data that does not fit version 15. With dbVersion 13.1 no data
        // directory is found under 13, and with 14.1 a directory is found but the server rejects
        // its files. Both failures must leave the target unmounted.
        String oldShare = vdb("pg3", "vdb3", "first", 55433).replace("/tmp/pgvdb/share", "/tmp/pgvdb/old");
        json(post("/v1/vdb/start", oldShare.replace("15.8", "13.1")));
        assertStatus("ERROR", "Postgres directories structure is malformed, expected one data directory in '/tmp/pgvdb/vdb3/13' but found none", awaitVdb("pg3"));
        assertUnmounted("/tmp/pgvdb/vdb3");

        json(post("/v1/vdb/start", oldShare.replace("15.8", "14.1")));
        assertStatus("ERROR", "Postgres start failed with errors:\n", awaitVdb("pg3"));
        assertTrue(awaitVdb("pg3").get("details").asText().contains("FATAL:  database files are incompatible with server"));
        assertUnmounted("/tmp/pgvdb/vdb3");
    }
}
