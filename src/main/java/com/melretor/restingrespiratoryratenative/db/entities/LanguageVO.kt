/*
 * Holds a language code with its display name and builds the fixed list of languages the user can
 * choose from. getLanguages wraps each entry in an EnableLanguageVO with an enabled flag and
 * passes them all to add. add keeps the enabled ones in the order written. Every flag is currently
 * true, so the result holds every entry.
 */
package com.melretor.restingrespiratoryratenative.db.entities

/**
 * Both fields are mutable, and nothing checks the code's format. Whatever reads code must accept
 * both the language-only and the language_region forms used in the list below.
 */
class LanguageVO(var code: String, var name: String) {
    /**
     * Called on the class itself, so no LanguageVO instance is needed to get the list.
     */
    companion object {

        /**
         * Each call builds new LanguageVO objects, so a caller that changes one does not affect
         * later calls. The result keeps the order written here. Setting an entry's flag to false
         * drops it from the result while leaving it in this list. The code and name pairs are
         * plain data: editing a name changes only what is displayed, while editing a code changes
         * what callers receive as the language identifier.
         */
        fun getLanguages() = add(
            EnableLanguageVO(
                true,
                LanguageVO("bg_BG", "Bulgarian (Bulgaria)")
            ),

            EnableLanguageVO(
                true,
                LanguageVO("hr_HR", "Croatian (Croatia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("cs_CH", "Česká republika (Česky)")
            ),

            EnableLanguageVO(
                true,
                LanguageVO("da", "Dansk (Danmark)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("de_AT", "Deutsch (Österreich)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("de", "Deutsch (Deutschland)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("de_CH", "Deutsch (Schweiz)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_AU", "English (Australia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_CA", "English (Canada)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_MY", "English (Malaysia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_NZ", "English (New Zealand)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_US", "English (USA)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("en_ZA", "English (South Africa)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("es_ES", "Español (España)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("et_EE", "Estonian (Estonia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("fi", "Finnish (Suomi)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("fr_BE", "Français (Belgique)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("fr_CA", "Français (Canada)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("fr_FR", "Français (France)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("lb", "Français (Luxembourg)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("fr_CH", "Français (Suisse)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("el-GR", "Ελληνικά (Ελλάδα)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("zh", "中國人(中國)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("ja_JP", "日本語(日本)")
            ),

            EnableLanguageVO(
                true,
                LanguageVO("ko_KR", "한국어 (대한민국)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("iw_IL", "עברית (ישראל)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("it_CH", "Italian (Svizzera)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("lv_LV", "Latviešu (Latvija)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("lt_LT", "Lithuanian (Lietuva)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("hu_HU", "Magyarország (Magyar)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("nl_BE", "Nederlands (België)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("nl", "Nederlands (Nederland)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("no", "Norwegian (Norway)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("pl_PL", "Polish (Poland)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("pt_BR", "Portuguese (Brazil)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("ro_RO", "Romanian (Romania)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("ru", "Pусский (Россия)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("sv", "Svenska (Sverige)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("sr_RS", "Serbian (Serbia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("sk_SK", "Slovak (Slovakia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("sl_SI", "Slovenian (Slovenia)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("uk_UA", "Ukranian (Ukraine)")
            ),
            EnableLanguageVO(
                true,
                LanguageVO("th", "Thai (Thailand)")
            )
        )


        // Keeps only the languages flagged as enabled
        private fun add(vararg langs: EnableLanguageVO): List<LanguageVO> {

            // The list grows in argument order, so the result mirrors getLanguages. With no
            // arguments, or with none enabled, it comes back empty.
            val list = mutableListOf<LanguageVO>()
            langs.forEach {
                if (it.enabled) {
                    // Only the inner LanguageVO is kept; the flag is dropped because every kept
                    // entry would have it set to true.
                    list.add(it.lang)
                }
            }
            // Returned as List, so through this type callers see it as read-only even though it
            // was built as a mutable list.
            return list

        }
    }
}
