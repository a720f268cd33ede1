package ai.grazie.code.files.model

/**
 * A programming language; [name] is its editor language id, [extensions] the file extensions
 * (without the dot) that mark its files.
 */
public data class Language(val name: String, val extensions: List<String>) {
    /**
     * Only the id is printed, e.g. Language.kotlin prints as "kotlin".
     */
    override fun toString(): String = name

    public companion object {
        public val kotlin: Language = Language("kotlin", listOf("kt", "kts"))
        public val java: Language = Language("java", listOf("java"))
        public val python: Language = Language("python", listOf("py", "pyi"))
        public val javaScript: Language = Language("javascript", listOf("js", "jsx", "mjs", "cjs"))
        public val typeScript: Language = Language("typescript", listOf("ts", "tsx", "mts", "cts"))
        public val cSharp: Language = Language("csharp", listOf("cs"))
        public val c: Language = Language("c", listOf("c", "h"))
        public val cpp: Language = Language("cpp", listOf("cpp", "cc", "cxx", "hpp", "hh", "hxx"))
        /**
         * unknown has no extensions, so no extension maps to it through a match, and it is left
         * out of all.
         */
        public val unknown: Language = Language("unknown", emptyList())

        /**
         * byExtension takes the first language in this list whose extensions hold the extension;
         * no extension appears under two languages here.
         */
        public val all: List<Language> = listOf(kotlin, java, python, javaScript, typeScript, cSharp, c, cpp)

        /** The language whose extensions hold [extension] (any case), else [unknown]. */
        public fun byExtension(extension: String): Language =
            all.firstOrNull { extension.lowercase() in it.extensions } ?: unknown
    }
}

/** An ordered set of languages. */
public class LanguageSet(languages: Set<Language>) : Set<Language> by languages {
    public companion object {
        /**
         * linkedSetOf keeps argument order and drops repeats, e.g. of(java, kotlin, java) holds
         * java then kotlin.
         */
        public fun of(vararg languages: Language): LanguageSet = LanguageSet(linkedSetOf(*languages))
    }

    /** The languages each completion model serves. */
    public object Completion {
        public object Jet {
            public val kotlin: LanguageSet = of(Language.kotlin)
            public val java: LanguageSet = of(Language.java)
        }
    }
}

/** Tells the language of the file at a path. */
public interface LanguageProvider<Path> {
    public fun language(path: Path): Language
}
