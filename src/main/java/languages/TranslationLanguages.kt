/*
 * Holds Language, which pairs the iso code sent to the translation service with the title that
 * menus show.
 */
package languages

class TranslationLanguages {
    class Language(val iso: String, val title: String)
}
