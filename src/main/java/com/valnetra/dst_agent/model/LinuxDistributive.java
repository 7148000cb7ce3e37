/*
 * Detects the host Linux distribution from release files. define returns OTHER_OS on non-Unix
 * hosts without reading anything. Otherwise findLinuxDistributionInfo scans FILE_PATHS in order
 * and returns the first non-blank description. define then picks the first constant, in
 * declaration order, whose keyword appears in that text, ignoring case.
 */
package com.valnetra.dst_agent.model;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum LinuxDistributive {

    CENTOS("CENTOS"),
    REDHAT("RED HAT"),
    UBUNTU("UBUNTU"),
    MINT("MINT"),
    DEBIAN("DEBIAN"),
    /**
     * Its empty keyword is contained in every string, so as the last constant it catches any text
     * that matched no other, including an empty one.
     */
    OTHER_OS("");

    private static final Logger logger = LoggerFactory.getLogger(LinuxDistributive.class);

    private final String keyword;

    LinuxDistributive(String keyword) {
        this.keyword = keyword;
    }

    private static final String[] FILE_PATHS = {"/etc/os-release", "/etc/lsb-release", "/etc/redhat-release"};

    public static LinuxDistributive define() {
        if (!SystemUtils.IS_OS_UNIX) {
            return OTHER_OS;
        }
        final String info = findLinuxDistributionInfo();
        for (LinuxDistributive value : LinuxDistributive.values()) {
            if (info.toUpperCase().contains(value.keyword.toUpperCase())) {
                return value;
            }
        }
        return OTHER_OS;
    }

    private static String findLinuxDistributionInfo() {
        String distributionInfo = "";
        for (String filePath : FILE_PATHS) {
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Example: PRETTY_NAME="Ubuntu 22.04 LTS" splits into two parts, loses its
                    // quotes and becomes Ubuntu 22.04 LTS, which define matches to UBUNTU; a
                    // matching line with no "=" or more than one leaves the value unchanged.
                    if (line.contains("PRETTY_NAME") || line.contains("DISTRIB_DESCRIPTION")
                            || line.matches(".*release.*")) {
                        String[] parts = line.split("=");
                        if (parts.length == 2) {
                            distributionInfo = parts[1].replaceAll("\"", "").trim();
                        }
                        if (StringUtils.isNotBlank(distributionInfo)) {
                            logger.debug("Found Linux distribution {}", distributionInfo);
                            return distributionInfo;
                        }
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable file only ends the scan of that file, and the loop goes
                // on to the next path.
                logger.error("During Linux distribution detection file not found or can't be read, try the next one", e);
            }
        }
        logger.debug("Could not define Linux distribution");
        return distributionInfo;
    }

    public boolean isRedHat() {
        return REDHAT == this;
    }
}
