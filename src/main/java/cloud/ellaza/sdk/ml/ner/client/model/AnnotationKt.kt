/*
 * Builds an Annotation DSL-style: the block sets builder fields, then build runs.
 */
@file:JvmName("AnnotationKt")

package cloud.ellaza.sdk.ml.ner.client.model

public fun Annotation(block: Annotation.Builder.() -> kotlin.Unit): Annotation =
    Annotation.Builder().apply(block).build()
