/*
 * Public entry point for building a ValidationErrorItem from a configuration block.
 */
package cloud.ellaza.sdk.ml.ner.client.model

public fun ValidationErrorItem(block: ValidationErrorItem.Builder.() -> Unit): ValidationErrorItem {
    return ValidationErrorItem.Builder().apply(block).build()
}
