package ai.grazie.code.features.common.completion

/** Marks a feature that answers through the LLM gateway or an agent's prompt executor. */
interface AiCodeFeature
