package ai.grazie.gen.tasks.terminal.explainCommand

import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without the "path", "user" and "userhome" keys; a missing "shell" key decodes to
 * null.
 */
@Serializable
@TaskJsExport
public data class Terminal(
    /**
     * A current working directory represented as absolute path
     */
    @SerialName("path")
    val path: String,
    /**
     * Usually, it is a $USER environment variable
     */
    @SerialName("user")
    val user: String,
    /**
     * A user home directory
     */
    @SerialName("userhome")
    val userhome: String,
    /**
     * Usually, it is a $SHELL environment variable
     */
    @SerialName("shell")
    val shell: String? = null,
) {
}
