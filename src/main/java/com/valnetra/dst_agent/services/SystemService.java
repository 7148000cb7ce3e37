/*
 * Collects a one-time snapshot of host hardware through OSHI into a Hardware object.
 * takeHardwareInfo creates one builder and one SystemInfo and passes both to five helpers, each
 * filling its own builder fields, before building. The CPU helper samples load across a one-second
 * sleep, so each call blocks for about a second.
 */
package com.valnetra.dst_agent.services;

import com.valnetra.dst_agent.model.system.Hardware;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public class SystemService {
    private static final Logger logger = LoggerFactory.getLogger(SystemService.class);

    public Hardware takeHardwareInfo() {
        Hardware.HardwareBuilder hardwareBuilder = Hardware.builder();
        SystemInfo systemInfo = new SystemInfo();

        takeOsVersion(hardwareBuilder, systemInfo);
        takeCpuInfo(hardwareBuilder, systemInfo);
        takeMemoryInfo(hardwareBuilder, systemInfo);
        takeDiskInfo(hardwareBuilder, systemInfo);
        takeSwapInfo(hardwareBuilder, systemInfo);

        return hardwareBuilder.build();
    }

    private void takeOsVersion(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        OperatingSystem os = systemInfo.getOperatingSystem();
        builder.osVersion(os.getFamily() + ": " + os.getVersionInfo().getVersion());
    }

    private void takeCpuInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        CentralProcessor processor = systemInfo.getHardware().getProcessor();
        String cpuName = processor.getProcessorIdentifier().getName();
        int cores = processor.getLogicalProcessorCount();

        // Load is the share of non-idle ticks between this sample and the one taken after the
        // sleep; an interruption restores the flag and measures over the shorter elapsed interval.
        long[] prevTicks = processor.getSystemCpuLoadTicks();
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("Interrupted while calculating CPU load");
        }
        // The fraction is rounded to a whole percent, e.g. 0.237 becomes 23.7 and then 24.
        int cpuLoad = Math.round((float) processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100);

        builder.cpuDescription(cpuName + ", " + cores + " cores");
        builder.cpuUsage(cpuLoad);
    }

    private void takeMemoryInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        GlobalMemory memory = systemInfo.getHardware().getMemory();
        long totalMemory = memory.getTotal();
        // Used memory counts everything not reported as available, e.g. 16 GiB total with 6 GiB
        // available gives 10 GiB used.
        long usedMemory = totalMemory - memory.getAvailable();

        builder.memoryCapacityBytes(totalMemory);
        builder.memoryUsedBytes(usedMemory);
    }

    private void takeDiskInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        FileSystem fileSystem = systemInfo.getOperatingSystem().getFileSystem();

        long totalDiskSpace = 0;
        long usedDiskSpace = 0;

        // Sums only file stores that pass isLocalDisk; if none pass, both totals stay 0.
        for (OSFileStore fs : fileSystem.getFileStores()) {
            if (isLocalDisk(fs)) {
                totalDiskSpace += fs.getTotalSpace();
                // Usable space excludes blocks reserved for privileged users, so reserved space
                // counts as used, e.g. 100 GB total with 40 GB usable adds 60 GB.
                usedDiskSpace += (fs.getTotalSpace() - fs.getUsableSpace());
            }
        }

        builder.diskCapacityBytes(totalDiskSpace);
        builder.diskUsedBytes(usedDiskSpace);
    }

    private void takeSwapInfo(Hardware.HardwareBuilder builder, SystemInfo systemInfo) {
        GlobalMemory memory = systemInfo.getHardware().getMemory();

        builder.swapCapacityBytes(memory.getVirtualMemory().getSwapTotal());
        builder.swapUsedBytes(memory.getVirtualMemory().getSwapUsed());
    }

    /**
     * Case-insensitive filter: a store is local unless its type contains a network or virtual
     * filesystem marker or its mount lies under /net, /mnt or /run; substring matching also drops
     * any type that merely contains those words.
     */
    private static boolean isLocalDisk(OSFileStore fs) {
        String type = fs.getType().toLowerCase();
        String mount = fs.getMount().toLowerCase();
        return !type.contains("nfs") &&
                !type.contains("cifs") &&
                !type.contains("smb") &&
                !type.contains("tmpfs") &&
                !type.contains("proc") &&
                !type.contains("sysfs") &&
                !mount.startsWith("/net") &&
                !mount.startsWith("/mnt") &&
                !mount.startsWith("/run");
    }
}
