/*
 * Builds the serializer for the sealed FeedbackBody hierarchy, mapping its two subclasses to their
 * own serializers; each invoke call constructs a fresh instance.
 */
package ai.grazie.feedback

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

// Supplies the serializer for the sealed FeedbackBody hierarchy.
@OptIn(InternalSerializationApi::class)
internal object FeedbackBodyCompanionSerializer : () -> KSerializer<Any> {
    /**
     * Subclasses and their serializers are paired by index, so a new subtype needs entries at the
     * same position in both arrays; the result is cast unchecked to KSerializer<Any>.
     */
    override operator fun invoke(): KSerializer<Any> = SealedClassSerializer(
        /* serialName = */ "ai.grazie.feedback.FeedbackBody",
        /* baseClass = */ FeedbackBody::class,
        /* subclasses = */
        arrayOf(
            FeedbackCompletion::class,
            ProblemFalsePositive::class
        ),
        /* subSerializers = */
        arrayOf(
            FeedbackCompletion.serializer(),
            ProblemFalsePositive.serializer()
        ),
        /* annotations = */
        arrayOf()
    ) as KSerializer<Any>
}
