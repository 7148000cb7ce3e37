/*
 * Copies the keystore.jks classpath resource to a file in the directory holding the running jar or
 * class folder, replacing any earlier copy. A missing resource raises IllegalArgumentException,
 * and @SneakyThrows lets checked I/O and URI errors escape without being declared.
 */
package com.valnetra.dst_agent.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateExtractor {

    private final static Logger logger = LoggerFactory.getLogger(CertificateExtractor.class);

    private final static String filename = "keystore.jks";

    @SneakyThrows
    public static void extractCertificateToFile() {
        logger.info("Copying certificates...");
        try (InputStream inputStream = CertificateExtractor.class.getClassLoader().getResourceAsStream(filename)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("Resource not found: " + filename);
            } else {
                // The keystore is written next to the location the classes were loaded from
                String pathToJar = CertificateExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

                // getParent of the code-source path gives its directory; when classes load from a
                // folder rather than a jar, the file lands beside that folder.
                File jarFile = new File(pathToJar);
                String parentPath = jarFile.getParent();
                File outputFile = new File(parentPath, new File(filename).getName());

                Files.deleteIfExists(outputFile.toPath());
                logger.info("New file path: " + outputFile.getPath());

                try (OutputStream outputStream = Files.newOutputStream(outputFile.toPath())) {
                    // Copies in 1024-byte chunks until read returns -1; both streams close via
                    // try-with-resources even when copying fails.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            }
        }
    }
}
