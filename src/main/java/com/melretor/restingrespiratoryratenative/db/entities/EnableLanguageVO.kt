/*
 * Pairs a language with a flag that decides whether LanguageVO.getLanguages returns it.
 */
package com.melretor.restingrespiratoryratenative.db.entities

class EnableLanguageVO( var enabled: Boolean, var lang: LanguageVO)
