package com.mivania.ludokotlin.model

public class Language() {
    var isSelected: Boolean = false
    var langeName: String? = null

    constructor(isSelected: Boolean, langeName: String) : this() {
        this.isSelected = isSelected
        this.langeName = langeName
    }
}
