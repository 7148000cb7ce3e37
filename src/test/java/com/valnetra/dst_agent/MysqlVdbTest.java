/*
 * Runs the MySQL VDB lifecycle through the agent's HTTP API in the order fixed by @Order. The
 * steps are: a start that runs a post-SQL script, backup begin and end on the running VDB, stop,
 * force stop, and two failed starts that must leave nothing running. makeSource prepares the
 * source and the per-port shares once. Tests 1 to 3 share VDB 33062, and test 6 reuses port 33064
 * right after test 5 has released it. Outcomes are read through awaitStatus, query and assertGone.
 */
package com.valnetra.dst_agent;

import static com.valnetra.dst_agent.AgentTestSupport.awaitVdb;
import static com.valnetra.dst_agent.AgentTestSupport.json;
import static com.valnetra.dst_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * MySQL VDBs (XtraBackup flavour) on MariaDB, mariabackup and the NFS stand-in. make_source.sh
 * lays out one share per VDB port (share-PORT, mounted on vdb-PORT); the VDB id names the port.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MysqlVdbTest {

    private static final String BASE = "/tmp/mysqlvdb";

    @BeforeAll
    static void makeSource() throws Exception {
        // The arguments are the base folder, the OS user and the three VDB ports used by the
        // tests.
        Process process = new ProcessBuilder("bash", "src/test/resources/mysql/make_source.sh", BASE, "dstmysql", "33062", "33063", "33064")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        // The post script inserts a row holding the connected account. Test 1 expects that value
        // to be vdbagent@%, which shows the script ran as the VDB's user.
        Files.writeString(Paths.get(BASE, "post.sql"), "INSERT INTO shop.items VALUES (4, CURRENT_USER());\n");
    }

    private static String params(int port, String dbUser) {
        // dbUser is the login used by the agent. Both passwords are fixed, so only the port and
        // the user vary between calls.
        return "{\"dbUser\":\"" + dbUser + "\",\"giPassword\":\"srcpw\",\"vdbPassword\":\"vdbpw\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"mysqlBinariesPath\":\"/opt/mysql/\",\"pxbBinariesPath\":\"/usr/bin/mariabackup\",\"osUser\":\"dstmysql\"}";
    }

    private static String vdb(String id, int port, String advancedParams) {
        // The source share and the mount target both carry the port, while the VDB id is passed
        // separately. This lets test 6 start the VDB with the non-numeric id x33064 on port 33064.
        return "{\"vdbId\":\"" + id + "\",\"mountConfiguration\":{\"ip\":\"127.0.0.1\",\"source\":\"" + BASE + "/share-" + port
                + "\",\"target\":\"" + BASE + "/vdb-" + port + "\",\"vdbType\":\"MYSQL\"},\"mysqlXtraBackupParameters\":" + params(port, "dstsrc")
                + ",\"advancedParams\":[" + advancedParams + "]}";
    }

    /** Polls the VDB's status until it leaves IN_PROGRESS and asserts the one it reaches. */
    private static String awaitStatus(String id, String expected) throws Exception {
        JsonNode status = awaitVdb(id);
        assertEquals(expected, status.get("status").asText(), status.get("details").asText());
        // Returns details so that callers can check message text after the status has been
        // asserted.
        return status.get("details").asText();
    }

    private static String query(int port, String sql) throws Exception {
        // Logs in as vdbagent with the VDB password to the shop database. It returns the last
        // column of the first row, which for SHOW CREATE USER is its only column.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/shop", "vdbagent", "vdbpw");
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(resultSet.getMetaData().getColumnCount());
        }
    }

    /** Nothing answers on the VDB's port any more and its folder is no longer mounted. */
    private static void assertGone(int port) throws Exception {
        // A refused connection on the port counts as nothing listening there.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        // In /proc/mounts each mount point is followed by a space, so the trailing space keeps,
        // say, vdb-33062 from matching vdb-330620.
        assertFalse(Files.readString(Paths.get("/proc/mounts")).contains(BASE + "/vdb-" + port + " "));
    }

    @Test
    @Order(1)
    void startsAVdbFromTheBackupAndRunsThePostSqlScriptAsItsUser() throws Exception {
        HttpResponse<String> started = post("/v1/vdb/start", vdb("33062", 33062,
                "{\"name\":\"PostSqlScriptPath\",\"value\":\"" + BASE + "/post.sql\"}"));
        assertEquals("33062", json(started).get("vdbId").asText());
        awaitStatus("33062", "UP");
        // The source's three rows come first, then the row added by post.sql.
        assertEquals("apple,pear,plum,vdbagent@%", query(33062, "SELECT GROUP_CONCAT(name ORDER BY id) FROM items"));
        // The VDB's root@localhost account must be locked.
        assertTrue(query(33062, "SHOW CREATE USER root@localhost").contains("ACCOUNT LOCK"));
    }

    @Test
    @Order(2)
    void beginsAndEndsABackupOnTheVdb() throws Exception {
        for (String phase : new String[] {"begin", "end"}) {
            // Both phases succeed when the agent logs in as the VDB's own user, vdbagent.
            JsonNode status = json(post("/v1/db/" + phase + "Backup", "{\"mysqlXtraBackupParameters\":" + params(33062, "vdbagent") + "}"));
            assertEquals("UP", status.get("status").asText(), status.get("details").asText());
            assertTrue(status.get("details").asText().contains("No MYSQL errors were found during " + phase + " backup"));
        }
        // the backup logs in with the VDB password, which the source's user does not have
        JsonNode refused = json(post("/v1/db/beginBackup", "{\"mysqlXtraBackupParameters\":" + params(33062, "dstsrc") + "}"));
        assertEquals("ERROR", refused.get("status").asText());
        assertTrue(refused.get("details").asText().contains("Access denied for user 'dstsrc'"));
    }

    @Test
    @Order(3)
    void stopsTheVdb() throws Exception {
        post("/v1/vdb/stop", vdb("33062", 33062, ""));
        awaitStatus("33062", "STOPPED");
        assertGone(33062);
    }

    @Test
    @Order(4)
    void forceStopsARunningVdb() throws Exception {
        post("/v1/vdb/start", vdb("33063", 33063, ""));
        awaitStatus("33063", "UP");
        post("/v1/vdb/forceStop", vdb("33063", 33063, ""));
        // A force stop must report in its details that the server was killed.
        assertTrue(awaitStatus("33063", "STOPPED").contains("was killed"));
        assertGone(33063);
    }

    @Test
    @Order(5)
    void refusesToStartOnANonEmptyTarget() throws Exception {
        // A file inside the target makes it non-empty. After the refused start, neither a server
        // nor a mount may remain, and the file is deleted so test 6 can use the same target.
        Files.createDirectories(Paths.get(BASE, "vdb-33064"));
        Files.writeString(Paths.get(BASE, "vdb-33064", "other"), "taken");
        post("/v1/vdb/start", vdb("33064", 33064, ""));
        assertTrue(awaitStatus("33064", "ERROR").contains("Directory " + BASE + "/vdb-33064 is occupied by another vdb."));
        assertGone(33064);
        Files.delete(Paths.get(BASE, "vdb-33064", "other"));
    }

    @Test
    @Order(6)
    void failsAStartWhoseServerNeverReportsReadyAndCleansUp() throws Exception {
        // the ready line counts only on the socket of a numeric VDB id, so this server never reports ready
        post("/v1/vdb/start", vdb("x33064", 33064, ""));
        String details = awaitStatus("x33064", "ERROR");
        // The failed start must report the log timeout and must also stop the server it launched.
        assertTrue(details.contains("No changes in MYSQL log file after"), details);
        assertTrue(details.contains("was stopped successfully"), details);
        assertGone(33064);
    }
}
