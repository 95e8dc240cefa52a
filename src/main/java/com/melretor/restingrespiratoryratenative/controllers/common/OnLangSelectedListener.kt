/*
 * Callback for reporting which language entry the user picked.
 */
package com.melretor.restingrespiratoryratenative.controllers.common

import com.melretor.restingrespiratoryratenative.db.entities.LanguageVO

interface OnLangSelectedListener {
    fun onLangSelected(lang:LanguageVO)
}
