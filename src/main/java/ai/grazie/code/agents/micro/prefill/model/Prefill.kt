package ai.grazie.code.agents.micro.prefill.model

import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.message.Message

/**
 * Runs [body] against a fresh [PrefillDSL] over [prompt] and returns the tool calls and results
 * it made, ready to be added to the prompt.
 */
suspend fun prefill(environment: AIAgentEnvironment, prompt: Prompt, body: suspend PrefillDSL.() -> Unit): List<Message> =
    PrefillDSL(environment, prompt).apply { body() }.messages

/** The same as [prefill], called on the environment. */
@JvmName("prefillIn")
suspend fun AIAgentEnvironment.prefill(prompt: Prompt, body: suspend PrefillDSL.() -> Unit): List<Message> =
    prefill(this, prompt, body)
