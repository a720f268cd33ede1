package ai.grazie.code.features.edit.patch.applier

import ai.grazie.code.features.edit.patch.FilePatch

/** Applies a patch to a file's content; null when the patch's original text is not found. */
public abstract class FilePatchApplier {
    /**
     * Null means this strategy found no match, which lets the next strategy try.
     */
    public abstract fun tryApply(content: String, patch: FilePatch): String?

    /** Replaces the first exact occurrence of the original text. */
    public object Exact : FilePatchApplier() {
        override fun tryApply(content: String, patch: FilePatch): String? {
            // A rewrite ignores the content and returns the replacement whole.
            if (patch.isRewrite) return patch.replacement
            val index = content.indexOf(patch.original)
            if (index < 0) return null
            // Only the first occurrence changes. For example, "a b a" with original "a" and
            // replacement "c" gives "c b a".
            return content.replaceRange(index, index + patch.original.length, patch.replacement)
        }
    }

    public companion object {
        /** Exact matching first, then token matching that ignores whitespace, then letter case too. */
        private val strategies: List<FilePatchApplier> = listOf(
            Exact,
            TokenApplyStrategy.WhitespaceIgnoring,
            TokenApplyStrategy.CaseInsensitiveAndWhitespaceIgnoring,
        )

        /**
         * The first non-null result wins, so a looser strategy runs only when the stricter ones
         * fail. Null comes back only when all of them fail.
         */
        public fun apply(content: String, patch: FilePatch): String? =
            strategies.firstNotNullOfOrNull { it.tryApply(content, patch) }
    }
}
