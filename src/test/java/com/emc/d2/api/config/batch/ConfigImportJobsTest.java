/*
 * Runs the command-line configuration import both in process, through ConfigImport, and as a
 * separate Java program through D2ConfigImport's main. The first test exports a configuration,
 * changes naming counters afterwards, and imports with -keep_naming_counter true. It then checks
 * that the newer counters survive, that one refresh request reaches the client URL served by a
 * local HTTP server, and that a .pdf appears beside the zip. The other tests check that a path
 * that is not a zip makes executeImport throw, and that a missing file makes the program exit with
 * code 1.
 */
package com.emc.d2.api.config.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.documentum.fc.client.IDfSession;
import com.emc.common.java.utils.ArgumentParser;
import com.emc.d2.api.D2Session;
import com.emc.d2.api.TestRepository;
import com.emc.d2.api.config.D2Config;
import com.emc.d2.api.config.D2Options;
import com.emc.d2.api.config.ID2Options;
import com.emc.d2.api.config.modules.naming.D2NamingConfig;
import com.emc.d2.api.config.modules.naming.D2NamingCounter;
import com.emc.d2.api.config.modules.naming.ID2NamingConfig;
import com.emc.d2.api.config.modules.naming.ID2NamingCounter;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The command-line configuration import, in process and as its own program.
 */
class ConfigImportJobsTest {

    @Test
    void importKeepsNamingCountersAndRefreshesTheClients() throws Exception {
        // Synchronized because the HTTP handler runs on server threads, not on the test thread.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back when the client URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestURI().toString());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            IDfSession session = TestRepository.newRepository();
            D2Session.initTBO(session);
            ID2Options options = D2Options.getInstance(session);
            // Points the configured client URL at the local server, so any refresh the import
            // sends is recorded in calls.
            options.setClientURLS(Collections.singletonList("http://127.0.0.1:" + server.getAddress().getPort() + "/client"));
            options.save();
            ID2NamingConfig namingA = D2NamingConfig.newObject(session, "naming_a");
            namingA.setCounter(2);
            namingA.save();
            ID2NamingConfig namingB = D2NamingConfig.newObject(session, "naming_b");
            namingB.save();
            ID2NamingCounter counter = D2NamingCounter.getInstance(session, namingB, "k");
            counter.setCounter(1);
            counter.save();
            File folder = Files.createTempDirectory("cfg").toFile();
            File zip = new File(folder, "cfg.zip");
            // Exported while naming_a is 2 and key k is 1; the copy also gains an orphan document
            // set.
            withOrphanDocumentSet(new D2Config(session).getZipExport(null, "", true, null, true), zip);
            // These later values (7 and 4) differ from the exported ones, so the asserts can tell
            // whether the import kept them.
            namingA.setCounter(7);
            namingA.save();
            counter.setCounter(4);
            counter.save();

            String[] args = { "-login", "dmadmin", "-password", "", "-docbase", session.getDocbaseName(), "-config_file", zip.getPath(),
                    "-full_import", "true", "-reset", "false", "-keep_naming_counter", "true" };
            // The last argument lists the option names the import accepts.
            new ConfigImport(session, new ArgumentParser(args), zip, Arrays.asList("-login", "-password", "-docbase", "-config_file",
                    "-full_import", "-reset", "-overwrite", "-keep_naming_counter", "-help", "-keep_url_cache", "-keep_mail_server")).executeImport();

            assertEquals("7", TestRepository.dql(session, "select counter from d2_naming_config where object_name = 'naming_a'"));
            // Only the one counter row for naming_b remains after the full import.
            assertEquals("1", TestRepository.dql(session, "select count(*) from d2_naming_counter where naming_config = 'naming_b'"));
            assertEquals("4", TestRepository.dql(session, "select counter from d2_naming_counter where naming_config = 'naming_b' and counter_key = 'k'"));
            // Exactly one refresh call was made, and it carried all=true.
            assertTrue(calls.size() == 1 && calls.get(0).contains("&all=true"), calls.toString());
            // The import leaves a .pdf file in the zip's folder.
            assertTrue(Arrays.stream(folder.listFiles()).anyMatch(file -> file.getName().endsWith(".pdf")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aFailedImportIsReportedToTheCaller() throws Exception {
        IDfSession session = TestRepository.newRepository();
        D2Session.initTBO(session);
        // The path is a directory whose name starts with cfg.zip, not a zip file, so the import
        // must fail.
        File zip = Files.createTempDirectory("cfg.zip").toFile();
        String[] args = { "-config_file", zip.getPath(), "-full_import", "true" };
        assertThrows(Exception.class, () -> new ConfigImport(session, new ArgumentParser(args), zip, Collections.emptyList()).executeImport());
    }

    @Test
    void aMissingConfigFileEndsTheProgramWithAnError() throws Exception {
        // Rebuilds the test class path for the child JVM, adding the context class loader's URLs
        // when it is a URLClassLoader.
        List<String> classPath = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                classPath.add(new File(url.toURI()).getPath());
            }
        }
        File missing = new File(Files.createTempDirectory("cfg").toFile(), "none.zip");
        // Stdout and stderr are merged so the whole output can be searched and shown when an
        // assert fails.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", String.join(File.pathSeparator, classPath),
                D2ConfigImport.class.getName(), "-login", "dmadmin", "-password", "x", "-docbase", "nowhere", "-config_file", missing.getPath(),
                "-full_import", "true", "-reset", "false").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns the exit code; 1 marks the error, with the output as the failure
        // message.
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.contains("Configuration File not found"), output);
    }

    /** Copies the zip and adds a document set whose parent is nowhere, so the import reports it. */
    private static void withOrphanDocumentSet(File source, File target) throws Exception {
        try (ZipFile in = new ZipFile(source); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                // Every entry of the source zip is copied unchanged before the extra entry is
                // added.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.getInputStream(entry).readAllBytes());
                out.closeEntry();
            }
            // The entry name uses a backslash separator, as written here.
            out.putNextEntry(new ZipEntry("d2_documentset\\set_o.xml"));
            out.write(("<d2_documentset new_format=\"true\"><object_name value=\"set_o\"/><order_no value=\"1\"/>"
                    + "<parent_names><repeating value=\"nowhere\"/></parent_names><parent_order_no><repeating value=\"1\"/></parent_order_no></d2_documentset>")
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }
}
