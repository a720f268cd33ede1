/*
 * Turns Russian text into a rough phonetic key, so that words that sound alike can get the same
 * code. encode makes four passes over an uppercased copy: vowel reduction, merging of repeated
 * consonants, devoicing, and finally cluster and sign replacement. Each pass reads the string
 * built by the pass before it. The one StringBuilder is cleared between passes, so the steps must
 * run in this order.
 */
package ai.grazie.nlp.phonetics.metaphone

import ai.grazie.nlp.phonetics.PhoneticEncoder
import ai.grazie.utils.multiplatform.SafeJsExport

/**
 * Phonetic encoder for russian
 */
@SafeJsExport
public object RussianMetaphone : PhoneticEncoder {
    /**
     * Both cases are listed, but encode only ever tests uppercased text against this set.
     */
    private val consonants: Set<Char> = setOf(
        'Б', 'В', 'Г', 'Д', 'Ж', 'З', 'Й', 'К', 'Л', 'М', 'Н', 'П', 'Р', 'С', 'Т', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ',
        'б', 'в', 'г', 'д', 'ж', 'з', 'й', 'к', 'л', 'м', 'н', 'п', 'р', 'с', 'т', 'ф', 'х', 'ц', 'ч', 'ш', 'щ'
    )

    public override fun encode(value: String): String {
        // Blank input comes back unchanged. Every later step therefore sees at least one letter,
        // which keeps the later result.last() calls safe.
        if (value.isBlank()) return value

        var result = value.uppercase()
        var builder = StringBuilder()

        var previous: Char? = null
        for (current in result) {
            // Because && binds tighter than ||, a previous letter with code 1049 or a previous 'И'
            // starts the merge check.
            if (previous != null && previous.code == 1049 || previous == 'И') {
                when (current) {
                    'Е', 'О' -> {
                        // The mapped previous letter is removed and one 'И' stands for the pair,
                        // e.g. "ИО" gives "И". previous then becomes 'Е' or 'О', so the next
                        // letter does not merge again.
                        builder = StringBuilder(builder.dropLast(1))
                        builder.append('И')
                        previous = current
                        continue
                    }
                }
            }
            // Unstressed vowels are reduced, e.g. "МОЛОКО" becomes "МАЛАКА".
            val toAdd = when (current) {
                'Ё', 'Е', 'Э' -> 'И'
                'Я', 'Ы', 'О' -> 'А'
                'Ю' -> 'У'
                else -> current
            }
            builder.append(toAdd)
            previous = current
        }

        result = builder.toString()
        builder.clear()

        for ((current, next) in result.zipWithNext()) {
            // Repeated consonants collapse to one, e.g. "ГРАММА" gives "ГРАМА"; zipWithNext never
            // visits the last letter, which always stays.
            if (current in consonants && current == next) continue
            builder.append(current)
        }

        builder.append(result.last())

        result = builder.toString()
        builder.clear()

        for ((current, next) in result.zipWithNext()) {
            // A consonant followed by another consonant that is not Л, М, Н or Р is devoiced. For
            // example, "ЛАДКА" becomes "ЛАТКА".
            if (current in consonants && next in consonants && next !in setOf('Л', 'М', 'Н', 'Р')) {
                builder.append(devoice(current))
                continue
            }
            builder.append(current)
        }

        // A word-final consonant is devoiced, e.g. "ДУБ" gives "ДУП".
        if (result.isNotEmpty() && result.last() in consonants) {
            builder.append(devoice(result.last()))
        } else {
            builder.append(result.last())
        }

        result = builder.toString()
        builder.clear()

        result = result.replace("ТС", "Ц").replace("ДС", "Ц")
        // Hard and soft signs are removed only at this point. Up to here they sit between
        // consonants, so they block the doubling and devoicing checks on the letter before them.
        result = result.replace("Ъ", "").replace("Ь", "")

        return result
    }

    /**
     * Only the uppercase voiced letters of five pairs change; every other character is returned as
     * it is.
     */
    private fun devoice(c: Char): Char {
        return when (c) {
            'Б' -> 'П'
            'В' -> 'Ф'
            'Г' -> 'К'
            'Д' -> 'Т'
            'З' -> 'С'
            else -> c
        }
    }

}
