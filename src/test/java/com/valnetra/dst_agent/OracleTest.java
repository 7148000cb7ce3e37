/*
 * Tests Oracle behaviour that needs no Oracle server: SID extraction from file names, dNFS
 * enable/disable/status over HTTP in a fake home, argument passing by
 * ProcessService.executeScript, and rendering of the preserve-objects SQL templates. dnfs wraps
 * the endpoint and returns either the status field or the raw error body. The fake home under HOME
 * is built inside switchesDirectNfsOnAndOffInTheOracleHome, and render asserts that no template
 * placeholder is left over.
 */
package com.valnetra.dst_agent;

import static com.valnetra.dst_agent.AgentTestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.valnetra.dst_agent.di.GeneratorApplicationModule;
import com.valnetra.dst_agent.model.OracleVariables;
import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.CompileInvalidObjectsContextData;
import com.valnetra.dst_agent.model.script.generation.context.DataContext;
import com.valnetra.dst_agent.model.script.generation.context.DropSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportTablesContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ImportTablesContextData;
import com.valnetra.dst_agent.services.ProcessService;
import com.valnetra.dst_agent.services.ScriptGeneratorService;
import com.valnetra.dst_agent.utils.Utils;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Oracle jobs that run without an Oracle server: dNFS switching in an Oracle home laid out for the
 * run (owned by the OS user oratest), the scripts' arguments, and the preserve-DB-objects SQL templates.
 */
class OracleTest {

    private static final Path HOME = Paths.get("/tmp/oracle-task/dnfs-home");

    private static String dnfs(String action, String home) throws Exception {
        HttpResponse<String> response = post("/v1/db/oracle/dnfs/" + action, "{\"dbHomeDir\":\"" + home + "\",\"osUser\":\"oratest\"}");
        // On 200 only the status field is returned. Otherwise the whole body comes back, so a
        // caller can look for an error message in it.
        return response.statusCode() == 200 ? AgentApp.getObjectMapper().readTree(response.body()).get("status").asText() : response.body();
    }

    @Test
    void takesTheSidOutOfAFileNameByTheWildcard() throws Exception {
        // The * marks where the SID sits: spfileORCL.ora against spfile*.ora gives ORCL, and it
        // works whether or not text follows the wildcard.
        assertEquals("ORCL", Utils.extractSidFromFileName("spfileORCL.ora", "spfile*.ora"));
        assertEquals("ORCL", Utils.extractSidFromFileName("spfileORCL", "spfile*"));
    }

    @Test
    void switchesDirectNfsOnAndOffInTheOracleHome() throws Exception {
        Path odm = HOME.resolve("rdbms/lib/odm/libnfsodm19.so");
        Files.createDirectories(odm.getParent());
        Files.createDirectories(HOME.resolve("lib"));
        Files.writeString(HOME.resolve("lib/libnfsodm19.so"), "odm");
        // The fake makefile has dnfs_on and dnfs_off targets that copy or remove
        // odm/libnfsodm19.so relative to rdbms/lib. The checks below expect enable and disable to
        // produce exactly that file change.
        Files.writeString(HOME.resolve("rdbms/lib/ins_rdbms.mk"),
                "dnfs_on:\n\tcp ../../lib/libnfsodm19.so odm/libnfsodm19.so\ndnfs_off:\n\trm -f odm/libnfsodm19.so\n");
        // The whole tree is handed to oratest, the OS user named in each request, and chown must
        // exit with 0.
        assertEquals(0, new ProcessBuilder("chown", "-R", "oratest", HOME.toString()).start().waitFor());

        assertEquals("ENABLED", dnfs("enable", HOME.toString()));
        assertTrue(Files.exists(odm));
        assertEquals("ENABLED", dnfs("status", HOME.toString()));
        assertEquals("DISABLED", dnfs("disable", HOME.toString()));
        assertFalse(Files.exists(odm));
        assertEquals("DISABLED", dnfs("status", HOME.toString()));

        // A home directory that does not exist yields an error body rather than a status.
        assertTrue(dnfs("status", "/tmp/oracle-task/no-home").contains("Specified Db Home Directory '/tmp/oracle-task/no-home' does not exists!"));
    }

    @Test
    void passesEachScriptParameterAsOneArgument() throws Exception {
        Path script = Paths.get("/tmp/oracle-task/args.sh");
        Files.createDirectories(script.getParent());
        // The script prints the argument count and then each argument in angle brackets. An empty
        // value, a value with spaces or one with an apostrophe therefore shows whether it arrived
        // as exactly one argument.
        Files.writeString(script, "#!/bin/bash\necho \"$# args:$(printf ' <%s>' \"$@\")\"\n");
        assertTrue(script.toFile().setExecutable(true, false));
        // Takes a ProcessService from the application's Guice module, built with the running
        // agent's configuration.
        ProcessService processService = Guice.createInjector(new GeneratorApplicationModule(
                AgentTestSupport.start().getConfiguration(), AgentApp.getObjectMapper())).getInstance(ProcessService.class);

        // Five parameters go in, including an empty one and one with an apostrophe, and exactly
        // five separate arguments must come out.
        String output = processService.executeScript(new OracleVariables().setOracleHome(HOME.toString()).setOracleDstSid("DST").setOsUser("oratest"),
                script.getParent().toString(), "args.sh", List.of("SRC", "", "DST", "2024-01-01 10:00:00", "it's"), null);
        assertTrue(output.contains("5 args: <SRC> <> <DST> <2024-01-01 10:00:00> <it's>"), output);
    }

    private static String render(ActionTemplates template, DataContext context) {
        String sql = new ScriptGeneratorService().generateScript(template, Language.SQL, context);
        // Neither $data nor ## may remain in the rendered SQL.
        assertFalse(sql.contains("$data") || sql.contains("##"), sql);
        return sql;
    }

    @Test
    void rendersThePreserveObjectsSqlFromTheCallersContext() {
        // The list HR,SALES becomes IN (''HR'',''SALES'') inside a quoted string, and the dump
        // name gets .dmp appended.
        String exportSchemas = render(ActionTemplates.ORACLE_EXPORT_SCHEMAS, ExportSchemasContextData.builder()
                .objectsFs("/mnt/objects").dmpFileName("oracle_schemas").schemasList("HR,SALES").parallelProcesses("4").build());
        assertTrue(exportSchemas.contains("directory ACC_PRESERVE_DIR as '/mnt/objects'"));
        assertTrue(exportSchemas.contains("'oracle_schemas.dmp'"));
        assertTrue(exportSchemas.contains("'IN (''HR'',''SALES'')'"));
        assertTrue(exportSchemas.contains("set_parallel(h, 4)"));
        assertTrue(exportSchemas.contains("dbms_output.put_line('Final job state = ' || state)"));

        String exportTables = render(ActionTemplates.ORACLE_EXPORT_TABLES, ExportTablesContextData.builder()
                .objectsFs("/mnt/objects").dmpFileName("oracle_HR_tables").schema("HR").tablesList("DEPT,EMP").parallelProcesses("2").build());
        // Table export filters by schema and by table names, and its log file takes the dump's
        // base name with .log.
        assertTrue(exportTables.contains("'SCHEMA_EXPR', 'IN (''HR'')'") && exportTables.contains("'NAME_EXPR', 'IN (''DEPT'',''EMP'')'"));
        assertTrue(exportTables.contains("'oracle_HR_tables.dmp'") && exportTables.contains("'oracle_HR_tables.log'"));
        assertTrue(exportTables.contains("ku$_file_type_log_file") && exportTables.contains("set_parallel(h, 2)"));

        // The drop list arrives already quoted and escaped and is inserted unchanged.
        assertTrue(render(ActionTemplates.ORACLE_DROP_SCHEMAS, DropSchemasContextData.builder().schemasList("'HR','O''NEIL'").build())
                .contains("where username in ('HR','O''NEIL')"));

        String importSchemas = render(ActionTemplates.ORACLE_IMPORT_SCHEMAS, ImportSchemasContextData.builder()
                .objectsFs("/mnt/objects").dmpFileName("oracle_schemas").parallelProcesses("3").build());
        assertTrue(importSchemas.contains("open('IMPORT', 'FULL')") && importSchemas.contains("'oracle_schemas.dmp'") && importSchemas.contains("set_parallel(h, 3)"));

        String importTables = render(ActionTemplates.ORACLE_IMPORT_TABLES, ImportTablesContextData.builder()
                .objectsFs("/mnt/objects").dmpFileName("oracle_HR_tables").parallelProcesses("1").build());
        // The import log name is the dump's base name plus _imp.log, so it does not overwrite the
        // export's .log file.
        assertTrue(importTables.contains("'oracle_HR_tables.dmp'") && importTables.contains("'oracle_HR_tables_imp.log'"));
        assertTrue(importTables.contains("'TABLE_EXISTS_ACTION', 'REPLACE'"));

        // "HR, SALES" is split at the comma with spaces dropped, producing one recomp_serial line
        // per schema.
        assertEquals("exec utl_recomp.recomp_serial('HR');\nexec utl_recomp.recomp_serial('SALES');\n",
                render(ActionTemplates.ORACLE_COMPILE_INVALID_OBJECTS, CompileInvalidObjectsContextData.builder().schemasList("HR, SALES").build()));
    }
}
