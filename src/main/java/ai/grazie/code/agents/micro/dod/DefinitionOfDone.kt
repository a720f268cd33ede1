/*
 * Models a definition of done as a summary plus a list of criteria, each pairing a description
 * with a verification command. The companion's structure describes this type to a language model
 * as a simple JSON schema with two examples, so that replies can be read back into the same class.
 * The markdown property renders an instance as text.
 */
package ai.grazie.code.agents.micro.dod

import ai.koog.agents.core.tools.annotations.LLMDescription
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.structure.StructuredData
import ai.koog.prompt.structure.json.JsonSchemaGenerator
import ai.koog.prompt.structure.json.JsonStructuredData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names fix the type names used in serialized form and in the generated schema,
 * whatever the Kotlin package.
 */
@Serializable
@SerialName("DefinitionOfDone")
data class DefinitionOfDone(
    val criterion: List<Criterion>,
    val summary: String
) {
    /**
     * The LLMDescription texts on these properties become the field descriptions in the generated
     * schema.
     */
    @Serializable
    @SerialName("Criterion")
    data class Criterion(
        @property:LLMDescription("A brief description of the criterion.")
        val description: String,
        @property:LLMDescription("A command that verifies the criterion or its sketch.")
        val verification: String
    )

    /**
     * Recomputed on each access. Two criteria give four labelled lines under CRITERION, each pair
     * followed by a blank line. An empty list leaves that heading with nothing under it.
     */
    val markdown: String
        get() = markdown {
            h2("SUMMARY")
            +summary
            h2("CRITERION")
            criterion.forEach { criteria ->
                +"Description: ${criteria.description}"
                +"Verification: ${criteria.verification}"
                newline()
            }
        }

    companion object {
        /**
         * Built once with the companion. The examples show the model both a multi-criterion reply
         * and a single-criterion reply.
         */
        val structure: StructuredData<DefinitionOfDone> = JsonStructuredData.createJsonStructure<DefinitionOfDone>(
            schemaFormat = JsonSchemaGenerator.SchemaFormat.Simple,
            examples = listOf(
                DefinitionOfDone(
                    criterion = listOf(
                        Criterion(
                            description = "Code compiles without errors",
                            verification = "run ./gradlew compile"
                        ),
                        Criterion(
                            description = "All tests pass",
                            verification = "run ./gradlew test"
                        )
                    ),
                    summary = "Verifies tests and compilation of the code."
                ),
                DefinitionOfDone(
                    criterion = listOf(
                        Criterion(
                            description = "Code lints without errors",
                            verification = "run eslint"
                        )
                    ),
                    summary = "Verifies code style and formatting."
                )
            ),
            schemaType = JsonStructuredData.JsonSchemaType.SIMPLE
        )
    }
}
