/*
 * Wraps a Lucene Hunspell dictionary as a word list with frequency, answering spelling checks,
 * suggestions, suggestibility and frequency lookups. Each query gets a fresh Hunspell from the
 * hunspell getter. That instance carries a runnable that spends an iteration budget and calls the
 * caller's cancel check. Suggestions come from a lazily built Suggester, which can add a trigram
 * fragment checker. contains adds German, English, Ukrainian and Russian fallbacks on top of the
 * plain spell check. Flags that mark entries as not suggestible are read by reflection from the
 * dictionary and used to filter suggestions.
 */
package ai.grazie.spell.lists.hunspell

import ai.grazie.nlp.utils.CharUtils
import ai.grazie.nlp.utils.Symbols
import ai.grazie.spell.lists.WordListWithFrequency
import ai.grazie.utils.capitalize
import ai.grazie.utils.isCapitalized
import ai.grazie.utils.isLowercase
import ai.grazie.utils.toLinkedSet
import org.apache.lucene.analysis.hunspell.AffixedWord
import org.apache.lucene.analysis.hunspell.DictEntry
import org.apache.lucene.analysis.hunspell.Dictionary
import org.apache.lucene.analysis.hunspell.Hunspell
import org.apache.lucene.analysis.hunspell.NGramFragmentChecker
import org.apache.lucene.analysis.hunspell.SortingStrategy
import org.apache.lucene.analysis.hunspell.Suggester
import org.apache.lucene.analysis.hunspell.SuggestionTimeoutException
import org.apache.lucene.analysis.hunspell.TimeoutPolicy
import java.io.ByteArrayInputStream
import java.io.InputStream

open class HunspellWordList private constructor(
  private val dictionary: Dictionary,
  private val checkCanceled: Runnable = Runnable {},
  private val defaultIterationLimit: Long = DEFAULT_ITERATION_LIMIT,
  private val trigrams: List<String>? = null
) : WordListWithFrequency {
  
  // Built on the first suggestion. When trigrams are given, an NGramFragmentChecker of size 3 over
  // those words is added.
  private val suggester: Suggester by lazy {
    Suggester(dictionary).withSuggestibleEntryCache().proceedPastRep()
      .let { if (trigrams == null) it else it.withFragmentChecker(NGramFragmentChecker.fromWords(3, trigrams)) }
  }

  // Reads the private non-suggestible flags and prints each char flag through the dictionary's
  // private parsing strategy, so they compare with entry flag strings. If reflective access is
  // refused or no flags exist the set is empty, and the suggestibility checks then let every word
  // through.
  private val noSuggestFlags: Set<String> by lazy {
    val allFlagsMethod = Dictionary::class.java.getDeclaredMethod("allNonSuggestibleFlags")
    val strategyField = Dictionary::class.java.getDeclaredField("flagParsingStrategy")
    if (allFlagsMethod.trySetAccessible() && strategyField.trySetAccessible()) {
      val flags = allFlagsMethod.invoke(dictionary) as CharArray
      if (flags.isEmpty()) emptySet()
      else {
        val strategy = strategyField.get(dictionary)
        val printFlagMethod = strategy.javaClass.getDeclaredMethod("printFlag", Char::class.java)
        if (printFlagMethod.trySetAccessible()) flags.map { printFlagMethod.invoke(strategy, it) as String }.toSet()
        else emptySet()
      }
    } else emptySet()
  }
  
  // Frequencies span 0 to 127; getFrequency uses defaultFrequency for a root without a stored
  // value.
  override val maxFrequency: Int get() = 127
  override val defaultFrequency: Int get() = 0
  
  // Reuses the loaded dictionary and settings so a subclass can override spellRaw and suggestRaw
  // without parsing the data again.
  protected constructor(delegate: HunspellWordList) : this(delegate.dictionary, delegate.checkCanceled, delegate.defaultIterationLimit, delegate.trigrams)
  
  constructor(
    affix: InputStream,
    dict: InputStream,
    checkCanceled: Runnable = Runnable {},
    defaultIterationLimit: Long = DEFAULT_ITERATION_LIMIT
  ) : this(loadLuceneDictionary(affix, dict), checkCanceled, defaultIterationLimit, null)
  
  // A getter, not a cached value: each access builds a new Hunspell with its own iteration budget.
  private val hunspell: Hunspell
    get() = Hunspell(dictionary, TimeoutPolicy.RETURN_PARTIAL_RESULT, checkCanceledWithIterationLimit())
  
  // With a limit of 38000, the first 38000 calls decrement and run checkCanceled, and the 38001st
  // throws SuggestionTimeoutException. A budget is shared by every step of one Hunspell or one
  // suggestRaw call.
  private fun checkCanceledWithIterationLimit() = object : Runnable {
    var iterations: Long = defaultIterationLimit
    
    override fun run() {
      if (iterations == 0L) {
        throw SuggestionTimeoutException("Out of iterations", null)
      }
      
      iterations--
      checkCanceled.run()
    }
  }
  
  // Reads the dictionary's private language field and yields null when access is refused; contains
  // calls it again for each language branch.
  fun language(): String? = Dictionary::class.java.getDeclaredField("language").let { field ->
    if (field.trySetAccessible()) field.get(dictionary) as String?
    else null
  }
  
  // Words over 100 chars are accepted unchecked, and soft hyphens are dropped before checking. If
  // the main check fails, the fallbacks are tried in order. In German, a case-sensitive word with
  // an apostrophe-s stripped and "e" appended passes if an analysis has flags containing I, Y or
  // Z. Ukrainian and Russian words pass when the stem left after removing a listed prefix is
  // longer than 3 chars and spells in lowercase.
  override fun contains(word: String, caseSensitive: Boolean): Boolean {
    if (word.length > MAX_SANE_WORD_LENGTH) return true
    val clean = word.replace(CharUtils.SOFT_HYPHEN.toString(), "")
    return when {
        caseSensitive && spellRaw(clean) -> true
        // ß is swapped to "+" around uppercase() so it survives instead of becoming "SS". A German
        // word containing "ss" must also spell in lowercase or lowercase-capitalized form, not
        // only in uppercase.
        !caseSensitive && (clean.replace("ß", "+").uppercase().replace("+", "ß").let { checkUpperCased -> 
          if (language() == "de" && clean.contains("ss")) (spellRaw(checkUpperCased) && (spellRaw(clean.lowercase().capitalize()) || spellRaw(clean.lowercase()))) 
          else spellRaw(checkUpperCased)
        }) -> true 
        else -> false
      } || language() == "de" && caseSensitive && hunspell.analyzeSimpleWord(clean.replace(innerApostropheS, "$1") + "e").any { it.dictEntry.flags.matches(verbClasses) } ||
      language() == "de" && (GermanNumeralChecker.isComplexNumeral(word) || GermanVerbChecker(hunspell).isVerb(word)) ||
      // allow apostrophe endings like "-in'" and archaic verb forms like "-est" or "-eth"
      language() == "en" && (hasApEnding(word, hunspell) || EnglishVerbChecker(hunspell).isOldVerb(word)) ||
      // failing that, try prefixes
      language() == "uk" && ukPrefix.containsMatchIn(word) && !word.matches(ukExclusions) && clean.replace(ukPrefix, "").let { stem ->
        stem.length > 3 && spellRaw(stem.lowercase())
          // after "нео", the remaining stem must not be a verb
          && (!word.startsWith("нео") || hunspell.analyzeSimpleWord(stem).none { it.dictEntry.flags.matches(ukVerbs) })
      } ||
      language() == "ru" && ruPrefix.containsMatchIn(word) && clean.replace(ruPrefix, "").let { stem -> stem.length > 3 && spellRaw(stem.lowercase()) }
  }
  
  // Single point where plain spelling is checked, so subclasses can change it for contains and
  // shouldSuggestLowerCase.
  protected open fun spellRaw(clean: String): Boolean {
    return hunspell.spell(clean)
  }

  // Lowercase inputs longer than 3 chars are suggested for in capitalized form. Each result's
  // first letter is lowered, and lowercase results come before titlecase ones. For "helo", the
  // query is "Helo". A suggestion "Hello" becomes "hello" and goes first if it passes
  // shouldSuggestLowerCase. "Hello" itself is also kept only if isSeparateProperName holds.
  override fun suggest(word: String): LinkedHashSet<String> {
    if (word.length > MAX_SUGGEST_WORD_LENGTH) return LinkedHashSet()
    
    val clean = word.replace(CharUtils.SOFT_HYPHEN.toString(), "")
    
    return if (clean.isLowercase() && clean.length > 3) {
      val lowercase = LinkedHashSet<String>()
      val titlecase = LinkedHashSet<String>()
      for (sug in suggestRaw(clean.capitalize())) {
        val sugLow = sug.replaceFirstChar { it.lowercase() }
        if (sugLow != clean && shouldSuggestLowerCase(sugLow)) {
          lowercase += sugLow
          if (sug != sugLow && isSeparateProperName(sug, clean)) titlecase += sug
        }
        else if (!sug.contains(' ') && !sug.contains('-') || canSuggestPart(sug)) {
          titlecase += sug
        }
      }
      lowercase += titlecase
      lowercase
    } else suggestRaw(clean).toLinkedSet()
  }

  // A suggestion with spaces or dashes passes if the whole phrase, or each space/dash part, is
  // analyzable and suggestible. A single word must spell and be suggestible.
  private fun shouldSuggestLowerCase(sug: String): Boolean {
    if (sug.contains(' ') || sug.contains('-')) {
      if (!canSuggestPart(sug) && !sug.split(spaceOrDash).all { canSuggestPart(it) }) return false
    } else {
      if (!spellRaw(sug) || !canSuggestWord(sug)) {
        return false
      }
    }
    return true
  }

  // An unanalyzable word counts as suggestible here, unlike canSuggestPart, which requires at
  // least one analysis.
  private fun canSuggestWord(word: String): Boolean {
    val analyses = hunspell.analyzeSimpleWord(word)
    return analyses.isEmpty() || canSuggestAny(analyses)
  }

  private fun canSuggestPart(part: String): Boolean {
    val analyses = hunspell.analyzeSimpleWord(part)
    return analyses.isNotEmpty() && canSuggestAny(analyses)
  }

  // The empty-set test runs first, so isSuggestibleEntry never calls first() on an empty set.
  private fun canSuggestAny(analyses: List<AffixedWord>) = 
    noSuggestFlags.isEmpty() || analyses.any { entry -> 
      isSuggestibleEntry(entry.dictEntry)
    }

  // The entry flag string is cut into pieces as wide as the printed flags. With two-char flags,
  // "AbCd" becomes "Ab" and "Cd", and each piece is tested against the set.
  private fun isSuggestibleEntry(entry: DictEntry): Boolean {
    val flagLength = noSuggestFlags.first().length
    return entry.flags.chunked(flagLength).none { it in noSuggestFlags }
  }

  // Outside German, the suggestion must differ only in its first char ("paris" vs "Paris") or add
  // one leading char before the whole input. Either way, at least one root of the suggestion must
  // be capitalized.
  private fun isSeparateProperName(sug: String, clean: String): Boolean {
    return ((sug.length == clean.length && sug.regionMatches(1, clean, 1, clean.length - 1) ||
        sug.length == clean.length + 1 && sug.regionMatches(1, clean, 0, clean.length)) ||
        language() == "de")
          && hunspell.getRoots(sug).any { it.isCapitalized() }
  }

  // On timeout the partial list gathered so far is returned. Empty strings are dropped in both
  // cases.
  protected open fun suggestRaw(word: String): List<String> =
    try {
      suggester.suggestWithTimeout(word, MAX_TIME_LIMIT, checkCanceledWithIterationLimit())
    } catch (e: SuggestionTimeoutException) {
      e.partialResult
    }.filter { it.isNotEmpty() }

  // Unlike canSuggestAny, all analyses must be suggestible here. Words without analyses defer to
  // the interface default.
  override fun isSuggestible(word: String): Boolean {
    return noSuggestFlags.isEmpty() || hunspell.analyzeSimpleWord(word).takeIf { it.isNotEmpty() }?.all { isSuggestibleEntry(it.dictEntry) } ?: super.isSuggestible(word)
  }

  // Returns null when the word has no roots. Otherwise each root contributes its first "fr:"
  // morphological value, or 0, and the maximum wins.
  override fun getFrequency(word: String): Int? {
    return hunspell.getRoots(word).takeIf { it.isNotEmpty() }?.maxOf { root ->
      dictionary.lookupEntries(root).getMorphologicalValues(0, "fr:").getOrNull(0)?.toInt() ?: defaultFrequency
    }
  }

  // Drops a trailing apostrophe-s, then turns a final "in" plus apostrophe into "ing". For
  // "runnin'", "running" is spelled. An unchanged word is rejected.
  private fun hasApEnding(word: String, hunspell: Hunspell): Boolean {
    val tentativePresentente = word.replace(sRegex, "").replace(inRegex, "ing")
    return (tentativePresentente != word) && hunspell.spell(tentativePresentente)
  }

  companion object {
    /**
     * The iteration budget applies per Hunspell instance and per suggestRaw call. suggest returns
     * nothing above 30 chars, and contains accepts anything above 100.
     */
    private const val DEFAULT_ITERATION_LIMIT = 38000L
    private const val MAX_SUGGEST_WORD_LENGTH = 30
    private const val MAX_SANE_WORD_LENGTH = 100
    private const val MAX_TIME_LIMIT = 30000L
    
    @Suppress("RegExpSimplifiable")
    private val verbClasses = Regex(".*[IYZ].*")
    /**
     * Each of these builds a character class from all apostrophe symbols.
     */
    private val innerApostropheS = Regex("(.+)[${Symbols.apostrophes.joinToString("")}]s")
    private val sRegex = Regex("[${Symbols.apostrophes.joinToString("")}]s$")
    private val inRegex = Regex("in[${Symbols.apostrophes.joinToString("")}]$")
    /**
     * Anchored at the start, so replace removes only the leading prefix match.
     */
    private val ukPrefix = Regex("""^(абро|авіа|авто|агро|аеро|аква|алко|арт|астро|аудіо|біо|боди|боді|веб|геліо|гео|гідро|де|дендро|екзо|еко|економ|етно|євро|зоо|ізо|кібер|мета|метео|моно|мото|нарко|нео|онко|палео|пан|пара|поп|прес|псевдо|соціо|теле|фіто|фоль?к|фоно|архі|архи|бліц|гіпер|екстра|макро|максі|міді|мікро|міні|мульти|нано|полі|преміум|супер|ультра|флеш|квазі|анти|віце|екс|топ)""", setOf(RegexOption.IGNORE_CASE))
    private val ukExclusions = Regex("(екстримал|міністер|єврокоміс|детал).*", setOf(RegexOption.IGNORE_CASE))
    private val ukVerbs = Regex(".*S[XYZ].*")
    private val spaceOrDash = Regex("[ -]")
    private val ruPrefix = Regex("^(супер|ультра|гипер|мега|макро|микро|нано|псевдо|квази|экстра|анти|архи|мульти|био|фарм)", setOf(RegexOption.IGNORE_CASE))
    
    /**
     * Both strings are encoded as UTF-8 bytes. The streams are closed after the dictionary is
     * parsed into memory.
     */
    fun create(affDict: String, dicDict: String, trigrams: List<String>? = null, checkCanceled: Runnable): HunspellWordList =
        ByteArrayInputStream(affDict.toByteArray()).use { affix ->
          ByteArrayInputStream(dicDict.toByteArray()).use { dictionary ->
            HunspellWordList(
                loadLuceneDictionary(affix, dictionary),
                checkCanceled, DEFAULT_ITERATION_LIMIT, trigrams)
          }
        }


    fun create(affDict: String, dicDict: String, trigrams: List<String>?): HunspellWordList {
      return create(affDict, dicDict, trigrams, checkCanceled = Runnable {})
    }

    @Deprecated(message = "Specify trigrams if possible", ReplaceWith("create(affDict, dicDict, null, checkCanceled)"))
    fun create(affDict: String, dicDict: String, checkCanceled: Runnable): HunspellWordList {
      return create(affDict, dicDict, trigrams = null, checkCanceled = checkCanceled)
    }

    /**
     * The false argument turns off case-insensitive matching; sorting happens in memory.
     */
    private fun loadLuceneDictionary(affix: InputStream, dict: InputStream): Dictionary =
        Dictionary(affix, listOf(dict), false, SortingStrategy.inMemory())
  }
  
  // A stem of at least two chars, then "e", then "st", "dst" or "th", passes when stem plus "ing"
  // spells. For example, "cometh" gives "coming".
  private class EnglishVerbChecker(val hunspell: Hunspell) {
    fun isOldVerb(word: String): Boolean = oldVerb.matchEntire(word)?.let { result ->
      val verb = result.groupValues[1]
      hunspell.spell("${verb}ing")
    } ?: false
    
    companion object {
      private val oldVerb = Regex("(.{2,})e(d?st|th)")
    }
  }
  
  private class GermanVerbChecker(val hunspell: Hunspell) {
    private fun isInDictionary(word: String) = hunspell.spell(word)
    
    /**
     * Treats a word as a noun when its capitalized form plus "s" or "es" spells.
     */
    private fun looksLikeNoun(word: String) = isInDictionary(word.capitalize() + "s") || isInDictionary(word.capitalize() + "es")
    
    /**
     * Each alternative checks a related inflected form. For example, "machen" ends in "en" and
     * passes if "machst" spells.
     */
    private fun looksLikeVerb(word: String) = (word.endsWith("t") || word.endsWith("en")) && word.startsWith("ge") || 
      word.endsWith("nd") && isInDictionary(word.dropLast(1)) || word.endsWith("nde") && isInDictionary(word.dropLast(2)) || presPartRegex.matches(word) && isInDictionary(word.dropLast(3)) ||
      word.endsWith("en") && (isInDictionary(word.dropLast(1) + "st") || isInDictionary(word.dropLast(2) + "st")) ||
      word.endsWith("n") && isInDictionary(word.dropLast(1) + "st") ||
      word.endsWith("te") && isInDictionary(word + "st") ||
      word.endsWith("t") && isInDictionary(word.dropLast(1) + "st") && (isInDictionary(word.dropLast(1) + "en") || isInDictionary(word.dropLast(1) + "n")) ||
      word.endsWith("st") && isInDictionary(word.dropLast(2) + "t") ||
      !looksLikeNoun(word) && isInDictionary(word + "en") && isInDictionary(word + "et")
    
    // group 10 is the optional "zu", group 11 the verb after the prefix
    fun isVerb(word: String) = word.isLowercase() && 
        word.matches(verbRegex) &&
        word.replace(verbRegex, "$11").let { parsedVerb ->
          parsedVerb == "sein" || 
              isInDictionary(parsedVerb)
              && looksLikeVerb(parsedVerb)
              && (word.replace(verbRegex, "$10") != "zu" || isInDictionary(parsedVerb + "d"))
        }
    
    companion object {
      private val presPartRegex = Regex(".+nde[mnsr]")
      private const val PREFIX = "(ab|aus(einander)?|vorbei|zurück|umher|hoch|durch|empor|entlang|entgegen" +
          "|da?(rauf|rüber)|da(bei|von)" +
          "|(he)?r(ab|an|aus|auf|ein|um|unter|über)" +
          "|her(ab|bei|vor)?" +
          "|hin(ab|aus|durch|ein|ter(her)?)?)"
      /**
       * The prefix group is required, so isVerb only accepts words that start with one of these
       * particles.
       */
      private val verbRegex = Regex("$PREFIX(zu)?(.+)")
    }
  }
  
  private object GermanNumeralChecker {
    private const val NUM45689 = "drei|vier|fünf|sechs|acht|neun"
    private const val TO9 = "((und)?(ein|zwei|sieben|$NUM45689))"
    private const val TO99 = "(((und)?(ein|zwei|sieben|$NUM45689))|((und)?(ein|zwei|sieben|$NUM45689))(und((zwan|sieb|$NUM45689)zig|dreißig))?|zehn|elf|zwölf|(sieb|$NUM45689)zehn)"
    private const val TO999 = "(" +
      "(((und)?(ein|zwei|sieben|drei|vier|fünf|sechs|acht|neun))?hundert)?" +
      "(((und)?(ein|zwei|sieben|drei|vier|fünf|sechs|acht|neun))|((und)?(ein|zwei|sieben|drei|vier|fünf|sechs|acht|neun))(und((zwan|sieb|drei|vier|fünf|sechs|acht|neun)zig|dreißig))?|zehn|elf|zwölf|(sieb|drei|vier|fünf|sechs|acht|neun)zehn)|((und)?(ein|zwei|sieben|$NUM45689))?hundert)"
    /**
     * A thousands part may be followed by a hundreds-or-less part or "eins". A whole value can
     * also be a below-hundred count followed by "hundert".
     */
    private val numeralRegex = Regex("((${TO999}tausend)?($TO999|eins)?" +
      "|${TO999}tausend" +
      "|(${TO99}hundert)($TO99|eins)?)") // Example: eintausendsechshunderteinundachtzig, neunundneunzig
    
    
    /**
     * Only the first char is lowercased, so a capitalized numeral still has to match the pattern
     * fully.
     */
    fun isComplexNumeral(word: String): Boolean {
      return word.replaceFirstChar { c: Char -> c.lowercaseChar() }.let {
        numeralRegex.matches(it)
      }
    }
  }
}
