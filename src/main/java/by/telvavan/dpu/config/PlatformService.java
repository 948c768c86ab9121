package by.telvavan.dpu.config;

import org.apache.commons.lang3.SystemUtils;

/**
 * Tells which operating system and architecture the program runs on.
 */
public class PlatformService {

    private static final PlatformService instance = new PlatformService();

    private PlatformService() {
    }

    public static PlatformService getInstance() {
        return instance;
    }

    public boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }

    public boolean isMac() {
        return SystemUtils.IS_OS_MAC;
    }

    /**
     * True for a 64-bit JVM, such as os.arch "amd64" or "aarch64".
     */
    public boolean isArch64() {
        return SystemUtils.OS_ARCH.contains("64");
    }
}
