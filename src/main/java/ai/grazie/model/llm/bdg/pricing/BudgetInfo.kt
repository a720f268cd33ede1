package ai.grazie.model.llm.bdg.pricing

import ai.grazie.utils.mpp.money.Money

/**
 * Input and output prices are required; every other price is optional and null when absent.
 */
public data class BudgetInfo<T : Money<T>>(

    // Pricing depending on the number of input/output tokens
    public val inputPrice: T,
    public val outputPrice: T,
    public val cacheReadPrice: T? = null,
    public val cacheWritePrice: T? = null,
    public val thinkingPrice: T? = null,
    public val cacheWriteEphemeral5mPrice: T? = null,
    public val cacheWriteEphemeral1hPrice: T? = null,

    /** The following prices do NOT depend on tokens */

    public val serverToolWebFetchPrice: T? = null,
    public val serverToolWebSearchPrice: T? = null,
    public val serverToolXSearchPrice: T? = null,
    public val audioDurationPrice: T? = null,

    public val extendedPricingApplied: Boolean = false,
)
