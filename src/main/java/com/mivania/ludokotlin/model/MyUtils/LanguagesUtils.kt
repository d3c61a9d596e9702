package com.mivania.ludokotlin.model.MyUtils

import java.util.Locale

object LanguagesUtils {
    val userLanguageCode: String
        get() = Locale.getDefault().language

    // Only the languages whose <code>.json asset ships.
    val supportedLanguages = listOf("en")
}
