/*
 * Checks MS SQL logic that can run without Windows: rendering of the export-schemas and
 * export-tables templates, and private VDBService helpers that find missing file and filegroup
 * numbers and map iSCSI targets to drive letters. vdbService builds a real VDBService around a
 * ProcessService whose copyResourceFile writes a shell script printing canned output, so the
 * service's parsing of script output runs on this host. call reaches the private helpers through
 * reflection.
 */
package com.valnetra.dst_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.dst_agent.exceptions.AgentException;
import com.valnetra.dst_agent.model.MssqlDbStructureInfo;
import com.valnetra.dst_agent.model.VdbConfiguration;
import com.valnetra.dst_agent.model.representation.VdbStatus;
import com.valnetra.dst_agent.model.script.generation.ActionTemplates;
import com.valnetra.dst_agent.model.script.generation.Language;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlSchemasContextData;
import com.valnetra.dst_agent.model.script.generation.context.ExportMssqlTablesContextData;
import com.valnetra.dst_agent.services.ProcessService;
import com.valnetra.dst_agent.services.ScriptGeneratorService;
import com.valnetra.dst_agent.services.VDBService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The MS SQL jobs need Windows, PowerShell and SQL Server; here their templates and the plain-Java
 * rules they rest on are checked.
 */
class MssqlTest {

    /**
     * A VDBService whose copied scripts are replaced by a shell script printing the given text, so
     * that the parsing of a script's output runs here.
     */
    private static VDBService vdbService(String scriptOutput) throws Exception {
        // Reuses the running agent's configuration from AgentTestSupport.start. The other
        // constructor dependencies are passed as null.
        GeneratorAppConfiguration configuration = AgentTestSupport.start().getConfiguration();
        ProcessService processService = new ProcessService(configuration, null) {
            @Override
            public File copyResourceFile(String fileNameFrom, String directoryPath, String fileNameTo) {
                // fileNameFrom is ignored: whichever resource the service asks for, it gets this
                // script at the requested target path.
                File script = new File(directoryPath, fileNameTo);
                try {
                    // The quoted heredoc delimiter 'OUT' keeps the text verbatim, so $ signs,
                    // backslashes and \r characters in the canned output reach the service
                    // unchanged.
                    Files.writeString(script.toPath(), "#!/bin/sh\ncat <<'OUT'\n" + scriptOutput + "\nOUT\n");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Marks the file as executable so it can be run as a program.
                script.setExecutable(true);
                return script;
            }
        };
        return new VDBService(processService, null, null, null, configuration);
    }

    private static Object call(VDBService service, String name, Object... args) throws Exception {
        // Picks the first declared method with the given name and number of parameters; argument
        // types are not compared. setAccessible opens private methods to the call.
        for (Method method : VDBService.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Anything the target method throws reaches the caller wrapped in an
                // InvocationTargetException.
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static MssqlDbStructureInfo info(long fileGroupID, long fileID) {
        // Only the filegroup and file ids vary. The group name is "G" plus the id and the type is
        // ROWS, so info(3, 5) stands for file 5 in group G3.
        return new MssqlDbStructureInfo("G" + fileGroupID, fileGroupID, "", fileID, "", "", "ROWS");
    }

    @Test
    void rendersTheExportTemplatesWithTheContextTheirCallerGives() {
        // Context values are passed in already quoted, as PowerShell strings and a quoted path,
        // and the checks below show that the templates insert them verbatim.
        ScriptGeneratorService generator = new ScriptGeneratorService();
        String schemas = generator.generateScript(ActionTemplates.MSSQL_EXPORT_SCHEMAS, Language.SQL,
                ExportMssqlSchemasContextData.builder().instanceName("MSSQLSERVER").port("1433").database("sales")
                        .schemasList("\"S1\", \"S2\"").dmpFileName("\"C:\\objects\\mssql_schemas.sql\"").build());
        String tables = generator.generateScript(ActionTemplates.MSSQL_EXPORT_TABLES, Language.SQL,
                ExportMssqlTablesContextData.builder().instanceName("MSSQLSERVER").port("1433").database("sales")
                        .tablesList("\"dbo.T1\", \"s1.T2\"").dmpFileName("\"C:\\objects\\mssql_tables.sql\"").build());

        // Both scripts must connect to localhost with the port, select the database by name, end
        // with the completion line and keep no $data placeholder.
        for (String script : List.of(schemas, tables)) {
            assertTrue(script.contains("Smo.Server 'localhost,1433'"), script);
            assertTrue(script.contains("$name = 'sales'\n$db = $server.Databases[$name]"), script);
            assertTrue(script.endsWith("Write-Output 'Final job state = COMPLETED'\n"), script);
            assertFalse(script.contains("$data"), script);
        }
        assertTrue(schemas.contains("$schemas = @(\"S1\", \"S2\")\n"), schemas);
        assertTrue(schemas.contains("Where-Object { $schemas -contains $_.Schema })"), schemas);
        assertTrue(schemas.contains("$scripter.Options.FileName = \"C:\\objects\\mssql_schemas.sql\"\n"), schemas);
        assertTrue(tables.contains("$tables = @(\"dbo.T1\", \"s1.T2\")\n"), tables);
        assertTrue(tables.contains("$scripter.Options.FileName = \"C:\\objects\\mssql_tables.sql\"\n"), tables);
    }

    @Test
    void findsTheMissingFileAndFilegroupIndexes() throws Exception {
        VDBService service = vdbService("");
        Path root = Files.createTempDirectory("mssql-files");
        // Data files 1, 3 and 6 (2 is the log file) and an unindexed one, numbered 7: 4 and 5 are missing.
        for (String name : List.of("sales_Data_1.mdf", "sales_Data_Temp_3.mdf", "sales_Data_6.mdf", "source.mdf")) {
            Files.createFile(root.resolve(name));
        }
        VdbConfiguration configuration = new VdbConfiguration();
        configuration.setVdbStatus(new VdbStatus());
        // The arguments are the folder, the glob, a configuration holding a status for logs, and
        // two name patterns in which {0} stands for the index.
        List<?> mdfFiles = (List<?>) call(service, "findAllFilesAndWrapWithHolders", root + "/", "*.mdf", configuration,
                root + "/sales_Data_{0}.mdf", root + "/sales_Data_Temp_{0}.mdf");
        // All four files matching *.mdf are wrapped, including the one that matches neither
        // pattern.
        assertEquals(4, mdfFiles.size());
        assertEquals(List.of(4L, 5L), call(service, "findMissingFilesIndexes", mdfFiles));
        // A single file leaves no gap to report.
        assertEquals(List.of(), call(service, "findMissingFilesIndexes", mdfFiles.subList(0, 1)));

        // Filegroups are counted from 1 (PRIMARY), FILESTREAM containers from 65537.
        assertEquals(List.of(2L, 4L), call(service, "findMissingGroupIndexes", List.of(info(0, 2), info(1, 1), info(3, 5), info(5, 6))));
        // Counting from 65537 with files 65538 and 65540 reports 65537, the gap below the first
        // file, and 65539, the gap between them; nothing is reported above the highest id.
        assertEquals(List.of(65537L, 65539L), call(service, "findMissingFileIndexes", List.of(info(4, 65538L), info(4, 65540L)), 65537L));
        // An empty list yields no missing indexes, whatever the starting number.
        assertEquals(List.of(), call(service, "findMissingFileIndexes", List.of(), 3L));
    }

    @Test
    void mapsEachIscsiTargetToItsDriveLetterFromTheDriveList() throws Exception {
        Path scripts = Files.createTempDirectory("mssql-scripts");
        VdbStatus status = new VdbStatus();
        // Each CRLF line is "LETTER === IQN". vdb2's line has a blank letter, one line is empty,
        // and vdb3's line has two separators.
        VDBService service = vdbService("E === iqn.2024-01.test:vdb1\r\n === iqn.2024-01.test:vdb2\r\n\r\nF === G === iqn.2024-01.test:vdb3\r\n");

        assertEquals("E", service.getDriveLetterByIqn("iqn.2024-01.test:vdb1", status, scripts));
        // A disk without a letter gives a blank letter, an unknown IQN none; both are warned about.
        assertEquals("", service.getDriveLetterByIqn("iqn.2024-01.test:vdb2", status, scripts));
        // vdb3 yields null, so its line with two separators does not give it a letter. The shared
        // status collects warnings across all three calls.
        assertNull(service.getDriveLetterByIqn("iqn.2024-01.test:vdb3", status, scripts));
        assertEquals(2, status.getLogs().stream().filter(l -> l.contains("Cannot find iSCSI drive letter")).collect(Collectors.toList()).size());

        // Output in PowerShell error format makes the lookup throw instead of returning a letter.
        VDBService failing = vdbService("Get-IscsiSession : Access denied\r\n    + FullyQualifiedErrorId : HRESULT 0x80070005,Get-IscsiSession");
        AgentException e = assertThrows(AgentException.class, () -> failing.getDriveLetterByIqn("iqn.2024-01.test:vdb1", status, scripts));
        assertTrue(e.getMessage().startsWith("Error on get iSCSI drive list"), e.getMessage());
    }
}
