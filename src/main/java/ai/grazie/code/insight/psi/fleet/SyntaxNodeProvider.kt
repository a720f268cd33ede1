package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Gives the syntax tree of a text in a language; null for a language without parser. */
interface SyntaxNodeProvider<PathType> {
  fun parse(text: CharSequence, language: Language): SyntaxNode?
}

/**
 * Parses with the parser that [parserMapping] makes for the language and keeps the trees of the
 * last [CACHE_SIZE] texts, so collectors and resolve providers asking about one text share a tree.
 */
class CachedSyntaxNodeProvider<PathType>(
  private val languageProvider: LanguageProvider<PathType>,
  private val documentProvider: DocumentProvider<PathType, *>,
  private val parserMapping: Map<Language, () -> FleetPsiParser>,
) : SyntaxNodeProvider<PathType> {
  /**
   * With access order (true) and removeEldestEntry, this is an LRU cache. Adding a 65th entry
   * drops the entry used least recently.
   */
  private val cache = object : LinkedHashMap<Pair<Language, String>, SyntaxNode>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<Language, String>, SyntaxNode>?) = size > CACHE_SIZE
  }

  override fun parse(text: CharSequence, language: Language): SyntaxNode? {
    // A language without a parser returns null before the cache is read.
    val parser = parserMapping[language] ?: return null
    // The key keeps the whole text, so the cache holds up to 64 full texts.
    val key = language to text.toString()
    // The lock is not held while parsing. Two callers may parse the same text at once, and the
    // later put replaces the earlier tree.
    synchronized(cache) { cache[key] }?.let { return it }
    // parserMapping makes a new parser on every miss.
    val node = parser().parse(key.second)
    synchronized(cache) { cache[key] = node }
    return node
  }
}

private const val CACHE_SIZE = 64
