/*
 * Exercises the agent's /v1/db HTTP endpoints end to end against the local PostgreSQL and
 * MySQL-compatible servers, and also covers Oracle home discovery and MS SQL refusal.
 * loadDatabases seeds both servers once through sh before any test runs. Each test posts JSON
 * built from the PG, PG_BACKUP and MYSQL_BACKUP templates through AgentTestSupport, then checks
 * the status code and fields with json or assertRefused. Some tests create paths under
 * /tmp/dbjobs. The Oracle test temporarily rewrites /etc/oratab and restores it in a finally
 * block.
 */
package com.valnetra.dst_agent;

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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The /v1/db jobs against the machine's PostgreSQL 15 (port 5432) and the MariaDB that stands in
 * for MySQL (port 3306), loaded with src/test/resources/dbjobs/*.sql; the OS user dbjobs runs the
 * MySQL client and owns the Oracle homes made for the discovery.
 */
class DatabaseJobsTest {

    /**
     * This is a fragment, not a whole object: callers wrap it in braces after the dbParameters
     * key. The %d is the port and the %s the password, so formatting with 5499 aims the request at
     * a port with no server.
     */
    private static final String PG = "\"host\":\"127.0.0.1\",\"port\":%d,\"dbName\":\"dbjobs\",\"username\":\"dbjobs\",\"password\":\"%s\"";
    /**
     * A complete beginBackup/endBackup body for PostgreSQL whose only placeholder is
     * newDbPassword. Formatting it with a wrong value makes the agent's login fail, which
     * reportsAServerThatIsDownOrRefusesTheLogin relies on.
     */
    private static final String PG_BACKUP = "{\"volumeId\":\"dbjobs\",\"postgresVariables\":{\"clusterName\":\"main\",\"osUser\":\"postgres\","
            + "\"dbHomeDir\":\"/usr/lib/postgresql/15\",\"dbUser\":\"dbjobs\",\"newDbPassword\":\"%s\",\"dbName\":\"dbjobs\",\"port\":5432}}";
    /**
     * The first %s is vdbPassword. The second is raw text inserted after the
     * mysqlXtraBackupParameters object but inside the outer braces. Passing "" gives a body with
     * only XtraBackup parameters; passing a ",\"mysqlRdsParameters\":{...}" fragment adds a second
     * parameter set to the same request.
     */
    private static final String MYSQL_BACKUP = "{\"mysqlXtraBackupParameters\":{\"dbUser\":\"dbjobs\",\"giPassword\":\"gi-pw\",\"vdbPassword\":\"%s\","
            + "\"port\":3306,\"mysqlBinariesPath\":\"/usr/\",\"pxbBinariesPath\":\"/usr/bin/mariabackup\",\"osUser\":\"dbjobs\"}%s}";

    /**
     * Runs once before every test in the class. ON_ERROR_STOP makes psql exit non-zero at the
     * first failing statement, and sh then asserts on that exit code, so a half-loaded schema
     * stops the class instead of producing misleading failures later.
     */
    @BeforeAll
    static void loadDatabases() throws Exception {
        sh("sudo -u postgres psql -q -v ON_ERROR_STOP=1 < src/test/resources/dbjobs/postgres.sql");
        sh("mysql < src/test/resources/dbjobs/mysql.sql");
    }

    /**
     * Goes through bash -c so that redirections, && and quoting in the command work. stderr is
     * merged into stdout so that a failure message appears in the assertion. All output is read
     * before waitFor, so the child cannot block on a full pipe. The result is trimmed; for
     * example, psql's "1\n" becomes "1".
     */
    private static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output.trim();
    }

    /**
     * Checks for 200 first, with the body as the failure message, so an error response fails here
     * instead of surfacing later as a NullPointerException on a missing field.
     */
    private static JsonNode json(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return AgentTestSupport.json(response);
    }

    /**
     * Only checks that the message text appears somewhere in the 400 body, so the surrounding
     * error format can change without breaking these tests.
     */
    private static void assertRefused(HttpResponse<String> response, String message) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains(message), response.body());
    }

    /**
     * sid carries the database name, and the host and user are fixed. Because the call goes
     * through json, a ping that cannot connect still has to answer 200 and report the failure
     * inside the body.
     */
    private static JsonNode ping(String vendor, int port, String sid, String password) throws Exception {
        return json(post("/v1/db/pingDb", "{\"port\":" + port + ",\"username\":\"dbjobs\",\"password\":\"" + password + "\",\"sid\":\"" + sid
                + "\",\"dbVendor\":\"" + vendor + "\",\"host\":\"127.0.0.1\"}"));
    }

    /**
     * phase is "begin" or "end"; it is joined with "Backup" to form /v1/db/beginBackup or
     * /v1/db/endBackup.
     */
    private static JsonNode backup(String phase, String body) throws Exception {
        return json(post("/v1/db/" + phase + "Backup", body));
    }

    /** Schema name, then one line per table (rows, columns, indexes, foreign keys) and per SQL object, sorted. */
    private static Set<String> summary(JsonNode schemas, String prefix) {
        // A TreeSet sorts and drops duplicates, so the comparison with Set.of does not depend on
        // the order in which the agent lists schemas, tables or objects.
        Set<String> lines = new TreeSet<>();
        for (JsonNode schema : schemas) {
            String name = schema.get("name").asText();
            // The prefix drops any other schemas the MySQL user can see. With "" every schema is
            // kept, which is how the PostgreSQL case calls it.
            if (!name.startsWith(prefix)) {
                continue;
            }
            lines.add(name);
            for (JsonNode table : schema.get("tables")) {
                // The per-table parts are also kept in a TreeSet, so they print in string order.
                // For example, "1.id" < "2.name" < "NOT_UNIQUE[...]" < "UNIQUE[...]" <
                // "[dept_id]->...", because '[' sorts after the capital letters.
                Set<String> parts = new TreeSet<>();
                // position is appended as a JsonNode, so its JSON text is used; a numeric 1 gives
                // "1.id".
                table.get("columns").forEach(c -> parts.add(c.get("position") + "." + c.get("name").asText()));
                // columns is appended as JSON array text such as ["id"]; its quotes are removed
                // further down, giving UNIQUE[id].
                table.get("indices").forEach(i -> parts.add(i.get("type").asText() + i.get("columns")));
                table.get("foreignKeys").forEach(f -> parts.add(f.get("basedColumns") + "->" + f.get("referencedTableName").asText() + f.get("referenceColumns")));
                // Stripping every double quote from the finished line turns
                // ["dept_id"]->hr.dept["id"] into [dept_id]->hr.dept[id]. rowCount is also printed
                // as raw JSON, e.g. 3.
                lines.add((name + "." + table.get("name").asText() + " " + table.get("rowCount") + " " + parts).replace("\"", ""));
            }
            // SQL objects are reported per schema rather than per table, as "schema TYPE name".
            schema.get("sqlBasedObjects").forEach(o -> lines.add(name + " " + o.get("type").asText() + " " + o.get("name").asText()));
        }
        return lines;
    }

    @Test
    void givesTheServersVersions() throws Exception {
        // Compares against the first word of SHOW server_version, because the server may append
        // more text after a space.
        String pg = json(post("/v1/db/version", "{\"type\":\"POSTGRES\",\"dbHome\":\"/usr/lib/postgresql/15\",\"osUser\":\"postgres\"}")).get("dbVersion").asText();
        assertEquals(sh("sudo -u postgres psql -Atc 'SHOW server_version'").split(" ")[0], pg);
        String mysql = json(post("/v1/db/version", "{\"type\":\"MYSQL\",\"dbHome\":\"/usr\",\"osUser\":\"dbjobs\"}")).get("dbVersion").asText();
        // startsWith(version + "-") requires the agent's value to be exactly the part of VERSION()
        // before the dash, not merely some prefix of it.
        assertTrue(sh("mysql -N -e 'SELECT VERSION()'").startsWith(mysql + "-"), mysql);
    }

    @Test
    void listsSchemasTablesAndObjectsWithRowCounts() throws Exception {
        // dbMetadata returns an array, and only its first entry is checked. public appears in the
        // expected set only as a schema name, with no table lines under it.
        JsonNode pg = json(post("/v1/db/dbMetadata", "{\"dbType\":\"POSTGRESQL\",\"name\":\"pg\",\"dbParameters\":{" + String.format(PG, 5432, "dbjobs-pw") + "}}")).get(0);
        assertEquals("dbjobs", pg.get("dbName").asText());
        // The PostgreSQL set expects no index on hr.emp.dept_id and lists the trigger function
        // touch as its own FUNCTION. The MySQL set further down does expect NOT_UNIQUE[dept_id],
        // since InnoDB creates an index for each foreign-key column.
        assertEquals(Set.of("hr", "public", "sales",
                "hr.dept 2 [1.id, 2.name, UNIQUE[id], UNIQUE[name]]",
                "hr.emp 3 [1.id, 2.dept_id, 3.name, 4.salary, NOT_UNIQUE[name], UNIQUE[id], [dept_id]->hr.dept[id]]",
                "hr FUNCTION raise", "hr FUNCTION touch", "hr STORED_PROCEDURE reset_salaries", "hr TRIGGER emp_touch", "hr VIEW emp_names",
                "sales.orders 1 [1.id, 2.emp_id, 3.total, UNIQUE[id], [emp_id]->hr.emp[id]]"), summary(pg.get("dbSchemas"), ""));
        // findValues gathers every sqlBasedObjects array in the document. path yields a missing
        // node instead of null, so a trigger without sqlCode adds "" and fails the comparison
        // instead of throwing.
        List<String> triggers = new ArrayList<>();
        pg.findValues("sqlBasedObjects").forEach(objects -> objects.forEach(o -> {
            if (o.get("type").asText().equals("TRIGGER")) {
                triggers.add(o.path("sqlCode").asText());
            }
        }));
        // Exactly one trigger is expected, and its definition must match this text in full.
        assertEquals(List.of("CREATE TRIGGER emp_touch BEFORE UPDATE ON hr.emp FOR EACH ROW EXECUTE FUNCTION hr.touch()"), triggers);

        // The request names only dbjobs_hr, yet both dbjobs_hr and dbjobs_sales are expected in
        // the result, so the "dbjobs_" prefix is what narrows the result to the seeded schemas.
        JsonNode mysql = json(post("/v1/db/dbMetadata", "{\"dbType\":\"MYSQL\",\"name\":\"my\",\"dbParameters\":{\"host\":\"127.0.0.1\",\"port\":3306,"
                + "\"dbName\":\"dbjobs_hr\",\"username\":\"dbjobs\",\"password\":\"dbjobs-pw\"}}")).get(0);
        assertEquals(Set.of("dbjobs_hr", "dbjobs_sales",
                "dbjobs_hr.dept 2 [1.id, 2.name, UNIQUE[id], UNIQUE[name]]",
                "dbjobs_hr.emp 3 [1.id, 2.dept_id, 3.name, 4.salary, NOT_UNIQUE[dept_id], NOT_UNIQUE[name], UNIQUE[id], [dept_id]->dbjobs_hr.dept[id]]",
                "dbjobs_hr FUNCTION raise", "dbjobs_hr STORED_PROCEDURE reset_salaries", "dbjobs_hr TRIGGER emp_touch", "dbjobs_hr VIEW emp_names",
                "dbjobs_sales.orders 1 [1.id, 2.emp_id, 3.total, NOT_UNIQUE[emp_id], UNIQUE[id], [emp_id]->dbjobs_hr.emp[id]]"),
                summary(mysql.get("dbSchemas"), "dbjobs_"));
    }

    @Test
    void givesThePostgresTimestamp() throws Exception {
        // Creates a symlink to the same home under a path containing a space, so the loop also
        // checks that the home directory reaches the shell as one argument.
        sh("mkdir -p /tmp/dbjobs && ln -sfn /usr/lib/postgresql/15 '/tmp/dbjobs/pg home'");
        for (String home : List.of("/usr/lib/postgresql/15", "/tmp/dbjobs/pg home")) {
            // dbPort is sent as a JSON string here, unlike the integer ports in the other request
            // bodies.
            String timestamp = json(post("/v1/db/dbTimestamp", "{\"type\":\"POSTGRES\",\"dbHomeDir\":\"" + home + "\",\"dbPort\":\"5432\"}")).get("timestamp").asText();
            // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f...] form, so a differently
            // formatted answer throws. The parsed time must be within 60 seconds of this machine's
            // clock.
            assertTrue(Math.abs(Timestamp.valueOf(timestamp).getTime() - System.currentTimeMillis()) < 60_000, timestamp);
        }
    }

    @Test
    void pingsRunningServers() throws Exception {
        // Both servers answer 200 even when the password is wrong. The failure shows only as
        // isDbAlive false plus the server's own error text in errorMessage.
        assertTrue(ping("POSTGRES", 5432, "dbjobs", "dbjobs-pw").get("isDbAlive").asBoolean());
        JsonNode refused = ping("POSTGRES", 5432, "dbjobs", "wrong");
        assertFalse(refused.get("isDbAlive").asBoolean());
        assertTrue(refused.get("errorMessage").asText().contains("password authentication failed for user \"dbjobs\""));
        assertTrue(ping("MYSQL", 3306, "dbjobs_hr", "dbjobs-pw").get("isDbAlive").asBoolean());
        refused = ping("MYSQL", 3306, "dbjobs_hr", "wrong");
        assertFalse(refused.get("isDbAlive").asBoolean());
        assertTrue(refused.get("errorMessage").asText().contains("Access denied for user 'dbjobs'"));
    }

    @Test
    void holdsAPostgresBackupFromBeginToEnd() throws Exception {
        // Counts server sessions whose query text starts with pg_backup_start; this is how the
        // test sees the agent's backup connection.
        String sessions = "sudo -u postgres psql -Atc \"SELECT count(*) FROM pg_stat_activity WHERE query LIKE 'SELECT pg_backup_start%'\"";
        assertEquals("UP", backup("begin", String.format(PG_BACKUP, "dbjobs-pw")).get("status").asText());
        // Exactly one such session must still be open after the begin request has returned, so the
        // backup stays in progress between the two HTTP calls.
        assertEquals("1", sh(sessions));
        JsonNode end = backup("end", String.format(PG_BACKUP, "dbjobs-pw"));
        assertEquals("UP", end.get("status").asText(), end.get("details").asText());
        // Waits at most 20 × 500 ms = 10 s for the helper script file to disappear before checking
        // the sessions.
        for (int i = 0; i < 20 && Files.exists(Paths.get("/tmp/valnetra_temp/dbjobs.sh")); i++) {
            Thread.sleep(500);
        }
        // After end, no pg_backup_start session is left, and the accompanying text file must be
        // gone as well.
        assertEquals("0", sh(sessions));
        assertFalse(Files.exists(Paths.get("/tmp/valnetra_temp/acc_backup_dbjobs.txt")));
    }

    @Test
    void locksMysqlTablesForABackup() throws Exception {
        JsonNode begin = backup("begin", String.format(MYSQL_BACKUP, "dbjobs-pw", ""));
        assertEquals("UP", begin.get("status").asText(), begin.get("details").asText());
        // The details of the begin response report the lock statement that was run.
        assertTrue(begin.get("details").asText().contains("FLUSH TABLES WITH READ LOCK"));
        // the client in a binaries folder whose path holds a space
        sh("mkdir -p '/tmp/dbjobs/my sql/bin' && ln -sf /usr/bin/mysql '/tmp/dbjobs/my sql/bin/mysql'");
        // Only mysqlBinariesPath changes, and it now points at the folder with a space, so end has
        // to find and run the client through that path.
        JsonNode end = backup("end", String.format(MYSQL_BACKUP, "dbjobs-pw", "").replace("\"/usr/\"", "\"/tmp/dbjobs/my sql/\""));
        assertEquals("UP", end.get("status").asText(), end.get("details").asText());
        assertTrue(end.get("details").asText().contains("UNLOCK TABLES"));
    }

    @Test
    void discoversOracleHomesFromOratabAndPmonProcesses() throws Exception {
        Path oratab = Paths.get("/etc/oratab");
        // The original bytes are kept, or null if the file is absent, so the finally block can
        // either write back exactly what was there or delete the file.
        byte[] saved = Files.exists(oratab) ? Files.readAllBytes(oratab) : null;
        // Both homes exist and belong to dbjobs; the osUser expected for each discovered home
        // follows from this ownership.
        sh("mkdir -p /tmp/dbjobs/ora1 /tmp/dbjobs/ora2 && chown dbjobs /tmp/dbjobs/ora1 /tmp/dbjobs/ora2");
        // ORA1 points at a real directory. GONE points at one that does not exist and must not
        // appear in the result.
        Files.writeString(oratab, "# made for the test\nORA1:/tmp/dbjobs/ora1:N\nGONE:/tmp/dbjobs/gone:N\n");
        // exec -a renames the sleep process to ora_pmon_ORA2. Its ORACLE_HOME environment variable
        // names ora2, which is the only place the second expected home comes from. The 120 s sleep
        // limits how long the process can outlive the test.
        ProcessBuilder pmon = new ProcessBuilder("bash", "-c", "exec -a ora_pmon_ORA2 sleep 120");
        pmon.environment().put("ORACLE_HOME", "/tmp/dbjobs/ora2");
        Process process = pmon.start();
        try {
            Set<String> homes = new TreeSet<>();
            json(get("/v1/db/discovery/oracle")).forEach(h -> homes.add(h.get("homeDirectory").asText() + " " + h.get("osUser").asText()));
            // Exactly two homes are expected: one found through oratab and one through the running
            // process.
            assertEquals(Set.of("/tmp/dbjobs/ora1 dbjobs", "/tmp/dbjobs/ora2 dbjobs"), homes);
        } finally {
            // Kills the fake process and puts back /etc/oratab even when an assertion above has
            // failed.
            process.destroy();
            if (saved == null) {
                Files.delete(oratab);
            } else {
                Files.write(oratab, saved);
            }
        }
    }

    @Test
    void listsNoMsSqlInstancesOffWindows() throws Exception {
        // The expected message is built from this JVM's os.name, so the test holds on any
        // non-Windows host, where the endpoint answers 400.
        assertRefused(get("/v1/db/mssql/instances"), "'" + System.getProperty("os.name") + "' OS is not supported!");
    }

    @Test
    void refusesRequestsWithMissingOrWrongValues() throws Exception {
        // Three kinds of refusal are checked: a missing type fails validation, a missing dbHome
        // fails as a required field, and the unknown constant DB2 fails JSON parsing itself.
        assertRefused(post("/v1/db/version", "{\"dbHome\":\"/usr\"}"), "type: should not be empty.");
        assertRefused(post("/v1/db/version", "{\"type\":\"POSTGRES\",\"osUser\":\"postgres\"}"), "Field 'dbHome' is required");
        assertRefused(post("/v1/db/version", "{\"type\":\"DB2\"}"), "Unable to process JSON");
        // MARIADB parses as JSON but is refused by dbMetadata as an unsupported type.
        assertRefused(post("/v1/db/dbMetadata", "{\"dbType\":\"MARIADB\",\"dbParameters\":{" + String.format(PG, 3306, "dbjobs-pw") + "}}"),
                "The Database type 'MARIADB' is not supported");
        // The body has no host, so it is refused. The next body has port 0 and no sid, and only
        // the port message is required.
        assertRefused(post("/v1/db/pingDb", "{\"port\":5432,\"username\":\"dbjobs\",\"password\":\"pw\",\"sid\":\"dbjobs\",\"dbVendor\":\"POSTGRES\"}"),
                "Host must not be empty");
        assertRefused(post("/v1/db/pingDb", "{\"port\":0,\"username\":\"dbjobs\",\"password\":\"pw\",\"dbVendor\":\"POSTGRES\",\"host\":\"127.0.0.1\"}"),
                "port: should be positive");
        // An empty backup body is a 400. A body that carries both parameter sets is answered 200,
        // and the conflict is reported as status ERROR in details.
        assertEquals(400, post("/v1/db/beginBackup", "{}").statusCode());
        JsonNode both = backup("begin", String.format(MYSQL_BACKUP, "dbjobs-pw", ",\"mysqlRdsParameters\":{\"masterConnectivityParameters\":{\"dbName\":\"x\"}}"));
        assertEquals("ERROR", both.get("status").asText());
        assertTrue(both.get("details").asText().contains("The request must contain either mysqlXtraBackupParameters or mysqlRdsParameters."));
    }

    @Test
    void reportsAServerThatIsDownOrRefusesTheLogin() throws Exception {
        // Nothing listens on 5499. dbMetadata turns the refused connection into a 400, while ping
        // below answers 200 with isDbAlive false.
        assertRefused(post("/v1/db/dbMetadata", "{\"dbType\":\"POSTGRESQL\",\"dbParameters\":{" + String.format(PG, 5499, "dbjobs-pw") + "}}"),
                "Connection to 127.0.0.1:5499 refused");
        assertRefused(post("/v1/db/dbTimestamp", "{\"type\":\"POSTGRES\",\"dbHomeDir\":\"/usr/lib/postgresql/15\",\"dbPort\":\"5499\"}"),
                "No such file or directory");
        JsonNode down = ping("POSTGRES", 5499, "dbjobs", "dbjobs-pw");
        assertFalse(down.get("isDbAlive").asBoolean());
        assertTrue(down.get("errorMessage").asText().contains("Connection to 127.0.0.1:5499 refused"));
        // A home directory that does not exist makes the version request fail with 400.
        assertRefused(post("/v1/db/version", "{\"type\":\"POSTGRES\",\"dbHome\":\"/tmp/dbjobs/none\",\"osUser\":\"postgres\"}"),
                "Failed to get PostgreSQL Home Version");
        // Each pair is a backup body with a wrong password and the text that the server's login
        // error must contain.
        for (List<String> wrong : List.of(List.of(String.format(PG_BACKUP, "wrong"), "password authentication failed"),
                List.of(String.format(MYSQL_BACKUP, "wrong", ""), "Access denied for user 'dbjobs'"))) {
            JsonNode begin = backup("begin", wrong.get(0));
            assertEquals("ERROR", begin.get("status").asText(), begin.get("details").asText());
            assertTrue(begin.get("details").asText().contains(wrong.get(1)), begin.get("details").asText());
        }
        // a password that starts with a backslash is masked like any other
        JsonNode masked = backup("begin", String.format(MYSQL_BACKUP, "\\\\wrong", ""));
        assertEquals("ERROR", masked.get("status").asText(), masked.get("details").asText());
        assertTrue(masked.get("details").asText().contains("--password='\\(len=6)'"), masked.get("details").asText());
    }
}
