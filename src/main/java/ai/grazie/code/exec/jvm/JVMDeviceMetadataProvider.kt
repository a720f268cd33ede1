/*
 * Maps the lowercased os.name property to a DeviceOS by ordered prefix and substring checks; a
 * missing property counts as empty and gives UNKNOWN.
 */
package ai.grazie.code.exec.jvm

import ai.grazie.code.exec.model.DeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS

/**
 * Device metadata read from the JVM `os.name` property.
 */
public object JVMDeviceMetadataProvider : DeviceMetadataProvider {
    override fun os(): DeviceOS {
        val name = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            name.startsWith("windows") -> DeviceOS.WINDOWS
            name.startsWith("mac") || name.contains("darwin") -> DeviceOS.MAC_OS
            name.contains("linux") -> DeviceOS.LINUX
            // Checked after LINUX, so e.g. "freebsd" matches "bsd" and gives UNIX.
            listOf("nix", "nux", "aix", "bsd", "sunos").any { name.contains(it) } -> DeviceOS.UNIX
            else -> DeviceOS.UNKNOWN
        }
    }
}
