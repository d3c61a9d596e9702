/*
 * Mutable pair of a language name and a selection flag; the no-arg form starts unselected and
 * unnamed.
 */
package com.mivania.ludokotlin.model

public class Language() {
    var isSelected: Boolean = false
    var languageName: String? = null

    constructor(isSelected: Boolean, languageName: String) : this() {
        this.isSelected = isSelected
        this.languageName = languageName
    }
}
