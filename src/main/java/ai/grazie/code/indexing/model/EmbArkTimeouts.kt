package ai.grazie.code.indexing.model

object EmbArkTimeouts {
    const val EMBED = 60_000L

    const val RERANK = 60_000L

    const val LLM = 60_000L

    object Transaction {
        const val RETRY_DELAY_MIN = 50L
        const val RETRY_DELAY_MAX = 500L

        /**
         * Values are milliseconds; WRITE is 3 minutes.
         */
        const val WRITE = 180_000L

        /** Building the HNSW index gets a timeout of one hour. */
        const val BUILD_HNSW = 60 * 60 * 1000L

        const val READ_ONLY = 60_000L
    }

    object API {
        /**
         * Upper bound in milliseconds for API calls; 269_000 is about 4.5 minutes.
         */
        private const val CLOUDFRONT_TIMEOUT = 269_000L

        // API timeouts never exceed CLOUDFRONT_TIMEOUT.
        val SEARCH = 70_000L.coerceAtMost(CLOUDFRONT_TIMEOUT)
        val INDEX = 190_000L.coerceAtMost(CLOUDFRONT_TIMEOUT)
    }
}
