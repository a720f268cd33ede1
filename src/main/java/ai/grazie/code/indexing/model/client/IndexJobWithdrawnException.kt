package ai.grazie.code.indexing.model.client

/**
 * Thrown when the server no longer has the index job row at all, e.g. because it was removed by `unindex`.
 */
class IndexJobWithdrawnException(val jobId: String, cause: Throwable? = null) : RuntimeException(
    "Index job $jobId was withdrawn on the server (row removed, e.g. by unindex)",
    cause,
)
