package ai.grazie.code.exec.model

/**
 * Facts about the machine commands run on.
 */
public interface DeviceMetadataProvider {
    public fun os(): DeviceOS
}

/**
 * Callers must also handle UNKNOWN, not only the named families.
 */
public enum class DeviceOS {
    WINDOWS, MAC_OS, LINUX, UNIX, UNKNOWN
}
