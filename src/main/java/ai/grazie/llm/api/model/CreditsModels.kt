/*
 * Groups serializable request and response shapes for a versioned credits exchange, where a
 * profile and token count yield credits.
 */
package ai.grazie.llm.api.model

import ai.grazie.model.llm.credits.Credits
import ai.grazie.model.llm.credits.Tokens
import ai.grazie.model.llm.profile.LLMProfileID
import kotlinx.serialization.Serializable

public object CreditsModels {
    public object V1 {
        /**
         * The profile overrides BaseRequest's member and stays mutable, and serviceTier is null
         * unless a caller supplies one.
         */
        @Serializable
        public data class Request(
            override var profile: LLMProfileID,
            public val tokens: Tokens,
            public val serviceTier: String? = null,
        ) : BaseRequest

        @Serializable
        public data class Response(val credits: Credits)
    }
}
